package ch.pridavan.info;

import java.util.Arrays;

/**
 * This class holds information regarding a firmware update from the website.
 */
public class Firmware_on_website {

	/**
	 * The unit family id.
	 */
	private String family_id;

	/**
	 * Firmware and bootloader revisions in string form.
	 */
	private String fw_revision;
	/**
	 * Has a getter but no setter, so it is fixed once constructed. The same holds for
	 * bootloader_file_name.
	 */
	private String bootloader_revision;

	/**
	 * Release notes.
	 */
	private String release_notes;

	/**
	 * URL to the release notes page.
	 */
	private String notes_url;

	/**
	 * Firmware file name.
	 */
	private String fw_file_name;

	/**
	 * Bootloader update file name.
	 */
	private String bootloader_file_name;

	/**
	 * All seven parameters are Strings in this order: family, firmware revision, bootloader
	 * revision, notes text, notes URL, firmware file, bootloader file. Swapped arguments still
	 * compile.
	 */
	public Firmware_on_website(String fw_family, String fw_rev, String bl_rev,
							   String fw_notes, String fw_notes_URL, String fw_file, String bl_file) {
		family_id = fw_family;
		fw_revision = fw_rev;
		bootloader_revision = bl_rev;
		release_notes = fw_notes;
		notes_url = fw_notes_URL;
		fw_file_name = fw_file;
		bootloader_file_name = bl_file;
	}


	public String getFamilyID() {
		return family_id;
	}

	/**
	 * True when the product id is one of the comma-separated family ids, matched whole.
	 */
	public boolean isForProduct(int product_id) {
		return Arrays.asList(family_id.split(",")).contains(Integer.toString(product_id));
	}

	public void setFamilyID(String familyId) {
		family_id = familyId;
	}

	public String getRevision() {
		return fw_revision;
	}

	public void setRevision(String revision) {
		fw_revision = revision;
	}

	public String getBootloaderRev() {
		return bootloader_revision;
	}

	public String getBootloaderFileName() {
		return bootloader_file_name;
	}

	public String getNotesURL() {
		return notes_url;
	}

	public void setNotesURL(String new_notes) {
		notes_url = new_notes;
	}

	public String getFile_name() {
		return fw_file_name;
	}

	public void setFile_name(String file_name) {
		fw_file_name = file_name;
	}


	public String getRelease_notes() {
		return release_notes;
	}


	public void setRelease_notes(String release_notes) {
		this.release_notes = release_notes;
	}

}
