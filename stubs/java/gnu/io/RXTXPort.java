/*
 * Unlike RXTX, reads never wait: with nothing pending, read(byte[]) returns 0 and read() returns
 * -1, which InputStream reserves for end of stream.
 */
package gnu.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Transceiver;

/**
 * Stand-in for the serial library's port: the serial line of a Skyport USB transceiver. Each write
 * is one frame for the transceiver; its replies arrive in the input stream, and the listener is
 * told on its own thread.
 */
public class RXTXPort extends SerialPort {

    private final Transceiver transceiver;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ExecutorService events = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "serial events");
        thread.setDaemon(true);
        return thread;
    });
    private int baudRate;
    private SerialPortEventListener listener;
    private boolean notify;

    RXTXPort(String name) {
        transceiver = Transceiver.get(name);
    }

    @Override
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
        // Only the baud rate is kept, for the transceiver; data bits, stop bits and parity are
        // ignored and never rejected.
        this.baudRate = baudRate;
    }

    @Override
    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException();
        }
        this.listener = listener;
    }

    @Override
    public void removeEventListener() {
        listener = null;
    }

    @Override
    public void notifyOnDataAvailable(boolean enable) {
        notify = enable;
    }

    @Override
    public void close() {
        removeEventListener();
        events.shutdown();
    }

    @Override
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                synchronized (pending) {
                    byte[] data = pending.toByteArray();
                    int count = Math.min(length, data.length);
                    System.arraycopy(data, 0, buffer, offset, count);
                    pending.reset();
                    pending.write(data, count, data.length - count);
                    return count;
                }
            }

            @Override
            public int available() {
                synchronized (pending) {
                    return pending.size();
                }
            }
        };
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] frame, int offset, int length) {
                byte[] replies = transceiver.receive(java.util.Arrays.copyOfRange(frame, offset, offset + length), baudRate);
                if (replies.length == 0) {
                    return;
                }
                synchronized (pending) {
                    pending.write(replies, 0, replies.length);
                }
                // Only DATA_AVAILABLE events are ever sent.
                events.execute(() -> {
                    SerialPortEventListener target = listener;
                    if (notify && target != null) {
                        target.serialEvent(new SerialPortEvent(RXTXPort.this, SerialPortEvent.DATA_AVAILABLE, false, true));
                    }
                });
            }
        };
    }
}
