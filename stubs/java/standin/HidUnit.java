package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in Pridavan unit on USB HID, from the bench: "hid" units and the "bluetooth" Skyport
 * module. In bootloader mode (firmware_type 0) it takes the HID bootloader commands on a flash
 * memory it keeps: QUERY_DEVICE, ERASE_DEVICE, PROGRAM_DEVICE (address, count, data), READ_DATA,
 * UPDATE_DONE (the programmed revision goes back into the bench) and RESET_DEVICE. The
 * application revision is the word at the application start address. The Bluetooth module also
 * takes Skyport frames (0xAA ...) and relays them to the radio units on its channel; one whose
 * bench says answers=false ignores them.
 */
public class HidUnit {

    static final int SIZE = 64;
    static final int APP_START = 0x1000;
    static final int APP_END = 0x4FFF;
    static final int PAGE_ERASE = 0x400;
    static final int ROW = 0x40;
    static final int PACKET = 0x38;

    private final String name;
    private final byte[] memory = new byte[APP_END + 1];
    private int channel;

    public HidUnit(String name) {
        this.name = name;
        Arrays.fill(memory, (byte) 0xFF);
        int revision = Bench.getInt(name, "revision", 0xFFFF);
        memory[APP_START] = (byte) (revision >> 8);
        memory[APP_START + 1] = (byte) revision;
        channel = Bench.getInt(name, "channel", 1);
    }

    /**
     * Takes one report and gives the replies to read.
     */
    public synchronized List<byte[]> receive(byte[] message) {
        byte command = message[0];
        if (command == (byte) 0xAA) {
            return Boolean.parseBoolean(Bench.get(name, "answers", "true")) ? skyport(message) : Collections.<byte[]>emptyList();
        }
        if (command == (byte) 0xFA) {
            return Collections.singletonList(query());
        }
        int address = message[1] & 0xff | (message[2] & 0xff) << 8 | (message[3] & 0xff) << 16;
        int count = message[5] & 0xff;
        switch (command) {
            case (byte) 0xEF:
                Arrays.fill(memory, APP_START, APP_END + 1, (byte) 0xFF);
                break;
            case (byte) 0xFB:
                System.arraycopy(message, 6, memory, address, count);
                break;
            case (byte) 0xFC:
                byte[] reply = Arrays.copyOf(message, SIZE);
                System.arraycopy(memory, address, reply, 6, count);
                return Collections.singletonList(reply);
            case (byte) 0xFD:
                Bench.set(name, "revision", String.format("%02X%02X", memory[APP_START], memory[APP_START + 1]));
                break;
            default:
                break;
        }
        return Collections.emptyList();
    }

    private byte[] query() {
        int bootloader = Bench.getInt(name, "bootloader", 0x0100);
        byte[] reply = new byte[SIZE];
        reply[0] = (byte) 0xFA;
        reply[1] = 0x01;
        reply[2] = (byte) Bench.getInt(name, "firmware_type", 0);
        reply[3] = (byte) bootloader;
        reply[4] = (byte) (bootloader >> 8);
        reply[5] = memory[APP_START + 1];
        reply[6] = memory[APP_START];
        reply[7] = (byte) Bench.getInt(name, "product_id", 0);
        put(reply, 9, Bench.getInt(name, "serial_number", 0x1234), 4);
        put(reply, 13, APP_START, 4);
        put(reply, 17, APP_END, 4);
        put(reply, 21, PAGE_ERASE, 2);
        put(reply, 23, ROW, 2);
        reply[25] = PACKET;
        reply[26] = 1;
        return reply;
    }

    private static void put(byte[] reply, int offset, int value, int length) {
        for (int i = 0; i < length; i++) {
            reply[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Skyport frames: 0xAA 0xF0 and a command for the module, 0xAA 0xFA, an address and a command
     * for a unit. A module in bootloader mode only gives its information.
     */
    private List<byte[]> skyport(byte[] frame) {
        List<byte[]> replies = new ArrayList<byte[]>();
        boolean normal = Bench.getInt(name, "firmware_type", 0) != 0;
        if (frame[1] == (byte) 0xF0 && (frame[2] == 0x50 || normal)) {
            if (frame[2] == 0x43) {
                // the module numbers the channels from 0
                channel = frame[3] + 1;
            }
            if (frame[2] == 0x44) {
                for (String unitName : Bench.names("radio")) {
                    RadioUnit unit = RadioUnit.get(unitName);
                    if (unit.channel() == channel) {
                        replies.add(unit_reply(unit.address(), (byte) 0x44,
                                new byte[]{(byte) unit.productId(), (byte) unit.generation(), (byte) unit.master(), (byte) unit.slave()}));
                    }
                }
            } else {
                replies.add(new byte[]{(byte) 0xAA, (byte) 0xF1, frame[2]});
            }
        } else if (frame[1] == (byte) 0xFA && normal) {
            RadioUnit unit = RadioUnit.find(frame, 2, channel);
            byte[] payload = unit == null ? null : unit.handle(frame[5], Arrays.copyOfRange(frame, 6, SIZE));
            if (payload != null) {
                replies.add(unit_reply(unit.address(), frame[5], payload));
            }
        }
        return replies;
    }

    private static byte[] unit_reply(byte[] address, byte command, byte[] payload) {
        byte[] reply = new byte[SIZE];
        reply[0] = (byte) 0xAA;
        reply[1] = (byte) 0xFB;
        System.arraycopy(address, 0, reply, 2, 3);
        reply[5] = command;
        reply[6] = (byte) payload.length;
        System.arraycopy(payload, 0, reply, 7, payload.length);
        return reply;
    }
}
