/*
 * Write ignores the report id and always returns the packet length, and getLastErrorMessage is
 * always null, so failures never show.
 */
package org.hid4java;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.HidUnit;

/**
 * Stand-in for a hid4java device: each report written goes to the unit, whose replies wait here
 * to be read.
 */
public class HidDevice {

    private final HidUnit unit;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

    HidDevice(HidUnit unit) {
        this.unit = unit;
    }

    public String getManufacturer() {
        return "Pridavan";
    }

    public int write(byte[] message, int packetLength, byte reportId) {
        replies.addAll(unit.receive(message));
        return packetLength;
    }

    public int read(byte[] data, int timeoutMillis) {
        try {
            byte[] reply = replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (reply == null) {
                return 0;
            }
            System.arraycopy(reply, 0, data, 0, Math.min(reply.length, data.length));
            return reply.length;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    public String getLastErrorMessage() {
        return null;
    }
}
