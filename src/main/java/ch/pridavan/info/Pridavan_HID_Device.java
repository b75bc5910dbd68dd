/*
 * Holds a unit prototype together with what a bootloader reports about a connected HID unit: the
 * command it answers, MCU family, firmware type, revisions, Skyport identity, application address
 * range and programming sizes. It also keeps the hid4java services and device handle. Callers fill
 * these values through setters, and print_all_device_info writes most of them to standard output.
 * erase_unit sends one report carrying the erase command through the device held by
 * EL_Updater_Main.plugged_hid_unit, not through this object's own handle, so that static must
 * already be set to an opened device.
 */
package ch.pridavan.info;

import ch.pridavan.EL_Updater_Main;

import com.sun.jna.Platform;

import pridavan.Skyport_Module;
import pridavan.Unit_Prototype_Json;

import org.hid4java.HidDevice;
import org.hid4java.HidServices;

public class Pridavan_HID_Device extends Unit_Prototype_Json {

	// Command to which this is a response.
	private byte Command;
	// Microcontroller family
	private byte MCU_Family;
	// Firmware type
	private byte Firmware_type;

	// Bootloader Revision
	private String Bootloader_Rev;

	// Application Revision
	private String Application_Rev;

	// Skyport ID
	private byte Skyport_ID;

	// Skyport Serial Number
	private String Skyport_Serial_Num;

	// Firmware data
	// Application Start Address
	private String App_Start_Address;
	// Application End Address
	private String App_End_Address;

	// Page Erase Size
	private String Size_Page_Erase;
	// Row Program Size
	private String Size_Row_Prog;
	// Size of Data Packets Used
	private byte Size_Data_Packet;
	// Bytes Per Address
	private byte Bytes_Per_Addr;
	// Padding Bytes
	private byte[] Padding_Bytes;

	/**
	 * Both stay null until their setters run, and getHidDevice returns null before then.
	 */
	private HidServices hidServices;
	private HidDevice dev;
	/**
	 * Protected so subclasses can read it directly, and false until setIsHidDevice is called.
	 */
	protected boolean mIsHidDevice = false;

	public HidServices getHidServices() {
		return hidServices;
	}

	public void setHidServices(HidServices hidServices) {
		this.hidServices = hidServices;
	}

	public HidDevice getHidDevice() {
		return dev;
	}

	public void setHidDevice(HidDevice dev) {
		this.dev = dev;
	}


	public byte getCommand() {
		return Command;
	}
	
	public void setIsHidDevice(boolean isHidDevice) {
		mIsHidDevice = isHidDevice;
	}
	
	public boolean getIsHidDevice() {
		return mIsHidDevice;
	}

	public void setCommand(byte command) {
		Command = command;
	}

	public byte getMCU_Family() {
		return MCU_Family;
	}

	public void setMCU_Family(byte family) {
		MCU_Family = family;
	}

	public byte getFirmware_type() {
		return Firmware_type;
	}

	public void setFirmware_type(byte type) {
		Firmware_type = type;
	}

	public String getBootloader_Rev() {
		return Bootloader_Rev;
	}

	public void setBootloader_Rev(String rev) {
		Bootloader_Rev = rev;
	}

	public String getApplication_Rev() {
		return Application_Rev;
	}

	public void setApplication_Rev(String rev) {
		Application_Rev = rev;
	}

	public byte getSkyport_ID() {
		return Skyport_ID;
	}

	public void setSkyport_ID(byte id) {
		Skyport_ID = id;
	}

	public String getSkyport_Serial_Num() {
		return Skyport_Serial_Num;
	}

	public void setSkyport_Serial_Num(String num) {
		Skyport_Serial_Num = num;
	}

	public String getApp_Start_Address() {
		return App_Start_Address;
	}

	public void setApp_Start_Address(String addr) {
		App_Start_Address = addr;
	}

	public String getApp_End_Address() {
		return App_End_Address;
	}

	public void setApp_End_Address(String addr) {
		App_End_Address = addr;
	}

	public String getSize_Page_Erase() {
		return Size_Page_Erase;
	}

	public void setSize_Page_Erase(String size) {
		Size_Page_Erase = size;
	}

	public String getSize_Row_Prog() {
		return Size_Row_Prog;
	}

	public void setSize_Row_Prog(String size) {
		Size_Row_Prog = size;
	}

	public byte getSize_Data_Packet() {
		return Size_Data_Packet;
	}

	public void setSize_Data_Packet(byte size) {
		Size_Data_Packet = size;
	}

	public byte getBytes_Per_Addr() {
		return Bytes_Per_Addr;
	}

	public void setBytes_Per_Addr(byte bytes) {
		Bytes_Per_Addr = bytes;
	}

	public byte[] getPadding_Bytes() {
		return Padding_Bytes;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getPadding_Bytes.
	 */
	public void setPadding_Bytes(byte[] bytes) {
		Padding_Bytes = bytes;
	}

	/**
	 * %02X on a byte argument prints the unsigned two-digit value, so a byte of -1 shows as FF.
	 * Padding bytes and the HID handles are not printed.
	 */
	public void print_all_device_info() {
		// Prints all device info
		System.out.printf("Command: %02X \n", getCommand());
		System.out.printf("MCU Family: %02X \n", getMCU_Family());
		System.out.printf("Firmware Type: %02X \n", getFirmware_type());
		System.out.println("Bootloader Revision: " + getBootloader_Rev());
		System.out.println("Application Revision: " + getApplication_Rev());
		System.out.printf("Skyport_ID: %02X \n", getSkyport_ID());
		System.out.println("Skyport Serial Number: " + getSkyport_Serial_Num());
		System.out.println("App Start Address: " + getApp_Start_Address());
		System.out.println("App End Address: " + getApp_End_Address());
		System.out.println("Size Page Erase: " + getSize_Page_Erase());
		System.out.println("Size Row Prog : " + getSize_Row_Prog());
		System.out.printf("Size Data Packet: %02X \n", getSize_Data_Packet());
		System.out.printf("Bytes Per Address: %02X \n", getBytes_Per_Addr());
	}



	public void erase_unit() {
		// BUFFER_SIZE must be at least 3, because the Windows branch writes up to index 2.
		byte[] message = new byte[Skyport_Module.BUFFER_SIZE];
		
		// Fill with 0's
		for (int i = 0; i < Skyport_Module.BUFFER_SIZE; i++) {
			message[i] = 0;
		}
		// On Windows the first byte carries the HID report ID, which pushes the command to index
		// 1, giving 00, ERASE_DEVICE, 00, then zeros. Elsewhere the command sits at index 0.
		if(Platform.isWindows()) {
			// the first byte is the HID report ID
			message[0] = 0;
			message[1] = HID_Bootloader_Commands.ERASE_DEVICE;
			message[2] = 0;
		} else {
			message[0] = HID_Bootloader_Commands.ERASE_DEVICE;
			message[1] = 0;
		}

		// hid4java's write takes the buffer, the packet length and a report ID, here 0.
		EL_Updater_Main.plugged_hid_unit.getHidDevice().write(message, Skyport_Module.BUFFER_SIZE, (byte) 0x00);
	}

}
