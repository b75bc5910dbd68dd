package org.usb4java;

/**
 * Stand-in for usb4java's device descriptor of a bench device.
 */
public final class DeviceDescriptor {

    short vendor;
    short product;

    public short idVendor() {
        return vendor;
    }

    public short idProduct() {
        return product;
    }

    public byte iManufacturer() {
        return 1;
    }

    public byte iSerialNumber() {
        return 2;
    }
}
