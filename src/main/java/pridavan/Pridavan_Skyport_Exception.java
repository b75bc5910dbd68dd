package pridavan;

/**
 * A flash unit or the Skyport module did not answer as expected.
 */
public class Pridavan_Skyport_Exception extends Exception {

    public Pridavan_Skyport_Exception(String message) {
        super(message);
    }
}
