package ch.pridavan.usb_skyport_manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdateTask;
import ch.pridavan.UpdaterContext;
import ch.pridavan.bench.TestBench;
import ch.pridavan.gui.Skyport_USB_Scan;
import ch.pridavan.info.Firmware_Data;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pridavan.Identifiers;
import pridavan.Pridavan_Flash_Unit;

class SkyportUpdateTest {

    /**
     * Bench lines that name one USB device, a transceiver with serial SKY001; openScanWindow
     * expects the macOS port named after that serial.
     */
    static final String[] TRANSCEIVER = {"usb=transceiver", "transceiver.type=transceiver", "transceiver.serial=SKY001"};

    static UpdaterContext start(String... radio) throws Exception {
        // The transceiver lines come first and the given radio lines follow, so a test can pass
        // any number of units, or none.
        List<String> bench = new ArrayList<String>(Arrays.asList(TRANSCEIVER));
        bench.addAll(Arrays.asList(radio));
        UpdaterContext context = TestBench.start(bench.toArray(new String[0]));
        // Without this import, check_new_firmware_available has no Skyport news to compare
        // revisions against.
        TestBench.core(context).importFirmwareNews(Identifiers.SKYPORT_FIRMWARE_NEWS_FILE_URL);
        // TestBench.start sets skyport_serial_manager to null, so a new manager must exist before
        // any port is opened or scanned.
        EL_Updater_Main.skyport_serial_manager = new Serial_Port_Manager();
        return context;
    }

    static void openScanWindow(UpdaterContext context) throws Exception {
        // The macOS finder is used because TestBench.start installs OSMacOS and sets os.version;
        // the first module must be the bench transceiver.
        List<Pridavan_Skyport_USB_Module> modules = new Pridavan_Skyport_USB_Finder(false).get_all_Pridavan_USB_Modules_OSx();
        assertEquals("/dev/tty.usbserial-SKY001", modules.get(0).getOSxPort());
        // The window is built and shown on the event thread, and invokeAndWait returns only once
        // it is visible, so TestBench.window can find it at once.
        SwingUtilities.invokeAndWait(() -> {
            context.scanWindow = new Skyport_USB_Scan(context);
            context.scanWindow.setVisible(true);
        });
        // Runs on the test thread after the window exists, with the transceiver module checked
        // above.
        context.scanWindow.initSkyport(modules.get(0));
    }

    /**
     * Scans again as the updater does when started anew.
     */
    static void restart(UpdaterContext context) throws Exception {
        // The old manager is closed before its replacement is made, as a new run of the updater
        // starts with its own manager.
        EL_Updater_Main.skyport_serial_manager.close();
        EL_Updater_Main.skyport_serial_manager = new Serial_Port_Manager();
        // A disposed window no longer shows, so TestBench.window and scan find the new scan window
        // and not this one.
        context.scanWindow.dispose();
        openScanWindow(context);
        // scan disposes the update window left by the earlier scan, so the rescan's results in
        // Units_Found are the ones the callers then assert on.
        TestBench.scan();
    }

    @Test
    void announcementsMakeUnitsOnceEach() throws Exception {
        start();
        // The port is opened and find_unit_process set by hand, so the announcement strings below
        // are processed with no scan window and no radio units on the bench.
        EL_Updater_Main.skyport_serial_manager.open_port("/dev/tty.usbserial-SKY001", 19200);
        EL_commands.find_unit_process = true;

        Skyport_USB_Scan.process_string("0b3c4d5e44003201040002");
        // The same announcement a second time; the count below shows it adds no second unit.
        Skyport_USB_Scan.process_string("0b3c4d5e44003201040002");
        Skyport_USB_Scan.process_string("0b0000017e000000050003");
        Skyport_USB_Scan.process_string("0b0000027e000000050000");

        // Four announcements with one repeated give three units, kept in the order they were first
        // heard.
        assertEquals(3, EL_Updater_Main.Units_Found.size());
        // The first unit's name, generation and both revisions all come from the first
        // announcement string.
        Pridavan_Flash_Unit elc = EL_Updater_Main.Units_Found.get(0);
        assertEquals("Pridavan ELC 500", elc.getModel_full_name());
        assertEquals(1, elc.getGeneration());
        assertEquals(4, elc.getMaster_fw_rev());
        assertEquals(2, elc.getSlave_fw_rev());
        assertEquals(1, EL_Updater_Main.Units_Found.get(1).getGeneration());
        assertEquals(0, EL_Updater_Main.Units_Found.get(2).getGeneration());
        // Closes the port this test opened by hand.
        EL_Updater_Main.skyport_serial_manager.close();
    }

