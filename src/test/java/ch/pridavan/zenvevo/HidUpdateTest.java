/*
 * Tests the HID path: a plugged unit or Bluetooth module is found through hidOrElspUpdate, flashed
 * with the file the news name, and read back. check_local_file is checked against local stub
 * files, and check_new_firmware_available against a hand-built unit. The last test counts the
 * units plugged onto a mixed bench.
 */
package ch.pridavan.zenvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdaterContext;
import ch.pridavan.bench.TestBench;
import ch.pridavan.info.HID_Bootloader_Commands;
import ch.pridavan.info.Pridavan_HID_Device;
import ch.pridavan.util.Pridavan_Utils;

import org.junit.jupiter.api.Test;

import pridavan.Identifiers;

class HidUpdateTest {

    /**
     * Bench lines for one HID unit; revision 0201 and bootloader 0102 are read back as "2.1" and
     * "1.2".
     */
    static final String[] HID_UNIT = {"usb=unit", "unit.type=hid", "unit.pid=0010", "unit.product_id=0C", "unit.firmware_type=0",
        "unit.revision=0201", "unit.bootloader=0102"};

    @Test
    void updatesAUnitFromTheWebsiteAndReadsTheNewRevisionBack() throws Exception {
        UpdaterContext context = TestBench.start(HID_UNIT);
        // Finds the plugged unit, sets plugged_hid_unit and new_firmware, and opens the ZenveVo
        // window used next.
        TestBench.core(context).hidOrElspUpdate();
        ZenveVo window = TestBench.window(ZenveVo.class);
        assertEquals("2.1", EL_Updater_Main.plugged_hid_unit.getApplication_Rev());
        assertEquals("1.2", EL_Updater_Main.plugged_hid_unit.getBootloader_Rev());
        assertEquals("Pridavan Quadra HS", EL_Updater_Main.plugged_hid_unit.getModel_full_name());
        assertEquals("quadra_hs_r210.pfw", EL_Updater_Main.new_firmware.getFile_name());

        window.update_hid(ZenveVo.download(Identifiers.PRIDAVAN_USB_DEVICES_URL, EL_Updater_Main.new_firmware.getFile_name()).getPath());

        Pridavan_Utils.read_hid_unit_data(EL_Updater_Main.plugged_hid_unit);
        // After the flash the revision is read as "2.10", matching the news rather than the "2.1"
        // form read before.
        assertEquals("2.10", EL_Updater_Main.plugged_hid_unit.getApplication_Rev());
        assertEquals(EL_Updater_Main.UNIT_ALREADY_UPDATED, context.mUpdaterCore.check_new_firmware_available(null, null, EL_Updater_Main.plugged_hid_unit));
    }

    @Test
    void updatesTheBluetoothModuleItselfInBootloaderMode() throws Exception {
        // A Bluetooth module whose own firmware is updated, with revision 0101 on the bench.
        UpdaterContext context = TestBench.start("usb=module", "module.type=bluetooth", "module.pid=0030", "module.product_id=28",
            "module.firmware_type=0", "module.revision=0101", "module.bootloader=0102");
        TestBench.core(context).hidOrElspUpdate();
        ZenveVo window = TestBench.window(ZenveVo.class);
        assertEquals("skyport_bt_r120.pfw", EL_Updater_Main.new_firmware.getFile_name());

        window.update_hid(ZenveVo.download(Identifiers.PRIDAVAN_USB_DEVICES_URL, EL_Updater_Main.new_firmware.getFile_name()).getPath());

        Pridavan_Utils.read_hid_unit_data(EL_Updater_Main.plugged_hid_unit);
        // The module reads back "1.20", the revision in the r120 file name.
        assertEquals("1.20", EL_Updater_Main.plugged_hid_unit.getApplication_Rev());
    }

