/*
 * Tests the ELSP drive path: a plugged drive is found, flashed bootloader first and then firmware,
 * and read back, and check_new_firmware_available is walked through its ELSP branch. The flash
 * test goes through hidOrElspUpdate and the ZenveVo window it opens; the branch test builds a
 * drive from an imported prototype and changes its revisions by hand.
 */
package ch.pridavan.zenvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdaterContext;
import ch.pridavan.bench.TestBench;
import ch.pridavan.info.ELSP_HS_Device;
import ch.pridavan.util.Pridavan_Utils;

import org.junit.jupiter.api.Test;

import pridavan.Identifiers;
import pridavan.Skyport_Module;

class ElspUpdateTest {

    @Test
    void writesTheBootloaderFirstThenTheFirmware() throws Exception {
        // The bench bootloader 1.1 is reported as "11", with no dot, as the next assertions show.
        UpdaterContext context = TestBench.start("usb=drive", "drive.type=elsp", "drive.pid=0020", "drive.firmware=2.0", "drive.bootloader=1.1");
        TestBench.core(context).hidOrElspUpdate();
        ZenveVo window = TestBench.window(ZenveVo.class);
        assertEquals("2.0", EL_Updater_Main.plugged_elsp_hs.getApplication_Rev());
        assertEquals("11", EL_Updater_Main.plugged_elsp_hs.getBootloader_Rev());

        window.update_elsp();

        // Reads the plugged drive again, so the revisions checked below are those after the flash.
        Pridavan_Utils.update_ELSP_device_info();
        assertEquals("2.1", EL_Updater_Main.plugged_elsp_hs.getApplication_Rev());
        assertEquals("12", EL_Updater_Main.plugged_elsp_hs.getBootloader_Rev());
        assertEquals(EL_Updater_Main.UNIT_ALREADY_UPDATED, context.mUpdaterCore.check_new_firmware_available(EL_Updater_Main.plugged_elsp_hs, null, null));
    }

    @Test
    void elspBranchOfTheFirmwareCheck() throws Exception {
        UpdaterContext context = TestBench.start();
        TestBench.core(context).importFirmwareNews(Identifiers.USB_FIRMWARE_NEWS_FILE_URL);
        // Prototype 30 comes from the list TestBench.start imports.
        ELSP_HS_Device drive = new ELSP_HS_Device(Skyport_Module.pridavan_units_prototypes.get(30));

        drive.setBootloader_Rev("11");
        drive.setApplication_Rev("2.1");
        // Bootloader 11 is below the news' r12, so the bootloader is flagged even though firmware
        // 2.1 is current.
        assertEquals(EL_Updater_Main.BOOTLOADER_TO_UPDATE, context.mUpdaterCore.check_new_firmware_available(drive, null, null));
        assertEquals("elsp_hs_boot_r12.bin", EL_Updater_Main.new_firmware.getBootloaderFileName());

        drive.setBootloader_Rev("12");
        // The check rewrites odd revisions as it goes: "PG_BOOT1" becomes "No FW", "2.0Beta"
        // becomes "2.0" and "2.1b" becomes "2.1".
        drive.setApplication_Rev("PG_BOOT1");
        assertEquals(EL_Updater_Main.NEW_FIRMWARE_AVAILABLE, context.mUpdaterCore.check_new_firmware_available(drive, null, null));
        assertEquals("No FW", drive.getApplication_Rev());
        drive.setApplication_Rev("2.0Beta");
        assertEquals(EL_Updater_Main.NEW_FIRMWARE_AVAILABLE, context.mUpdaterCore.check_new_firmware_available(drive, null, null));
        assertEquals("2.0", drive.getApplication_Rev());
        drive.setApplication_Rev("2.1b");
        assertEquals(EL_Updater_Main.UNIT_ALREADY_UPDATED, context.mUpdaterCore.check_new_firmware_available(drive, null, null));
        assertEquals("2.1", drive.getApplication_Rev());

        // a product id that is only part of a family id ("30") has no firmware
        drive.setProduct_id(3);
        // The bootloader is set back to 11, so only the product id keeps this from
        // BOOTLOADER_TO_UPDATE.
        drive.setBootloader_Rev("11");
        assertEquals(EL_Updater_Main.UNIT_ALREADY_UPDATED, context.mUpdaterCore.check_new_firmware_available(drive, null, null));
    }
}
