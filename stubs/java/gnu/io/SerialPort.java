/*
 * Holds only the constants and calls used here, unlike RXTX's fuller class.
 */
package gnu.io;

import java.util.TooManyListenersException;

/**
 * Stand-in for the serial library's serial port.
 */
public abstract class SerialPort extends CommPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    public abstract void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException;

    public abstract void addEventListener(SerialPortEventListener listener) throws TooManyListenersException;

    public abstract void removeEventListener();

    public abstract void notifyOnDataAvailable(boolean enable);
}
