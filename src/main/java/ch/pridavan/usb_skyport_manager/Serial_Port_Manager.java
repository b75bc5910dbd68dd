package ch.pridavan.usb_skyport_manager;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.gui.Skyport_USB_Scan;
import ch.pridavan.logging.LogWrapper;
import ch.pridavan.util.Pridavan_Utils;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * The serial port of a Skyport USB transceiver. Commands go out as hex strings; each reply frame
 * (its length, the unit's 3-byte address, the command and the payload) is handed on by the serial
 * event listener: unit announcements to Skyport_USB_Scan.process_string, update mode replies to
 * Skyport_USB_Scan.update_mode, erase acknowledgements to EL_Updater_Main.elc_erased, write
 * echoes to the verifications and page reads to read_firmware_page.
 */
public class Serial_Port_Manager implements SerialPortEventListener {

    private static final int DISCOVERY_REQUESTS = 3;
    private static final int DISCOVERY_WAIT = 400;
    private static final int READ_PAGE_TIMEOUT = 500;
    private static final int ANNOUNCEMENT_LENGTH = 11;

    private SerialPort port;
    private InputStream input;
    private OutputStream output;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile String last_reply;
    private volatile byte[] read_page;
    private volatile boolean page_requested = false;
    private boolean update_in_progress = false;

    public SerialPort open_port(String port_name, int baud_rate) throws IOException {
        try {
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(port_name).open("EL_Updater", 2000);
            port.setSerialPortParams(baud_rate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            input = port.getInputStream();
            output = port.getOutputStream();
            port.addEventListener(this);
            port.notifyOnDataAvailable(true);
            return port;
        } catch (Exception ex) {
            throw new IOException("Could not open " + port_name, ex);
        }
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        if (port != null) {
            port.removeEventListener();
            port.close();
            port = null;
        }
    }

    public void wait_timer(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends a command given as a hex string, '$' separators allowed.
     */
    public void build_and_send_command(String command) {
        try {
            byte[] bytes = Hex.decodeHex(command.replace("$", "").toCharArray());
            last_reply = null;
            synchronized (this) {
                output.write(bytes);
                output.flush();
            }
        } catch (DecoderException | IOException ex) {
            LogWrapper.getLogger(Serial_Port_Manager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Units of generation 1 listen in the new channel mode.
     */
    public void set_new_channel(String channel) {
        build_and_send_command(EL_commands.EL_Conf_USB + EL_commands.EL_new_channel + channel);
        wait_timer(50);
    }

    /**
     * Units of the older generations listen in the old channel mode.
     */
    public void set_old_channel(Serial_Port_Manager manager, String channel) {
        manager.build_and_send_command(EL_commands.EL_Conf_USB + EL_commands.EL_old_channel + channel);
        manager.wait_timer(50);
    }

    /**
     * Asks the units on the channel to announce themselves, advancing the progress bar once per
     * request.
     */
    public void discover_all_units(final JProgressBar progress_bar) {
        for (int i = 0; i < DISCOVERY_REQUESTS; i++) {
            build_and_send_command(EL_commands.EL_Conf_USB + EL_commands.EL_discover_units);
            wait_timer(DISCOVERY_WAIT);
            SwingUtilities.invokeLater(() -> progress_bar.setValue(progress_bar.getValue() + 1));
        }
    }

    public void set_update_in_progress(boolean update_in_progress) {
        this.update_in_progress = update_in_progress;
    }

    /**
     * The update manager needs no replies handed to it: it waits for them through the
     * verifications here.
     */
    public void set_skyport_update_manager(Skyport_Units_Update_Manager manager) {
    }

    /**
     * Waits up to time milliseconds for the unit to echo the page written at that address.
     */
    public boolean wait_and_verify_transmission(int time, String address, String data) {
        return wait_for_reply(time, (address + data).toLowerCase());
    }

    /**
     * Waits up to time milliseconds for the unit to confirm the write command.
     */
    public boolean wait_and_verify_last_write(int time, String command) {
        return wait_for_reply(time, command.toLowerCase());
    }

    private boolean wait_for_reply(int time, String expected) {
        long end = System.currentTimeMillis() + time;
        do {
            String reply = last_reply;
            if (reply != null && reply.contains(expected)) {
                return true;
            }
            wait_timer(1);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Reads the 16 bytes at an encoded address (6 hex digits, upper byte first); null when the
     * unit does not answer.
     */
    public byte[] read_firmware_page(String skyport_id, String address) {
        read_page = null;
        page_requested = true;
        build_and_send_command(EL_commands.EL_Conf_Unit_single + skyport_id + EL_commands.EL_write_memory + EL_commands.EL_r_command + "00"
                + address.substring(4, 6) + address.substring(2, 4) + address.substring(0, 2));
        long end = System.currentTimeMillis() + READ_PAGE_TIMEOUT;
        while (read_page == null && System.currentTimeMillis() < end) {
            wait_timer(1);
        }
        page_requested = false;
        return read_page;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
            return;
        }
        try {
            byte[] buffer = new byte[1024];
            int count;
            while (input.available() > 0 && (count = input.read(buffer)) > 0) {
                received.write(buffer, 0, count);
            }
            byte[] data = received.toByteArray();
            int start = 0;
            while (data.length - start > 0 && data.length - start >= (data[start] & 0xff)) {
                int length = data[start] & 0xff;
                if (length == 0) {
                    start = data.length;
                    break;
                }
                handle_reply(Arrays.copyOfRange(data, start, start + length));
                start += length;
            }
            received.reset();
            received.write(data, start, data.length - start);
        } catch (IOException ex) {
            LogWrapper.getLogger(Serial_Port_Manager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void handle_reply(byte[] frame) {
        if (frame.length < 6) {
            return;
        }
        byte command = frame[4];
        if (command == 0x44 && EL_commands.find_unit_process && !update_in_progress && frame.length >= ANNOUNCEMENT_LENGTH) {
            Skyport_USB_Scan.process_string(Pridavan_Utils.bytesToHexString(frame));
        } else if (command == 0x3A) {
            Skyport_USB_Scan.update_mode = frame[5] != 0;
        } else if (command == 0x2E && frame[5] == 0x61) {
            EL_Updater_Main.elc_erased = true;
        } else if (command == 0x2E && frame[5] == 0x72 && frame.length >= 26) {
            if (page_requested) {
                read_page = Arrays.copyOfRange(frame, 10, 26);
            } else {
                Skyport_USB_Scan.update_mode = ((frame[10] & 0xff) ^ Integer.parseInt(EL_commands.EL_xor_key.replace("$", ""), 16)) != 0;
            }
        } else {
            last_reply = Pridavan_Utils.bytesToHexString(frame);
        }
    }
}
