package ch.pridavan.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdaterContext;
import ch.pridavan.info.Firmware_on_website;
import ch.pridavan.util.Pridavan_Utils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pridavan.Functions;
import pridavan.Skyport_Module;

class StartupTest {

    @Test
    void configImportSavesTheWebsiteCopyAndFallsBackToIt() throws Exception {
        TestBench.start();
        File config = new File(Files.createTempDirectory("app").toFile(), "units_info_versioned.json");

        assertEquals(1, Skyport_Module.import_config_files(config.getPath()));
        assertTrue(config.length() > 0);
        assertEquals("Pridavan ELC 500", Functions.getUnitNameFromProductID(50));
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
        for (String version : new String[]{"3.1.0", "3.0.9"}) {
            Files.write(news.toPath(), Arrays.asList("Version:" + version, "notes", "Windows:w.zip", "macOS:m.zip"));
            CompletableFuture.runAsync(() -> Pridavan_Utils.check_new_updater_available(news.toURI().toString())).get(10, TimeUnit.SECONDS);
        }

        Files.write(news.toPath(), Arrays.asList("Version:3.1.1", "Faster scans", "Windows:w.zip", "macOS:m.zip"));
        CompletableFuture<Void> check = CompletableFuture.runAsync(() -> Pridavan_Utils.check_new_updater_available(news.toURI().toString()));
        assertTrue(TestBench.answerDialog(1).contains("Faster scans"));
        check.get(10, TimeUnit.SECONDS);
    }
}
