package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in flash unit on the Skyport radio, listed under "radio" in the bench: its Skyport id,
 * product id, generation (0, or 1 for ELC units), master and slave revisions, update mode and
 * channel. Its flash memory lives as long as the process and its bench file; the revisions an
 * update writes go back into the bench. Shared by the USB transceiver and the Bluetooth module
 * stand-ins, which carry the frames: the unit takes a command byte and its parameters and gives
 * the reply payload, or null when it does not reply. Addresses and data travel xor-encoded with
 * 0xA5.
 */
public class RadioUnit {

    static final int ELC_FIRMWARE_START = 0x06000;
    private static final Map<String, RadioUnit> UNITS = new HashMap<String, RadioUnit>();

    private final String name;
    private final byte[][] memory = new byte[2][0x20000];
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private RadioUnit(String name) {
        this.name = name;
        for (int mcu = 0; mcu < 2; mcu++) {
            Arrays.fill(memory[mcu], (byte) 0xFF);
        }
        if (generation() == 1) {
            memory[0][ELC_FIRMWARE_START] = (byte) Bench.getInt(name, "master", 0);
            memory[1][ELC_FIRMWARE_START] = (byte) Bench.getInt(name, "slave", 0);
        } else {
            memory[0][0] = (byte) Bench.getInt(name, "master", 0);
        }
    }

    public static synchronized RadioUnit get(String name) {
        String key = Bench.key(name);
        if (!UNITS.containsKey(key)) {
            UNITS.put(key, new RadioUnit(name));
        }
        return UNITS.get(key);
    }

    /**
     * The unit with that 3-byte address on that channel, or null.
     */
    public static RadioUnit find(byte[] frame, int offset, int channel) {
        for (String name : Bench.names("radio")) {
            RadioUnit unit = get(name);
            if (Arrays.equals(unit.address(), Arrays.copyOfRange(frame, offset, offset + 3)) && unit.channel() == channel) {
                return unit;
            }
        }
        return null;
    }

    public byte[] address() {
        String id = Bench.get(name, "id", "000000");
        byte[] address = new byte[3];
        for (int i = 0; i < 3; i++) {
            address[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        }
        return address;
    }

    public int channel() {
        return Bench.getInt(name, "channel", 1);
    }

    public int generation() {
        return Bench.getInt(name, "generation", 0);
    }

    public int productId() {
        return Bench.getInt(name, "product_id", 0);
    }

    public int master() {
        return Bench.getInt(name, "master", 0);
    }

    public int slave() {
        return Bench.getInt(name, "slave", 0);
    }

    private boolean updateMode() {
        return Boolean.parseBoolean(Bench.get(name, "update_mode", "false"));
    }

    /**
     * Takes one command; params are the bytes after the command byte.
     */
    public synchronized byte[] handle(byte command, byte[] params) {
        if (command == 0x3A) {
            return new byte[]{(byte) (updateMode() ? 1 : 0)};
        }
        if (command == 0x3B) {
            if (params[0] == 2) {
                Bench.set(name, "master", String.format("%02X", memory[0][0]));
            }
            return new byte[]{params[0]};
        }
        if (command != 0x2E || params.length < 2) {
            return null;
        }
        int mcu = params[1] & 1;
        switch (params[0]) {
            case 0x61:
                Arrays.fill(memory[mcu], (byte) 0xFF);
                return Arrays.copyOf(params, 2);
            case 0x66:
                buffer.write(params, 2, 19);
                return Arrays.copyOf(params, 21);
            case 0x77:
                if (generation() == 1) {
                    commit_buffer(mcu);
                    return Arrays.copyOf(params, 2);
                }
                int word = decode(params[1]) | decode(params[2]) << 8;
                for (int i = 0; i < 16; i++) {
                    memory[0][word * 2 + i] = (byte) decode(params[3 + i]);
                }
                return Arrays.copyOfRange(params, 1, 19);
            case 0x52:
                if (generation() == 1) {
                    Bench.set(name, mcu == 0 ? "master" : "slave", String.format("%02X", memory[mcu][ELC_FIRMWARE_START]));
                }
                return Arrays.copyOf(params, 2);
            case 0x72:
                int address = decode(params[2]) | decode(params[3]) << 8 | decode(params[4]) << 16;
                byte[] reply = Arrays.copyOf(params, 21);
                for (int i = 0; i < 16; i++) {
                    int value = address == 0 ? (i == 0 && updateMode() ? 1 : 0) : memory[0][address + i];
                    reply[5 + i] = (byte) (value ^ 0xA5);
                }
                return reply;
            default:
                return null;
        }
    }

    /**
     * Writes the pages loaded into the buffer (encoded address low byte first, then 16 bytes).
     */
    private void commit_buffer(int mcu) {
        byte[] pages = buffer.toByteArray();
        for (int page = 0; page + 19 <= pages.length; page += 19) {
            int address = decode(pages[page]) | decode(pages[page + 1]) << 8 | decode(pages[page + 2]) << 16;
            for (int i = 0; i < 16; i++) {
                memory[mcu][address + i] = (byte) decode(pages[page + 3 + i]);
            }
        }
        buffer.reset();
    }

    private static int decode(byte encoded) {
        return (encoded ^ 0xA5) & 0xff;
    }
}
