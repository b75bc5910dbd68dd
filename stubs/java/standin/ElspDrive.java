package standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The disk image of a stand-in ELSP HS drive, beside the bench file. The stand-in JNI library
 * (stubs/c/elsp_standin.c) reads and writes it; this class makes a new one from the bench's
 * firmware and bootloader revisions and tells the library where it is.
 */
public class ElspDrive {

    public static final int SECTOR_SIZE = 512;
    public static final int INFORMATION_SECTOR = 1535;
    public static final int SECTORS = 2048 + 128;

    public static void prepare(String name) {
        File image = new File(Bench.file().getAbsoluteFile().getParentFile(), name + ".img");
        System.setProperty("standin.elsp.image", image.getPath());
        if (image.exists()) {
            return;
        }
        String info = "PRIDAVAN" + pad(Bench.get(name, "firmware", "")) + pad(Bench.get(name, "bootloader", ""));
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.setLength((long) SECTORS * SECTOR_SIZE);
            file.seek((long) INFORMATION_SECTOR * SECTOR_SIZE);
            file.write(info.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String pad(String revision) {
        return String.format("%-8s", revision);
    }
}
