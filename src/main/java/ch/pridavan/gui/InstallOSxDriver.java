/*
 * Builds a fixed window with a waiting message above an animated progress bar, titled with the
 * updater version and showing the updater logo. The constructor does not make it visible, so the
 * caller shows it and closes it.
 */
package ch.pridavan.gui;

import ch.pridavan.EL_Updater_Main;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Window shown while the Skyport driver is being installed.
 */
public class InstallOSxDriver extends javax.swing.JFrame {

    public InstallOSxDriver() {
        ImageIcon favicon = new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("img/EL-Updater-Logo512.png"));
        this.setIconImage(favicon.getImage());
        this.setTitle("Pridavan Updater " + EL_Updater_Main.EL_Updater_Version);
        // DISPOSE_ON_CLOSE closes only this window when the user shuts it, not the whole program.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        JLabel message = new JLabel("Installing the Skyport driver, please wait...");
        message.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        JProgressBar progress = new JProgressBar();
        // Indeterminate mode animates without a known amount of work, since no progress value is
        // ever set here.
        progress.setIndeterminate(true);
        getContentPane().add(message, BorderLayout.CENTER);
        getContentPane().add(progress, BorderLayout.SOUTH);
        // pack sizes the window to the label and bar first, because setLocationRelativeTo(null)
        // centres the window by its current size.
        pack();
        this.setLocationRelativeTo(null);
    }
}
