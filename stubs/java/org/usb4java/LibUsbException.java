package org.usb4java;

/**
 * Stand-in for usb4java's error.
 */
public final class LibUsbException extends RuntimeException {

    public LibUsbException(String message, int errorCode) {
        // Unlike usb4java, no libusb error text is added.
        super(message + " (" + errorCode + ")");
    }
}
