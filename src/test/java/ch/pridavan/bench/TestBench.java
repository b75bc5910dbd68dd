package ch.pridavan.bench;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.OSMacOS;
import ch.pridavan.UpdaterContext;
import ch.pridavan.UpdaterCore;
import ch.pridavan.UpdaterUtil;
import ch.pridavan.logging.LogWrapper;

import standin.Website;

/**
 * Test helper: the website stand-in, a bench of stand-in devices, an updater context as main
 * builds it, and the dialogs and windows the updater opens.
 */
public class TestBench {

    private static Website website;

    /**
     * A fresh updater context, the statics of EL_Updater_Main cleared, the website stand-in up and
     * the unit prototypes imported, on a bench holding these lines.
     */
    public static UpdaterContext start(String... benchLines) throws Exception {
        if (website == null) {
            website = new Website(new File("stubs/website"));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(website.getPort()));
        // a macOS that needs no Skyport driver, as stubs/run starts the updater
        System.setProperty("os.version", "10.15");
        System.setProperty("standin.bench", Files.createTempDirectory("bench").resolve("bench.properties").toString());
        plug(benchLines);
        EL_Updater_Main.website_firmwares.clear();
        EL_Updater_Main.newest_firmwares.clear();
        EL_Updater_Main.Units_Found.clear();
        EL_Updater_Main.new_firmware = null;
        EL_Updater_Main.skyport_unit_to_update = null;
        EL_Updater_Main.plugged_hid_unit = null;
        EL_Updater_Main.plugged_elsp_hs = null;
        EL_Updater_Main.skyport_serial_manager = null;
        EL_Updater_Main.skyport_bluetooth = null;
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        try {
            java.lang.reflect.Field bluetooth = ch.pridavan.gui.Skyport_USB_Scan.class.getDeclaredField("skyport_bluetooth");
            bluetooth.setAccessible(true);
            bluetooth.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        UpdaterContext context = new UpdaterContext();
        context.mUpdaterCore = new Core(context);
        context.logger = LogWrapper.getLogger(TestBench.class.getName());
        context.labels = EL_Updater_Main.labels;
        context.mUpdateTaskQueue = new LinkedList<>();
        context.mUpdaterUtil = new UpdaterUtil(context);
        context.operatingSystem = new OSMacOS(context);
        if (pridavan.Skyport_Module.import_config_files(null) != 1) {
            throw new IllegalStateException("no unit prototypes");
        }
        return context;
    }

    /**
     * Rewrites the bench with these lines, which plugs and unplugs devices.
     */
    public static void plug(String... benchLines) throws IOException {
        Files.write(standin.Bench.file().toPath(), Arrays.asList(benchLines));
    }

    /**
     * The updater core, with its protected steps open to the tests.
     */
    public static class Core extends UpdaterCore {

        Core(UpdaterContext context) {
            super(context);
        }

        public void importFirmwareNews(String url) {
            import_units_firmware(url);
        }

        public void hidOrElspUpdate() throws org.hid4java.HidException {
            hid_or_elsp_update();
        }
    }

    public static Core core(UpdaterContext context) {
        return (Core) context.mUpdaterCore;
    }

    /**
     * Waits for a message or option dialog, answers it with the option at that index (a message
     * dialog has one) and returns its message.
     */
    public static String answerDialog(int option) throws Exception {
        return answerDialog(option, () -> { });
    }

    /**
     * The same, making a change first while the dialog waits.
     */
    public static String answerDialog(int option, Change change) throws Exception {
        final JOptionPane dialog = inDialog(JOptionPane.class);
        String message = String.valueOf(dialog.getMessage());
        change.run();
        SwingUtilities.invokeAndWait(() -> dialog.setValue(dialog.getOptions() == null ? JOptionPane.OK_OPTION : dialog.getOptions()[option]));
        return message;
    }

    public interface Change {
        void run() throws Exception;
    }

    /**
     * Waits for a file dialog and chooses that file in it.
     */
    public static void chooseFile(File file) throws Exception {
        final JFileChooser dialog = inDialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            dialog.setSelectedFile(file);
            dialog.approveSelection();
        });
    }

    /**
     * Waits for a visible dialog holding a component of that type and returns the component.
     */
    private static <T> T inDialog(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                T found = window instanceof JDialog && window.isShowing() ? find(window, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /**
     * Waits for a visible window of that type.
     */
    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Starts a scan in the visible scan window and waits for the update window it opens for the
     * one unit found in update mode.
     */
    public static ch.pridavan.zenvevo.ZenveVo scan() throws Exception {
        for (Window window : Window.getWindows()) {
            if (window instanceof ch.pridavan.zenvevo.ZenveVo) {
                window.dispose();
            }
        }
        click(window(ch.pridavan.gui.Skyport_USB_Scan.class), "Start Scan");
        return window(ch.pridavan.zenvevo.ZenveVo.class);
    }

    public static void click(Window window, String text) throws Exception {
        for (AbstractButton button : all(window, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeAndWait(button::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static <T> T find(Container container, Class<T> type) {
        java.util.List<T> found = all(container, type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> java.util.List<T> all(Container container, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    static {
        java.util.logging.Logger.getLogger("").setLevel(Level.WARNING);
    }
}
