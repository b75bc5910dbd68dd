package gnu.io;

import java.util.EventListener;

/**
 * Stand-in for the serial library's event listener.
 */
public interface SerialPortEventListener extends EventListener {

    void serialEvent(SerialPortEvent event);
}
