/*
 * Static helpers for a firmware updater: they find devices with the vendor id held in
 * EL_Updater_Main through libusb, query one over HID with hid4java, turn the reply into version
 * strings, compare versions, check a remote updater news file and a firmware file, and read a
 * drive's information sector. Several methods read or write static state in EL_Updater_Main
 * (plugged_hid_unit, elsp_drive_id, plugged_elsp_hs). open_hid_device_connection must succeed
 * before read_hid_unit_data, which fills the unit that check_firmware_file later reads.
 */
package ch.pridavan.util;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.zenvevo.ZenveVo;
import ch.pridavan.info.Pridavan_HID_Device;
import ch.pridavan.info.HID_Bootloader_Commands;
import ch.pridavan.logging.LogWrapper;

import com.sun.jna.Platform;

import pridavan.Identifiers;
import pridavan.Skyport_Module;
import pridavan.Unit_Prototype_Json;

import zenvevo.Jni_macosx_functions;
import zenvevo.Jni_windows_functions;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Normalizer;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class Pridavan_Utils {

    /**
     * Read and lowercased once at class load; isWindows and isWindows10 test this value, while
     * read_hid_unit_data uses JNA's Platform check instead.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();
    /**
     * Loaded during class initialisation for the default locale, so a missing bundle makes the
     * whole class fail to initialise.
     */
    private static ResourceBundle labels = ResourceBundle.getBundle("localized_strings/LabelsBundle", Locale.getDefault());

    /**
     * Opens a fresh libusb context on each call and counts every device whose vendor id matches,
     * so the result is 0 when none is plugged in; init, list or descriptor errors surface as
     * LibUsbException.
     */
    public static int count_connected_pridavan_units() {
        Context context = new Context();
        int connected_pridavan_devices = 0;
        int result = LibUsb.init(context);
        if (result < 0) {
            throw new LibUsbException("Unable to initialize libusb", result);
        }

        DeviceList list = new DeviceList();
        result = LibUsb.getDeviceList(context, list);
        if (result < 0) {
            // The context is released here by hand because the finally block below does not yet
            // cover this path.
            LibUsb.exit(context);
            throw new LibUsbException("Unable to get device list", result);
        }

        try {
            for (Device device : list) {
                DeviceDescriptor descriptor = new DeviceDescriptor();
                result = LibUsb.getDeviceDescriptor(device, descriptor);
                // A descriptor error on any single device aborts the whole count, though the
                // finally block still frees the list and context.
                if (result < 0) {
                    throw new LibUsbException(
                            "Unable to read device descriptor", result);
                }
                // Pridavan USB vendor id
                if (descriptor.idVendor() == EL_Updater_Main.pridavan_vid) {
                    connected_pridavan_devices++;
                }
            }
        } finally {

            // Ensure the allocated device list is freed
            LibUsb.freeDeviceList(list, true);
            // Deinitialize the libusb context
            LibUsb.exit(context);
        }
        return connected_pridavan_devices;

    }

    /**
     * Returns the product id of the first matching device in libusb's enumeration order, or 0 when
     * none matches; with several units plugged in, only that first one is reported.
     */
    public static short check_connected_device_type() {
        Context context = new Context();
        short device_pid = 0x00;

        int result = LibUsb.init(context);
        if (result < 0) {
            throw new LibUsbException("Unable to initialize libusb", result);
        }

        DeviceList list = new DeviceList();
        result = LibUsb.getDeviceList(context, list);
        if (result < 0) {
            LibUsb.exit(context);
            throw new LibUsbException("Unable to get device list", result);
        }

        try {
            for (Device device : list) {
                DeviceDescriptor descriptor = new DeviceDescriptor();
                result = LibUsb.getDeviceDescriptor(device, descriptor);
                if (result < 0) {
                    throw new LibUsbException(
                            "Unable to read device descriptor", result);
                }
                if (descriptor.idVendor() == EL_Updater_Main.pridavan_vid) {
                    // idProduct is a Java short, so product ids above 0x7FFF come back negative.
                    device_pid = descriptor.idProduct();
                    break;
                }
            }
        } finally {
            // Ensure the allocated device list is freed
            LibUsb.freeDeviceList(list, true);
            // Deinitialize the libusb context
            LibUsb.exit(context);
        }
        return device_pid;

    }

    /**
     * Sets the HID flag only when a device with this vendor and product id was found; a
     * HidException is swallowed, so callers must check the flag or the device rather than expect
     * an exception.
     */
    public static void open_hid_device_connection(Pridavan_HID_Device unit, short device_pid) {
        try {
            unit.setHidServices(HidManager.getHidServices());
            unit.setHidDevice(unit.getHidServices().getHidDevice(EL_Updater_Main.pridavan_vid, device_pid, null));
            if (unit.getHidDevice() != null) {
                unit.setIsHidDevice(true);
            }
        } catch (HidException ex) {

        }
    }

    public static void read_hid_unit_data(Pridavan_HID_Device unit) throws HidException {

        byte[] message = new byte[Skyport_Module.BUFFER_SIZE];
        byte[] data;
        for (int i = 0; i < Skyport_Module.BUFFER_SIZE; i++) {
            message[i] = 0x00;
        }
        // On Windows the report carries a leading zero byte before the command, which moves
        // QUERY_DEVICE to index 1; on other platforms the command sits at index 0.
        if (Platform.isWindows()) {
            message[0] = 0x00;
            message[1] = HID_Bootloader_Commands.QUERY_DEVICE;
            message[2] = 0x00;
        } else {
            message[0] = HID_Bootloader_Commands.QUERY_DEVICE;
            message[1] = 0x00;
        }
        // A failed write (-1) is only printed to stderr; the read below still runs and produces
        // the error if no answer comes.
        int val = unit.getHidDevice().write(message, Skyport_Module.BUFFER_SIZE, (byte) 0x00);
        if (val == -1) {
            System.err.println(unit.getHidDevice().getLastErrorMessage());
        }
        data = new byte[Skyport_Module.BUFFER_SIZE];
        // Waits at most 150 ms; a timeout or an error (0 or less) is turned into a HidException,
        // so set_plugged_unit_info only ever sees a real reply.
        val = unit.getHidDevice().read(data, 150);
        if (val <= 0) {
            throw new HidException("The unit did not answer the device query");
        }

        set_plugged_unit_info(unit, data);

    }

    /**
     * Multi-byte fields arrive low byte first and are reversed into big-endian arrays before hex
     * conversion. For example, message[3]=0x10 and message[4]=0x02 give {0x02,0x10}, then "0210",
     * which format_revision turns into "2.10".
     */
    private static void set_plugged_unit_info(Pridavan_HID_Device plugged_unit, byte[] message) throws HidException {

        byte[] bootloader_rev = {message[4], message[3]};
        byte[] application_rev = {message[6], message[5]};
        byte[] skyport_serial_num = {message[12], message[11], message[10], message[9]};
        byte[] app_start_address = {message[16], message[15], message[14], message[13]};
        byte[] app_end_address = {message[20], message[19], message[18], message[17]};
        byte[] size_page_erase = {message[22], message[21]};
        byte[] size_row_prog = {message[24], message[23]};
        String app_revision = bytesToHexString(application_rev);
        String bootloader_revision = bytesToHexString(bootloader_rev);
        String unit_name;

        // "ffff" marks an empty application area; it becomes "No FW", the exact string
        // check_firmware_file tests for, and it also keeps format_revision away from non-decimal
        // digits.
        if (!app_revision.equals("ffff")) {
            app_revision = format_revision(app_revision);

        } else {
            app_revision = "No FW";
        }
        // Masked with 0xff so product ids from 128 to 255 stay positive.
        unit_name = EL_Updater_Main.get_unit_name(message[7] & 0xff);
        bootloader_revision = format_revision(bootloader_revision);

        plugged_unit.setCommand(message[0]);
        plugged_unit.setMCU_Family(message[1]);
        plugged_unit.setFirmware_type(message[2]);
        plugged_unit.setBootloader_Rev(bootloader_revision);
        plugged_unit.setApplication_Rev(app_revision);
        plugged_unit.setProduct_id(message[7] & 0xff);
        plugged_unit.setSkyport_ID(message[8]);
        plugged_unit.setSkyport_Serial_Num(bytesToHexString(skyport_serial_num));
        plugged_unit.setApp_Start_Address(bytesToHexString(app_start_address));
        plugged_unit.setApp_End_Address(bytesToHexString(app_end_address));
        plugged_unit.setSize_Page_Erase(bytesToHexString(size_page_erase));
        plugged_unit.setSize_Row_Prog(bytesToHexString(size_row_prog));
        plugged_unit.setSize_Data_Packet(message[25]);
        plugged_unit.setBytes_Per_Addr(message[26]);
        plugged_unit.setModel_full_name(unit_name);
        // The lookup uses the product id of EL_Updater_Main.plugged_hid_unit, not plugged_unit, so
        // it is only right when that global is this same unit or already holds its product id.
        Unit_Prototype_Json prototype = Skyport_Module.pridavan_units_prototypes.get(EL_Updater_Main.plugged_hid_unit.getProduct_id());
        plugged_unit.setImage_URL(prototype.getImage_URL());
    }

    /**
     * Gives two lowercase hex digits per byte, with negative bytes shown in their unsigned form
     * (byte -1 gives "ff"); {0x02,(byte)0xAB} gives "02ab", and an empty array gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        final Formatter formatter = new Formatter(builder);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return builder.toString();
    }

    /**
     * Expects an even number of characters: "0a1f" gives {0x0a,0x1f}, an odd length throws
     * StringIndexOutOfBoundsException, and a non-hex character counts as -1 and yields a wrong
     * byte without any error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static boolean isWindows() {
        return (OS.contains("win"));
    }

    public static boolean isWindows10() {
        // Needs the exact lowercased name, so any other suffix or later Windows version is not
        // matched.
        return (OS.equals("windows 10"));
    }

    /**
     * Any failure to resolve, connect or fetch the content counts as offline; only a completed
     * fetch returns true.
     */
    public static boolean check_internet_connection() {
        HttpURLConnection urlConnect;

        try {
            URL url = new URL("http://www.pridavan.com");
            urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.getContent();
            urlConnect.disconnect();
            return true;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Expects at least four decimal characters: the first two form the major part with a leading
     * zero dropped, the rest form the minor part with its first zero dropped. "0105" gives "1.5",
     * "1203" gives "12.3", "0015" gives "0.15"; a hex letter in the first or third place throws
     * NumberFormatException.
     */
    public static String format_revision(String rev) {

        String id1;
        String id2;
        String id3;
        String id4;

        id1 = rev.substring(0, 1);
        id2 = rev.substring(1, 2);
        id3 = rev.substring(2, 3);
        id4 = rev.substring(3, rev.length());
        String result = "";
        if (Integer.parseInt(id1) == 0) {
            result += id2 + ".";
        } else {
            result += id1 + id2 + ".";
        }
        if (Integer.parseInt(id3) == 0) {
            result += id4;
        } else {
            result += id3 + id4;
        }
        return result;
    }

    /**
     * Expects four lines: a version, release notes, a Windows path and a macOS path. Each of the
     * tagged lines keeps the text between its first and second colon. A missing line ends up in
     * the caught NullPointerException; a line without a colon throws
     * ArrayIndexOutOfBoundsException, which none of the catches handle.
     */
    public static void check_new_updater_available(String updaterNewsUrl) {
        String[] new_updater_choices = {"Download now", "Next Time"};
        String web_rev, current_release_notes, windows_download, mac_osx_download;
        int reply;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(updaterNewsUrl).openStream()))) {
            web_rev = br.readLine();
            current_release_notes = br.readLine();
            windows_download = br.readLine();
            windows_download = windows_download.split(":")[1];
            mac_osx_download = br.readLine();
            mac_osx_download = mac_osx_download.split(":")[1];
            web_rev = web_rev.split(":")[1];
            // The dialog is shown only when the published version is strictly newer than the
            // running one.
            if (isLeftNewer(web_rev, EL_Updater_Main.EL_Updater_Version)) {
                reply = JOptionPane.showOptionDialog(null, labels.getString("new_sw_msg")
                        + current_release_notes + labels.getString("ask_new_sw_msg"),
                        labels.getString("new_sw_window"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new_updater_choices, "");

                // Choosing "Next Time" or closing the dialog lets the updater continue unchanged.
                switch (reply) {
                    case JOptionPane.YES_OPTION:
                        boolean opened;
                        if (Pridavan_Utils.isWindows()) {
                            opened = openWebpage(new URL(Identifiers.PRIDAVAN_USB_DEVICES_URL + windows_download));
                        } else {
                            opened = openWebpage(new URL(Identifiers.PRIDAVAN_USB_DEVICES_URL + mac_osx_download));
                        }
                        // without a browser the download has not started: the updater goes on
                        if (opened) {
                            JOptionPane.showMessageDialog(null, "Thanks for updating. \n Please follow the instructions in your browser \n and at the end of the download restart the newly downloaded EL-Updater.");
                            System.exit(0);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (MalformedURLException ex) {
            LogWrapper.getLogger(ZenveVo.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LogWrapper.getLogger(ZenveVo.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NullPointerException ex) {
            LogWrapper.getLogger(ZenveVo.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Compares dot-separated integer parts from the left; parts missing on the right count as 0
     * and extra right parts are never looked at. "1.2.1" vs "1.2" is true, "1.2" vs "1.2.1" is
     * false, equal strings are false, and a non-numeric part throws NumberFormatException.
     */
    public static boolean isLeftNewer(String left, String right) {
        String[] _left = left.split("\\.");
        String[] _right = right.split("\\.");
        for (int i = 0; i < _left.length; i++) {
            int l = Integer.parseInt(_left[i]);
            int r;
            if (i < _right.length) {
                r = Integer.parseInt(_right[i]);
            } else {
                r = 0;
            }
            if (l < r) {
                return false;
            }
            if (l > r) {
                return true;
            }
        }
        return false;
    }

    public static void update_ELSP_device_info() {
        FileSystemView fsv = FileSystemView.getFileSystemView();
        String device_info;

        File[] roots = File.listRoots();
        // If several roots match, the last one wins; if none match, elsp_drive_id keeps its
        // previous value. Removing the backslash turns a root such as "E:\" into "E:".
        for (File root : roots) {
            if (fsv.getSystemDisplayName(root).contains("Pridavan")) {
                EL_Updater_Main.elsp_drive_id = root.toString().replace("\\", "");
            }
        }
        if (isWindows()) {
            device_info = Jni_windows_functions.read_information_sector(EL_Updater_Main.elsp_drive_id);
        } else {
            device_info = Jni_macosx_functions.read_information_sector("not_needed");
        }
        // The sector text must be at least 24 characters long: characters 8 to 15 hold the
        // firmware revision and 16 to 23 the hardware revision. A hardware field "1.2 BETA" ends
        // up as "12", while the firmware revision keeps its dot.
        String fw_rev = device_info.substring(8, 16);
        fw_rev = fw_rev.replace("BETA", "");
        fw_rev = fw_rev.replaceAll("\\s", "");
        String hw_rev = device_info.substring(16, 24);
        hw_rev = hw_rev.replace("BETA", "");
        hw_rev = hw_rev.replaceAll("\\s", "");
        hw_rev = hw_rev.replace(".", "");
        EL_Updater_Main.plugged_elsp_hs.setApplication_Rev(fw_rev.replace("BETA", ""));
        EL_Updater_Main.plugged_elsp_hs.setBootloader_Rev(hw_rev);

    }

    /**
     * The checks run in a fixed order: wrong header, then product id not listed, then empty unit
     * (always accepted). After that, a four-character revision starting with '0' gets a numeric
     * check; otherwise the file is rejected as old only when the installed revision is strictly
     * newer, so an equal version is accepted.
     */
    public static int check_firmware_file(String header, List<String> firmwareIdList, String fw_revision) {

        if (!header.equals("Pridavan Firmware")) {
            return HID_Bootloader_Commands.FIRMWARE_CORRUPTED;
        } else if (!firmwareIdList.contains(Integer.toString(EL_Updater_Main.plugged_hid_unit.getProduct_id()))) {
            return HID_Bootloader_Commands.FIRMWARE_NOT_COMPATIBLE;
        } else if (EL_Updater_Main.plugged_hid_unit.getApplication_Rev().equals("No FW")) {
            return HID_Bootloader_Commands.FIRMWARE_OK;
        } else if ((EL_Updater_Main.plugged_hid_unit.getApplication_Rev().charAt(0) == '0') && (EL_Updater_Main.plugged_hid_unit.getApplication_Rev().length() == 4)) {
            int available_fw_rev = Integer.parseInt(fw_revision.replace(".", ""));
            // With unit revision "0.15" and file revision "1.0": "0015" gives bytes {0x00,0x15},
            // and index 1 is 21; 10*10=100 > 21 gives FIRMWARE_OK. The byte is signed, so values
            // of 0x80 and above compare as negative.
            if (available_fw_rev * 10 > Pridavan_Utils.hexStringToByteArray(EL_Updater_Main.plugged_hid_unit.getApplication_Rev().replace(".", "0"))[1]) {
                return HID_Bootloader_Commands.FIRMWARE_OK;
            } else {
                return HID_Bootloader_Commands.FIRMWARE_OLD;
            }
        } else if (isLeftNewer(EL_Updater_Main.plugged_hid_unit.getApplication_Rev(), fw_revision)) {
            return HID_Bootloader_Commands.FIRMWARE_OLD;
        }
        return HID_Bootloader_Commands.FIRMWARE_OK;
    }

    /**
     * Returns true only when the browse call returned normally; false when there is no desktop or
     * browse support, or when URI conversion or browsing fails, in which case the error is printed
     * to stdout.
     */
    private static boolean openWebpage(URL url) {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                URI uri = url.toURI();
                desktop.browse(uri);
                return true;
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        return false;
    }
}
