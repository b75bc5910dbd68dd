package ch.pridavan;

import ch.pridavan.info.Firmware_on_website;

import pridavan.Pridavan_Flash_Unit;

public class UpdaterUtil {

    public UpdaterContext mUpdaterContext;

    public UpdaterUtil(UpdaterContext updaterContext) {
        mUpdaterContext = updaterContext;
    }

    /**
     * The unit's master revision and, for ELC units, its slave revision: "11", or "5.3".
     */
    public String buildNumericVersion(Pridavan_Flash_Unit unit) {
        String version = Integer.toString(unit.getMaster_fw_rev() & 0xff);
        if (unit.getModel_full_name().toLowerCase().contains("elc")) {
            version += "." + (unit.getSlave_fw_rev() & 0xff);
        }
        return version;
    }

    /**
     * The same from the website's entries; the slave entry is null for units with one
     * microcontroller.
     */
    public String buildNumericVersion(Firmware_on_website masterFirmwareInfo, Firmware_on_website slaveFirmwareInfo) {
        if (slaveFirmwareInfo == null) {
            return masterFirmwareInfo.getRevision();
        }
        return masterFirmwareInfo.getRevision() + "." + slaveFirmwareInfo.getRevision();
    }

    /**
     * An interrupt ends the wait early and is swallowed. Catching it clears the thread's interrupt
     * flag, so the caller cannot tell it happened.
     */
    public void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignore) {
            //Ignore :)
        }
    }

}
