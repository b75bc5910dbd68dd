package pridavan;

/**
 * Hidden-string entry point used by Unit_Prototype_Json and FirmwareVersion: hands the text on to
 * the decoder of this package.
 */
public class Pridavan_Flash_Unit$Unit_Prototype_Json {

    static String j(Object text, int nonce, int offset, byte flag) {
        return FirmwareVersion$FirmwareVersion.decrypt(text, nonce, flag, false);
    }
}
