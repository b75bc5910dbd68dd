package org.hid4java;

/**
 * Stand-in for hid4java's error.
 */
public class HidException extends RuntimeException {

    public HidException(String message) {
        super(message);
    }
}