    @Test
    void skyportBranchesOfTheFirmwareCheck() throws Exception {
        UpdaterContext context = start();
        // Master revisions 10 and -1 (the byte 0xFF) both get the r11 file with return value 1;
        // new_firmware is reset each round so the file name check proves this call set it.
        for (int master : new int[]{10, -1}) {
            EL_Updater_Main.new_firmware = null;
            assertEquals(1, context.mUpdaterCore.check_new_firmware_available(null, new Pridavan_Flash_Unit("0a1b2c", (byte) 20, (byte) master), null));
            assertEquals("brx500_r11.sp", EL_Updater_Main.new_firmware.getFile_name());
        }
        // At master 11 the check returns 0.
        assertEquals(0, context.mUpdaterCore.check_new_firmware_available(null, new Pridavan_Flash_Unit("0a1b2c", (byte) 20, (byte) 11), null));

        // An ELC unit at master 4 and slave 2 gets two queued tasks, "01" then "00", and
        // new_firmware names the master r5 file.
        EL_Updater_Main.skyport_unit_to_update = new Pridavan_Flash_Unit("3c4d5e", (byte) 50, (byte) 4);
        EL_Updater_Main.skyport_unit_to_update.setSlave_fw_rev((byte) 2);
        assertEquals(1, context.mUpdaterCore.check_new_firmware_available(null, EL_Updater_Main.skyport_unit_to_update, null));
        assertEquals(Arrays.asList("01", "00"), microcontrollers(context));
        assertEquals("elc500_master_r5.elx", EL_Updater_Main.new_firmware.getFile_name());

        // At master 5 only task "01" is left, which also shows the queue is rebuilt on each call
        // rather than added to.
        EL_Updater_Main.skyport_unit_to_update = new Pridavan_Flash_Unit("3c4d5e", (byte) 50, (byte) 5);
        EL_Updater_Main.skyport_unit_to_update.setSlave_fw_rev((byte) 2);
        assertEquals(1, context.mUpdaterCore.check_new_firmware_available(null, EL_Updater_Main.skyport_unit_to_update, null));
        assertEquals(Arrays.asList("01"), microcontrollers(context));

        // With slave 3 as well, nothing is queued and the call returns 0.
        EL_Updater_Main.skyport_unit_to_update.setSlave_fw_rev((byte) 3);
        assertEquals(0, context.mUpdaterCore.check_new_firmware_available(null, EL_Updater_Main.skyport_unit_to_update, null));
        assertEquals(Arrays.asList(), microcontrollers(context));
    }

    /**
     * Lists each queued task's microcontroller in queue order, so assertions check both which
     * tasks were queued and their order.
     */
    private static List<String> microcontrollers(UpdaterContext context) {
        List<String> result = new ArrayList<String>();
        for (UpdateTask task : context.mUpdateTaskQueue) {
            result.add(task.mMicrocontroller);
        }
        return result;
    }

    /**
     * Bench lines for one ELC unit: the master revision is given as two hex digits, slave is fixed
     * at 02, and updateMode sets the update_mode key.
     */
    static String[] elc(String master, boolean updateMode) {
        return new String[]{"radio=elc", "elc.id=3C4D5E", "elc.product_id=32", "elc.generation=1", "elc.master=" + master,
            "elc.slave=02", "elc.update_mode=" + updateMode, "elc.channel=1"};
    }

    /**
     * Bench lines for one generation 0 BRX unit, already in update mode, at master 0A.
     */
    static final String[] BRX = {"radio=brx", "brx.id=0A1B2C", "brx.product_id=14", "brx.generation=0", "brx.master=0A",
        "brx.update_mode=true", "brx.channel=1"};

