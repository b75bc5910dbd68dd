/*
 * Opens the serial Skyport by probing its baud rate, turns its hex replies into flash units in
 * EL_Updater_Main.Units_Found, and acknowledges each new unit. The Start Scan button runs three
 * chained SwingWorkers. The first clears the list and scans the chosen channel over Bluetooth or
 * serial. The second polls the single unit found for update mode up to 15 times, and the third
 * opens ZenveVo and hides this window. The stages pass state through Units_Found,
 * EL_Updater_Main.skyport_unit_to_update and this class's static fields; the serial path expects
 * EL_Updater_Main.skyport_serial_manager to have been opened by initSkyport.
 */
package ch.pridavan.gui;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdaterContext;
import ch.pridavan.zenvevo.ZenveVo;
import ch.pridavan.logging.LogWrapper;
import ch.pridavan.usb_skyport_manager.EL_commands;
import ch.pridavan.usb_skyport_manager.Pridavan_Skyport_USB_Module;
import ch.pridavan.util.Pridavan_Utils;

import pridavan.Pridavan_Flash_Unit;
import pridavan.Pridavan_Skyport_Exception;
import pridavan.Functions;
import pridavan.Skyport_Module;
import pridavan.Unit_Prototype_Json;

import gnu.io.SerialPort;

import java.awt.Cursor;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.hid4java.HidException;

/**
 * Window that scans the selected channel for flash units and hands exactly one unit in update mode
 * to ZenveVo. It uses the serial Skyport, or the Bluetooth module once
 * initSkyport(Skyport_Module) has been called. The connection state is static, so every instance
 * shares it.
 */
public class Skyport_USB_Scan extends javax.swing.JFrame {

    /**
     * Passed on to the ZenveVo window that takes over once a unit is in update mode.
     */
    protected UpdaterContext mUpdaterContext;

    /**
     * True only while sendUnitFound waits and sends its acknowledgement; it is public so other
     * code can see that a send is under way.
     */
    public static boolean sending_unit_found = false;
    private static Pridavan_Skyport_USB_Module skyport = null;
    private static Skyport_Module skyport_bluetooth = null;
    private static SerialPort skyport_port = null;
    /**
     * Set true only when the Skyport answered the probe at 9600 baud.
     */
    private static boolean is_old_skyport;
    /**
     * Set true when the update worker starts, just before ZenveVo is opened.
     */
    private static boolean update_in_progress = false;
    /**
     * Result of the latest update-mode poll; it is public static, so it can be written from
     * outside check_units_update_mode.
     */
    public static boolean update_mode;
    /**
     * Indexed by the combo box's selected index, and each entry equals its index; the box has nine
     * entries, so only 0 to 8 are used.
     */
    private static final byte[] skyport_channels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * With the 200 ms pause after each try, polling lasts about 3 s at most.
     */
    private static final int MAX_TIMES_CHECK_UPDATE_MODE = 15;

