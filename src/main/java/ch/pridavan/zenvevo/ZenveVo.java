package ch.pridavan.zenvevo;

import ch.pridavan.UpdaterContext;

import org.hid4java.HidException;

/**
 * The update window.
 */
public class ZenveVo extends javax.swing.JFrame {

    public ZenveVo(boolean skyport, UpdaterContext updaterContext) throws HidException {
    }
}
