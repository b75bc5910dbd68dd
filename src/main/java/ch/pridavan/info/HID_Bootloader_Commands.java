package ch.pridavan.info;

import ch.pridavan.util.Pridavan_Utils;

/**
 * Each command byte is picked by index from the hex string, so the order of the pairs fixes every
 * value. Inserting or removing a pair shifts all later commands. Values above 0x7F are negative as
 * Java bytes, e.g. 0xEF is -17.
 */
public class HID_Bootloader_Commands {
	
	// all commands are taken from one string
	public static final String commands = "EFFAFBFCFDFF";

	// EF
	// Erase the unit's FLASH Memory to make room for the new firmware
	public static final byte ERASE_DEVICE = Pridavan_Utils.hexStringToByteArray(commands)[0];

	// FA
	// Query the device in bootloader mode
	public static final byte QUERY_DEVICE = Pridavan_Utils.hexStringToByteArray(commands)[1];

	// FB
	// Program the unit's FLASH with firmware data
	public static final byte PROGRAM_DEVICE = Pridavan_Utils.hexStringToByteArray(commands)[2];
	
	// FC
	// Read data
	public static final byte READ_DATA  = Pridavan_Utils.hexStringToByteArray(commands)[3];

	// FD
	// Signal that the update is done
	public static final byte UPDATE_DONE = Pridavan_Utils.hexStringToByteArray(commands)[4];
	
	// FF
	// Reset the connected device
	public static final byte RESET_DEVICE = Pridavan_Utils.hexStringToByteArray(commands)[5];
	
	/**
	 * Status codes kept apart from the command bytes above.
	 */
	public static final int FIRMWARE_CORRUPTED = 1;
	public static final int FIRMWARE_NOT_COMPATIBLE = 2;
	public static final int FIRMWARE_OLD = 3;
	public static final int FIRMWARE_OK = 4;

}