    @Test
    void updatesAGenerationZeroUnitFromALocalFileAndReadsTheNewRevisionOnARescan() throws Exception {
        UpdaterContext context = start(BRX);
        openScanWindow(context);
        // The copy keeps the website file name brx500_r11.sp, inside a folder named master.
        File file = new File(Files.createTempDirectory("fw").toFile(), "master/brx500_r11.sp");
        // mkdir creates the one missing parent folder; Files.copy would throw NoSuchFileException
        // without it.
        file.getParentFile().mkdir();
        Files.copy(new File("stubs/files/brx500_r11.sp").toPath(), file.toPath());

        // doUpdate runs on the test thread with the local path; the rescan must then read master
        // revision 11.
        new Skyport_Units_Update_Manager(context, TestBench.scan(), new JProgressBar()).doUpdate(true, file.getPath());

        restart(context);
        assertEquals(11, EL_Updater_Main.Units_Found.get(0).getMaster_fw_rev());
    }

    @Test
    void aFailedDownloadIsReportedAndNotShownAsAnUpdate() throws Exception {
        UpdaterContext context = start(BRX);
        openScanWindow(context);
        JFrame window = TestBench.scan();
        // ServerSocket(0) takes a free port and try-with-resources closes it at once, so the proxy
        // now points at a port nothing listens on and the download fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }

        // The Update button is clicked after the port change, so its download goes through the
        // dead proxy.
        TestBench.click(window, "Update");
        // answerDialog(0) waits for the dialog, presses its first option and returns the message
        // it showed.
        assertTrue(TestBench.answerDialog(0).startsWith("ERROR UPDATING THE FIRMWARE"));
    }

