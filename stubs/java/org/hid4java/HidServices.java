package org.hid4java;

import java.util.HashMap;
import java.util.Map;

import standin.Bench;
import standin.HidUnit;

/**
 * Stand-in for hid4java's device services: the HID devices are the bench's "usb" devices of type
 * hid or bluetooth (vendor 0x2AAC). Each keeps its memory as long as the process and its bench file.
 */
public class HidServices {

    private final Map<String, HidDevice> devices = new HashMap<String, HidDevice>();

    public synchronized HidDevice getHidDevice(int vendorId, int productId, String serialNumber) {
        if (vendorId != 0x2AAC) {
            return null;
        }
        for (String name : Bench.names("usb")) {
            String type = Bench.get(name, "type", "");
            if ((type.equals("hid") || type.equals("bluetooth")) && Bench.getInt(name, "pid", 0) == (productId & 0xffff)) {
                String key = Bench.key(name);
                if (!devices.containsKey(key)) {
                    devices.put(key, new HidDevice(new HidUnit(name)));
                }
                return devices.get(key);
            }
        }
        return null;
    }
}
