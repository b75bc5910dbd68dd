/*
 * Base for per-platform behaviour that keeps the shared UpdaterContext. Subclasses supply the app
 * directory, driver check and install, and platform setup. setLookAndFeel runs the platform hook
 * first, then applies Nimbus if it is installed.
 */
package ch.pridavan;

import java.util.logging.Level;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public abstract class OS {

	protected UpdaterContext mUpdaterContext;
	
	public OS(UpdaterContext updaterContext) {
		mUpdaterContext = updaterContext;
	}
	
    /**
     * Defaults to true; the macOS subclass overrides it with a version check.
     */
    public boolean isSkyportUSBCompatible(){
    	return true;
    }
    
    public abstract boolean checkDriverInstalled();
    
    public abstract String getAppDirectory();
    
    public abstract void installDriver();
    
    public void setLookAndFeel() {
    	
    	// The platform hook runs before Nimbus is looked up, so any Swing settings made here can
    	// be replaced by Nimbus.
    	setOSLookAndFeel();
        
        try {
        	
        	// If Nimbus is not installed, the loop ends without change and the current look and
        	// feel stays.
        	for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        	
        } catch (ClassNotFoundException ex) {
            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        } catch (InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            //It should be ok if it can't set this LookAndFeel
        }
        
        // Applied after the look and feel is chosen, so it holds whichever one was set.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        
    }
    
    public abstract void setOSLookAndFeel();
    
}
