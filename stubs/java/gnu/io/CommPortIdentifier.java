package gnu.io;

import standin.Bench;

/**
 * Stand-in for the serial library's port lookup: the ports are those of the bench's Skyport USB
 * transceivers, /dev/tty.usbserial-SERIAL (or the bench's "port" name).
 */
public class CommPortIdentifier {

    private final String transceiver;

    private CommPortIdentifier(String transceiver) {
        this.transceiver = transceiver;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        for (String device : Bench.names("usb")) {
            if ("transceiver".equals(Bench.get(device, "type", ""))
                    && name.equals(Bench.get(device, "port", "/dev/tty.usbserial-" + Bench.get(device, "serial", device)))) {
                return new CommPortIdentifier(device);
            }
        }
        throw new NoSuchPortException(name);
    }

    public RXTXPort open(String application, int timeout) throws PortInUseException {
        return new RXTXPort(transceiver);
    }
}
