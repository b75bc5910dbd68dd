package ch.pridavan.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files packed in the jar out to the file system, and loads native libraries from there.
 */
public class NativeUtils {

    public static File createTempDir(String prefix) throws IOException {
        File dir = Files.createTempDirectory(prefix).toFile();
        dir.deleteOnExit();
        return dir;
    }

    /**
     * Copies the resource at path (absolute inside the jar) to destination.
     */
    public static void copyFileFromJar(String path, File destination) throws IOException {
        InputStream in = NativeUtils.class.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("File " + path + " was not found inside the jar");
        }
        try {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    public static File loadLibraryFromJar(String path) throws IOException {
        return loadLibraryFromJar(path, false);
    }

    /**
     * Extracts the resource at path to a temporary file and, unless extractOnly, loads it as a
     * native library. Returns the extracted file.
     */
    public static File loadLibraryFromJar(String path, boolean extractOnly) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String prefix = dot > 0 ? name.substring(0, dot) : name;
        String suffix = dot > 0 ? name.substring(dot) : null;
        File temp = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix);
        temp.deleteOnExit();
        copyFileFromJar(path, temp);
        if (!extractOnly) {
            System.load(temp.getAbsolutePath());
        }
        return temp;
    }
}
