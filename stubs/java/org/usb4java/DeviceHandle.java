package org.usb4java;

/**
 * Stand-in for a usb4java device handle: the opened bench device.
 */
public final class DeviceHandle {

    Device device;
}
