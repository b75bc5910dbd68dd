package ch.pridavan.logging;

import java.util.logging.Level;

/**
 * The updater's own log levels. ACTIVITY lies between INFO and WARNING, so it is shown by default.
 */
public class TraceLevel extends Level {

    public static final Level ACTIVITY = new TraceLevel("ACTIVITY", 850);

    protected TraceLevel(String name, int value) {
        super(name, value);
    }
}
