package ch.pridavan.gui;

import ch.pridavan.EL_Updater_Main;
import ch.pridavan.logging.LogWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class SplashScreen extends JWindow {

    private int duration;
    /**
     * Named after the runtime class, and used only by updateImage for its activity and error
     * messages.
     */
    private LogWrapper logger = LogWrapper.getLogger(this.getClass().getName());

    public SplashScreen(int d) {
        this.duration = d;
    }

    public void showSplash() {
        // The cast works because a JWindow's default content pane is a JPanel, and the panel type
        // is needed for setBorder below.
        JPanel content = (JPanel) getContentPane();
        content.setBackground(Color.white);

        // Set the window's bounds, centering the window
        int width = 450;
        int height = 115;
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer division centres the window, so on a 1920x1080 screen x = (1920 - 450) / 2 = 735
        // and y = (1080 - 115) / 2 = 482, dropping the half pixel.
        int x = (screen.width - width) / 2;
        int y = (screen.height - height) / 2;
        setBounds(x, y, width, height);

        // Build the splash screen
        JLabel label = new JLabel("", SwingConstants.CENTER);
        // Loaded through the context class loader, so the logo comes from the classpath, while the
        // font below comes from the working directory.
        label.setIcon(new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("img/pridavan_logo_transparent_no_flag.png")));
        // The font is read from a path relative to the working directory. It must be registered
        // before the copyright label's "Muli" font is built. If loading fails, that font name maps
        // to the default logical font.
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File("img/Muli-Bold.ttf")));
        } catch (IOException | FontFormatException e) {
        }
        // The version text is appended from a static field of the main class at the moment the
        // window is built.
        JLabel copyrt = new JLabel("Copyright 2021, Acme Flash Ltd, Version " + EL_Updater_Main.EL_Updater_Version, SwingConstants.CENTER);
        copyrt.setFont(new Font("Muli", Font.BOLD, 12));
        // The default content pane layout is BorderLayout, so the logo fills the centre and the
        // text takes the bottom strip.
        content.add(label, BorderLayout.CENTER);
        content.add(copyrt, BorderLayout.SOUTH);
        content.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));

        // Display it
        setVisible(true);
    }

    /**
     * COMPUTERNAME is checked before HOSTNAME, so the first wins when both are set, and a fixed
     * text is returned when neither is.
     */
    private String getComputerName()
    {
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME"))
            return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
            return env.get("HOSTNAME");
        else
            return "Unknown Computer";
    }

    private void updateImage() {
        try {
            // Resolved against the working directory, and nothing is logged or written when the
            // file does not exist.
            File file = new File("src/main/resources/img/splashscreen.png");
            if (file.exists()) {
                logger.activity("Update " + file.getAbsolutePath());
                // Sized from the current window bounds, which are 450x115 after showSplash. A zero
                // size before that makes the constructor throw, and the outer catch logs it.
                BufferedImage im = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = im.createGraphics();
                this.paint(g);
                try {
                    // The inner catch logs write failures under their own message, and every other
                    // failure reaches the outer catch.
                    ImageIO.write(im, "png", file);
                } catch (IOException ex) {
                    logger.error("An error occurred while writting splashscreen file", ex);
                }
            }
        } catch (Exception e) {
            logger.error("An error occurred while updating splashscreen file", e);
        }

    }

    public void showSplashAndExit() {
        showSplash();

    }
}
