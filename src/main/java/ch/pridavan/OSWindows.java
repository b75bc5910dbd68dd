/*
 * Windows version of the platform hooks. It finds the app folder one level above the jar's folder
 * and checks for the driver by searching the DriverStore for a name. It installs the driver by
 * copying a zip and two PowerShell scripts from the jar into the temp directory. It then runs the
 * extract script on the zip, followed by the install script.
 */
package ch.pridavan;

import ch.pridavan.util.FileSearch;
import ch.pridavan.util.NativeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class OSWindows extends OS {
	
	public OSWindows(UpdaterContext updaterContext) {
		super(updaterContext);
	}

	@Override
	public String getAppDirectory() {
		
		String appDirectory = null;
        
        try{  
        	File jarFile = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        	File jarDirectory = new File(jarFile.getParent());
        	// For C:\App\lib\app.jar this returns C:\App. Any failure leaves it null.
        	appDirectory = jarDirectory.getParent();
        } catch(Exception e) {
        } catch(Throwable t) {
        }
        
        return appDirectory;
        
	}
	
	@Override
	public boolean checkDriverInstalled() {
		
		FileSearch fileSearch = new FileSearch();
        File root = new File("C:\\Windows\\System32\\DriverStore");
        fileSearch.searchDirectory(root, "elinchromp");

        // True when the DriverStore search finds at least one match.
        return fileSearch.getResult().size() != 0;
        
	}
	
	@Override
	public void installDriver() {

        JOptionPane.showMessageDialog(null, "Skyport driver is not installed. We will install it now");
        
        //EXTRACTION OF THE ZIP CONTENT
        String zip_file_name = "ELSkyportDriver.zip";
        File zip_file = new File(mUpdaterContext.tempDirectory + File.separator + zip_file_name);
        // The copied zip and scripts are all marked for deletion when the JVM exits.
        zip_file.deleteOnExit();
        
        try {
        	
            NativeUtils.copyFileFromJar("/img/" + zip_file_name, zip_file);
            
        } catch(Exception ex) {
            // A failed copy is only logged, and the scripts still run afterwards.
            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        }
        
        //COPY extract script to temporary files and execute it
        String extract_script_name = "ELSkyportDriverExtract.ps1";
        File extract_script_file = new File(mUpdaterContext.tempDirectory + File.separator + extract_script_name);
        extract_script_file.deleteOnExit();
        
        try {
        	
            NativeUtils.copyFileFromJar("/img/" + extract_script_name, extract_script_file);
            
        } catch(Exception ex) {
            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        }
        
        //CREATE THE SCRIPT BUILDER
        List<String> args = new ArrayList<String>();
        args.add("powershell");
        args.add("-ExecutionPolicy");
        args.add("Bypass");
        // The script and zip are given as "./" paths inside one argument string, so they resolve
        // only if the process runs in the temp directory passed to the builder.
        args.add("./" + extract_script_name + " ./" + zip_file_name);
        
        new ScriptBuilder(args, mUpdaterContext.tempDirectory, mUpdaterContext.logger);

        //COPY install script to temporary files and execute it
        String install_script_name = "ELSkyportDriverInstall.ps1";
        File install_script_file = new File(mUpdaterContext.tempDirectory + File.separator + install_script_name);
        install_script_file.deleteOnExit();
        
        try {
        	
            NativeUtils.copyFileFromJar("/img/" + install_script_name, install_script_file);
            
        } catch(Exception ex) {
            mUpdaterContext.logger.log(Level.SEVERE, null, ex);
        }
        
        // The install step uses a new argument list and runs after the extract builder has been
        // constructed.
        args = new ArrayList<String>();
        args.add("powershell");
        args.add("-ExecutionPolicy");
        args.add("Bypass");
        args.add("./" + install_script_name);
        
        //CREATE THE SCRIPT BUILDER
        new ScriptBuilder(args, mUpdaterContext.tempDirectory, mUpdaterContext.logger);
		
	}

	@Override
	public void setOSLookAndFeel() {
    	//NOTHING TO BE DONE
	}
	
}
