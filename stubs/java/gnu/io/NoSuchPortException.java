package gnu.io;

/**
 * Stand-in for the serial library's error of that name.
 */
public class NoSuchPortException extends Exception {

    public NoSuchPortException(String message) {
        super(message);
    }
}