    @Test
    void firmwareFilesAreCheckedAgainstThePluggedUnit() throws Exception {
        // Called only to reset state and plug the bench; the plugged unit is then replaced by one
        // built here with product id 12 and revision 2.1.
        TestBench.start(HID_UNIT);
        EL_Updater_Main.plugged_hid_unit = new Pridavan_HID_Device();
        EL_Updater_Main.plugged_hid_unit.setProduct_id(12);
        EL_Updater_Main.plugged_hid_unit.setApplication_Rev("2.1");

        // The checks cover all four outcomes: a matching newer file, another unit's file, a
        // damaged file and an older revision.
        assertEquals(HID_Bootloader_Commands.FIRMWARE_OK, ZenveVo.check_local_file("stubs/files/quadra_hs_r210.pfw"));
        assertEquals(HID_Bootloader_Commands.FIRMWARE_NOT_COMPATIBLE, ZenveVo.check_local_file("stubs/files/other_unit_r210.pfw"));
        assertEquals(HID_Bootloader_Commands.FIRMWARE_CORRUPTED, ZenveVo.check_local_file("stubs/files/quadra_hs_r210_corrupted.pfw"));
        assertEquals(HID_Bootloader_Commands.FIRMWARE_OLD, ZenveVo.check_local_file("stubs/files/quadra_hs_r200.pfw"));
        // revisions compare part by part: 2.10 is older than 3.0
        EL_Updater_Main.plugged_hid_unit.setApplication_Rev("3.0");
        assertEquals(HID_Bootloader_Commands.FIRMWARE_OLD, ZenveVo.check_local_file("stubs/files/quadra_hs_r210.pfw"));
        // No firmware on the unit: any compatible file is taken; the '0' form compares numerically.
        EL_Updater_Main.plugged_hid_unit.setApplication_Rev("No FW");
        assertEquals(HID_Bootloader_Commands.FIRMWARE_OK, ZenveVo.check_local_file("stubs/files/quadra_hs_r200.pfw"));
        EL_Updater_Main.plugged_hid_unit.setApplication_Rev("0.21");
        assertEquals(HID_Bootloader_Commands.FIRMWARE_OK, ZenveVo.check_local_file("stubs/files/quadra_hs_r200.pfw"));
    }

    @Test
    void hidBranchOfTheFirmwareCheck() throws Exception {
        UpdaterContext context = TestBench.start();
        TestBench.core(context).importFirmwareNews(Identifiers.USB_FIRMWARE_NEWS_FILE_URL);
        Pridavan_HID_Device unit = new Pridavan_HID_Device();
        unit.setProduct_id(12);

        // "No FW", "0.21" and "2.9" all sit below 2.10, as 9 is below 10 when parts are compared;
        // each gets the news entry with revision 2.10.
        for (String revision : new String[]{"No FW", "0.21", "2.9"}) {
            unit.setApplication_Rev(revision);
            EL_Updater_Main.new_firmware = null;
            // The revision is passed as the message so a failure names the case.
            assertEquals(EL_Updater_Main.NEW_FIRMWARE_AVAILABLE, context.mUpdaterCore.check_new_firmware_available(null, null, unit), revision);
            assertEquals("2.10", EL_Updater_Main.new_firmware.getRevision());
        }
        // At or above 2.10 there is nothing new and new_firmware stays null.
        for (String revision : new String[]{"2.10", "3.0"}) {
            unit.setApplication_Rev(revision);
            EL_Updater_Main.new_firmware = null;
            assertEquals(EL_Updater_Main.UNIT_ALREADY_UPDATED, context.mUpdaterCore.check_new_firmware_available(null, null, unit), revision);
            assertNull(EL_Updater_Main.new_firmware);
        }
        // a product id that is only part of a family id ("12", "40,41") has no firmware
        unit.setProduct_id(1);
        unit.setApplication_Rev("2.9");
        assertEquals(EL_Updater_Main.UNIT_ALREADY_UPDATED, context.mUpdaterCore.check_new_firmware_available(null, null, unit));
        assertNull(EL_Updater_Main.new_firmware);
    }

    @Test
    void countsPridavanUnitsAndTellsTheFirstOnesType() throws Exception {
        // Three USB devices: an ELSP drive, a HID unit and the transceiver.
        TestBench.start("usb=drive,unit,transceiver", "drive.type=elsp", "drive.pid=0020", "unit.type=hid", "unit.pid=0010",
            "transceiver.type=transceiver", "transceiver.serial=SKY001");

        // Only two are counted, so the transceiver is left out; the type returned is 0x20, the pid
        // of the drive listed first.
        assertEquals(2, Pridavan_Utils.count_connected_pridavan_units());
        assertEquals(0x20, Pridavan_Utils.check_connected_device_type());
    }
}
