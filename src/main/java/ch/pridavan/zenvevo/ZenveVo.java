/*
 * Builds the update window for the unit the main program recorded: the Skyport flash unit when
 * skyport is true, otherwise the ELSP HS drive if one is set, otherwise the HID unit. The
 * constructor asks the core whether new firmware exists and builds the labels and buttons from
 * that status. The buttons lead to update_firmware or in_background. HID units are erased,
 * programmed packet by packet and read back; ELSP drives get the bootloader and then the firmware
 * through native calls; Skyport units are handed to Skyport_Units_Update_Manager. Jobs run as
 * updates through in_background end the program when they succeed.
 */
package ch.pridavan.zenvevo;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdaterContext;
import ch.pridavan.info.Firmware_Data;
import ch.pridavan.info.Firmware_on_website;
import ch.pridavan.info.HID_Bootloader_Commands;
import ch.pridavan.info.Pridavan_HID_Device;
import ch.pridavan.usb_skyport_manager.Skyport_Units_Update_Manager;
import ch.pridavan.util.Pridavan_Utils;

import com.sun.jna.Platform;

import pridavan.Identifiers;
import pridavan.Pridavan_Flash_Unit;
import pridavan.Skyport_Module;

import zenvevo.Jni_macosx_functions;
import zenvevo.Jni_windows_functions;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.hid4java.HidException;

/**
 * The update window of the plugged unit: a HID unit in bootloader mode, an ELSP HS drive, or
 * (skyport true) the flash unit found on the Skyport radio. It shows the unit, its firmware and
 * the website's, and updates it from the website or from a local firmware file.
 */
public class ZenveVo extends javax.swing.JFrame {

    /**
     * check_local_file reads exactly this many lines from the top of a firmware file and fills any
     * missing line with an empty string.
     */
    private static final int FIRMWARE_HEADER_LINES = 5;

    protected UpdaterContext mUpdaterContext;
    private final boolean skyport;
    private final JProgressBar progress_bar = new JProgressBar();
    private final JButton update_button = new JButton("Update");
    private final JButton local_file_button = new JButton("Update from file...");
    private final JButton read_button = new JButton("Read firmware");
    private final JButton restart_button = new JButton("Restart");
    /**
     * Set once from the constructor's status; set_buttons_enabled reads it so that Update is never
     * enabled for an up-to-date unit.
     */
    private boolean update_available;

    public ZenveVo(boolean skyport, UpdaterContext updaterContext) throws HidException {
        mUpdaterContext = updaterContext;
        this.skyport = skyport;
        ImageIcon favicon = new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("img/EL-Updater-Logo512.png"));
        this.setIconImage(favicon.getImage());
        this.setTitle("Pridavan Updater " + EL_Updater_Main.EL_Updater_Version);
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        String model;
        String current;
        int status;
        // The order of the checks picks the unit, so the HID unit is used only when no drive is
        // set. Each unit goes into the argument slot of its kind, with null in the others, and the
        // labels below read EL_Updater_Main.new_firmware after this call.
        if (skyport) {
            Pridavan_Flash_Unit unit = EL_Updater_Main.skyport_unit_to_update;
            model = unit.getModel_full_name();
            current = mUpdaterContext.mUpdaterUtil.buildNumericVersion(unit);
            status = mUpdaterContext.mUpdaterCore.check_new_firmware_available(null, unit, null);
        } else if (EL_Updater_Main.plugged_elsp_hs != null) {
            model = EL_Updater_Main.plugged_elsp_hs.getModel_full_name();
            current = EL_Updater_Main.plugged_elsp_hs.getApplication_Rev();
            status = mUpdaterContext.mUpdaterCore.check_new_firmware_available(EL_Updater_Main.plugged_elsp_hs, null, null);
        } else {
            model = EL_Updater_Main.plugged_hid_unit.getModel_full_name();
            current = EL_Updater_Main.plugged_hid_unit.getApplication_Rev();
            status = mUpdaterContext.mUpdaterCore.check_new_firmware_available(null, null, EL_Updater_Main.plugged_hid_unit);
        }
        Firmware_on_website available = EL_Updater_Main.new_firmware;

