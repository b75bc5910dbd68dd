package org.usb4java;

import standin.Bench;
import standin.ElspDrive;

/**
 * Stand-in for usb4java's libusb calls: the USB bus holds the devices listed under "usb" in the
 * bench, read at each enumeration. Pridavan units have vendor 0x2AAC and the bench's product id;
 * a Skyport transceiver is a USB serial device whose manufacturer is "Pridavan Skyport".
 */
public final class LibUsb {

    public static final short PRIDAVAN_VID = 0x2AAC;
    public static final short TRANSCEIVER_VID = 0x0403;
    public static final short TRANSCEIVER_PID = 0x6015;

    public static int init(Context context) {
        return 0;
    }

    public static void exit(Context context) {
    }

    public static int getDeviceList(Context context, DeviceList list) {
        for (String name : Bench.names("usb")) {
            list.devices.add(new Device(name));
        }
        return list.devices.size();
    }

    public static void freeDeviceList(DeviceList list, boolean unrefDevices) {
        list.devices.clear();
    }

    public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
        if ("transceiver".equals(Bench.get(device.name, "type", ""))) {
            descriptor.vendor = TRANSCEIVER_VID;
            descriptor.product = TRANSCEIVER_PID;
        } else {
            descriptor.vendor = PRIDAVAN_VID;
            descriptor.product = (short) Bench.getInt(device.name, "pid", 0);
            if ("elsp".equals(Bench.get(device.name, "type", ""))) {
                ElspDrive.prepare(device.name);
            }
        }
        return 0;
    }

    public static int open(Device device, DeviceHandle handle) {
        handle.device = device;
        return 0;
    }

    public static void close(DeviceHandle handle) {
        handle.device = null;
    }

    /**
     * Index 1 is the manufacturer, 2 the serial number.
     */
    public static String getStringDescriptor(DeviceHandle handle, byte index) {
        boolean transceiver = "transceiver".equals(Bench.get(handle.device.name, "type", ""));
        return index == 1 ? Bench.get(handle.device.name, "manufacturer", transceiver ? "Pridavan Skyport" : "Pridavan") : Bench.get(handle.device.name, "serial", handle.device.name);
    }
}
