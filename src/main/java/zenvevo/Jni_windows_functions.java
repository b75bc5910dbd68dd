/*
 * Declares the same two native routines and sector constants as the macOS class, plus sizes for a
 * second firmware image and the bootloader region. On Windows, the static block loads the 32-bit
 * or 64-bit DLL from the jar according to the JVM data model.
 */
package zenvevo;

import ch.pridavan.util.Pridavan_Utils;
import ch.pridavan.util.NativeUtils;

import java.io.IOException;

public class Jni_windows_functions {

	public final static int  ELSP_READ_SECTOR 			= 1535;
	public final static int  ELSP_FDS_START_SECTOR 		= 1536;
	public final static int  ELSP_FIF_START_SECTOR 		= 2048;
	public final static int  NUM_FIF_SECTORS_TO_WRITE 	= 128;
	public final static int  NUM_FDS_SECTORS_TO_WRITE 	= 126;
	public final static int  ELSP_SECTOR_SIZE 				= 512;	

	/**
	 * Equals (128 + 126) × 512, the two sector counts above at ELSP_SECTOR_SIZE.
	 */
	public final static int 	FIRMWARE_FILE_SIZE 				= 130048;
	/**
	 * Equals NUM_FDS_SECTORS_TO_WRITE × ELSP_SECTOR_SIZE, that is 126 × 512.
	 */
	public final static int	ELSP_R_FIRMWARE_FILE_SIZE			= 64512;
	public static final int 	BOOTLOADER_START_SECTOR			= 0;
	/**
	 * Sixteen sectors counted from sector 0, which is 8192 bytes.
	 */
	public static final int 	BOOTLOADER_NUM_SECTORS			= 16;


	public static native String read_information_sector (String device_path);
	public static native int update_firmware(byte[] buffer, int sectors_to_write, String device_path);

	static {
		if (Pridavan_Utils.isWindows()) {
			// The value "64" selects the 64-bit DLL and any other value the 32-bit one; on
			// non-Windows systems nothing is loaded, and a load IOException is swallowed as in the
			// macOS class.
			if (System.getProperty("sun.arch.data.model").equals("64")) {
				try {
					NativeUtils.loadLibraryFromJar("/lib/lib_ELSP_Updater_JNI_Windows_Library_64bits.dll");
				} catch (IOException e1) {}
			} else {
				try {
					NativeUtils.loadLibraryFromJar("/lib/lib_ELSP_Updater_JNI_Windows_Library_32bits.dll");
				} catch (IOException e1) {}
			}
		}
	}
}