        JPanel info = new JPanel(new GridLayout(0, 2, 10, 6));
        info.setBorder(BorderFactory.createTitledBorder("Unit"));
        info.add(new JLabel("Model"));
        info.add(new JLabel(model));
        info.add(new JLabel("Current firmware"));
        info.add(new JLabel(current));
        info.add(new JLabel("Available firmware"));
        // available is read only when the status is not UNIT_ALREADY_UPDATED; in that case its
        // version, release notes and notes link are shown.
        info.add(new JLabel(status == EL_Updater_Main.UNIT_ALREADY_UPDATED ? "Your unit is up to date" : available_version(available)));
        if (status != EL_Updater_Main.UNIT_ALREADY_UPDATED) {
            info.add(new JLabel("Release notes"));
            info.add(new JLabel(available.getRelease_notes()));
            info.add(new JLabel());
            // The empty label fills the left column, so the link lands under the notes in the
            // right column; GridLayout with 0 rows and 2 columns fills the grid row by row.
            info.add(link(available.getNotesURL()));
        }
        // Matches update_elsp, which writes the bootloader before the firmware when it gets this
        // status.
        if (status == EL_Updater_Main.BOOTLOADER_TO_UPDATE) {
            info.add(new JLabel("Bootloader"));
            info.add(new JLabel("The bootloader " + available.getBootloaderRev() + " is written first"));
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        update_available = status != EL_Updater_Main.UNIT_ALREADY_UPDATED;
        update_button.setEnabled(update_available);
        update_button.addActionListener(evt -> update_firmware(null));
        buttons.add(update_button);
        // A local file is offered for HID and Skyport units but not for an ELSP drive, whose
        // update always downloads its files.
        if (EL_Updater_Main.plugged_elsp_hs == null || skyport) {
            local_file_button.addActionListener(evt -> choose_local_file());
            buttons.add(local_file_button);
        }
        // Read and Restart appear only for Skyport units whose model name contains "elc", case
        // ignored; they run in the background but are not updates, so they never end the program.
        if (skyport && EL_Updater_Main.skyport_unit_to_update.getModel_full_name().toLowerCase().contains("elc")) {
            read_button.addActionListener(evt -> in_background(() -> new_update_manager().ELC_read_firmware(), false));
            restart_button.addActionListener(evt -> in_background(() -> new_update_manager().ELC_restart_unit(), false));
            buttons.add(read_button);
            buttons.add(restart_button);
        }

        progress_bar.setStringPainted(true);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(progress_bar, BorderLayout.NORTH);
        bottom.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        pack();
        this.setLocationRelativeTo(null);
    }

    /**
     * For a non-Skyport unit the version is the website firmware's revision. For a Skyport unit it
     * scans the website entries for the unit's product id and pairs the last entry whose file name
     * contains "slave" with the first entry that does not. Example: "a.hex", "a_slave.hex",
     * "b.hex" give master "a.hex" and slave "a_slave.hex".
     */
    private String available_version(Firmware_on_website available) {
        if (!skyport) {
            return available.getRevision();
        }
        Firmware_on_website master = null;
        Firmware_on_website slave = null;
        for (Object entry : EL_Updater_Main.website_firmwares.getCollection(EL_Updater_Main.skyport_unit_to_update.getProduct_id())) {
            Firmware_on_website firmware = (Firmware_on_website) entry;
            if (firmware.getFile_name().contains("slave")) {
                slave = firmware;
            } else if (master == null) {
                master = firmware;
            }
        }
        return mUpdaterContext.mUpdaterUtil.buildNumericVersion(master, slave);
    }

