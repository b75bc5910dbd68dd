package org.usb4java;

/**
 * Stand-in for usb4java's libusb context (see LibUsb).
 */
public final class Context {
}
