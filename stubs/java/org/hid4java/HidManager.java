package org.hid4java;

/**
 * Stand-in for hid4java's entry point.
 */
public class HidManager {

    private static final HidServices SERVICES = new HidServices();

    public static HidServices getHidServices() throws HidException {
        return SERVICES;
    }
}
