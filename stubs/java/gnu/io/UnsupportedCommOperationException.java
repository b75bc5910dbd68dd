package gnu.io;

/**
 * Stand-in for the serial library's error of that name.
 */
public class UnsupportedCommOperationException extends Exception {

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
