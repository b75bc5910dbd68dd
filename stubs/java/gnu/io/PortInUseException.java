package gnu.io;

/**
 * Stand-in for the serial library's error of that name.
 */
public class PortInUseException extends Exception {

    public PortInUseException(String message) {
        super(message);
    }
}
