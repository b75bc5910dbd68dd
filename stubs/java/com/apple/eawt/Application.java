package com.apple.eawt;

import java.awt.Image;

/**
 * Stand-in for macOS's own application API, so the macOS look and feel can be set on another
 * system. It keeps the dock icon it is given; there is no dock to show it in.
 */
public class Application {

    private static final Application APPLICATION = new Application();

    private Image dockIconImage;

    public static Application getApplication() {
        return APPLICATION;
    }

    public void setDockIconImage(Image image) {
        dockIconImage = image;
    }
}
