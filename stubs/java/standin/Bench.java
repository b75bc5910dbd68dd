package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The bench of stand-in devices: a properties file named by the system property standin.bench,
 * read again at each use, so editing it plugs or unplugs devices. "usb" lists the devices on the
 * USB bus and "radio" the flash units on the Skyport radio; each device's settings are keyed by
 * its name. Devices write what an update changed back into it.
 */
public class Bench {

    public static File file() {
        return new File(System.getProperty("standin.bench", "bench.properties"));
    }

    /**
     * The key under which a stand-in keeps a device's state: its name in this bench file.
     */
    public static String key(String device) {
        return file().getAbsolutePath() + ":" + device;
    }

    public static synchronized Properties read() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file())) {
            properties.load(in);
        } catch (IOException ex) {
            // no bench: nothing is plugged
        }
        return properties;
    }

    public static List<String> names(String list) {
        List<String> names = new ArrayList<String>();
        for (String name : read().getProperty(list, "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    public static String get(String device, String key, String defaultValue) {
        return read().getProperty(device + "." + key, defaultValue);
    }

    public static int getInt(String device, String key, int defaultValue) {
        return Integer.parseInt(get(device, key, Integer.toString(defaultValue)).trim(), 16);
    }

    public static synchronized void set(String device, String key, String value) {
        Properties properties = read();
        properties.setProperty(device + "." + key, value);
        try (OutputStream out = new FileOutputStream(file())) {
            properties.store(out, "stand-in bench");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
