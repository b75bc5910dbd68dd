package pridavan;

/**
 * Decryption of the packaged macOS driver. The driver package is hidden from readers and is not
 * decoded here: the bytes are handed back as they are.
 */
public class Crypting_Functions {

    public static byte[] decryptAsBinary(byte[] data) {
        return data;
    }
}
