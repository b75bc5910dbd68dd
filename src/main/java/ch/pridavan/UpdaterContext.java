/*
 * Plain holder of shared references that the updater's parts read and write: the core and util
 * objects, directories, logger, labels, operating system, Skyport finder and modules, the update
 * task queue and the open windows. Every field is public and starts null or zero, except
 * pollState.
 */
package ch.pridavan;

import ch.pridavan.gui.InstallOSxDriver;
import ch.pridavan.gui.Skyport_USB_Scan;
import ch.pridavan.gui.SplashScreen;
import ch.pridavan.logging.LogWrapper;
import ch.pridavan.usb_skyport_manager.Pridavan_Skyport_USB_Finder;
import ch.pridavan.usb_skyport_manager.Pridavan_Skyport_USB_Module;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

public class UpdaterContext {

    public UpdaterCore mUpdaterCore = null;
    public UpdaterUtil mUpdaterUtil = null;

    public String mAppDirectory = null;
    public File tempDirectory = null;
    public LogWrapper logger = null;
    public ResourceBundle labels = null;
    public int operatingSystemType = 0;
    public OS operatingSystem = null;
    public Pridavan_Skyport_USB_Finder skyportUsbFinder = null;
    public List<Pridavan_Skyport_USB_Module> skyportUsbModules = null;
    public int pollState = Constants.STATE_NORMAL;
    /**
     * Has no initializer, so it stays null until a LinkedList is assigned.
     */
    public LinkedList<UpdateTask> mUpdateTaskQueue;
    public short device;
    public InstallOSxDriver installerFrame;
    public Skyport_USB_Scan scanWindow;
    public SplashScreen splashScreen;
}