    public Skyport_USB_Scan(UpdaterContext updaterContext) {
        mUpdaterContext = updaterContext;
        initComponents();
        // The icon is loaded from the classpath through the thread's context class loader.
        ImageIcon favicon = new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("img/EL-Updater-Logo512.png"));
        this.setIconImage(favicon.getImage());
        this.setTitle("Pridavan Updater " + EL_Updater_Main.EL_Updater_Version);
        // A null component centres the window on the screen.
        this.setLocationRelativeTo(null);
    }

    /**
     * Stores the module statically and opens its port: the COM port name on Windows, the OSx port
     * name elsewhere.
     */
    public void initSkyport(Pridavan_Skyport_USB_Module skyport) {
        Skyport_USB_Scan.skyport = skyport;

        if (Pridavan_Utils.isWindows()) {
            open_serial_connection(skyport.getComPort());
        } else {
            open_serial_connection(skyport.getOSxPort());
        }
    }

    /**
     * Only stores the module; while it is non-null, scanning and the update-mode check take the
     * Bluetooth path instead of the serial one.
     */
    public void initSkyport(Skyport_Module skyport_bluetooth) {
        Skyport_USB_Scan.skyport_bluetooth = skyport_bluetooth;
    }

    /**
     * Sends the same info request at 9600 baud first; if no byte is waiting after 50 ms, it
     * reopens the port at 19200 baud and sends again without waiting for a reply.
     */
    private static void open_serial_connection(String port) {

        try {
            String USBInfo = EL_commands.EL_Conf_USB + EL_commands.EL_G_command + EL_commands.EL_get_once_PNP_info;
            // Hex.decodeHex accepts only hex digits, so the "$" markers must go; a string of odd
            // length still raises DecoderException.
            USBInfo = USBInfo.replace("$", "");
            skyport_port = EL_Updater_Main.skyport_serial_manager.open_port(port, 9600); // open the serial port 
            InputStream input = EL_Updater_Main.skyport_serial_manager.getInputStream();
            byte[] bytes;
            bytes = Hex.decodeHex(USBInfo.toCharArray());
            EL_Updater_Main.skyport_serial_manager.getOutputStream().write(bytes);
            EL_Updater_Main.skyport_serial_manager.getOutputStream().flush();

            // now check if there is an answer

            EL_Updater_Main.skyport_serial_manager.wait_timer(50);

            // check for serial data; without an answer retry at 19200 baud
            if (input.available() > 0) {
                is_old_skyport = true;
            } else {
                // Closed first so the same port name can be opened again at the other rate.
                EL_Updater_Main.skyport_serial_manager.close();
                skyport_port = EL_Updater_Main.skyport_serial_manager.open_port(port, 19200);
                bytes = Hex.decodeHex(USBInfo.toCharArray());
                EL_Updater_Main.skyport_serial_manager.getOutputStream().write(bytes);
                EL_Updater_Main.skyport_serial_manager.getOutputStream().flush();
            }
        } catch (DecoderException ex) {
            // Errors are only logged; the caller is not told, and the message below is printed
            // even after a failure.
            LogWrapper.getLogger(Skyport_USB_Scan.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LogWrapper.getLogger(Skyport_USB_Scan.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.out.println("COM Port open, start scanning");
    }

    /**
     * Pads an odd-length string with "0" and splits it into two-character pairs, e.g. "0A1B2"
     * becomes "0A1B20" and then "0A", "1B", "20", with one spare null slot. Pairs 1 to 3, 6, 8 and
     * 10 are then read, so a reply needs at least 22 hex characters, or parsing throws.
     */
    public static void process_string(String rx_value) {

        if (rx_value.length() % 2 != 0) {
            rx_value = rx_value + "0";
        }
        String result[] = new String[rx_value.length() / 2 + 1];
        int counter = 0;
        while (!rx_value.isEmpty()) {
            result[counter] = rx_value.substring(0, 2);
            rx_value = rx_value.substring(2, rx_value.length());
            counter++;
        }

        // only handled while a unit search is running
        if (EL_commands.find_unit_process == true) {
            Pridavan_Flash_Unit found_unit = null;
            // The three pairs are joined as text, e.g. "12", "34", "56" gives "123456".
            String serial_number = result[1] + result[2] + result[3];
            // Parsed as int and cast, like the revisions below, so a product byte of 80 or above
            // is kept; the prototypes are looked up by its unsigned value.
            byte product_id = (byte) Integer.parseInt(result[6], 16);
            // The cast keeps the low byte, e.g. "9C" parses to 156 and is stored as -100.
            byte app_rev = (byte) Integer.parseInt(result[8], 16);
            byte powerBoard_rev = (byte) Integer.parseInt(result[10], 16);

            found_unit = new Pridavan_Flash_Unit(serial_number, product_id, app_rev);
            found_unit.setSlave_fw_rev(powerBoard_rev);

            // Search if the unit is Pridavan one generation
            Unit_Prototype_Json unit_prototype = Skyport_Module.pridavan_units_prototypes.get(product_id & 0xff);
            if (unit_prototype != null) {
                found_unit.setGeneration(unit_prototype.getGeneration());
            } else {
                // With no prototype, a non-zero power board revision marks generation 1; otherwise
                // the generation is left as the constructor set it.
                if (powerBoard_rev != 0) {
                    found_unit.setGeneration((byte) 1);
                }
            }
            // List.contains uses the unit's equals, so a repeated reply is neither added nor
            // acknowledged again.
            if (EL_Updater_Main.Units_Found.contains(found_unit) == false) {
                EL_Updater_Main.Units_Found.add(found_unit);
                sendUnitFound(found_unit.getSkyport_id());
            }
        }
    }

    /**
     * Runs on the caller's thread, so each new unit holds up process_string for the 2 s wait plus
     * the send.
     */
    private static void sendUnitFound(String serial_number) {

        sending_unit_found = true;
        EL_Updater_Main.skyport_serial_manager.wait_timer(2000);

        String toSend = EL_commands.EL_Conf_Unit_single + serial_number
                + EL_commands.EL_x_Command + EL_commands.EL_Set_UnitFound_Flag;

        EL_Updater_Main.skyport_serial_manager.build_and_send_command(toSend);

        sending_unit_found = false;
    }

    private void bt_check_units_update_mode() {
        // Marks the first found unit without asking it; an empty list makes get(0) throw.
        Pridavan_Flash_Unit unit = EL_Updater_Main.Units_Found.get(0);
        unit.setUpdateMode(true);
    }

    /**
     * Polls EL_Updater_Main.skyport_unit_to_update, which the scan set to the first found unit, so
     * done() reads the same object through Units_Found.get(0). Generation 1 units get a
     * write-memory read of three addresses on the new channel; all other units get a read of two
     * addresses on the old channel.
     */
    private void check_units_update_mode() {
        String check_update_mode = "";
        Pridavan_Flash_Unit current_unit = EL_Updater_Main.skyport_unit_to_update;

        // Indices 0 to 2 are read below, so the Skyport id needs at least six hex characters.
        byte[] unit_address = Functions.hexStringToByteArray(current_unit.getSkyport_id());
        byte[] to_send_bluetooth = {(byte) 0xAA, (byte) 0xFA, unit_address[0], unit_address[1], unit_address[2], 0x3A, (byte) 0xA5, (byte) 0xA5};
        // Reset before polling, so a true left over from an earlier unit cannot end the loop at
        // once.
        update_mode = false;
        int num_check_times = 0;
        if (skyport_bluetooth == null) {
            // First switch to the selected channel
            if (current_unit.getGeneration() == 1) {
                // The channel is the combo text with a leading "0", e.g. item "3" becomes "03".
                EL_Updater_Main.skyport_serial_manager.set_new_channel("0" + chan_combo_box.getSelectedItem());
                // memory addresses to read, xor-encoded
                String xor_addr_to_read_1 = calculate_xor(EL_commands.EL_xor_key, EL_commands.EL_memory_address_to_check_update_1);
                String xor_addr_to_read_2 = calculate_xor(EL_commands.EL_xor_key, EL_commands.EL_memory_address_to_check_update_2);
                String xor_addr_to_read_3 = calculate_xor(EL_commands.EL_xor_key, EL_commands.EL_memory_address_to_check_update_3);
                String MCU_ID="00";
                check_update_mode = EL_commands.EL_Conf_Unit_single + current_unit.getSkyport_id()
                        + EL_commands.EL_write_memory + EL_commands.EL_r_command + MCU_ID + xor_addr_to_read_1 + xor_addr_to_read_2 + xor_addr_to_read_3;
            } else {
                // First switch to the selected channel
                EL_Updater_Main.skyport_serial_manager.set_old_channel(EL_Updater_Main.skyport_serial_manager, "0" + chan_combo_box.getSelectedItem());
                // memory addresses to read, xor-encoded
                String xor_addr_to_read_1 = calculate_xor(EL_commands.EL_xor_key, EL_commands.EL_memory_address_to_check_update_1);
                String xor_addr_to_read_2 = calculate_xor(EL_commands.EL_xor_key, EL_commands.EL_memory_address_to_check_update_2);
                check_update_mode = EL_commands.EL_Conf_Unit_single + current_unit.getSkyport_id() + EL_commands.EL_read_memory
                        + xor_addr_to_read_1 + xor_addr_to_read_2;
            }
            // now send the command and wait a little bit
            while ((num_check_times < MAX_TIMES_CHECK_UPDATE_MODE) && (update_mode == false)) {
                EL_Updater_Main.skyport_serial_manager.build_and_send_command(check_update_mode);
                EL_Updater_Main.skyport_serial_manager.wait_timer(200);
                num_check_times++;
            }

         
            // Whatever the polling ended with is stored on the unit, false when no answer came.
            current_unit.setUpdateMode(update_mode);
        } else {
            while ((num_check_times < MAX_TIMES_CHECK_UPDATE_MODE) && (update_mode == false)) {
                try {
                    // A failed request is swallowed and still counts as one of the 15 tries.
                    update_mode = skyport_bluetooth.check_unit_update_mode(current_unit);
                } catch (InterruptedException | Pridavan_Skyport_Exception ex) {
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
                num_check_times++;
            }
            current_unit.setUpdateMode(update_mode);
        }
    }

    /**
     * Strips "$", parses both strings as hex ints and XORs them, e.g. "$12" and "$10" give 0x02.
     * Integer.toHexString returns lowercase text without leading zeros, here "2", so the result
     * can be shorter than its inputs. Values above 7FFFFFFF make parseInt throw.
     */
    private String calculate_xor(String s1, String s2) {
        String aux1 = s1.replace("$", "");
        String aux2 = s2.replace("$", "");
        int xor = Integer.parseInt(aux1, 16) ^ Integer.parseInt(aux2, 16);
        return Integer.toHexString(xor);
    }

    /**
     * The Bluetooth path takes the channel from skyport_channels by selected index (item "1" is
     * index 0, so channel 0), while the serial path uses the item text itself with a "0" prefix
     * ("1" becomes "01").
     */
    private void scan_for_flash_units(JProgressBar pbar) {
        EL_Updater_Main.Units_Found.clear();
        if (skyport_bluetooth != null) {
            List<Pridavan_Flash_Unit> units = null;
            try {
                skyport_bluetooth.update_skyport_radio(skyport_channels[chan_combo_box.getSelectedIndex()], (byte) 1, (byte) 0);
            } catch (Pridavan_Skyport_Exception ex) {
                // no scan on another channel than the one chosen: no unit is found
                LogWrapper.getLogger(Skyport_USB_Scan.class.getName()).log(Level.SEVERE, null, ex);
                // On failure the list stays empty, so the scan worker reports that no unit was
                // found.
                return;
            }
            TimerTask progress_tick = new TimerTask() {
                @Override
                public void run() {
                    System.out.println("Run");
                    pbar.setValue(pbar.getValue() + 1);
                }
            };
            Timer progress_timer = new Timer();
            // The first tick fires at once and then one every 1250 ms on the timer's own thread.
            progress_timer.schedule(progress_tick, 0, 1250);

            // Blocks until the Bluetooth scan returns; the timer keeps the bar moving meanwhile.
            units = skyport_bluetooth.scan_for_updateFW_units(3, 250);
            progress_timer.cancel();

            for (int i = 0; i < units.size(); i++) {
                EL_Updater_Main.Units_Found.add(units.get(i));
            }

            if (!units.isEmpty()) {
                // The first unit becomes the one checked and updated later.
                EL_Updater_Main.skyport_unit_to_update = units.get(0);
            }

        } else {

            EL_Updater_Main.Units_Found.clear();
            // Makes process_string parse incoming replies into units during discovery.
            EL_commands.find_unit_process = true;
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            EL_Updater_Main.skyport_serial_manager.set_new_channel("0" + chan_combo_box.getSelectedItem());
            // Discovery runs on the new channel and then on the old one; units arrive through
            // process_string, and each pass is followed by a 500 ms pause for late replies.
            EL_Updater_Main.skyport_serial_manager.discover_all_units(scan_progress_bar);
            EL_Updater_Main.skyport_serial_manager.wait_timer(500);
            EL_Updater_Main.skyport_serial_manager.set_old_channel(EL_Updater_Main.skyport_serial_manager, "0" + chan_combo_box.getSelectedItem());
            EL_Updater_Main.skyport_serial_manager.discover_all_units(scan_progress_bar);
            EL_Updater_Main.skyport_serial_manager.wait_timer(500);
            EL_Updater_Main.skyport_serial_manager.wait_timer(20);
            if (!EL_Updater_Main.Units_Found.isEmpty()) {
                EL_Updater_Main.skyport_unit_to_update = EL_Updater_Main.Units_Found.get(0);
            }
        }
        // set the mouse to arrow again
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        main_pane = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        chan_combo_box = new javax.swing.JComboBox<>();
        scan_button = new javax.swing.JButton();
        scan_progress_bar = new javax.swing.JProgressBar();

        // Closing this window ends the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        main_pane.setBorder(javax.swing.BorderFactory.createTitledBorder("Scan for skyport units"));

        jLabel2.setText("Frequency Channel");

        // The ninth entry is a single space: its index is 8 on the Bluetooth path, and on the
        // serial path it gives the text "0 ".
        chan_combo_box.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", " "}));
        chan_combo_box.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chan_combo_boxActionPerformed(evt);
            }
        });

        scan_button.setText("Start Scan");
        scan_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                scan_buttonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout main_paneLayout = new javax.swing.GroupLayout(main_pane);
        main_pane.setLayout(main_paneLayout);
        main_paneLayout.setHorizontalGroup(
            main_paneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(main_paneLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chan_combo_box, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(scan_button, javax.swing.GroupLayout.PREFERRED_SIZE, 91, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(26, Short.MAX_VALUE))
            .addComponent(scan_progress_bar, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        main_paneLayout.setVerticalGroup(
            main_paneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(main_paneLayout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(main_paneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(chan_combo_box, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(scan_button))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(scan_progress_bar, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(main_pane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(main_pane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Does nothing; the channel is read only when a scan starts.
     */
    private void chan_combo_boxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Three stages: scan in a worker, check update mode, then open ZenveVo. The two later
     * stages start only when exactly one unit was found and it reports update mode.
     */
    private void scan_buttonActionPerformed(java.awt.event.ActionEvent evt) {

        // doInBackground runs off the event thread, and done() runs back on it, where the dialogs
        // are shown.
        class scan_worker extends SwingWorker<Void, Void> {

            @Override
            protected Void doInBackground() {
                // Six steps match the Bluetooth path's 1250 ms ticks; the serial path hands the
                // same bar to discover_all_units.
                scan_progress_bar.setMaximum(6);
                scan_for_flash_units(scan_progress_bar);
                // a late reply still reaches Units_Found before done() counts the units
                final int MAX_SLEEP_TIME = 500;
                try {
                    Thread.sleep(MAX_SLEEP_TIME);
                } catch (InterruptedException ex) {
                }
                return null;
            }

            @Override
            public void done() {
                scan_progress_bar.setValue(0);
                if (EL_Updater_Main.Units_Found.isEmpty()) {
                    JOptionPane.showMessageDialog(null, "No unit found. Please try changing channel or check your units and try again", "Warning", JOptionPane.WARNING_MESSAGE);
                } else {
                    final int MAX_UNITS_TO_UPDATE = 1;
                    // More than one unit is refused, since only one can be handed to ZenveVo.
                    if (EL_Updater_Main.Units_Found.size() != MAX_UNITS_TO_UPDATE) {
                        JOptionPane.showMessageDialog(null, "You should have only one unit switched on. Please try again", "Warning", JOptionPane.WARNING_MESSAGE);
                    } else {
                        class check_worker extends SwingWorker<Void, Void> {

                            @Override
                            protected Void doInBackground() {
                                check_units_update_mode();
                                return null;
                            }

                            @Override
                            public void done() {
                                final int UNIT_POSITION_TO_CHECK = 0;
                                Pridavan_Flash_Unit unit = EL_Updater_Main.Units_Found.get(UNIT_POSITION_TO_CHECK);
                                if (unit.getUpdateMode() == false) {
                                    JOptionPane.showMessageDialog(null, "The unit must be in firmware update mode. Please try again", "Warning", JOptionPane.WARNING_MESSAGE);
                                    // Cleared after a refusal, so the next try starts from a new
                                    // scan.
                                    EL_Updater_Main.Units_Found.clear();
                                } else {
                                    class update_manager extends SwingWorker<Void, Void> {

                                        @Override
                                        protected Void doInBackground() {
                                            // Runs off the event thread but only sets the shared
                                            // state, then hands the window switch to the event
                                            // thread.
                                            update_in_progress = true;
                                            EL_Updater_Main.skyport_unit_to_update = EL_Updater_Main.Units_Found.get(UNIT_POSITION_TO_CHECK);

                                            java.awt.EventQueue.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        // If ZenveVo's constructor throws HidException, the
                                                        // error is logged and this window stays visible.
                                                        new ZenveVo(true, mUpdaterContext).setVisible(true);
                                                        // The window is hidden, not disposed.
                                                        setVisible(false);
                                                    } catch (HidException ex) {
                                                        LogWrapper.getLogger(Skyport_USB_Scan.class.getName()).log(Level.SEVERE, null, ex);
                                                    }

                                                }
                                            });

                                            return null;
                                        }

                                        @Override
                                        public void done() {

                                        }
                                    };
                                    update_manager firmware_manager_worker = new update_manager();
                                    firmware_manager_worker.execute();

                                }

                            }
                        }
                        check_worker skyport_check_worker = new check_worker();
                        // The up to 15 polls run off the event thread; done() continues on it.
                        skyport_check_worker.execute();
                    }
                }
            }
        }
        scan_worker skyport_scan_worker = new scan_worker();
        // execute returns at once; the chained workers continue on their own.
        skyport_scan_worker.execute();
    }

    // Variables declaration
    private javax.swing.JComboBox chan_combo_box;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel main_pane;
    private javax.swing.JButton scan_button;
    private javax.swing.JProgressBar scan_progress_bar;
}
