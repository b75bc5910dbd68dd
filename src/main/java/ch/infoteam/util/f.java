package ch.infoteam.util;

/**
 * Hidden-string entry point of this package: hands the text on to its decoder, lc.
 */
public class f {

    public static String o(Object text, int nonce, boolean flag, byte offset) {
        return lc.e(text, nonce, offset, (short) (flag ? 1 : 0));
    }
}
