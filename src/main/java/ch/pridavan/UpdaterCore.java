/*
 * Prepares the desktop firmware updater and sends it to the right update window. preInit and then
 * init redirect native temp directories on Windows, pick the operating-system helper, load unit
 * prototypes and install the Skyport driver when it is missing. lookForDevices then loops on
 * dialogs until HID, ELSP or Skyport USB units are counted, shows the splash and opens the Skyport
 * scan window or calls hid_or_elsp_update, which downloads firmware lists and opens ZenveVo. State
 * is shared through the UpdaterContext and static fields of EL_Updater_Main.
 * check_new_firmware_available compares a unit's revisions with the downloaded lists.
 */
package ch.pridavan;

import ch.pridavan.zenvevo.ZenveVo;
import ch.pridavan.gui.Skyport_USB_Scan;
import ch.pridavan.gui.SplashScreen;
import ch.pridavan.info.ELSP_HS_Device;
import ch.pridavan.info.Pridavan_HID_Device;
import ch.pridavan.info.Firmware_on_website;
import ch.pridavan.usb_skyport_manager.Pridavan_Skyport_USB_Finder;
import ch.pridavan.usb_skyport_manager.Serial_Port_Manager;
import ch.pridavan.util.Pridavan_Utils;
import ch.pridavan.util.NativeUtils;

import pridavan.Pridavan_Flash_Unit;
import pridavan.Identifiers;
import pridavan.Skyport_Module;
import pridavan.Unit_Prototype_Json;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.hid4java.HidException;

/**
 * Holds per-run state that lookForDevices and hid_or_elsp_update pass between loop passes, while
 * the context object carries what the opened windows also read.
 */
public class UpdaterCore {
    /**
     * Shared with the windows this class opens; most methods read the operating-system helper,
     * labels, logger and device lists from it.
     */
    protected UpdaterContext        mUpdaterContext;
    /**
     * Sum of counted HID/ELSP units and found Skyport USB modules; zero keeps lookForDevices in
     * its wait loop, and each HidException handler resets it to zero to force a new scan.
     */
    protected int                   mNumConnectedPridavanDevices = 0;
    //use to resume from error situation without restarting program
    protected int                   mExceptionState = 0;
    /**
     * Prototype whose product id matched the plugged HID unit in hid_or_elsp_update;
     * lookForDevices checks its USB PID to decide whether to poll in the background after an
     * error.
     */
    protected Unit_Prototype_Json   mLastDetectedHidPrototype = null;
    //poll counter to ensure we don't present dialog too often to the user
    protected int                   mRetryCount = 0;
    protected boolean               mHasMessage = true;
    /**
     * restoreTempDir acts only when this is non-null.
     */
    protected Properties            mProps = null;
    /**
     * Values of jna.tmpdir and java.io.tmpdir saved by setTempDir before it overrides them, so
     * restoreTempDir can put them back or clear them when they were unset.
     */
    protected String                mJnaTempDir = null;
    protected String                mUsb4javaTempDir = null;

    public UpdaterCore(UpdaterContext updaterContext) {
        mUpdaterContext = updaterContext;
    }

    /**
     * createTempDir runs before setTempDir changes java.io.tmpdir on Windows.
     */
    public void preInit() throws IOException {
        createTempDir();
        setTempDir();
    }

    /**
     * Order matters: updateOperatingSystemStatus sets mUpdaterContext.operatingSystem, which
     * setLookAndFeel, setAppDirectory and installDrivers call, and importConfig builds its JSON
     * path from the mAppDirectory that setAppDirectory stores.
     */
    public void init() {
        updateOperatingSystemStatus();
        setLookAndFeel();
        setAppDirectory();
        importConfig();
        installDrivers();
    }

    public void setAppDirectory() {
        mUpdaterContext.mAppDirectory = mUpdaterContext.operatingSystem.getAppDirectory();
    }

    /**
     * On Windows only, points jna.tmpdir and java.io.tmpdir at a Pridavan\EL_Updater folder under
     * a shared base directory after saving the old values; any exception is swallowed, leaving
     * properties not yet set unchanged.
     */
    public void setTempDir() {
        if(Pridavan_Utils.isWindows()) {
            try {
                mJnaTempDir = System.getProperty("jna.tmpdir");
                mUsb4javaTempDir = System.getProperty("java.io.tmpdir");
                String baseDirString = "c:\\";

                String    sysDrive = System.getenv("SystemDrive");
                String    appData  = System.getenv("AllUsersProfile");

                // AllUsersProfile wins over SystemDrive, and "c:\" is used when neither variable
                // is set; with only SystemDrive=D: the target becomes D:\Pridavan\EL_Updater.
                if(appData != null)
                    baseDirString = appData;
                else if(sysDrive != null)
                    baseDirString = sysDrive;
    
                File baseDir =    new File(baseDirString);
                // If the base is not an existing directory, nothing is created and both properties
                // keep their old values.
                if(baseDir.exists() && baseDir.isDirectory()) {
                    // mkdir creates a single level, so the Pridavan folder must exist before
                    // EL_Updater.
                    File pridavanDir = new File(baseDirString + "\\Pridavan");
                    if(!pridavanDir.exists())
                        pridavanDir.mkdir();

                    File elUpdaterDir = new File(baseDirString + "\\Pridavan\\EL_Updater");
                    if(!elUpdaterDir.exists())
                        elUpdaterDir.mkdir();
    
                    // Both properties get the same canonical path of the created folder.
                    System.setProperty("jna.tmpdir",            elUpdaterDir.getCanonicalPath());
                    System.setProperty("java.io.tmpdir",        elUpdaterDir.getCanonicalPath());
                }
            } catch(Exception e) {
                // Nothing to do here
            }
        }
    }

