package pridavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdaterContext;
import ch.pridavan.bench.TestBench;
import ch.pridavan.usb_skyport_manager.Skyport_Units_Update_Manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;

import org.hid4java.HidException;
import org.junit.jupiter.api.Test;

class BluetoothUpdateTest {

    /**
     * Module settings come first, then module split on spaces (an empty string adds one empty
     * entry), then the radio lines.
     */
    static UpdaterContext start(String module, String... radio) throws Exception {
        List<String> bench = new ArrayList<String>(Arrays.asList("usb=module", "module.type=bluetooth", "module.pid=0030",
            "module.product_id=28", "module.firmware_type=1", "module.revision=0120", "module.channel=1"));
        bench.addAll(Arrays.asList(module.split(" ")));
        bench.addAll(Arrays.asList(radio));
        return TestBench.start(bench.toArray(new String[0]));
    }

    @Test
    void updatesAGenerationZeroUnitOverBluetooth() throws Exception {
        UpdaterContext context = start("", "radio=brx", "brx.id=0A1B2C", "brx.product_id=14", "brx.generation=0", "brx.master=0A",
            "brx.update_mode=true", "brx.channel=1");
        TestBench.core(context).hidOrElspUpdate();
        assertNotNull(EL_Updater_Main.skyport_bluetooth);

        new Skyport_Units_Update_Manager(context, TestBench.scan(), new JProgressBar()).doUpdate(false, null);

        // started anew
        TestBench.core(context).hidOrElspUpdate();
        TestBench.scan();
        assertEquals(11, EL_Updater_Main.Units_Found.get(0).getMaster_fw_rev());
    }

    @Test
    void updatesAnElcUnitOverBluetoothAndRestartsIt() throws Exception {
        UpdaterContext context = start("", "radio=elc", "elc.id=3C4D5E", "elc.product_id=32", "elc.generation=1", "elc.master=04",
            "elc.slave=02", "elc.update_mode=true", "elc.channel=1");
        TestBench.core(context).hidOrElspUpdate();

        new Skyport_Units_Update_Manager(context, TestBench.scan(), new JProgressBar()).doUpdate(false, null);

        // started anew
        TestBench.core(context).hidOrElspUpdate();
        TestBench.scan();
        // The bench revisions were master 04 and slave 02, so each must have risen by one after
        // the update.
        assertEquals(5, EL_Updater_Main.Units_Found.get(0).getMaster_fw_rev());
        assertEquals(3, EL_Updater_Main.Units_Found.get(0).getSlave_fw_rev());
    }

    @Test
    void aTtlModuleWhoseRadioDoesNotAnswerRaisesAnError() throws Exception {
        // An ELB 500 TTL module (USB pid 3) whose radio does not answer yet.
        UpdaterContext ttl = start("module.pid=0003 module.product_id=29 module.answers=false");
        assertThrows(HidException.class, () -> TestBench.core(ttl).hidOrElspUpdate());
    }
}
