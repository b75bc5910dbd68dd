/*
 * Holds the description of one unit model as a mutable bean, with plain accessors for each
 * property and three helpers that read its command lists. A model carries either a flat list of
 * hex command codes or a list of Versioned_skyport_commands entries, each naming the firmware
 * version from which its commands apply. When the flat list is set, every helper uses it.
 * getSupportedCommands asks getVersionedCommands for the string list that fits a firmware version
 * and turns each hex entry into a byte, while toString formats the same lists for display.
 */
package pridavan;

import java.util.Arrays;

/**
 * Prototype representation of a unit model
 * (Used as bean)
 * 
 */
public class Unit_Prototype_Json {
	private int Product_id;
	private String Model_full_name;
	private byte Min_flash_power;
	private byte Max_flash_power;
	private byte Min_lamp_power;
	private byte Max_lamp_power;
	private byte[] Supported_ratios;
	/**
	 * When not null, this flat list is used whatever the firmware version, and
	 * getVersionedCommands and toString ignore the versioned entries below.
	 */
	private String[] Supported_skyport_commands;
	/**
	 * Scanned only when the flat list is null; the entries may come in any order, since
	 * getVersionedCommands compares each one against the best so far rather than taking the last.
	 */
	private Versioned_skyport_commands[] Versioned_skyport_commands;
	private byte Num_outlets;
	private byte Generation;
	private byte[] Head_types;
	private byte Unit_category;
	private String Address_Crypto_Key;
	private String Payload_Crypto_Key;
	private String Image_URL;
	private int USB_PID;

	public Unit_Prototype_Json() {
	}

	public Unit_Prototype_Json(int Product_id) {
		this.Product_id = Product_id;
	}

	/**
	 * The byte id is widened to int, so a negative byte such as (byte) 0xC8 is stored as -56, not
	 * 200.
	 */
	public Unit_Prototype_Json(String Model_full_name, byte Product_id) {
		this.Model_full_name = Model_full_name;
		this.Product_id = Product_id;
	}

	public Unit_Prototype_Json(int Product_id, String Model_full_name,
			byte Min_flash_power, byte Max_flash_power, byte Min_lamp_power,
			byte Max_lamp_power, byte[] Supported_ratios,
			String[] Supported_skyport_commands, byte Num_outlets,
			byte Generation, byte[] Head_types, byte Unit_category,
			String Address_Crypto_Key, String Payload_Crypto_Key,
			String Image_URL, int USB_PID) {
		this.Product_id = Product_id;
		this.Model_full_name = Model_full_name;
		this.Min_flash_power = Min_flash_power;
		this.Max_flash_power = Max_flash_power;
		this.Min_lamp_power = Min_lamp_power;
		this.Max_lamp_power = Max_lamp_power;
		this.Supported_ratios = Supported_ratios;
		this.Supported_skyport_commands = Supported_skyport_commands;
		this.Num_outlets = Num_outlets;
		this.Generation = Generation;
		this.Head_types = Head_types;
		this.Unit_category = Unit_category;
		this.Address_Crypto_Key = Address_Crypto_Key;
		this.Payload_Crypto_Key = Payload_Crypto_Key;
		this.Image_URL = Image_URL;
		this.USB_PID = USB_PID;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The flat list, when present, gives one formatted entry; otherwise each versioned entry
		// gives one, and if both lists are null the result is an empty string.
		if (this.Supported_skyport_commands != null) {
			char[] cs = "".toCharArray();
			cs[30] ^= 0x5940;
			String s = Pridavan_Flash_Unit$Unit_Prototype_Json.j(cs, 28771 << 16 | 0x3df7, 0, (byte) 5);
			char[] cs1 = "".toCharArray();
			cs1[1] ^= 0x7903;
			sb.append(String.format(s,
								Product_id,
								Model_full_name,
								Generation,
								Pridavan_Flash_Unit$Unit_Prototype_Json.j(cs1, 6394 << 16 | 0x2b9f, 3, (byte) 0),
								Arrays.toString(Supported_skyport_commands)));
		} else if (this.Versioned_skyport_commands != null) {
			// Entries are appended in array order, and the builder's current length decides
			// whether a separator goes in first, so only the first entry has none before it.
			for (Versioned_skyport_commands vsc:Versioned_skyport_commands) {
				if (sb.length()>0) {
					char[] sep = "".toCharArray();
					sep[0] ^= 0x39a3;
					sb.append(Pridavan_Flash_Unit$Unit_Prototype_Json.j(sep, 5040 << 16 | 0xeac, 3, (byte) 4));
				}
				char[] cs = "".toCharArray();
				cs[12] ^= 0x7431;
				String s = Pridavan_Flash_Unit$Unit_Prototype_Json.j(cs, 470 << 16 | 0x5a12, 5, (byte) 1);
				sb.append(
					String.format(s,
									this.Product_id,
									this.Model_full_name,
									this.Generation,
									vsc.From_version,
									Arrays.toString(vsc.Commands)));
			}
		}
		return sb.toString();
	}

