package ch.pridavan.bench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.OSMacOS;
import ch.pridavan.UpdaterContext;
import ch.pridavan.UpdaterCore;
import ch.pridavan.info.Firmware_on_website;
import ch.pridavan.logging.LogWrapper;
import ch.pridavan.util.Pridavan_Utils;
import ch.pridavan.zenvevo.ZenveVo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pridavan.Functions;
import pridavan.Skyport_Module;
import pridavan.Unit_Prototype_Json;

class StartupTest {

    static final String[] TWO_HID_UNITS = {"unit.type=hid", "unit.pid=0010", "unit.product_id=0C", "unit.firmware_type=0",
        "unit.revision=0201", "unit.bootloader=0102", "second.type=hid", "second.pid=0010"};

    @Test
    void startsAsMainDoes() throws Exception {
        TestBench.start();
        Skyport_Module.pridavan_units_prototypes.clear();
        UpdaterContext context = new UpdaterContext();
        context.mUpdaterCore = new UpdaterCore(context);
        context.mUpdaterCore.preInit();
        context.logger = LogWrapper.getLogger(StartupTest.class.getName());
        context.labels = EL_Updater_Main.labels;
        context.mUpdaterCore.init();

        assertTrue(context.tempDirectory.isDirectory());
        assertTrue(context.operatingSystem instanceof OSMacOS);
        assertTrue(new File(context.mAppDirectory, "units_info_versioned.json").length() > 0);
        assertEquals("Pridavan ELC 500", Functions.getUnitNameFromProductID(50));
    }

    @Test
    void waitsForOneDeviceThenOpensItsWindow() throws Exception {
        UpdaterContext context = TestBench.start();
        CompletableFuture<Void> look = CompletableFuture.runAsync(context.mUpdaterCore::lookForDevices);

        assertEquals(context.labels.getString("no_device_msg"), TestBench.answerDialog(0, () -> TestBench.plug(usb("unit,second"))));
        assertTrue(TestBench.answerDialog(0, () -> TestBench.plug(usb("unit"))).startsWith("Only one USB module"));
        look.get(30, TimeUnit.SECONDS);
        TestBench.window(ZenveVo.class);
        assertEquals("Pridavan Quadra HS", EL_Updater_Main.plugged_hid_unit.getModel_full_name());
    }

    private static String[] usb(String devices) {
        List<String> bench = new ArrayList<String>(Arrays.asList(TWO_HID_UNITS));
        bench.add("usb=" + devices);
        return bench.toArray(new String[0]);
    }

    @Test
    void configImportFallsBackToTheSavedCopy() throws Exception {
        TestBench.start();
        File config = new File(Files.createTempDirectory("app").toFile(), "units_info_versioned.json");

        assertEquals(1, Skyport_Module.import_config_files(config.getPath()));
        assertEquals(1, Skyport_Module.pridavan_units_prototypes.get(50).getGeneration());
        assertThrows(Exception.class, () -> Functions.getUnitNameFromProductID(99));

        // Website down: the earlier copy is read; without one the import fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Skyport_Module.pridavan_units_prototypes.clear();
        assertEquals(1, Skyport_Module.import_config_files(config.getPath()));
        assertEquals("Pridavan Quadra HS", Functions.getUnitNameFromProductID(12));
        assertEquals(0, Skyport_Module.import_config_files(new File(config.getParentFile(), "missing.json").getPath()));
        assertEquals(0, Skyport_Module.import_config_files(null));
        assertTrue(!Pridavan_Utils.check_internet_connection());
    }

    @Test
    void prototypesGiveTheirSkyportCommands() throws Exception {
        TestBench.start();
        // the ELC 500 has versioned commands only: none without a version
        assertArrayEquals(new byte[0], Skyport_Module.pridavan_units_prototypes.get(50).getSupportedCommands(null));
        Unit_Prototype_Json unit = new Unit_Prototype_Json(60, "Unit", (byte) 0, (byte) 0, (byte) 0, (byte) 0, null,
            new String[]{"2E", "80", "A0", "zz"}, (byte) 0, (byte) 0, null, (byte) 0, null, null, null, 0);
        assertArrayEquals(new byte[]{0x2E, (byte) 0x80, (byte) 0xA0, 0}, unit.getSupportedCommands(null));
        // neither list: nothing to show
        assertEquals("", new Unit_Prototype_Json(60).toString());
    }

    @Test
    void firmwareNewsStoresAMultiIdEntryUnderEachId() throws Exception {
        UpdaterContext context = TestBench.start();
        TestBench.core(context).importFirmwareNews(pridavan.Identifiers.USB_FIRMWARE_NEWS_FILE_URL);

        assertEquals(3, EL_Updater_Main.newest_firmwares.size());
        Firmware_on_website module = (Firmware_on_website) EL_Updater_Main.website_firmwares.getCollection(40).iterator().next();
        assertSame(module, EL_Updater_Main.website_firmwares.getCollection(41).iterator().next());
        assertEquals("40,41", module.getFamilyID());
        assertEquals("1.20", module.getRevision());
        assertEquals("skyport_bt_r120.pfw", module.getFile_name());
        assertEquals("elsp_hs_boot_r12.bin", EL_Updater_Main.newest_firmwares.get(1).getBootloaderFileName());
    }

    @Test
    void onlyANewerUpdaterVersionIsOffered() throws Exception {
        TestBench.start();
        assertEquals("3.1.0", EL_Updater_Main.EL_Updater_Version);
        File news = File.createTempFile("el_updater_news", ".txt");
        Files.write(news.toPath(), Arrays.asList("Version:3.1.0", "notes", "Windows:w.zip", "macOS:m.zip"));
        CompletableFuture.runAsync(() -> Pridavan_Utils.check_new_updater_available(news.toURI().toString())).get(10, TimeUnit.SECONDS);

        Files.write(news.toPath(), Arrays.asList("Version:3.1.1", "Faster scans", "Windows:w.zip", "macOS:m.zip"));
        CompletableFuture<Void> check = CompletableFuture.runAsync(() -> Pridavan_Utils.check_new_updater_available(news.toURI().toString()));
        assertTrue(TestBench.answerDialog(1).contains("Faster scans"));
        check.get(10, TimeUnit.SECONDS);
    }
}
