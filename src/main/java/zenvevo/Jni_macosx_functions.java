/*
 * Exposes two native routines, one reading an information sector from a device path and one
 * writing a firmware buffer to it in sectors, along with sector layout constants. The native
 * library is loaded from the jar during class initialisation, and only on non-Windows systems.
 */
package zenvevo;

import ch.pridavan.util.Pridavan_Utils;
import ch.pridavan.util.NativeUtils;

import java.io.IOException;

public class Jni_macosx_functions {

	public final static int  ELSP_READ_SECTOR 			= 1535;
	public final static int  ELSP_FDS_START_SECTOR 		= 1536;
	public final static int  ELSP_FIF_START_SECTOR 		= 2048;
	public final static int  NUM_FIF_SECTORS_TO_WRITE 	= 128;
	public final static int  NUM_FDS_SECTORS_TO_WRITE 	= 126;
	public final static int  ELSP_SECTOR_SIZE 				= 512;	

	/**
	 * Equals 254 sectors of 512 bytes, the sum of NUM_FIF_SECTORS_TO_WRITE and
	 * NUM_FDS_SECTORS_TO_WRITE.
	 */
	public final static int 	FIRMWARE_FILE_SIZE 				= 130048;

	public static native String read_information_sector (String device_path);
	public static native int update_firmware(byte[] buffer, int sectors_to_write, String device_path);

	static {
		try {
			// An IOException is swallowed here, so a failed load only surfaces later, as an
			// UnsatisfiedLinkError when a native method is called.
			if (!Pridavan_Utils.isWindows()) NativeUtils.loadLibraryFromJar("/lib/lib_ELSP_Updater_JNI_macosx_Library.jnilib");
		} catch (IOException e1){}
	}
	/**
	 * Referencing the class runs the static loader first; this then calls read_information_sector
	 * with a fixed argument and discards the result.
	 */
	public static void main(String[] args){
		Jni_macosx_functions.read_information_sector("ciao");
	}

}
