package ch.pridavan.usb_skyport_manager;

/**
 * One plugged Skyport USB transceiver and the name of its serial port.
 */
public class Pridavan_Skyport_USB_Module {

    private final String comPort;
    private final String osxPort;

    public Pridavan_Skyport_USB_Module(String comPort, String osxPort) {
        this.comPort = comPort;
        this.osxPort = osxPort;
    }

    /**
     * The COM port name, on Windows.
     */
    public String getComPort() {
        return comPort;
    }

    /**
     * The /dev/tty.* port name, on macOS.
     */
    public String getOSxPort() {
        return osxPort;
    }
}
