package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for usb4java's device list, filled by LibUsb.getDeviceList.
 */
public final class DeviceList implements Iterable<Device> {

    final List<Device> devices = new ArrayList<Device>();

    @Override
    public Iterator<Device> iterator() {
        return devices.iterator();
    }
}
