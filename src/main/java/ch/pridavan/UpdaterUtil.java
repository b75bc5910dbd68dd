package ch.pridavan;

import ch.pridavan.info.Firmware_on_website;

import pridavan.Pridavan_Flash_Unit;

public class UpdaterUtil {

    public UpdaterContext mUpdaterContext;

    public UpdaterUtil(UpdaterContext updaterContext) {
        mUpdaterContext = updaterContext;
    }

    public String buildNumericVersion(Pridavan_Flash_Unit unit) {
        return "";
    }

    public String buildNumericVersion(Firmware_on_website masterFirmwareInfo, Firmware_on_website slaveFirmwareInfo) {
        return "";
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
