/*
 * Starts the updater by building a shared UpdaterContext and filling it with a core, logger,
 * labels, task queue and util helper. It then runs the core's init and, only if an internet check
 * passes, its device search. It also holds static fields and a helper that looks up a unit name
 * from a product id. The fixed order is: build the context, preInit, wire the shared fields, init,
 * search, then restore the temp directory and exit with status 1 on failure.
 */
package ch.pridavan;

import ch.pridavan.info.ELSP_HS_Device;
import ch.pridavan.info.Pridavan_HID_Device;
import ch.pridavan.info.Firmware_on_website;
import ch.pridavan.logging.LogWrapper;
import ch.pridavan.logging.TraceLevel;
import ch.pridavan.usb_skyport_manager.Pridavan_Skyport_USB_Finder;
import ch.pridavan.usb_skyport_manager.Pridavan_Skyport_USB_Module;
import ch.pridavan.usb_skyport_manager.Serial_Port_Manager;
import ch.pridavan.util.Pridavan_Utils;

import pridavan.Pridavan_Flash_Unit;
import pridavan.Functions;
import pridavan.Skyport_Module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.apache.commons.collections4.map.MultiValueMap;
import org.hid4java.HidDevice;
import org.hid4java.HidException;
import org.hid4java.HidServices;

public class EL_Updater_Main {

		//CONSTANTS
		public static final int UNIT_ALREADY_UPDATED = 0;
		public static final int NEW_FIRMWARE_AVAILABLE = 1;
		public static final int BOOTLOADER_TO_UPDATE = 2;
		/**
		 * The value 10924 fits in a short, so this cast keeps it unchanged.
		 */
		public static final short pridavan_vid = (short) 10924;

		//VARIABLES
		public static final String EL_Updater_Version = EL_Updater_Main.class.getPackage().getSpecificationVersion();
		private static final LogWrapper logger = LogWrapper.getLogger(EL_Updater_Main.class.getName());
		public static String driver_exe_pathname = "";
		public static String driver_exe_file_path = "";
		public static String driver_exe_file_name = "";
		/**
		 * Labels always load from the English bundle, whatever the system locale is.
		 */
		public static ResourceBundle labels = ResourceBundle.getBundle("localized_strings/LabelsBundle", Locale.ENGLISH);
		public static MultiValueMap website_firmwares = new MultiValueMap();
		public static List<Firmware_on_website> newest_firmwares = new ArrayList<Firmware_on_website>();
		public static ArrayList<Pridavan_Flash_Unit> Units_Found = new ArrayList<Pridavan_Flash_Unit>();
		public static boolean elc_erased = false;
		public static Firmware_on_website new_firmware;
		public static Pridavan_Flash_Unit skyport_unit_to_update;
		public static Pridavan_HID_Device plugged_hid_unit;
		public static ELSP_HS_Device plugged_elsp_hs;
		public static Serial_Port_Manager skyport_serial_manager;
		public static Skyport_Module skyport_bluetooth;
		public static String elsp_drive_id = "";
		private static int num_connected_pridavan_devices = 0;
		private static List<Pridavan_Skyport_USB_Module> Skyport_USB_Modules;
		private static Pridavan_Skyport_USB_Finder skyport_usb_finder;
		private static HidServices hidServices;
		private static HidDevice skyport_hid_connector;
	
    public static void main(String[] args) throws HidException {

		//Initialise UpdaterContext
		UpdaterContext updaterContext = new UpdaterContext();
		
		//Initialise UpdaterCore
		updaterContext.mUpdaterCore = new UpdaterCore(updaterContext);
		
    	try {

    		// A failing preInit is swallowed so that startup still goes on to init.
    		updaterContext.mUpdaterCore.preInit();
    		
    	} catch (IOException ex) {
    		//Ignore
    	}
		
		logger.log(TraceLevel.ACTIVITY, "Starting EL_Updater");
		
		// The context shares this class's logger and labels, so messages from the core and util
		// use the same sinks.
		updaterContext.logger = EL_Updater_Main.logger;
		updaterContext.labels = EL_Updater_Main.labels;
		    	
		//Event Queue
		updaterContext.mUpdateTaskQueue = new LinkedList<>();
		
		//Initialise UpdaterUtil
		updaterContext.mUpdaterUtil = new UpdaterUtil(updaterContext);
		
		// Set to 1 only when init or the device search throws; it decides the exit code below.
		int errorStatus = 0;
		
		try {

			updaterContext.mUpdaterCore.init();
			
			// Without internet the user sees a dialog and the process exits with 0 right away, so
			// restoreTempDir below is not reached on that path.
			if(Pridavan_Utils.check_internet_connection()){
				
				updaterContext.mUpdaterCore.lookForDevices();
				
			}else{

				JOptionPane.showMessageDialog(
						null, 
						updaterContext.labels.getString("no_internet_msg")
				);
			
				System.exit(0);
				
			}
		} catch (Exception ex) {
			
			// Any exception from init or the device search is logged, and the temp directory is
			// still restored before the process exits with status 1.
			updaterContext.logger.log(Level.SEVERE, null, ex);
			errorStatus = 1;
			
		}
		
		//Restore any temp dir if changed
		updaterContext.mUpdaterCore.restoreTempDir();
		
		//System exit on error
		if (errorStatus != 0) {
			System.exit(errorStatus);
		}
	}

    /**
     * Returns the unit name for the given Pridavan product id.
     */
    public static String get_unit_name(int pridavan_product_id) throws HidException{
    		
		// Any failure in the lookup is logged and rethrown as a HidException with a fixed message,
		// so callers only ever see that exception type.
		try {
				return Functions.getUnitNameFromProductID(pridavan_product_id);
		        
		} catch (Exception exception) {
			
		       logger.log(Level.WARNING, null, exception);
		       throw new HidException("Could not get the unit name");
		       
		}
    }
}
