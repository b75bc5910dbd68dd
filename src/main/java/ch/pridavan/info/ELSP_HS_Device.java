/*
 * Builds a device record by passing each value of an existing unit prototype to the parent
 * constructor, and adds bootloader and application revision strings that stay null until set.
 */
package ch.pridavan.info;

import pridavan.Unit_Prototype_Json;

public class ELSP_HS_Device extends Unit_Prototype_Json {

	private String Bootloader_Rev;
	private String Application_Rev;

	public ELSP_HS_Device(Unit_Prototype_Json unit_proto) {
		// The versioned commands are fetched with a null argument, so the copy holds whatever the
		// prototype returns for null.
		super(unit_proto.getProduct_id(), unit_proto.getModel_full_name(), unit_proto.getMin_flash_power(),
				unit_proto.getMax_flash_power(), unit_proto.getMin_lamp_power(), unit_proto.getMax_lamp_power(),
				unit_proto.getSupported_ratios(), unit_proto.getVersionedCommands(null), unit_proto.getNum_outlets(), unit_proto.getGeneration(), unit_proto.getHead_types(),
				unit_proto.getUnit_category(), unit_proto.getAddress_Crypto_Key(), unit_proto.getPayload_Crypto_Key(), unit_proto.getImage_URL(),
				unit_proto.getUSB_PID());
	}

	public String getBootloader_Rev() {
		return this.Bootloader_Rev;
	}

	public void setBootloader_Rev(String rev) {
		this.Bootloader_Rev = rev;
	}

	public String getApplication_Rev() {
		return this.Application_Rev;
	}

	public void setApplication_Rev(String rev) {
		this.Application_Rev = rev;
	}

}