	/**
	 * Get the commands list for a specific firmware version. If unversioned commands are set or the
	 * version is null, the unversioned list is returned.
	 * @param version the firmware version of the unit
	 * @return versioned supported commands
	 */
	public String[] getVersionedCommands(FirmwareVersion version) {
		// A null version returns the flat list as it is, which may itself be null;
		// getSupportedCommands turns that null into an empty array.
		if (this.Supported_skyport_commands != null || version == null) return this.Supported_skyport_commands;
		String[] retCmd = new String[0];
		char[] cs = "".toCharArray();
		cs[1] ^= 0x3c7a;
		FirmwareVersion retVer = new FirmwareVersion(FirmwareVersion$FirmwareVersion.decrypt(cs, 29916 << 16 | 0x40, (byte) 4, true));
		// Skips entries whose From_version the requested version is before, and entries before the
		// best found so far; an equal version replaces the best, so among equal versions the later
		// entry wins. Example: with entries from 1.0 and 2.0 and version 1.5, 2.0 is skipped and
		// 1.0 is taken if it is not below the starting bound in retVer; if nothing qualifies, the
		// empty array from above is returned.
		for (Versioned_skyport_commands vsc:this.Versioned_skyport_commands) {
			FirmwareVersion from = new FirmwareVersion(vsc.From_version);
			if (version.isBefore(from) || from.isBefore(retVer)) continue;
			retVer = from;
			retCmd = vsc.Commands;
		}
		return retCmd;
	}

	/**
	 * Get supported commands for the given firmware version, parsed from hex
	 * (unparsable entries become 0; none without a list for that version)
	 */
	public byte[] getSupportedCommands(FirmwareVersion version) {
		String[] cmds = getVersionedCommands(version);
		if (cmds == null) return new byte[0];
		byte[] retVal = new byte[cmds.length];
		for (int i =0;i< retVal.length;i++){
			try{
				// Parsed as base 16 and then cast, so values above 127 wrap: "1F" gives 31, "FF"
				// gives 255 and becomes -1, and "1FF" gives 511, whose low byte also yields -1.
				retVal[i] = (byte) Integer.parseInt(cmds[i], 16);
			}catch(NumberFormatException nfe){
				retVal[i] = 0;
			}
		}
		return retVal;
	}

	public int getProduct_id() {
		return this.Product_id;
	}

	public void setProduct_id(int product_id) {
		this.Product_id = product_id;
	}

	public String getModel_full_name() {
		return this.Model_full_name;
	}

	public void setModel_full_name(String model_full_name) {
		this.Model_full_name = model_full_name;
	}

	public byte getMin_flash_power() {
		return this.Min_flash_power;
	}

	public void setMin_flash_power(byte min_flash_power) {
		this.Min_flash_power = min_flash_power;
	}

	public byte getMax_flash_power() {
		return this.Max_flash_power;
	}

	public void setMax_flash_power(byte max_flash_power) {
		this.Max_flash_power = max_flash_power;
	}

	public byte getMin_lamp_power() {
		return this.Min_lamp_power;
	}

	public void setMin_lamp_power(byte min_lamp_power) {
		this.Min_lamp_power = min_lamp_power;
	}

	public byte getMax_lamp_power() {
		return this.Max_lamp_power;
	}

	public void setMax_lamp_power(byte max_lamp_power) {
		this.Max_lamp_power = max_lamp_power;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes show up in this bean; the same
	 * holds for getHead_types and the array setters.
	 */
	public byte[] getSupported_ratios() {
		return this.Supported_ratios;
	}

	public void setSupported_ratios(byte[] supported_ratios) {
		this.Supported_ratios = supported_ratios;
	}

	public byte getNum_outlets() {
		return this.Num_outlets;
	}

	public void setNum_outlets(byte num_outlets) {
		this.Num_outlets = num_outlets;
	}

	public byte getGeneration() {
		return this.Generation;
	}

	public void setGeneration(byte generation) {
		this.Generation = generation;
	}

	public byte[] getHead_types() {
		return this.Head_types;
	}

	public void setHead_types(byte[] head_types) {
		this.Head_types = head_types;
	}

	public byte getUnit_category() {
		return this.Unit_category;
	}

	public void setUnit_category(byte unit_category) {
		this.Unit_category = unit_category;
	}

	/**
	 * Writes the same field as setAddress_Crypto_Key below; the two setters differ only in letter
	 * case, so either spelling updates one value.
	 */
	public void setAddress_crypto_key(String Address_Crypto_Key) {
		this.Address_Crypto_Key = Address_Crypto_Key;
	}

	/**
	 * Like the address setter above, this shares its field with setPayload_Crypto_Key.
	 */
	public void setPayload_crypto_key(String Payload_Crypto_Key) {
		this.Payload_Crypto_Key = Payload_Crypto_Key;
	}

	public String getAddress_Crypto_Key() {
		return this.Address_Crypto_Key;
	}

	public void setAddress_Crypto_Key(String address_Crypto_Key) {
		this.Address_Crypto_Key = address_Crypto_Key;
	}

	public String getPayload_Crypto_Key() {
		return this.Payload_Crypto_Key;
	}

	public void setPayload_Crypto_Key(String payload_Crypto_Key) {
		this.Payload_Crypto_Key = payload_Crypto_Key;
	}

	public String getImage_URL() {
		return this.Image_URL;
	}

	public void setImage_URL(String image_URL) {
		this.Image_URL = image_URL;
	}

	public int getUSB_PID() {
		return this.USB_PID;
	}

	public void setUSB_PID(int USB_PID) {
		this.USB_PID = USB_PID;
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing Unit_Prototype_Json;
	 * toString and getVersionedCommands read its package-private fields directly.
	 */
	public class Versioned_skyport_commands{
		String From_version;
		String[] Commands;

		public Versioned_skyport_commands(String From_version, String[] Commands) {
			this.From_version = From_version;
			this.Commands = Commands;
		}
	}
}