    /**
     * Reverses setTempDir on Windows: each property is set back to its saved value, or cleared
     * when it had none.
     */
    public void restoreTempDir() {
        if(Pridavan_Utils.isWindows() && mProps != null) {
            if(mUsb4javaTempDir != null)
            System.setProperty("java.io.tmpdir", mUsb4javaTempDir);
            else
            System.clearProperty("java.io.tmpdir");
            if(mJnaTempDir != null)
            System.setProperty("jna.tmpdir", mJnaTempDir);
            else
            System.clearProperty("jna.tmpdir");
        }
    }

    public void createTempDir() throws IOException {
        // Stores the directory created by NativeUtils in the shared context; an IOException
        // propagates to preInit's caller.
        mUpdaterContext.tempDirectory = NativeUtils.createTempDir("EL_Updater_temp");
    }

    /**
     * Blocks until at least one Pridavan device is found or the user exits, shows the splash,
     * then dispatches to the Skyport scan window or the HID/ELSP updater. The outer loop repeats
     * after a HidException. The JVM exits when the Skyport driver is missing on a Skyport-capable
     * system.
     */
    public void lookForDevices(){
        // Same check as installDrivers; by this point init has tried to install the driver, so a
        // driver that is still missing ends the program.
        if(mUpdaterContext.operatingSystem.isSkyportUSBCompatible() && !mUpdaterContext.operatingSystem.checkDriverInstalled()){
            JOptionPane.showMessageDialog(null, "Skyport driver is not installed; the updater cannot work without Skyport driver");//TODO manage correctly this message
            System.exit(0);
        } else {
            Locale.setDefault(Locale.getDefault());
            // Button labels for the retry dialogs; showOptionDialog returns 0 for the first
            // (retry), 1 for exit and -1 when the dialog is closed.
            final String[] choices = {mUpdaterContext.labels.getString("retry_btn_msg"), mUpdaterContext.labels.getString("exit_btn_msg")};
            // Choices for the device-type question; index 0 selects the Skyport path and 1 the
            // HID/ELSP path.
            String[] choice_device = {"Skyport", "USB"};

            mUpdaterContext.skyportUsbFinder = new Pridavan_Skyport_USB_Finder(Pridavan_Utils.isWindows());
            int reply = -1;

            // A readable local el_updater_news.txt in the app directory replaces the remote news
            // URL.
            String updaterNewsUrl = tryGetLocalFile("el_updater_news.txt", Identifiers.UPDATER_NEWS_URL);
            Pridavan_Utils.check_new_updater_available(updaterNewsUrl);
            if(Pridavan_Utils.isWindows()) {
                //on Windows, we can filter per Manufacturer and product Id
                mUpdaterContext.skyportUsbModules = mUpdaterContext.skyportUsbFinder.get_all_Pridavan_USB_Modules_Windows();
            } else {
                //on OSX,we can only filter per manufacturer
                mUpdaterContext.skyportUsbModules = mUpdaterContext.skyportUsbFinder.get_all_Pridavan_USB_Modules_OSx();
            }
            // The count adds HID/ELSP units to Skyport modules, so one unit of each gives 2 and
            // leads to the device-type question further down.
            mNumConnectedPridavanDevices = Pridavan_Utils.count_connected_pridavan_units() + mUpdaterContext.skyportUsbModules.size();
            boolean hidRetry = true;
            // Outer loop reruns detection and dispatch after a HidException; each handler sets
            // hidRetry and resets the count to zero so the wait loop below asks again.
            while(hidRetry) {
                hidRetry = false;
                String message = null;
                // Wait loop: stays until a rescan counts at least one device or the user exits.
                while(mNumConnectedPridavanDevices == 0){
                    // message stays null on passes where no dialog should appear; reply then keeps
                    // its value from the previous pass.
                    message = null;
                    if(mExceptionState == 1 && mLastDetectedHidPrototype != null && mLastDetectedHidPrototype.getUSB_PID() == 3) {
                        //if we have experienced an exception and last detected hid-device was a ELB 500 TTl,
                        //we will try a background poll to detect when it is reconnected and ready to be used
                        mUpdaterContext.pollState = Constants.STATE_ACTIVE_POLL;
                        if(mRetryCount == 0) {
                            //make sure we do not show the retry dialog too often
                            mRetryCount = 5;
                            message = mUpdaterContext.labels.getString("reconnect_ELB500TTL_msg");
                        }
                        // Worked example: the first pass sets the counter to 5, shows the dialog
                        // and leaves 4; if the user retries, the next four passes find 4, 3, 2 and
                        // 1, show no dialog, reuse reply 0 and rescan, and the sixth pass shows
                        // the dialog again.
                        mRetryCount = Math.max(mRetryCount - 1, 0);
                    } else {
                        // Outside the error-poll case a dialog is shown on every pass; Windows 10
                        // gets the reconnect text instead of the generic no-device text.
                        message = mUpdaterContext.labels.getString((Pridavan_Utils.isWindows10() ? "reconnect_ELB500TTL_msg" : "no_device_msg"));
                    }

                    if(message != null) {
                        //if we have a dialog message to present to the user, create and execute the background
                        //poller if we have polling enabled
                        SwingWorker<Void, Void>    pollDevice = null;
                        // pollState is set to STATE_ACTIVE_POLL only by the error branch above, so
                        // ordinary no-device dialogs run without a poller.
                        if(mUpdaterContext.pollState == Constants.STATE_ACTIVE_POLL) {
                            // Runs while the modal dialog is open and tries to open the HID
                            // connection every 60 ms. It stops when the unit reports a
                            // manufacturer or when pollState leaves STATE_ACTIVE_POLL. It dereferences
                            // EL_Updater_Main.plugged_hid_unit, which must already be set. Finding
                            // the unit does not close the dialog; the user still presses retry to
                            // rescan.
                            pollDevice = new SwingWorker<Void, Void>() {
                                @Override
                                public Void doInBackground() {
                                    boolean polling = true;

                                    while(mUpdaterContext.pollState == Constants.STATE_ACTIVE_POLL && polling) {
                                        Pridavan_Utils.open_hid_device_connection(EL_Updater_Main.plugged_hid_unit, mUpdaterContext.device);
                                        polling = (EL_Updater_Main.plugged_hid_unit.getHidDevice() == null || EL_Updater_Main.plugged_hid_unit.getHidDevice().getManufacturer() == null);
                                        try {
                                            // The 60 ms pause bounds how often the connection is
                                            // reopened; an interrupt only shortens one pause.
                                            Thread.sleep(60);
                                        } catch (InterruptedException e) {
                                            // Do nothing
                                        }
                                    }
                                    return null;
                                }
                            };
                            // execute() starts the worker on a background thread, so the modal
                            // dialog below opens while it polls.
                            pollDevice.execute();

                        }
                        // Blocks this thread until the user picks retry or exit, or closes the
                        // dialog.
                        reply = JOptionPane.showOptionDialog(null, message, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, choices, "");
                        // Closing the dialog ends the poller. Setting pollState to STATE_INTERRUPTED breaks its
                        // loop, and get() waits for the worker to finish. After that it no longer
                        // opens connections on EL_Updater_Main.plugged_hid_unit while the rescan
                        // below runs.
                        if(mUpdaterContext.pollState == Constants.STATE_ACTIVE_POLL) {
                            mUpdaterContext.pollState = Constants.STATE_INTERRUPTED;
                            try {
                                // pollDevice is non-null here, because this check only passes when
                                // the same state created the worker before the dialog; errors from
                                // the worker are ignored.
                                pollDevice.get();
                            } catch (InterruptedException | ExecutionException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Retry rebuilds the Skyport finder and recounts both kinds of devices, as at
                    // the start of the method.
                    if(reply == 0) {
                        mUpdaterContext.skyportUsbFinder    = new Pridavan_Skyport_USB_Finder(Pridavan_Utils.isWindows());

                        if(Pridavan_Utils.isWindows()) {
                            //on Windows, we can filter per Manufacturer and product Id
                            mUpdaterContext.skyportUsbModules = mUpdaterContext.skyportUsbFinder.get_all_Pridavan_USB_Modules_Windows();
                        } else {
                            //on OSX,we can only filter per manufacturer
                            mUpdaterContext.skyportUsbModules = mUpdaterContext.skyportUsbFinder.get_all_Pridavan_USB_Modules_OSx();
                        }

                        mNumConnectedPridavanDevices = Pridavan_Utils.count_connected_pridavan_units() + mUpdaterContext.skyportUsbModules.size();
                    } else {
                        // Exit and a closed dialog (reply -1) both end the program.
                        System.exit(0);
                    }
                }
                // Reaching here means at least one device was counted, so the error state and
                // remembered prototype are cleared and the next error starts fresh.
                mExceptionState = 0;
                mLastDetectedHidPrototype = null;

                try {
                    // invokeAndWait builds and shows the splash on the event thread before
                    // returning; an interrupt restores the thread's flag and a failure inside run
                    // is logged.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            mUpdaterContext.splashScreen = new SplashScreen(3000);
                            mUpdaterContext.splashScreen.showSplashAndExit();
                        }
                    });
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException invocationTargetException) {
                    mUpdaterContext.logger.log(Level.WARNING, null, invocationTargetException.getCause());
                }
    
                try {
                    // The 3000 ms sleep matches the duration given to SplashScreen, so the splash
                    // stays up before it is closed below.
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    //If this thread was intrrupted by nother thread 
                    Thread.currentThread().interrupt();
                }
    
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the splash and sends it a WINDOW_CLOSING event; skipped if the
                            // field stayed null.
                            if(mUpdaterContext.splashScreen != null) {
                                mUpdaterContext.splashScreen.setVisible(false);
                                mUpdaterContext.splashScreen.dispatchEvent(new WindowEvent(mUpdaterContext.splashScreen, WindowEvent.WINDOW_CLOSING));
                            }
                        }
                    });
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException invocationTargetException) {
                    mUpdaterContext.logger.log(Level.WARNING, null, invocationTargetException.getCause());
                }
    
                // Routing: exactly one device and no Skyport module means one HID/ELSP unit,
                // updated directly; a count of zero cannot reach here after the wait loop.
                if(mUpdaterContext.skyportUsbModules.isEmpty() && mNumConnectedPridavanDevices == 1) {
                    try {
                        hid_or_elsp_update();
                    } catch(HidException hidException) {
                        mUpdaterContext.logger.log(Level.WARNING, null, hidException);
                        mNumConnectedPridavanDevices = 0;
                        mExceptionState = 1;
                        hidRetry = true;
                    }
                } else {
                    // Both kinds present, so the user chooses; one HID unit plus one Skyport
                    // module gives a count of 2 and this dialog.
                    if (mNumConnectedPridavanDevices > 1 && !mUpdaterContext.skyportUsbModules.isEmpty()) {
                        int select_what_to_update = JOptionPane.showOptionDialog(null, mUpdaterContext.labels.getString("select_update"), "Error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, choice_device, "");
                        if (select_what_to_update == 0) {
                            // The Skyport firmware list is loaded into the shared static
                            // collections before the scan window is created.
                            String firmwareSkyportUrl = tryGetLocalFile("firmware_skyport_news.txt", Identifiers.SKYPORT_FIRMWARE_NEWS_FILE_URL);
                            import_units_firmware(firmwareSkyportUrl);
                            EL_Updater_Main.skyport_serial_manager = new Serial_Port_Manager();

                            try {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        mUpdaterContext.scanWindow = new Skyport_USB_Scan(mUpdaterContext);
                                        mUpdaterContext.scanWindow.setVisible(true);
                                    }
                                });
                            } catch (InterruptedException interruptedException) {
                                Thread.currentThread().interrupt();
                            } catch (InvocationTargetException invocationTargetException) {
                                mUpdaterContext.logger.log(Level.WARNING, null, invocationTargetException.getCause());
                            }

                            // initSkyport runs on this thread after invokeAndWait has returned, so
                            // scanWindow is already assigned; only the first module found is
                            // passed.
                            mUpdaterContext.scanWindow.initSkyport(mUpdaterContext.skyportUsbModules.get(0));
                        } else if(select_what_to_update == 1) {
                            try {
                                hid_or_elsp_update();
                            } catch(HidException hidException) {
                                mUpdaterContext.logger.log(Level.WARNING, null, hidException);
                                mNumConnectedPridavanDevices = 0;
                                mExceptionState = 1;
                                hidRetry = true;
                            }
                        } else if (select_what_to_update == -1) {
                            System.exit(0);
                        }
                    } else if (mNumConnectedPridavanDevices == 1 && !mUpdaterContext.skyportUsbModules.isEmpty()) {
                        String firmwareSkyportUrl = tryGetLocalFile("firmware_skyport_news.txt", Identifiers.SKYPORT_FIRMWARE_NEWS_FILE_URL);
                        import_units_firmware(firmwareSkyportUrl);
                        EL_Updater_Main.skyport_serial_manager = new Serial_Port_Manager();
                        
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    mUpdaterContext.scanWindow = new Skyport_USB_Scan(mUpdaterContext);
                                    mUpdaterContext.scanWindow.setVisible(true);
                                }
                            });
                        } catch (InterruptedException interruptedException) {
                            Thread.currentThread().interrupt();
                        } catch (InvocationTargetException invocationTargetException) {
                            mUpdaterContext.logger.log(Level.WARNING, null, invocationTargetException.getCause());
                        }

                        mUpdaterContext.scanWindow.initSkyport(mUpdaterContext.skyportUsbModules.get(0));
                    } else if (mNumConnectedPridavanDevices > 1 && mUpdaterContext.skyportUsbModules.isEmpty()) {
                        while (mNumConnectedPridavanDevices > 1) {
                            reply = JOptionPane.showOptionDialog(null, "Only one USB module should be connected! Please unplug one unit!", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, choices, "");
                            if (reply == 0) {
                                // The recount reuses the module list from the start of this pass,
                                // which is empty in this branch, so it counts HID/ELSP units only.
                                mNumConnectedPridavanDevices = Pridavan_Utils.count_connected_pridavan_units() + mUpdaterContext.skyportUsbModules.size();
                            } else {
                                System.exit(0);
                            }
                        }

                        try {
                            // After the loop exactly one unit is left, so the same direct update
                            // runs as in the single-device case.
                            hid_or_elsp_update();
                        } catch(HidException hidException) {
                            mUpdaterContext.logger.log(Level.WARNING, null, hidException);
                            mNumConnectedPridavanDevices = 0;
                            mExceptionState = 1;
                            hidRetry = true;
                        }
                    }
                }
            }
        }
    }

    //Function to download an updated list of released firmwares
    protected void import_units_firmware(String firmware_info_url){
        String current_line;
        String current_bootloader_file_name = "";

        // Reads the list line by line from a remote URL or a local file URI; a line with '['
        // starts a block whose next six lines are read unconditionally, each keeping its second
        // colon-separated field.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(firmware_info_url).openStream()))) {
            while ((current_line = br.readLine()) != null){
                if(current_line.contains("[")){
                    // Worked example: "[12,13]" becomes family_id "12,13", and after the entry is
                    // built, ids 12 and 13 each get it in website_firmwares.
                    String family_id = current_line.replace("[", "");
                    family_id = family_id.replace("]", "");
                    // Field order is fixed: firmware revision, bootloader revision, release notes,
                    // release-notes URL, firmware file name, bootloader file name.
                    String fw_rev = br.readLine().split(":")[1];
                    String bootloader_rev = br.readLine().split(":")[1];
                    String fw_release_notes = br.readLine().split(":")[1];
                    String fw_release_notes_url = br.readLine().split(":")[1];
                    String fw_file_name = br.readLine().split(":")[1];
                    current_bootloader_file_name = br.readLine().split(":")[1];
                    Firmware_on_website available_fw = new Firmware_on_website(family_id, fw_rev, bootloader_rev, fw_release_notes,
                        fw_release_notes_url, fw_file_name, current_bootloader_file_name);
                    // Entries are appended on every call and the list is not cleared here, so
                    // calling this for two URLs gives one list holding both.
                    EL_Updater_Main.newest_firmwares.add(available_fw);
                    String[] supported_devices = family_id.split(",");
                    for(int i = 0; i < supported_devices.length; i++){
                        // parseInt throws NumberFormatException for an id that is not a plain
                        // integer, which neither catch clause handles.
                        EL_Updater_Main.website_firmwares.put(Integer.parseInt(supported_devices[i]), available_fw);
                    }
                }
            }
        } catch (MalformedURLException ex) {
            // A bad URL or read error is logged and leaves the entries read so far in place.
            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        }
    }
    
    //Function to handle firmware updates of hid and ELSP devices
    protected void hid_or_elsp_update() throws HidException{
        // Loads the USB firmware list first, so check_new_firmware_available later has entries for
        // HID and ELSP units.
        String firmwareUsbUrl = tryGetLocalFile("firmware_news.txt", Identifiers.USB_FIRMWARE_NEWS_FILE_URL);
        import_units_firmware(firmwareUsbUrl);

        // The detected device code is stored in the context; the background poller in
        // lookForDevices opens the HID connection with this same value.
        mUpdaterContext.device = Pridavan_Utils.check_connected_device_type();
        
        // A unit already open with a manufacturer, for instance from that poller, is kept;
        // otherwise a fresh Pridavan_HID_Device is created and opened.
        if (EL_Updater_Main.plugged_hid_unit == null || EL_Updater_Main.plugged_hid_unit.getHidDevice() == null || EL_Updater_Main.plugged_hid_unit.getHidDevice().getManufacturer() == null) {
            //We want to open it again
            EL_Updater_Main.plugged_hid_unit = new Pridavan_HID_Device();
            
            Pridavan_Utils.open_hid_device_connection(EL_Updater_Main.plugged_hid_unit, mUpdaterContext.device);
        }
        
        // Unit data is read only when the connection is HID; the product id compared below comes
        // from this read.
        if(EL_Updater_Main.plugged_hid_unit.getIsHidDevice()){
            Pridavan_Utils.read_hid_unit_data(EL_Updater_Main.plugged_hid_unit);
        }

        // Scans the prototypes and stops at the first match: HID units match on product id, other
        // devices when a prototype's USB PID equals the detected device code.
        Iterator<Map.Entry<Integer, Unit_Prototype_Json>> it = Skyport_Module.pridavan_units_prototypes.entrySet().iterator();
        while (it.hasNext()) {
            Unit_Prototype_Json current = it.next().getValue();
            if(EL_Updater_Main.plugged_hid_unit.getIsHidDevice()) {
                if(current.getProduct_id() == EL_Updater_Main.plugged_hid_unit.getProduct_id()){
                    // Remembered so that, after a HidException, lookForDevices can decide on
                    // background polling from this prototype's USB PID.
                    mLastDetectedHidPrototype = current;
                    // A model name containing "Bluetooth" makes the HID device also be wrapped as
                    // a Skyport_Module, which selects the first dispatch branch below.
                    if(current.getModel_full_name().contains("Bluetooth")){
                        EL_Updater_Main.skyport_bluetooth = new Skyport_Module(EL_Updater_Main.plugged_hid_unit.getHidDevice());
                    }
                    break;
                }
            } else {
                if(current.getUSB_PID() == mUpdaterContext.device){
                    // For non-HID devices an ELSP_HS_Device is built from the prototype, and its
                    // details are filled in by update_ELSP_device_info.
                    EL_Updater_Main.plugged_elsp_hs = new ELSP_HS_Device(current);
                    Pridavan_Utils.update_ELSP_device_info();
                    break;
                }
            }
        }
        // Clearing the static unit for non-HID devices makes the dispatch below take its final
        // ELSP branch.
        if(!EL_Updater_Main.plugged_hid_unit.getIsHidDevice()) {
            EL_Updater_Main.plugged_hid_unit = null;
        }
        
        // Dispatch: a Bluetooth Skyport with a non-zero firmware type goes to the Skyport scan
        // window and type zero opens ZenveVo; a plain HID unit needs type zero to open ZenveVo and
        // otherwise ends the program; an ELSP device opens ZenveVo.
        if(EL_Updater_Main.skyport_bluetooth != null){
            if(EL_Updater_Main.plugged_hid_unit.getFirmware_type() != 0){
                // Adds the Skyport firmware list to the collections already filled from the USB
                // list.
                String firmwareSkyportUrl = tryGetLocalFile("firmware_skyport_news.txt", Identifiers.SKYPORT_FIRMWARE_NEWS_FILE_URL);
                import_units_firmware(firmwareSkyportUrl);

                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            mUpdaterContext.scanWindow = new Skyport_USB_Scan(mUpdaterContext);
                            mUpdaterContext.scanWindow.setVisible(true);
                        }
                    });
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException invocationTargetException) {
                    mUpdaterContext.logger.log(Level.WARNING, null, invocationTargetException.getCause());
                }
                // Runs after invokeAndWait, so scanWindow is set; the Bluetooth Skyport module is
                // passed instead of a USB module.
                mUpdaterContext.scanWindow.initSkyport(EL_Updater_Main.skyport_bluetooth);
            } else {
                String firmwareUsbUrl2 = tryGetLocalFile("firmware_news.txt", Identifiers.USB_FIRMWARE_NEWS_FILE_URL);
                import_units_firmware(firmwareUsbUrl2);

                // invokeLater returns at once, so this method finishes while ZenveVo is built on
                // the event thread; a HidException from ZenveVo is only logged there and never
                // reaches the retry handlers in lookForDevices.
                java.awt.EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new ZenveVo(false, mUpdaterContext).setVisible(true);
                        } catch (HidException ex) {
                            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
                        }
                    }
                });
            }
        } else if(EL_Updater_Main.plugged_hid_unit != null){
            if(EL_Updater_Main.plugged_hid_unit.getFirmware_type() == 0){
                java.awt.EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new ZenveVo(false, mUpdaterContext).setVisible(true);
                        } catch (HidException ex) {
                            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
                        }
                    }
                });
            } else {
                JOptionPane.showMessageDialog(null, "The unit is not in firmware update mode. Please check and try restarting the software", "Critical error", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        } else {
            java.awt.EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        new ZenveVo(false, mUpdaterContext).setVisible(true);
                    } catch (HidException ex) {
                        mUpdaterContext.logger.log(Level.SEVERE, null, ex);
                    }
                }
            });
        }
    }

    //Function used to properly handle all the configuration and json files
    public void importConfig() {
        // The frame only parents the progress monitor and is not shown here.
        JFrame frame = new JFrame("Pridavan Updater " + EL_Updater_Main.EL_Updater_Version);
        // With max 20 and a 500 ms step, the bar animates for at most about 10 seconds while the
        // configuration loads.
        int min = 0, max = 20;
        String[] message = new String[2];
        message[0] = "Preparing the software (first launch takes a few seconds).";
        //Create the progress monitor with the various messages
        final ProgressMonitor monitor = new ProgressMonitor(frame, message,
            "Work in progress",
            min, max);
        //Create the loading bar
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each step adds a dot to the note and advances the bar; the loop rereads
                // getMaximum every pass, so setMaximum(0) below stops it at the next check.
                int sleepTime = 500;
                String msg = ".";
                for (int i = 0; i < monitor.getMaximum(); i++) {
                    try {
                        monitor.setNote(msg);
                        msg += ".";
                        monitor.setProgress(i);
                        //Ensure that when the process is finished the user can close the
                        //progress monitor
                        if (monitor.isCanceled()) {
                            // On cancel the bar is pushed to its end and the loop leaves early,
                            // closing the monitor.
                            monitor.setProgress(100);
                            break;
                        }
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) {}
                }
                monitor.close();
            }
        };

        // The animation runs on its own thread because import_config_files blocks this one.
        Thread thread = new Thread(runnable);
        thread.start();
        //Start the updater only when all the files have been succesfully downloaded
        //otherwise prompt an error

        int result = Skyport_Module.import_config_files(mUpdaterContext.mAppDirectory == null ? null : mUpdaterContext.mAppDirectory + System.getProperty("file.separator") + "units_info_versioned.json");
        // Setting the maximum to 0 makes the animation thread leave its loop and close the
        // monitor.
        monitor.setMaximum(0);
        // A result of 0 from import_config_files is treated as failure and ends the program with a
        // hint to connect to the internet.
        if(result == 0){
            JOptionPane.showMessageDialog(null, "Error. When launching for the first time the software, the computer needs to be connected to the internet");
            System.exit(0);
        }
    }

    /**
     * Lets a readable file of that name in the app directory override a remote URL, returning its
     * URI string (for example file:/x/firmware_news.txt) so callers open it with new URL like the
     * default; any exception prints a stack trace and keeps the default.
     */
    protected String tryGetLocalFile(String fileName, String defaultUrl) {
        String fileUrl = defaultUrl;
        try {
            File localFile = new File(mUpdaterContext.mAppDirectory + System.getProperty("file.separator") + fileName);
            if(localFile.canRead())
                fileUrl = localFile.toURI().toString();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        return fileUrl;
    }

    /**
     * Installs the driver only on Skyport-capable systems where it is missing; lookForDevices
     * repeats the check and exits if it is still missing.
     */
    public void installDrivers() {
        if(mUpdaterContext.operatingSystem.isSkyportUSBCompatible() && !mUpdaterContext.operatingSystem.checkDriverInstalled()){
            mUpdaterContext.operatingSystem.installDriver();
        }
    }

    /**
     * Delegates to the OS helper, so updateOperatingSystemStatus must have run first.
     */
    public void setLookAndFeel() {
        mUpdaterContext.operatingSystem.setLookAndFeel();
    }

    /**
     * operatingSystemType is OS_WINDOWS on Windows and OS_MACOS otherwise; every non-Windows system gets OSMacOS.
     */
    public void updateOperatingSystemStatus() {
        //Store a value specifying if this is Windows or OSX
        if(Pridavan_Utils.isWindows()){
            mUpdaterContext.operatingSystemType = Constants.OS_WINDOWS;
            mUpdaterContext.operatingSystem = new OSWindows(mUpdaterContext);
        } else {
            mUpdaterContext.operatingSystemType = Constants.OS_MACOS;
            mUpdaterContext.operatingSystem = new OSMacOS(mUpdaterContext);
        }
    }

    /*Function to check if a new firmware is available and fill all the necessary information
    *in order to update correctly (prototypes and bootloader/fw revision). The elsp argument
    *should be null when the function is invoked for hid devices and viceversa, then the if that
    *relates to the updated device should be used to avoid any problem
    */
    public int check_new_firmware_available(ELSP_HS_Device elsp_hs_device, Pridavan_Flash_Unit skyport_unit, 
            Pridavan_HID_Device hid_device){

        // Only the first non-null argument is examined, in the order ELSP, Skyport, HID; each path
        // stores the chosen entry in EL_Updater_Main.new_firmware before returning
        // NEW_FIRMWARE_AVAILABLE or BOOTLOADER_TO_UPDATE.
        if(elsp_hs_device != null){
            for(int i = 0; i < EL_Updater_Main.newest_firmwares.size(); i++) {
                // Recomputed each pass from the stored revision with diacritical marks removed;
                // the "y" and PG_BOOT1 check below uses this copy.
                String unit_fw_rev = Pridavan_Utils.removeDiacriticalMarks(elsp_hs_device.getApplication_Rev());
                Firmware_on_website aux_fw = EL_Updater_Main.newest_firmwares.get(i);
                if(aux_fw.isForProduct(elsp_hs_device.getProduct_id()) && 
                !aux_fw.getBootloaderRev().equals("NA")){
                // The bootloader check comes before the firmware check, so a device needing both
                // gets BOOTLOADER_TO_UPDATE first. A value of "NA" skips the corresponding check.
                if(Pridavan_Utils.isLeftNewer(aux_fw.getBootloaderRev(), elsp_hs_device.getBootloader_Rev())){//UPDATE BOOTLOADER
                    EL_Updater_Main.new_firmware = aux_fw;
                    return EL_Updater_Main.BOOTLOADER_TO_UPDATE;
                }
                }
                if(aux_fw.isForProduct(elsp_hs_device.getProduct_id()) &&
                    !aux_fw.getRevision().equals("NA")){
                    // A revision containing "y" or equal to PG_BOOT1 counts as no firmware: the
                    // unit is marked "No FW" and the matching entry is offered.
                    if(unit_fw_rev.contains("y") || unit_fw_rev.equals("PG_BOOT1")){//UPDATE FIRMWARE
                        elsp_hs_device.setApplication_Rev("No FW");
                        EL_Updater_Main.new_firmware = aux_fw;
                        return EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                    } else {
                        // A unit already marked "No FW" skips the comparison, so the loop moves on
                        // to the next entry.
                        if(!elsp_hs_device.getApplication_Rev().equals("No FW")){
                            // Beta markers and every lowercase b are stripped before comparing, so
                            // "1.2b" compares as "1.2".
                            elsp_hs_device.setApplication_Rev(elsp_hs_device.getApplication_Rev().replace("Beta", ""));
                            elsp_hs_device.setApplication_Rev(elsp_hs_device.getApplication_Rev().replace("BETA", ""));
                            elsp_hs_device.setApplication_Rev(elsp_hs_device.getApplication_Rev().replace("b", ""));
                            // Four-character revisions starting with '0' compare numerically:
                            // "0.12" becomes "0012", and element 1 of its hexStringToByteArray
                            // result is set against the website revision without dots times ten,
                            // 130 for "1.3"; if not greater, the loop continues.
                            if(elsp_hs_device.getApplication_Rev().charAt(0) == '0' && elsp_hs_device.getApplication_Rev().length() == 4){
                                int available_fw_rev = Integer.parseInt(aux_fw.getRevision().replace(".", ""));
                                if((available_fw_rev * 10) > Pridavan_Utils.hexStringToByteArray(
                                    elsp_hs_device.getApplication_Rev().replace(".", "0"))[1]){
                                    EL_Updater_Main.new_firmware = aux_fw;
                                    return EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                                }
                            } else {
                                // Other formats use isLeftNewer with the website revision on the
                                // left.
                                if(Pridavan_Utils.isLeftNewer(aux_fw.getRevision(), elsp_hs_device.getApplication_Rev())){
                                    EL_Updater_Main.new_firmware = aux_fw;
                                    return EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                                } else {
                                    // Returning UNIT_ALREADY_UPDATED here stops the search at the first matching
                                    // entry that is not newer, so later entries are not checked.
                                    return EL_Updater_Main.UNIT_ALREADY_UPDATED;
                                }
                            }
                        }
                    }
                }
            }
        } else if(skyport_unit != null){
            // Skyport units look up all entries for their product id in website_firmwares, which
            // import_units_firmware filled per id.
            ArrayList product_firmwares;
            byte unit_master_fw = skyport_unit.getMaster_fw_rev();
            product_firmwares = (ArrayList)EL_Updater_Main.website_firmwares.getCollection(skyport_unit.getProduct_id());
            // Models without "elc" in the name use only the first entry; a master revision of -1
            // always counts as outdated, otherwise it is compared with the entry's revision parsed
            // as a byte.
            if(!skyport_unit.getModel_full_name().toLowerCase().contains("elc")){
                Firmware_on_website aux_fw = (Firmware_on_website) product_firmwares.get(0);
                if(unit_master_fw == -1 || unit_master_fw < Byte.parseByte(aux_fw.getRevision())){
                    EL_Updater_Main.new_firmware = aux_fw;
                    return EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                } else{
                    return EL_Updater_Main.UNIT_ALREADY_UPDATED;
                }
            } else {
                Firmware_on_website master_fw = null;
                Firmware_on_website slave_fw = null;
                int ret = EL_Updater_Main.UNIT_ALREADY_UPDATED;
                Firmware_on_website aux_fw;
                
                // ELC units read the first two entries and sort them by file name: one containing
                // "master" becomes master_fw, the other slave_fw, so the product id needs at least
                // two entries.
                for(int i = 0; i < 2; i++){
                    aux_fw = (Firmware_on_website) product_firmwares.get(i);
                    if(aux_fw.getFile_name().contains("master")){
                        master_fw = aux_fw;
                    } else {
                        slave_fw = aux_fw;
                    }
                }
                //if a firmware is to be updated, the task queue will be filled with the
                //necessary slave or master updates enabled (previously disabled)
                mUpdaterContext.mUpdateTaskQueue.clear();
                // The slave is queued when its revision is higher than the unit's or the unit
                // reports -1; the flag is set on EL_Updater_Main.skyport_unit_to_update, not on
                // the skyport_unit argument.
                if((slave_fw.getFile_name().contains("slave") && 
                        Integer.parseInt(slave_fw.getRevision()) > skyport_unit.getSlave_fw_rev()) ||
                        skyport_unit.getSlave_fw_rev() == -1){
                    EL_Updater_Main.skyport_unit_to_update.setELC_update_slave(true);
                        EL_Updater_Main.new_firmware = slave_fw;
                        ret = EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                    mUpdaterContext.mUpdateTaskQueue.add(new UpdateTask((byte) Constants.FIRMWARE_SLAVE, Constants.MICROCONTROLLER_SLAVE, slave_fw));

                }
                // Checked after the slave, so when both need updating new_firmware ends as
                // master_fw while the queue holds the slave task, then the master task.
                if(master_fw.getFile_name().contains("master") && (skyport_unit.getMaster_fw_rev()
                        < Integer.parseInt(master_fw.getRevision()) || skyport_unit.getMaster_fw_rev() == -1)){
                    EL_Updater_Main.skyport_unit_to_update.setELC_update_master(true);
                    EL_Updater_Main.new_firmware = master_fw;
                    ret = EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                    mUpdaterContext.mUpdateTaskQueue.add(new UpdateTask((byte) Constants.FIRMWARE_MASTER, Constants.MICROCONTROLLER_MASTER, master_fw));
                }
                // NEW_FIRMWARE_AVAILABLE if either task was queued, else UNIT_ALREADY_UPDATED.
                return ret;
            }
        } else if(hid_device != null){
            Firmware_on_website aux_fw;
            
            // HID units return on the first entry for their product id that decides the outcome; a
            // unit marked "No FW" always takes that entry.
            for(int i = 0; i < EL_Updater_Main.newest_firmwares.size(); i++) {
                aux_fw = EL_Updater_Main.newest_firmwares.get(i);
                if(aux_fw.isForProduct(hid_device.getProduct_id())){
                    if(hid_device.getApplication_Rev().equals("No FW")){
                            EL_Updater_Main.new_firmware = aux_fw;
                        return EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                        } else {
                        // Same four-character comparison as for ELSP units; when the website
                        // revision is not larger, the loop continues with later entries.
                        if(hid_device.getApplication_Rev().charAt(0) == '0' && hid_device.getApplication_Rev().length() == 4){
                            int available_fw_rev = Integer.parseInt(aux_fw.getRevision().replace(".", ""));
                            if((available_fw_rev * 10) > Pridavan_Utils.hexStringToByteArray(hid_device.getApplication_Rev().replace(".", "0"))[1]){
                                    EL_Updater_Main.new_firmware = aux_fw;
                                return EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                        }
                            } else {
                            if(Pridavan_Utils.isLeftNewer(aux_fw.getRevision(), hid_device.getApplication_Rev())){
                                EL_Updater_Main.new_firmware = aux_fw;
                                return EL_Updater_Main.NEW_FIRMWARE_AVAILABLE;
                            } else {
                                return EL_Updater_Main.UNIT_ALREADY_UPDATED;
                            }
                        }
                    }
                }
            }
        }
        // Reached when every argument is null or no entry decided the outcome.
        return EL_Updater_Main.UNIT_ALREADY_UPDATED;
    }
}
