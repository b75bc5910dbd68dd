/*
 * Holds one firmware update job: the target microcontroller's type byte and name, the file path,
 * an optional website entry, and a list of firmware data that starts empty for the caller to fill.
 */
package ch.pridavan;

import ch.pridavan.info.Firmware_Data;
import ch.pridavan.info.Firmware_on_website;

import java.util.ArrayList;
import java.util.List;

public class UpdateTask {
    
    public byte mMicrocontrollerType;
    public String mMicrocontroller;

    public List<Firmware_Data> mFirmwareBinary;

    public Firmware_on_website mFirmwareInfo;
    public String mFilePath;

    /**
     * Takes the file path from the website entry's file name, so firmwareInfo must not be null.
     */
    public UpdateTask(byte microcontrollerType, String microcontroller, Firmware_on_website firmwareInfo) {
        mMicrocontrollerType = microcontrollerType;
        mMicrocontroller = microcontroller;
        mFirmwareInfo = firmwareInfo;
        mFilePath = firmwareInfo.getFile_name();
        mFirmwareBinary = new ArrayList<Firmware_Data>();
    }

    /**
     * For a local file; mFirmwareInfo stays null with this constructor.
     */
    public UpdateTask(byte microcontrollerType, String microcontroller, String filePath) {
        mMicrocontrollerType = microcontrollerType;
        mMicrocontroller = microcontroller;
        mFilePath = filePath;
        mFirmwareBinary = new ArrayList<Firmware_Data>();
    }

}
