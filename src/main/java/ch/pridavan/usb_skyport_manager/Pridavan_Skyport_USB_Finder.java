/*
 * Lists the USB devices through libusb, keeps those whose manufacturer string equals
 * SKYPORT_MANUFACTURER, and turns each one into a module with a port name. The Windows search also
 * requires the product id and looks up the COM port in the registry with the reg tool, using the
 * vendor and product id and the serial number. The macOS search builds the port path from the
 * serial number alone. Both searches share find_devices, which opens and closes its own libusb
 * context on each call.
 */
package ch.pridavan.usb_skyport_manager;

import ch.pridavan.logging.LogWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;

/**
 * Finds the plugged Skyport USB transceivers: USB serial devices whose manufacturer is Pridavan Skyport.
 */
public class Pridavan_Skyport_USB_Finder {

    public static final String SKYPORT_MANUFACTURER = "Pridavan Skyport";
    public static final short SKYPORT_USB_PID = 0x6015;

    /**
     * The caller picks the search of its system with the method it calls.
     */
    public Pridavan_Skyport_USB_Finder(boolean isWindows) {
    }

    /**
     * Transceivers by manufacturer and product id, each with its COM port.
     */
    public List<Pridavan_Skyport_USB_Module> get_all_Pridavan_USB_Modules_Windows() {
        List<Pridavan_Skyport_USB_Module> modules = new ArrayList<Pridavan_Skyport_USB_Module>();
        // Each array holds the USB id at index 0 and the serial number at index 1, the two parts
        // the registry key needs.
        for (String[] device : find_devices(true)) {
            String comPort = read_windows_port_name(device[0], device[1]);
            // Devices whose port could not be read are dropped, so the list can be shorter than
            // the number of devices found.
            if (comPort != null) {
                modules.add(new Pridavan_Skyport_USB_Module(comPort, null));
            }
        }
        return modules;
    }

    /**
     * Transceivers by manufacturer, each with its /dev/tty.usbserial port.
     */
    public List<Pridavan_Skyport_USB_Module> get_all_Pridavan_USB_Modules_OSx() {
        List<Pridavan_Skyport_USB_Module> modules = new ArrayList<Pridavan_Skyport_USB_Module>();
        for (String[] device : find_devices(false)) {
            // No product id check is made here. Example: serial number "ABC123" gives
            // "/dev/tty.usbserial-ABC123".
            modules.add(new Pridavan_Skyport_USB_Module(null, "/dev/tty.usbserial-" + device[1]));
        }
        return modules;
    }

    /**
     * The USB id ("VID_xxxx&PID_xxxx") and serial number of each device made by Pridavan.
     */
    private List<String[]> find_devices(boolean checkProductId) {
        List<String[]> found = new ArrayList<String[]>();
        Context context = new Context();
        // A failed init gives an empty list, and exit is skipped because no context was set up.
        if (LibUsb.init(context) < 0) {
            return found;
        }
        DeviceList list = new DeviceList();
        if (LibUsb.getDeviceList(context, list) >= 0) {
            try {
                for (Device device : list) {
                    DeviceDescriptor descriptor = new DeviceDescriptor();
                    // Devices whose descriptor cannot be read are skipped; with checkProductId the
                    // product id must also equal SKYPORT_USB_PID.
                    if (LibUsb.getDeviceDescriptor(device, descriptor) < 0
                            || (checkProductId && descriptor.idProduct() != SKYPORT_USB_PID)) {
                        continue;
                    }
                    DeviceHandle handle = new DeviceHandle();
                    // String descriptors can only be read through an open handle, so devices that
                    // cannot be opened are skipped without a message.
                    if (LibUsb.open(device, handle) < 0) {
                        continue;
                    }
                    try {
                        if (SKYPORT_MANUFACTURER.equals(LibUsb.getStringDescriptor(handle, descriptor.iManufacturer()))) {
                            // Example: vendor 0x1234 and product 0x6015 give "VID_1234&PID_6015",
                            // because %04X pads each id to four upper-case hex digits.
                            found.add(new String[]{String.format("VID_%04X&PID_%04X", descriptor.idVendor(), descriptor.idProduct()),
                                LibUsb.getStringDescriptor(handle, descriptor.iSerialNumber())});
                        }
                    } finally {
                        // The handle is closed even when a string read throws, before the loop
                        // moves on to the next device.
                        LibUsb.close(handle);
                    }
                }
            } finally {
                // Passing true also releases each device in the list once the loop is done with
                // them.
                LibUsb.freeDeviceList(list, true);
            }
        }
        // Reached only after a successful init; it closes the context made for this search.
        LibUsb.exit(context);
        return found;
    }

    /**
     * The COM port Windows gave the device, read from its registry entry.
     */
    private String read_windows_port_name(String usbId, String serialNumber) {
        // Example key: ...\Enum\USB\VID_1234&PID_6015\ABC123\Device Parameters, read for its
        // PortName value.
        String key = "HKLM\\SYSTEM\\CurrentControlSet\\Enum\\USB\\" + usbId + "\\" + serialNumber + "\\Device Parameters";
        try {
            Process process = new ProcessBuilder("reg", "query", key, "/v", "PortName").start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("PortName")) {
                    // The port is the text after the last space on the first line that mentions
                    // PortName, for example "COM5"; the rest of the output is not read.
                    return line.substring(line.lastIndexOf(' ') + 1).trim();
                }
            }
        } catch (IOException ex) {
            LogWrapper.getLogger(Pridavan_Skyport_USB_Finder.class.getName()).log(Level.WARNING, null, ex);
        }
        // null when reg prints no PortName line, for example when the key is missing, or when the
        // process cannot start.
        return null;
    }
}
