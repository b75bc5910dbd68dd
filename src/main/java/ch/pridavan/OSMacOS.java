/*
 * macOS version of the platform hooks. It finds the folder that holds the app, decides Skyport USB
 * support from the OS version and checks for the driver under the system extensions folder. It
 * installs the driver by showing a progress frame, decrypting a packaged installer to a temp .pkg
 * and running it with administrator rights through osascript. It then closes the frame and checks
 * again. Setup also sets the Dock icon and points java.io.tmpdir at /tmp.
 */
package ch.pridavan;

import ch.pridavan.gui.InstallOSxDriver;
import ch.pridavan.util.FileSearch;
import ch.pridavan.util.NativeUtils;

import com.apple.eawt.Application;

import pridavan.Crypting_Functions;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OSMacOS extends OS {

	/**
	 * Versions are reduced to major plus minor/100 and compared against this threshold.
	 */
	public static final float OS_VERSION_MACOS_CATALINA = 10.15f;
	public static final int OS_VERSION_MACOS_CATALINA_MAJOR = 10;
	public static final int OS_VERSION_MACOS_CATALINA_MINOR = 15;
	
	public OSMacOS(UpdaterContext updaterContext) {
		super(updaterContext);
	}

	@Override
	public String getAppDirectory() {
		
		String appDirectory = null;
        
        try{  
        	File jarFile = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        	File jarDirectory = new File(jarFile.getParent());
        	// Climbs above the jar's folder: for /Applications/X.app/Contents/Java/app.jar it goes
        	// Java to Contents to X.app, then returns /Applications. Any failure leaves it null.
        	appDirectory = jarDirectory.getParentFile().getParentFile().getParent();
        } catch(Exception e) {
        } catch(Throwable t) {
        }
        
        return appDirectory;
        
	}

    @Override
    public boolean isSkyportUSBCompatible(){
    	
    	// Stays true if reading or parsing the version throws, because every catch below keeps
    	// this default.
    	boolean isSkyportUSBCompEnv = true;
    	
    	try{
    		
			String versionString = System.getProperty("os.version");
    	    String[] versionArray = versionString.split("\\.");
    	    
    	    int versionMajor = 0;
    	    int versionMinor = 0;
    	    
    	    if (versionArray.length >= 1) {
    	    	
    	    	versionMajor = Integer.parseInt(versionArray[0]);
    	        
    	    }

    	    if (versionArray.length >= 2) {
    	    	
    	    	versionMinor = Integer.parseInt(versionArray[1]);
    	        
    	    }

    		// For "10.14.6" this gives 10 + 14/100 = 10.14, which is below 10.15, so the result is
    		// true. For "11.2" it gives 11.02, so the result is false.
    		float version = versionMajor + ((float) versionMinor / 100);
    	    isSkyportUSBCompEnv = (version < OS_VERSION_MACOS_CATALINA);
		
    	} catch(SecurityException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}     			
		
		
    	return isSkyportUSBCompEnv;
    }
    
	@Override
	public boolean checkDriverInstalled() {
		
		FileSearch fileSearch = new FileSearch();
        File root = new File("/System/Library/Extensions");
        fileSearch.searchDirectory(root, "");

        // Returns true as soon as the search result holds at least one entry.
        return fileSearch.getResult().size() != 0;
        
	}

	@Override
	public void installDriver() {
				
        //1. IF IT IS NOT INSTALLED THEN CALL THE INSTALLER
        try {
        	
            JOptionPane.showMessageDialog(null, "Skyport driver is not installed. We will install it now. \n"
                    + " ATTENTION! The operation may take some time! \n Do not close until finished!");
            
            // invokeAndWait blocks until the frame is built and shown on the event thread. It is
            // stored in the context so the later step can close it.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                
                	mUpdaterContext.installerFrame = new InstallOSxDriver();
                	mUpdaterContext.installerFrame.setVisible(true);
                
                }
            });
            
        } catch(InterruptedException ie) {
            
            Thread.currentThread().interrupt(); // re-interrupt the thread
            
        } catch(InvocationTargetException ite) {
            
            mUpdaterContext.logger.log(Level.WARNING, null, ite.getCause());
            
        } catch(Exception ex) {
            
        	//ignore
        	
        }

        try {
            // Pauses one second after showing the frame and before the extraction work starts.
            Thread.sleep(1000);
        } catch(InterruptedException ex) {
            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        }


        //2. EXTRACT THE ENCRYPTED DRIVER PACKAGE
        File thisExecutableTempDecripted;
        
        try {
            
        	File thisExecutableTemp = NativeUtils.loadLibraryFromJar("/lib/EL-Skyport_USB_Driver_OSx", true);
        
            //DECRYPTING THE EXECUTABLES
            FileInputStream fileInputStream = new FileInputStream(thisExecutableTemp);
            // The buffer is sized to the whole extracted file, so the file must fit in an
            // int-sized array.
            byte[] array = new byte[(int) thisExecutableTemp.length()];
            try {
                fileInputStream.read(array);
            } finally {
                fileInputStream.close();
            }
            // The resource is stored encrypted and is only usable as a .pkg after this decryption.
            array = Crypting_Functions.decryptAsBinary(array);
            
            thisExecutableTempDecripted = File.createTempFile("EL-Skyport_USB_Driver_OSx", ".pkg");
            OutputStream os = new FileOutputStream(thisExecutableTempDecripted);
            try {
                os.write(array);
            } finally {
                os.close();
            }

            //3. ATTEMPT TO RUN THE EXECUTABLES IN TEMP FOLDER
            //ARRAYLIST OF ARGUMENTS FOR THE SCRIPTBUILDER			
            String installCmd = "do shell script \" "
                    + "installer -pkg " + thisExecutableTempDecripted.getPath() + " -target / "
                    + "\" with administrator privileges";

            List<String> args = new ArrayList<String>();
            args.add("osascript");
            args.add("");
            args.add(installCmd);

            //CREATE THE SCRIPT BUILDER
            new ScriptBuilder(args, mUpdaterContext.tempDirectory, mUpdaterContext.logger);

        } catch(IOException ex) {

        	// Failures in extraction, decryption or launching are only logged, and the method
        	// still goes on to close the frame and check again.
        	mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        	        	
        } catch(Exception e) {
        	
        	mUpdaterContext.logger.log(Level.SEVERE, null, e);
        }

        
        try {
            
        	// Sends WINDOW_CLOSING on the event thread so the frame's own close handling runs.
        	// This is skipped if the frame was never created.
        	SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    
                	if (mUpdaterContext.installerFrame != null) {
                        
                		mUpdaterContext.installerFrame.dispatchEvent(new WindowEvent(mUpdaterContext.installerFrame, WindowEvent.WINDOW_CLOSING));

                    }
                    
                }
            });
        
        } catch(InterruptedException ie) {
            
            Thread.currentThread().interrupt(); // re-interrupt the thread
        
        } catch(InvocationTargetException ite) {

            mUpdaterContext.logger.log(Level.WARNING, null, ite.getCause());
        
        } catch(Exception ex) {
        	
        }

        //RE-CHECK IF THE INSTALLER WAS SUCCESSFULL
        try {
            
        	// The success message appears only when the check now passes; a failed install
        	// produces no message here.
        	if (mUpdaterContext.operatingSystem.checkDriverInstalled()) {
            	                
                JOptionPane.showMessageDialog(null, "The skyport driver has been correctly installed. "
                        + "The EL_Updater will now restart");
            }
        } catch(Exception ex) {
            //ignore
        }
		
	}

	@Override
	public void setOSLookAndFeel() {

        // Uses the Apple-specific Application class, which this code expects to find on macOS.
        Application macApp = Application.getApplication();

        // set the image in the Dock
        macApp.setDockIconImage(new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("img/EL-Updater-Logo512.png")).getImage());

        // force the temporary folder to /tmp
        System.setProperty("java.io.tmpdir", "/tmp");
        
	}

	
}
