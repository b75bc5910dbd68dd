package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in Skyport USB transceiver of the bench (type transceiver): it understands only frames
 * sent at its own rate (rate, 19200 for a current transceiver). 0xF0 frames are for itself: PNP
 * information (0x47 0x50), new-mode channel (0x43), old-mode channel (0x63) and discovery (0x44),
 * which the radio units on its channel answer when their generation listens in that mode
 * (generation 1 in the new mode). 0xFA frames carry a unit address and a command for that unit.
 * Each reply frame is its length, the unit address, the command and the unit's payload.
 */
public class Transceiver {

    private static final Map<String, Transceiver> TRANSCEIVERS = new HashMap<String, Transceiver>();

    private final String name;
    private int channel = 1;
    private boolean newMode = true;

    private Transceiver(String name) {
        this.name = name;
    }

    public static synchronized Transceiver get(String name) {
        if (!TRANSCEIVERS.containsKey(name)) {
            TRANSCEIVERS.put(name, new Transceiver(name));
        }
        return TRANSCEIVERS.get(name);
    }

    public synchronized byte[] receive(byte[] frame, int baudRate) {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        if (baudRate != Integer.parseInt(Bench.get(name, "rate", "19200")) || frame.length < 2) {
            return replies.toByteArray();
        }
        if (frame[0] == (byte) 0xF0) {
            if (frame[1] == 0x47) {
                reply(replies, new byte[3], (byte) 0x50, "SKY".getBytes());
            } else if ((frame[1] == 0x43 || frame[1] == 0x63) && frame.length > 2) {
                channel = frame[2];
                newMode = frame[1] == 0x43;
            } else if (frame[1] == 0x44) {
                for (String unitName : Bench.names("radio")) {
                    RadioUnit unit = RadioUnit.get(unitName);
                    if (unit.channel() == channel && (unit.generation() == 1) == newMode) {
                        reply(replies, unit.address(), (byte) 0x44, new byte[]{0, (byte) unit.productId(), (byte) unit.generation(),
                            (byte) unit.master(), 0, (byte) unit.slave()});
                    }
                }
            }
        } else if (frame[0] == (byte) 0xFA && frame.length >= 5) {
            RadioUnit unit = RadioUnit.find(frame, 1, channel);
            byte[] payload = unit == null ? null : unit.handle(frame[4], Arrays.copyOfRange(frame, 5, Math.max(frame.length, 64)));
            if (payload != null) {
                reply(replies, unit.address(), frame[4], payload);
            }
        }
        return replies.toByteArray();
    }

    private static void reply(ByteArrayOutputStream replies, byte[] address, byte command, byte[] payload) {
        replies.write(5 + payload.length);
        replies.write(address, 0, 3);
        replies.write(command);
        replies.write(payload, 0, payload.length);
    }
}