    private JLabel link(final String url) {
        // The href is empty: the click handler below opens the URL, not the anchor.
        JLabel label = new JLabel("<html><a href=''>" + url + "</a></html>");
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(url.contains("://") ? url : "http://" + url));
                } catch (Exception ex) {
                    mUpdaterContext.logger.log(Level.WARNING, null, ex);
                }
            }
        });
        return label;
    }

    /**
     * Each action gets a fresh manager tied to this window and its progress bar.
     */
    private Skyport_Units_Update_Manager new_update_manager() {
        return new Skyport_Units_Update_Manager(mUpdaterContext, this, progress_bar);
    }

    private void choose_local_file() {
        JFileChooser chooser = new JFileChooser();
        // Cancelling the chooser does nothing.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            update_firmware(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Updates from the website (localPath null) or from a local firmware file.
     */
    private void update_firmware(final String localPath) {
        if (skyport) {
            // The website update runs the manager directly through its execute method. Its
            // property events keep the buttons off until isDone turns true, and this path shows no
            // update-ok message and does not exit.
            if (localPath == null) {
                set_busy();
                Skyport_Units_Update_Manager manager = new_update_manager();
                // a failed update shows its error and leaves the buttons usable again
                manager.addPropertyChangeListener(evt -> set_buttons_enabled(manager.isDone()));
                manager.execute();
            } else {
                // A local file for a Skyport unit goes through doUpdate(true, path) as a
                // background update job.
                in_background(() -> new_update_manager().doUpdate(true, localPath), true);
            }
        } else if (EL_Updater_Main.plugged_elsp_hs != null) {
            // The ELSP drive always takes its files from the website, whatever localPath holds.
            in_background(this::update_elsp, true);
        } else {
            try {
                // For a HID unit the website file is downloaded here on the event thread. A
                // downloaded file counts as valid, while a local file must pass check_local_file
                // before anything is written.
                String path = localPath != null ? localPath : download(Identifiers.PRIDAVAN_USB_DEVICES_URL, EL_Updater_Main.new_firmware.getFile_name()).getPath();
                int code = localPath == null ? HID_Bootloader_Commands.FIRMWARE_OK : check_local_file(path);
                if (code == HID_Bootloader_Commands.FIRMWARE_OK) {
                    in_background(() -> update_hid(path), true);
                } else {
                    // A rejected file only shows the reason and leaves the unit untouched.
                    JOptionPane.showMessageDialog(this, firmware_file_message(code), "Firmware file", JOptionPane.ERROR_MESSAGE);
                }
            } catch (IOException ex) {
                mUpdaterContext.logger.log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "The firmware could not be read: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The Pridavan_Utils.check_firmware_file code of a firmware file's header: ";maker
     * Firmware_MCUIDn", a copyright line, the file name, ";ID=a,b" and ";Revision=x.y".
     */
    public static int check_local_file(String path) throws IOException {
        // Reading as ISO-8859-1 lets any byte sequence decode without error.
        List<String> header = new ArrayList<String>();
        try (BufferedReader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.ISO_8859_1)) {
            for (int i = 0; i < FIRMWARE_HEADER_LINES; i++) {
                String line = reader.readLine();
                header.add(line == null ? "" : line);
            }
        }
        // The maker is the first line, without its leading ';', cut at the first underscore; for
        // example ";Maker_Firmware_MCUID3" gives "Maker".
        String maker = header.get(0).replaceFirst("^;", "").split("_")[0];
        // Example: ";ID=12,34" gives the list ["12", "34"].
        List<String> ids = Arrays.asList(header.get(3).replaceFirst("^;ID=", "").trim().split(","));
        String revision = header.get(4).replaceFirst("^;Revision=", "").trim();
        // The prefix is checked on the raw line because replaceFirst leaves a line without it
        // unchanged. A revision other than digits and dots, such as "1.2b" or an empty line, also
        // marks the file as corrupted.
        if (!header.get(3).startsWith(";ID=") || !revision.matches("[0-9.]+")) {
            return HID_Bootloader_Commands.FIRMWARE_CORRUPTED;
        }
        // Compatibility and age are judged by Pridavan_Utils.check_firmware_file from the maker,
        // the ids and the revision.
        return Pridavan_Utils.check_firmware_file(maker, ids, revision);
    }

    private static String firmware_file_message(int code) {
        switch (code) {
            case HID_Bootloader_Commands.FIRMWARE_CORRUPTED:
                return "The firmware file is corrupted.";
            case HID_Bootloader_Commands.FIRMWARE_NOT_COMPATIBLE:
                return "The firmware file is not compatible with this unit.";
            case HID_Bootloader_Commands.FIRMWARE_OLD:
                return "The firmware file is older than the firmware of the unit.";
            // FIRMWARE_OK and any unknown code both fall through to this text.
            default:
                return "The firmware file is ok.";
        }
    }

    static File download(String base, String fileName) throws IOException {
        // The temp file name ends with the firmware's name, so the extension is kept; the file is
        // deleted when the JVM exits. The URL is base and the file name joined directly, so base
        // must end where the name begins.
        File file = File.createTempFile("EL_Updater_", "_" + fileName);
        file.deleteOnExit();
        try (InputStream in = new URL(base + fileName).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Erases the HID unit, programs the file row by row in packets of the unit's sizes, reads
     * each packet back, then ends the update and resets the unit.
     */
    void update_hid(String path) throws IOException {
        Pridavan_HID_Device unit = EL_Updater_Main.plugged_hid_unit;
        List<Firmware_Data> lines = new ArrayList<Firmware_Data>();
        // The manager fills lines with address and data records from the file; an empty result
        // stops the update before the unit is erased.
        new_update_manager().ELC_import_unit_firmware_from_website(true, path, lines);
        if (lines.isEmpty()) {
            throw new IOException("no firmware data in " + path);
        }
        // start ends up as the lowest address and end as one past the last data byte; address
        // bytes are read as an unsigned big-endian number.
        int start = Integer.MAX_VALUE;
        int end = 0;
        for (Firmware_Data line : lines) {
            int address = new java.math.BigInteger(1, line.getAddress()).intValue();
            start = Math.min(start, address);
            end = Math.max(end, address + line.getData().length);
        }
        // The row size arrives as a hex string and the packet size as an unsigned byte. Example:
        // "40" gives 64-byte rows, and 0x20 gives 32-byte packets.
        int row = Integer.parseInt(unit.getSize_Row_Prog(), 16);
        int packet = unit.getSize_Data_Packet() & 0xff;
        // Rounding start down to a row boundary lines every image row up with a unit row. Example:
        // with 64-byte rows and lowest address 100, start becomes 64 and the image opens with 36
        // bytes of 0xFF.
        start = start / row * row;
        byte[] image = new byte[end - start];
        Arrays.fill(image, (byte) 0xFF);
        for (Firmware_Data line : lines) {
            int address = new java.math.BigInteger(1, line.getAddress()).intValue();
            System.arraycopy(line.getData(), 0, image, address - start, line.getData().length);
        }
        progress_bar.setMaximum(image.length);
        // The unit is erased once, and the image is then written row by row.
        unit.erase_unit();
        for (int row_start = 0; row_start < image.length; row_start += row) {
            int row_end = Math.min(row_start + row, image.length);
            // The last packet of a row, or of the image, can be short. Example: a 64-byte row with
            // 56-byte packets sends 56 bytes and then 8.
            for (int offset = row_start; offset < row_end; offset += packet) {
                int count = Math.min(packet, row_end - offset);
                byte[] data = Arrays.copyOfRange(image, offset, offset + count);
                send_hid(unit, HID_Bootloader_Commands.PROGRAM_DEVICE, start + offset, data);
                send_hid(unit, HID_Bootloader_Commands.READ_DATA, start + offset, new byte[count]);
                byte[] reply = new byte[Skyport_Module.BUFFER_SIZE];
                // The reply must arrive within 500 ms and hold the sent bytes from index 6 on;
                // otherwise the update stops and the message gives the failing address in hex.
                if (unit.getHidDevice().read(reply, 500) <= 0 || !Arrays.equals(data, Arrays.copyOfRange(reply, 6, 6 + count))) {
                    throw new IOException("the unit did not confirm the data at " + Integer.toHexString(start + offset));
                }
            }
            final int done = row_end;
            // done is a final copy for the lambda, and the bar is set on the event thread because
            // update_hid runs in in_background's worker.
            java.awt.EventQueue.invokeLater(() -> progress_bar.setValue(done));
        }
        // UPDATE_DONE and then RESET_DEVICE end the session; neither carries data.
        send_hid(unit, HID_Bootloader_Commands.UPDATE_DONE, 0, new byte[0]);
        send_hid(unit, HID_Bootloader_Commands.RESET_DEVICE, 0, new byte[0]);
    }

    /**
     * One bootloader packet: the command, the address (little endian, in the unit's addressing),
     * the byte count and the data. On Windows the first byte is the HID report id.
     */
    private static void send_hid(Pridavan_HID_Device unit, byte command, int address, byte[] data) {
        // Every packet has the full buffer size, with zeros after the data.
        byte[] message = new byte[Skyport_Module.BUFFER_SIZE];
        // On Windows byte 0 stays zero as the report id, which moves every field one byte to the
        // right.
        int o = Platform.isWindows() ? 1 : 0;
        // Byte addresses are divided by the unit's bytes per address, taken as at least 1.
        // Example: byte address 0x200 at 2 bytes per address becomes 0x100.
        int unit_address = address / Math.max(1, unit.getBytes_Per_Addr());
        message[o] = command;
        // Four address bytes, lowest first: 0x100 is sent as 00 01 00 00.
        for (int i = 0; i < 4; i++) {
            message[o + 1 + i] = (byte) (unit_address >> (8 * i));
        }
        // The count takes one byte, and the data follows it from offset o + 6.
        message[o + 5] = (byte) data.length;
        System.arraycopy(data, 0, message, o + 6, data.length);
        unit.getHidDevice().write(message, Skyport_Module.BUFFER_SIZE, (byte) 0x00);
    }

    /**
     * Writes the bootloader first when the website asks for it, then the firmware, and reads the
     * drive's information again after each.
     */
    void update_elsp() throws IOException {
        // The status is checked again here, so the choice of steps follows the website's answer at
        // the time of the update.
        int status = mUpdaterContext.mUpdaterCore.check_new_firmware_available(EL_Updater_Main.plugged_elsp_hs, null, null);
        // The bar has two steps, bootloader and firmware, each advancing it by one.
        progress_bar.setMaximum(2);
        if (status == EL_Updater_Main.BOOTLOADER_TO_UPDATE) {
            // After the bootloader is written, the drive information is read again and the status
            // is recomputed, so the firmware step sees the new bootloader.
            write_elsp(EL_Updater_Main.new_firmware.getBootloaderFileName(), Jni_windows_functions.BOOTLOADER_NUM_SECTORS);
            Pridavan_Utils.update_ELSP_device_info();
            status = mUpdaterContext.mUpdaterCore.check_new_firmware_available(EL_Updater_Main.plugged_elsp_hs, null, null);
        }
        progress_bar.setValue(1);
        // Firmware is written only for NEW_FIRMWARE_AVAILABLE; any other status just moves the
        // bar.
        if (status == EL_Updater_Main.NEW_FIRMWARE_AVAILABLE) {
            // The sector count is the firmware file size divided by the sector size.
            write_elsp(EL_Updater_Main.new_firmware.getFile_name(), Jni_macosx_functions.FIRMWARE_FILE_SIZE / Jni_macosx_functions.ELSP_SECTOR_SIZE);
            Pridavan_Utils.update_ELSP_device_info();
        }
        progress_bar.setValue(2);
    }

    private static void write_elsp(String fileName, int sectors) throws IOException {
        // Each write downloads its file to a fresh temp file and reads the whole file into memory.
        byte[] buffer = Files.readAllBytes(download(Identifiers.PRIDAVAN_USB_DEVICES_URL, fileName).toPath());
        // Windows is given the drive id from EL_Updater_Main.elsp_drive_id; macOS is given the
        // text "not_needed" instead.
        int result = Pridavan_Utils.isWindows()
                ? Jni_windows_functions.update_firmware(buffer, sectors, EL_Updater_Main.elsp_drive_id)
                : Jni_macosx_functions.update_firmware(buffer, sectors, "not_needed");
        // Any nonzero native result becomes an IOException, which in_background reports as an
        // update error.
        if (result != 0) {
            throw new IOException("the drive refused " + fileName);
        }
    }

    /**
     * Unlike Runnable, Job lets the lambdas throw checked exceptions such as IOException.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Runs a job off the event thread with the buttons disabled; an update that ends well shows the
     * update-ok message and ends the program.
     */
    private void in_background(final Job job, final boolean isUpdate) {
        // The buttons are disabled on the event thread before the worker starts, so a second click
        // cannot start another job.
        set_busy();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs on a worker thread; any exception is kept and thrown again by get in done.
                job.run();
                return null;
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                // get wraps a job failure in an ExecutionException, and the cause's own message is
                // what the dialog shows.
                try {
                    get();
                    // show_update_ok exits the program, so the buttons come back only after a
                    // failure or after a job that is not an update.
                    if (isUpdate) {
                        show_update_ok();
                    }
                } catch (Exception ex) {
                    mUpdaterContext.logger.log(Level.SEVERE, null, ex);
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(ZenveVo.this, "ERROR UPDATING THE FIRMWARE: " + cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                set_buttons_enabled(true);
            }
        }.execute();
    }

    private void set_busy() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        set_buttons_enabled(false);
    }

    /**
     * Update stays off for a unit that is up to date.
     */
    private void set_buttons_enabled(boolean enabled) {
        // These three follow enabled directly, even when they were never added to the window.
        for (JButton button : new JButton[]{local_file_button, read_button, restart_button}) {
            button.setEnabled(enabled);
        }
        update_button.setEnabled(enabled && update_available);
    }

    private void show_update_ok() {
        JOptionPane.showMessageDialog(null, "The firmware of your Pridavan unit is up to date.", EL_Updater_Main.labels.getString("window_title_update_ok"), JOptionPane.INFORMATION_MESSAGE, new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("img/ok.png")));
        // Closing the message ends the whole program, whatever other windows are open.
        System.exit(0);
    }
}
