package ch.infoteam.utils;

/**
 * Hidden-string entry point of this package, which has no decoder: the text is returned as it is.
 */
public class Util {

    public static class PropStoreBundle {

        public static String M(Object text, int nonce, short offset, boolean flag) {
            return new String((char[]) text);
        }
    }
}
