package org.usb4java;

/**
 * Stand-in for a usb4java device: one USB device of the bench, by name.
 */
public final class Device {

    final String name;

    Device(String name) {
        this.name = name;
    }
}