    @Test
    void anElcUnitNotInUpdateModeIsRefused() throws Exception {
        // The unit is on the bench with update_mode false.
        openScanWindow(start(elc("04", false)));
        TestBench.click(TestBench.window(Skyport_USB_Scan.class), "Start Scan");
        // the event thread stays free while the unit is asked for its update mode
        AtomicBoolean answered = new AtomicBoolean();
        // A background task posts empty runnables to the event queue until answered is set and
        // returns the longest round trip in milliseconds.
        CompletableFuture<Long> longestWait = CompletableFuture.supplyAsync(() -> {
            long longest = 0;
            while (!answered.get()) {
                long start = System.nanoTime();
                try {
                    SwingUtilities.invokeAndWait(() -> { });
                    longest = Math.max(longest, System.nanoTime() - start);
                    // A 20 ms pause between probes keeps the loop from flooding the event queue.
                    Thread.sleep(20);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return TimeUnit.NANOSECONDS.toMillis(longest);
        });
        assertEquals("The unit must be in firmware update mode. Please try again", TestBench.answerDialog(0));
        answered.set(true);
        // The probe must end within 10 seconds, and no round trip may have taken a second or more.
        assertTrue(longestWait.get(10, TimeUnit.SECONDS) < 1000, "the event thread was blocked");
    }

    @Test
    void twoUnitsSwitchedOnAreRefused() throws Exception {
        // A second BRX-like unit named other, with its own id, is added along with a radio line
        // naming both units.
        List<String> two = new ArrayList<String>(Arrays.asList(BRX));
        two.addAll(Arrays.asList("radio=brx,other", "other.id=0A1B2D", "other.product_id=14", "other.generation=0",
            "other.master=0A", "other.update_mode=true", "other.channel=1"));
        openScanWindow(start(two.toArray(new String[0])));
        TestBench.click(TestBench.window(Skyport_USB_Scan.class), "Start Scan");
        assertEquals("You should have only one unit switched on. Please try again", TestBench.answerDialog(0));
        // the units' later announcements are not heard by the next test
        EL_Updater_Main.skyport_serial_manager.close();
    }

    @Test
    void readsAnElcUnitsFirmwareThenFlashesThatFileAndRestarts() throws Exception {
        UpdaterContext context = start(elc("04", true));
        openScanWindow(context);
        // ELC_read_firmware waits on a file chooser, so it runs on another thread while chooseFile
        // answers that chooser from the test thread.
        Skyport_Units_Update_Manager reader = new Skyport_Units_Update_Manager(context, TestBench.scan(), new JProgressBar());
        File read = new File(Files.createTempDirectory("elx").toFile(), "elfirmware_elc_series_master_r4.elx");
        CompletableFuture<Void> reading = CompletableFuture.runAsync(reader::ELC_read_firmware);
        TestBench.chooseFile(read);
        // get rethrows any failure of the read and gives up after 120 seconds.
        reading.get(120, TimeUnit.SECONDS);

        // the same unit, at master revision 9 by then
        context = start(elc("09", true));
        openScanWindow(context);
        Skyport_Units_Update_Manager writer = new Skyport_Units_Update_Manager(context, TestBench.scan(), new JProgressBar());
        // The file read at master 4 is flashed onto the unit now at 9, and the unit is then
        // restarted.
        writer.doUpdate(true, read.getPath());
        writer.ELC_restart_unit();

        restart(context);
        // Reading 4 back shows the read file, not the website's, was written.
        assertEquals(4, EL_Updater_Main.Units_Found.get(0).getMaster_fw_rev());
    }

    @Test
    void aUnitSwitchedOffDuringTheFirmwareReadEndsItWithAnError() throws Exception {
        UpdaterContext context = start(elc("04", true));
        openScanWindow(context);
        Skyport_Units_Update_Manager reader = new Skyport_Units_Update_Manager(context, TestBench.scan(), new JProgressBar());
        CompletableFuture<Void> reading = CompletableFuture.runAsync(reader::ELC_read_firmware);
        // switched off while the file is chosen
        TestBench.plug(TRANSCEIVER);
        TestBench.chooseFile(new File(Files.createTempDirectory("elx").toFile(), "read.elx"));

        // The read's exception reaches the test wrapped in an ExecutionException; its cause
        // carries the message checked next.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> reading.get(60, TimeUnit.SECONDS));
        assertTrue(failed.getCause().getMessage().startsWith("The unit did not send the firmware page"));
    }

    @Test
    void updatesMasterAndSlaveOfAnElcUnit() throws Exception {
        UpdaterContext context = start(elc("04", true));
        openScanWindow(context);
        JFrame window = TestBench.scan();
        // The scan queues both tasks, as in the ELC case of skyportBranchesOfTheFirmwareCheck.
        assertEquals(Arrays.asList("01", "00"), microcontrollers(context));

        new Skyport_Units_Update_Manager(context, window, new JProgressBar()).doUpdate(false, null);

        restart(context);
        assertEquals(5, EL_Updater_Main.Units_Found.get(0).getMaster_fw_rev());
        assertEquals(3, EL_Updater_Main.Units_Found.get(0).getSlave_fw_rev());
    }

    @Test
    void firmwareLinesAreDecodedSplitAndPadded() throws Exception {
        UpdaterContext context = TestBench.start();
        // A bare JFrame and progress bar are enough here, as nothing is scanned or flashed.
        Skyport_Units_Update_Manager manager = new Skyport_Units_Update_Manager(context, new JFrame(), new JProgressBar());
        File file = File.createTempFile("brx500", ".sp");
        String data = "A4A7A6A1A0A3A2ADACAFAEA9A8ABAAB5";
        // Written as ISO-8859-1 so that U+009F becomes the single byte 0x9F; after five header
        // lines come three data lines, one starting with X.
        Files.write(file.toPath(), Arrays.asList(";Pridavan Firmware_MCUID0", ";(c)", ";brx500.sp", ";ID=20", ";Revision=11",
            "\u009FB4A585A5" + data, "XB4A585A5" + data, "\u009FB491A5A5" + data), StandardCharsets.ISO_8859_1);

        manager.import_unit_firmware_from_website(true, file.getPath());

        // Both lists are private fields of the manager and are read by reflection.
        List<Firmware_Data> program = list(manager, "fw_to_write");
        List<Firmware_Data> bios = list(manager, "bios_to_write");
        // Three data lines give one program record and one bios record, so one line ends up in
        // neither list.
        assertEquals(1, program.size());
        assertArrayEquals(new byte[]{0x00, 0x10}, program.get(0).getAddress());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, program.get(0).getData());
        assertEquals(1, bios.size());
        assertArrayEquals(new byte[]{0x1A, 0x00}, bios.get(0).getAddress());

        List<Firmware_Data> elc = new ArrayList<Firmware_Data>();
        // The ELC importer fills the list it is given; the stub file yields eight records with
        // three-byte addresses.
        manager.ELC_import_unit_firmware_from_website(true, "stubs/files/elc500_master_r5.elx", elc);
        assertEquals(8, elc.size());
        assertArrayEquals(new byte[]{0x00, 0x60, 0x00}, elc.get(0).getAddress());
        assertEquals(5, elc.get(0).getData()[0]);
    }

    @SuppressWarnings("unchecked")
    private static List<Firmware_Data> list(Skyport_Units_Update_Manager manager, String name) throws Exception {
        Field field = Skyport_Units_Update_Manager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<Firmware_Data>) field.get(manager);
    }
}
