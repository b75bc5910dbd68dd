/*
 * Routes debug messages of six severity levels to two sinks: an interactive trace stream (console
 * or a connected loopback socket client) and a rotating java.util.logging file. Each sink has its
 * own output mode per level: off, message only, first stack line, or full stack. The static
 * initializer loads a properties file, fills the per-level mode arrays, opens the log file and the
 * listener port, starts a daemon listener thread, and schedules a timer that re-applies the file
 * whenever its modification time changes. Public level methods check the combined _ttlHandling
 * array first; traceIt then applies thread and class filters, formats the line and writes it. The
 * listener thread serves one client at a time, redirects trace I/O to it, and passes each command
 * line to interpret, which changes filters, modes, stdout mirroring, system properties or the
 * port.
 */
package ch.infoteam.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * this class allows to separate debug information into six detail levels and
 * supports a file-based configuration.
 * 
 * it can also be used as a server-socket that accepts a special command-set.
 */
public class Trace {
    /**
     * Daemon timer (second constructor argument true) that runs _confReader, so the reload
     * schedule never keeps the JVM alive on its own.
     */
    private static Timer _propReloader;
    /**
     * Hash codes (as Integer) of threads whose trace output is wanted; when non-empty,
     * matchTracedThread accepts only these threads.
     */
    private static CopyOnWriteArrayList _plusThreadList = new CopyOnWriteArrayList();
    /**
     * Hash codes of threads whose trace output is suppressed; consulted only while _plusThreadList
     * is empty.
     */
    private static CopyOnWriteArrayList _minusThreadList = new CopyOnWriteArrayList();
    /**
     * Cached "both thread lists are empty" flag, letting matchTracedThread return true at once;
     * setTracedThread recomputes it after each add or remove.
     */
    private static boolean _emptyThreadList = true;
    /**
     * Class-name fragments matched by substring; when non-empty, only callers whose class contains
     * one of them are traced.
     */
    private static CopyOnWriteArrayList<String> _plusClassList = new CopyOnWriteArrayList<String>();
    /**
     * Class-name fragments that suppress a caller, used only while _plusClassList is empty;
     * showTracedClasses numbers these after the plus entries.
     */
    private static CopyOnWriteArrayList<String> _minusClassList = new CopyOnWriteArrayList<String>();
    /**
     * When false, traceIt always captures a stack even in MESSAGE mode, because the class filter
     * in getStack needs the caller frame.
     */
    private static boolean _emptyClassList = true;
    /**
     * Trace stream restored when a socket client disconnects; it stays null unless the initial
     * configuration selects System.out.
     */
    private static PrintStream defaultTraceOut_ = null;
    /**
     * Current destination of println; null discards all trace output, and a socket session
     * replaces it with the client's output stream.
     */
    private static PrintStream traceOut_ = null;
    /**
     * Input counterpart of defaultTraceIn_, restored into traceIn_ after a session ends.
     */
    private static InputStream defaultTraceIn_ = null;
    /**
     * Stream commandLoop reads commands from; the listener thread sets it to the accepted socket's
     * input.
     */
    private static InputStream traceIn_ = null;
    /**
     * Anonymous logger that receives every log-sink line through severe(); initLogFile replaces
     * its handlers.
     */
    private static final Logger _logger = Logger.getAnonymousLogger();
    private static final String EOL;
    /**
     * Text written before each stack element on the trace stream by generateStackString.
     */
    static String traceSeparator;
    /**
     * Text written before each stack element in log-file lines.
     */
    static String logSeparator;
    /**
     * Bound loopback server socket; null makes the listener thread wait. Access is coordinated
     * through the listenerThread monitor.
     */
    private static ServerSocket serverSocket = null;
    /**
     * Currently accepted client; closed when the port changes or a session fails, which ends the
     * blocked read.
     */
    private static Socket clientSocket = null;
    /**
     * Size limit last passed to the FileHandler; initLogFile compares it to skip rebuilding an
     * unchanged handler.
     */
    static int _maxLogSize = 1000000;
    /**
     * Backup count last passed to the FileHandler, compared the same way.
     */
    static int _maxLogBackup = 5;
    /**
     * Log pattern currently in effect; reset to empty when the handler cannot be created.
     */
    static String _logPattern = ""; //$NON-NLS-1$
    /**
     * Pattern with its leading prefix resolved through a system property; used to create the
     * parent directory and shown by printHelp.
     */
    static String _logFile = ""; //$NON-NLS-1$
    /**
     * Requested listener port; the socket actually bound may be higher, because
     * setClientIOListener tries up to 1000 consecutive ports. A value of zero or less means no
     * listener.
     */
    static int _tracePort = 0;
    static Formatter time2text = new Formatter();
    /**
     * Level indices into _levels and the three mode arrays; ERROR is index 0 and DETAILS index 5.
     */
    private final static int ERROR = 0;
    private final static int WARNING = 1;
    private final static int ACTIVITY = 2;
    private final static int PATH = 3;
    private final static int DATA = 4;
    private final static int DETAILS = 5;
    /**
     * Level names in index order; they are appended to configuration key prefixes and printed in
     * each output line.
     */
    static final String[] _levels;
    /**
     * Output modes, ordered so that a larger value means more detail; traceIt tests "> MESSAGE"
     * and updateTtlHandling uses Math.max on this ordering.
     */
    private final static int OFF = 0;
    private final static int MESSAGE = 1;
    private final static int LINE = 2;
    private final static int STACK = 3;
    /**
     * Display names of the four modes, indexed by mode value, so _formats[_logHandling[i]] names
     * the current log mode of level i.
     */
    static final String[] _formats;
    /**
     * Per-level mode for the log-file sink.
     */
    static final int[] _logHandling;
    /**
     * Per-level mode for the trace stream.
     */
    static final int[] _traceHandling;
    /**
     * Per-level maximum of the two arrays above; the public fast-path checks read only this array.
     */
    static final int[] _ttlHandling;
    /**
     * Modification time of the last loaded configuration. Starting at -1 lets the first load pass
     * the unchanged-file test in getTraceProperties, including when no timestamp could be read
     * (which gives 0).
     */
    static long _confLastMod = -1;
    /**
     * Periodic task that re-reads the configuration and re-applies it through the same steps as
     * the static initializer.
     */
    private static TimerTask _confReader;
    /**
     * Serves socket clients; its object monitor is also the lock and wait/notify channel shared
     * with setClientIOListener.
     */
    static Thread listenerThread;

    static {
        char[] chars = "".toCharArray();
        chars[1] ^= 0x4c5f;
        EOL = lc.e(chars, 20354 << 16 | 0x7c65, (short) 0, (short) 4);
        chars = "".toCharArray();
        chars[6] ^= 0x1e2c;
        _propReloader = new Timer(lc.e(chars, 6759 << 16 | 0xe3d, (short) 1, (short) 3), true);
        chars = "".toCharArray();
        chars[0] ^= 0x2a8e;
        traceSeparator = lc.e(chars, 30087 << 16 | 0x4b0c, (short) 5, (short) 0);
        chars = "".toCharArray();
        chars[2] ^= 0x4f76;
        logSeparator = lc.e(chars, 10327 << 16 | 0x6952, (short) 2, (short) 5);

        // Six names, whose positions must match the ERROR..DETAILS constants because traceIt
        // indexes _levels by level.
        String[] levels = new String[6];
        chars = "".toCharArray();
        chars[1] ^= 0x155a;
        levels[0] = lc.e(chars, 31335 << 16 | 0x4c73, (short) 3, (short) 1);
        chars = "".toCharArray();
        chars[3] ^= 0x5b1a;
        levels[1] = lc.e(chars, 18112 << 16 | 0x447f, (short) 5, (short) 3);
        chars = "".toCharArray();
        chars[5] ^= 0x42dc;
        levels[2] = lc.e(chars, 11105 << 16 | 0x3c26, (short) 0, (short) 4);
        chars = "".toCharArray();
        chars[1] ^= 0x33db;
        levels[3] = lc.e(chars, 18921 << 16 | 0x5ac8, (short) 4, (short) 1);
        chars = "".toCharArray();
        chars[1] ^= 0x5e5;
        levels[4] = lc.e(chars, 12987 << 16 | 0x638d, (short) 3, (short) 2);
        chars = "".toCharArray();
        chars[5] ^= 0x51fd;
        levels[5] = lc.e(chars, 31811 << 16 | 0x7169, (short) 3, (short) 3);
        _levels = levels;

        // Four names, whose positions must match OFF..STACK so that handleFormat can print
        // _formats[mode].
        String[] formats = new String[4];
        chars = "".toCharArray();
        chars[0] ^= 0x79e4;
        formats[0] = lc.e(chars, 20592 << 16 | 0x5815, (short) 5, (short) 4);
        chars = "".toCharArray();
        chars[6] ^= 0x1cd0;
        formats[1] = lc.e(chars, 26939 << 16 | 0x6b4b, (short) 0, (short) 5);
        chars = "".toCharArray();
        chars[1] ^= 0x2f7;
        formats[2] = lc.e(chars, 25735 << 16 | 0x2f6, (short) 2, (short) 1);
        chars = "".toCharArray();
        chars[2] ^= 0x6bb6;
        formats[3] = lc.e(chars, 12710 << 16 | 0x2add, (short) 4, (short) 1);
        _formats = formats;

        // Java zero-fills new int arrays, and OFF is 0, so every level of both sinks starts
        // disabled until a configuration enables it.
        _logHandling = new int[_levels.length];
        _traceHandling = new int[_levels.length];
        _ttlHandling = new int[_levels.length];

        // Runs every 30 seconds. getTraceProperties returns null when the file is unchanged or
        // unreadable, so the body only runs after an actual change.
        _confReader = new TimerTask() {
            @Override
            public void run() {
                Properties p = getTraceProperties();
                if (p != null) {
                    char[] chars;
                    // For each level the key is a fixed prefix plus the level name. The value is
                    // tested with startsWith against each mode word in order OFF, MESSAGE, LINE,
                    // STACK, so any abbreviation selects the first mode word it begins. An empty
                    // value is a prefix of every string and selects the first test, while a value
                    // matching none leaves that level's previous mode.
                    for (int i = 0; i < _levels.length; i++) {
                        chars = "".toCharArray();
                        chars[4] ^= 0x4144;
                        String key = f.o(chars, 26804 << 16 | 0x7470, true, (byte) 1) + _levels[i];
                        chars = "".toCharArray();
                        chars[1] ^= 0x5569;
                        String levelStr = p.getProperty(key, f.o(chars, 2894 << 16 | 0x4d4b, false, (byte) 0))
                                .toLowerCase();
                        chars = "".toCharArray();
                        chars[0] ^= 0x4584;
                        if (f.o(chars, 25968 << 16 | 0x18a9, false, (byte) 2).startsWith(levelStr)) {
                            _logHandling[i] = OFF;
                        } else {
                            chars = "".toCharArray();
                            chars[4] ^= 0x37b;
                            if (f.o(chars, 21919 << 16 | 0xce3, false, (byte) 4).startsWith(levelStr)) {
                                _logHandling[i] = MESSAGE;
                            } else {
                                chars = "".toCharArray();
                                chars[2] ^= 0x5d63;
                                if (f.o(chars, 6477 << 16 | 0x2aa0, true, (byte) 5).startsWith(levelStr)) {
                                    _logHandling[i] = LINE;
                                } else {
                                    chars = "".toCharArray();
                                    chars[3] ^= 0x58d3;
                                    if (f.o(chars, 17498 << 16 | 0x3c2e, true, (byte) 3).startsWith(levelStr)) {
                                        _logHandling[i] = STACK;
                                    }
                                }
                            }
                        }
                    }
                    // The combined array must be refreshed after the per-level keys change
                    // _logHandling; setLevels below refreshes it again.
                    updateTtlHandling();
                    chars = "".toCharArray();
                    chars[3] ^= 0x113d;
                    // The compact level strings are applied after the per-level keys, so for the
                    // log sink they override them. An absent key yields "" and setLevels leaves
                    // the arrays untouched.
                    setLevels(_logHandling,
                            p.getProperty(f.o(chars, 25949 << 16 | 0x6991, false, (byte) 1), "").toLowerCase());
                    chars = "".toCharArray();
                    chars[0] ^= 0x20b7;
                    setLevels(_traceHandling,
                            p.getProperty(f.o(chars, 28722 << 16 | 0x5930, true, (byte) 5), "").toLowerCase());
                    chars = "".toCharArray();
                    chars[7] ^= 0x3840;
                    // A system property with this key, if set, wins over the file entry, because
                    // the file value is only the default passed to System.getProperty.
                    String stdTraceKey = f.o(chars, 17874 << 16 | 0x2749, false, (byte) 0);
                    chars = "".toCharArray();
                    chars[5] ^= 0x6777;
                    String stdTrace = System.getProperty(stdTraceKey,
                            p.getProperty(f.o(chars, 16460 << 16 | 0xa3b, true, (byte) 3), null));
                    chars = "".toCharArray();
                    chars[14] ^= 0x4e95;
                    // A missing key gives null, which Integer.parseInt rejects with
                    // NumberFormatException, so parseIntDef falls back to 1000000. Non-numeric
                    // text falls back the same way.
                    int maxLog = parseIntDef(p.getProperty(f.o(chars, 21367 << 16 | 0x5c77, true, (byte) 1)),
                            1000000);
                    chars = "".toCharArray();
                    chars[1] ^= 0x3b22;
                    int maxBacklog = parseIntDef(p.getProperty(f.o(chars, 13090 << 16 | 0x35d0, false, (byte) 4)),
                            5);
                    // initLogFile returns at once when pattern, size and backup count all equal
                    // the current ones, so an unchanged reload keeps the open handler and file.
                    initLogFile(stdTrace, maxLog, maxBacklog);
                    chars = "".toCharArray();
                    chars[15] ^= 0x6d23;
                    // The current _tracePort is the default, so a missing or bad port entry makes
                    // setClientIOListener return without touching the socket.
                    setClientIOListener(parseIntDef(p.getProperty(f.o(chars, 16307 << 16 | 0x1797, true, (byte) 3)),
                            _tracePort), false);
                }
            }
        };

        listenerThread = new Thread() {
            @Override
            public void run() {
                // Endless service loop: wait for a bound socket, serve one client until the
                // session fails, restore defaults, repeat.
                while (true) {
                    char[] chars = "".toCharArray();
                    chars[1] ^= 0xaa0;
                    setName(f.o(chars, 26266 << 16 | 0x1d90, false, (byte) 3));
                    // Synchronizes on this thread object, the same monitor setClientIOListener
                    // notifies after binding. The while loop re-checks after each wake-up, so
                    // spurious or interrupted wake-ups simply wait again.
                    synchronized (this) {
                        while (serverSocket == null) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                // ignore that
                            }
                        }
                    }
                    try {
                        chars = "".toCharArray();
                        chars[16] ^= 0x23b;
                        setName(f.o(chars, 21960 << 16 | 0x3d6e, false, (byte) 2) + _tracePort);
                        chars = "".toCharArray();
                        chars[8] ^= 0x683b;
                        println(f.o(chars, 1291 << 16 | 0x4653, true, (byte) 5) + _tracePort);
                        // Blocks until a client connects. Closing serverSocket from
                        // setClientIOListener makes accept throw, which leads into the catch
                        // block.
                        clientSocket = serverSocket.accept();
                        chars = "".toCharArray();
                        chars[16] ^= 0x589c;
                        println(f.o(chars, 32704 << 16 | 0x5550, false, (byte) 1) + clientSocket.getInetAddress());
                        // From here on, println output and command input both travel over the
                        // socket, so messages from every traced thread go to the client.
                        traceIn_ = clientSocket.getInputStream();
                        traceOut_ = new PrintStream(clientSocket.getOutputStream());
                        chars = "".toCharArray();
                        chars[14] ^= 0x2e2c;
                        setName(f.o(chars, 25853 << 16 | 0x6e4, false, (byte) 3) + _tracePort);
                        chars = "".toCharArray();
                        chars[22] ^= 0x65b5;
                        println(f.o(chars, 26794 << 16 | 0x1a9, true, (byte) 0));
                        // commandLoop never returns normally; end of stream throws IOException, so
                        // the catch block below runs after every session.
                        commandLoop();
                    } catch (Exception e) {
                        // The socket is closed before the streams are restored, so later println
                        // calls no longer target a dead connection.
                        if (clientSocket != null) {
                            try {
                                clientSocket.close();
                            } catch (IOException ex) {
                                // already closed
                            }
                        }
                        // Restoring the default streams and calling reset keeps one session's
                        // filters, mirroring and trace modes from applying after it disconnects.
                        traceOut_ = defaultTraceOut_;
                        traceIn_ = defaultTraceIn_;
                        reset();
                    }
                }
            }
        };

        // The same configuration steps run once at class load, so settings apply before the first
        // trace call instead of after the first 30-second reload.
        Properties p = getTraceProperties();
        if (p != null) {
            for (int i = 0; i < _levels.length; i++) {
                chars = "".toCharArray();
                chars[0] ^= 0x1293;
                String key = lc.e(chars, 347 << 16 | 0x155f, (short) 5, (short) 3) + _levels[i];
                chars = "".toCharArray();
                chars[3] ^= 0x3221;
                String levelStr = p.getProperty(key, lc.e(chars, 19879 << 16 | 0xbce, (short) 5, (short) 4))
                        .toLowerCase();
                chars = "".toCharArray();
                chars[2] ^= 0x20cd;
                if (lc.e(chars, 18529 << 16 | 0x73ce, (short) 0, (short) 0).startsWith(levelStr)) {
                    _logHandling[i] = OFF;
                } else {
                    chars = "".toCharArray();
                    chars[0] ^= 0x2d7d;
                    if (lc.e(chars, 8118 << 16 | 0x260f, (short) 1, (short) 3).startsWith(levelStr)) {
                        _logHandling[i] = MESSAGE;
                    } else {
                        chars = "".toCharArray();
                        chars[3] ^= 0x1fa8;
                        if (lc.e(chars, 7223 << 16 | 0x2120, (short) 1, (short) 5).startsWith(levelStr)) {
                            _logHandling[i] = LINE;
                        } else {
                            chars = "".toCharArray();
                            chars[0] ^= 0x5fc6;
                            if (lc.e(chars, 5302 << 16 | 0x7f45, (short) 0, (short) 3).startsWith(levelStr)) {
                                _logHandling[i] = STACK;
                            }
                        }
                    }
                }
            }
            updateTtlHandling();
            chars = "".toCharArray();
            chars[0] ^= 0x7f4;
            setLevels(_logHandling,
                    p.getProperty(lc.e(chars, 13183 << 16 | 0x5b65, (short) 3, (short) 3), "").toLowerCase());
            chars = "".toCharArray();
            chars[11] ^= 0x5429;
            setLevels(_traceHandling,
                    p.getProperty(lc.e(chars, 10315 << 16 | 0xe, (short) 1, (short) 1), "").toLowerCase());
            chars = "".toCharArray();
            chars[9] ^= 0x3620;
            // A non-empty value for this key makes System.out the default trace stream; reset then
            // clears filters and mirroring and sets every trace level to OFF.
            if (!p.getProperty(lc.e(chars, 21368 << 16 | 0x71e3, (short) 3, (short) 1), "").isEmpty()) {
                defaultTraceOut_ = System.out;
                reset();
            }
            // Without that key, defaultTraceOut_ is still null here, so trace output is discarded
            // until a socket client connects.
            traceOut_ = defaultTraceOut_;
            chars = "".toCharArray();
            chars[15] ^= 0x72d4;
            String stdTraceKey = lc.e(chars, 3026 << 16 | 0x194a, (short) 1, (short) 5);
            chars = "".toCharArray();
            chars[3] ^= 0xeac;
            String stdTrace = System.getProperty(stdTraceKey,
                    p.getProperty(lc.e(chars, 9620 << 16 | 0x680e, (short) 5, (short) 0), null));
            chars = "".toCharArray();
            chars[8] ^= 0x1dff;
            // Missing or non-numeric size falls back to 100000 in this initial load.
            int maxLog = parseIntDef(p.getProperty(lc.e(chars, 23973 << 16 | 0x488f, (short) 4, (short) 3)),
                    100000);
            chars = "".toCharArray();
            chars[7] ^= 0x1657;
            int maxBacklog = parseIntDef(p.getProperty(lc.e(chars, 32025 << 16 | 0xe38, (short) 2, (short) 5)), 5);
            initLogFile(stdTrace, maxLog, maxBacklog);
            chars = "".toCharArray();
            chars[5] ^= 0x46a6;
            setClientIOListener(parseIntDef(p.getProperty(lc.e(chars, 8945 << 16 | 0x7077, (short) 1, (short) 3)),
                    _tracePort), false);
        }
        // Daemon, so the thread never blocks JVM exit. It is started even without configuration
        // and simply waits until a socket is bound.
        listenerThread.setDaemon(true);
        listenerThread.start();
        // First reload after 30 seconds, then every 30 seconds.
        _propReloader.schedule(_confReader, 30000, 30000);
    }

    /**
     * Sets each level to the more detailed of its two sink modes. For example, log LINE (2) and
     * trace MESSAGE (1) give 2. Every change to either array must be followed by this call, or the
     * isXTraced checks and public entry points read stale values.
     */
    private static void updateTtlHandling() {
        for (int i = 0; i < _ttlHandling.length; i++) {
            _ttlHandling[i] = Math.max(_logHandling[i], _traceHandling[i]);
        }
    }

    /**
     * Sets levels with index below max to format and the remaining levels to 0 (OFF). For example,
     * max 2 with LINE gives [2,2,0,0,0,0]. It then refreshes _ttlHandling.
     */
    private static void setFormat(int[] levelValues, int max, int format) {
        for (int i = 0; i < levelValues.length; i++) {
            levelValues[i] = (i < max) ? format : 0;
        }
        updateTtlHandling();
    }

    /**
     * Each character of the compact string sets the mode of the level at the same position: o, m,
     * l or s for OFF, MESSAGE, LINE, STACK. Past the end of a shorter string, its last character
     * repeats; "sm" gives ERROR STACK and all five other levels MESSAGE. An unknown letter leaves
     * that level unchanged, and an empty string changes nothing.
     */
    static void setLevels(int[] levelValues, String prop) {
        if (prop.isEmpty()) {
            return;
        }
        String val = prop.toLowerCase().trim();
        for (int i = 0; i < _levels.length; i++) {
            int x = Math.min(val.length() - 1, i);
            if (val.charAt(x) == 'o') {
                levelValues[i] = OFF;
            } else if (val.charAt(x) == 'm') {
                levelValues[i] = MESSAGE;
            } else if (val.charAt(x) == 'l') {
                levelValues[i] = LINE;
            } else if (val.charAt(x) == 's') {
                levelValues[i] = STACK;
            }
        }
        updateTtlHandling();
    }

    /**
     * Locates the configuration named by a system property (with a fixed default name), first as a
     * system class-loader resource, otherwise as a file path. It returns the loaded Properties
     * only when the stream opened and its modification time differs from the last load; otherwise
     * it returns null.
     */
    private static Properties getTraceProperties() {
        try {
            InputStream is = null;
            long lastMod = 0;
            char[] chars = "".toCharArray();
            chars[14] ^= 0x42b7;
            String confKey = lc.e(chars, 25831 << 16 | 0x425d, (short) 1, (short) 0);
            chars = "".toCharArray();
            chars[9] ^= 0x74b;
            String confName = System.getProperty(confKey, lc.e(chars, 20892 << 16 | 0x1d9d, (short) 1, (short) 4));
            try {
                // Errors while locating are swallowed. If opening fails, is stays null and the
                // method returns null. If only the timestamp fails (for example a resource inside
                // a jar, whose URI is not a default-filesystem path), lastMod stays 0: the file
                // loads once and is then treated as unchanged forever.
                URL url = ClassLoader.getSystemResource(confName);
                if (url != null) {
                    is = url.openStream();
                    lastMod = Files.getLastModifiedTime(Paths.get(url.toURI())).toMillis();
                } else {
                    is = new FileInputStream(confName);
                    lastMod = Files.getLastModifiedTime(FileSystems.getDefault().getPath(confName)).toMillis();
                }
            } catch (Exception e) { // NOSONAR
                // nothing to do yet...
            }
            // An unchanged timestamp means the caller has nothing to re-apply; the opened stream
            // is still closed here.
            if ((_confLastMod == lastMod) || (is == null)) {
                if (is != null) {
                    is.close();
                }
                return null;
            }
            Properties p = new Properties();
            try {
                p.load(is);
            } finally {
                is.close();
            }
            // The timestamp is recorded only after a successful load, so a failed parse is retried
            // on the next timer run.
            _confLastMod = lastMod;
            return p;
        } catch (Exception e) {
            char[] chars = "".toCharArray();
            chars[2] ^= 0x7ecc;
            System.err.println(lc.e(chars, 13897 << 16 | 0x7b9d, (short) 5, (short) 2));
            return null;
        }
    }

    /**
     * Returns def for null or non-numeric input, for example "abc" gives def, since
     * Integer.parseInt throws NumberFormatException in both cases.
     */
    private static int parseIntDef(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * True when either sink wants ERROR, letting callers skip building expensive messages; the
     * same pattern holds for the five checks below.
     */
    public static boolean isErrorTraced() {
        return (_ttlHandling[ERROR] != OFF);
    }

    public static boolean isWarningTraced() {
        return (_ttlHandling[WARNING] != OFF);
    }

    public static boolean isActivityTraced() {
        return (_ttlHandling[ACTIVITY] != OFF);
    }

    public static boolean isPathTraced() {
        return (_ttlHandling[PATH] != OFF);
    }

    public static boolean isDataTraced() {
        return (_ttlHandling[DATA] != OFF);
    }

    public static boolean isDetailsTraced() {
        return (_ttlHandling[DETAILS] != OFF);
    }

    /**
     * Builds the message from the exception class name, a separator and getMessage() (a null
     * message is appended as "null"). Passing e makes traceIt use the throwable's own stack rather
     * than the call site's.
     */
    public static void error(Throwable e) {
        if (_ttlHandling[ERROR] != OFF) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            char[] chars = "".toCharArray();
            chars[0] ^= 0xadb;
            sb.append(f.o(chars, 12077 << 16 | 0xa30, true, (byte) 4));
            sb.append(e.getMessage());
            String s = sb.toString();
            traceIt(s, ERROR, e);
        }
    }

    /**
     * Message text, separators, exception class name and exception message are joined. As above,
     * the stack printed in LINE or STACK mode is the exception's.
     */
    public static void error(String m, Throwable e) {
        if (_ttlHandling[ERROR] != OFF) {
            StringBuilder sb = new StringBuilder();
            sb.append(m);
            char[] chars = "".toCharArray();
            chars[0] ^= 0x632c;
            sb.append(lc.e(chars, 9658 << 16 | 0x6e3d, (short) 5, (short) 5));
            sb.append(e.getClass().getName());
            chars = "".toCharArray();
            chars[0] ^= 0x1ec5;
            sb.append(lc.e(chars, 23199 << 16 | 0x205, (short) 2, (short) 5));
            sb.append(e.getMessage());
            String s = sb.toString();
            traceIt(s, ERROR, e);
        }
    }

    /**
     * The guard repeats the combined-mode check so a disabled level returns without a call;
     * traceIt then decides per sink.
     */
    public static void error(String s) {
        if (_ttlHandling[ERROR] != OFF) {
            traceIt(s, ERROR, null);
        }
    }

    public static void warning(String s) {
        if (_ttlHandling[WARNING] != OFF) {
            traceIt(s, WARNING, null);
        }
    }

    public static void activity(String s) {
        if (_ttlHandling[ACTIVITY] != OFF) {
            traceIt(s, ACTIVITY, null);
        }
    }

    public static void path(String s) {
        if (_ttlHandling[PATH] != OFF) {
            traceIt(s, PATH, null);
        }
    }

    public static void data(String s) {
        if (_ttlHandling[DATA] != OFF) {
            traceIt(s, DATA, null);
        }
    }

    public static void details(String s) {
        if (_ttlHandling[DETAILS] != OFF) {
            traceIt(s, DETAILS, null);
        }
    }

    /**
     * Appends a fixed line ending to each message; with no trace stream set, output is discarded.
     */
    private static void println(String s) {
        if (traceOut_ != null) {
            char[] chars = "".toCharArray();
            chars[0] ^= 0x2a4;
            traceOut_.print(s + f.o(chars, 29144 << 16 | 0x6f60, true, (byte) 5));
        }
    }

    /**
     * Every log line goes through severe() regardless of level, because the installed formatter
     * writes only the message text. If the logger throws, the line is re-sent as an error trace
     * prefixed by fixed text.
     */
    private static void log(String s) {
        try {
            _logger.severe(s);
        } catch (Exception e) { // NOSONAR
            char[] chars = "".toCharArray();
            chars[17] ^= 0x45c8;
            error(f.o(chars, 30330 << 16 | 0x6fab, false, (byte) 2) + s);
        }
    }

    /**
     * Central writer for both sinks. Each sink's mode for the level is read, then the thread
     * filter may switch off the trace sink; it never affects the log sink. When both modes end up
     * OFF, nothing is formatted.
     */
    private static void traceIt(String s, int level, Throwable t) {
        try {
            int trace = _traceHandling[level];
            int log = _logHandling[level];
            Thread thr = Thread.currentThread();
            // Threads are identified by hashCode(), the same value stored by setTracedThread and
            // shown by threadEnriched.
            if (!matchTracedThread(thr.hashCode())) {
                trace = OFF;
            }
            if ((trace == OFF) && (log == OFF)) {
                return;
            }
            char[] chars = "".toCharArray();
            chars[5] ^= 0x190a;
            String date = String.format(lc.e(chars, 11528 << 16 | 0x2218, (short) 0, (short) 5),
                    System.currentTimeMillis());
            String moreTr = ""; //$NON-NLS-1$
            StackTraceElement[] st = null;
            // A stack is needed when either sink prints stack lines, or when class filters are
            // active, since getStack applies them to the calling class. An explicit throwable
            // supplies its own stack and bypasses the class filter.
            if ((trace > MESSAGE) || (log > MESSAGE) || !_emptyClassList) {
                if (t != null) {
                    st = t.getStackTrace();
                } else {
                    st = getStack();
                    // Null means the calling class is rejected by the class filters, so neither
                    // sink receives the message.
                    if (st == null) {
                        return;
                    }
                }
            }
            if (trace != OFF) {
                moreTr = generateStackString(st, trace, traceSeparator);
                chars = "".toCharArray();
                chars[14] ^= 0x3752;
                // Six values go to the format: timestamp, thread hash, thread name, level name,
                // message and stack text (empty in MESSAGE mode).
                println(String.format(lc.e(chars, 21028 << 16 | 0x7ac1, (short) 0, (short) 3), date, thr.hashCode(),
                        thr.getName(), _levels[level], s, moreTr));
            }
            if (log != OFF) {
                moreTr = generateStackString(st, log, logSeparator);
                chars = "".toCharArray();
                chars[10] ^= 0x61e9;
                log(String.format(lc.e(chars, 4379 << 16 | 0x7998, (short) 1, (short) 2), date, thr.hashCode(),
                        thr.getName(), _levels[level], s, moreTr));
            }
        } catch (Exception e) { // NOSONAR
            return; // errors while tracing are ignored
        }
    }

    /**
     * Returns the separator plus the first frame for LINE, one separator-prefixed line per frame
     * for STACK, and "" for OFF or MESSAGE. traceIt only reaches LINE or STACK with a non-null st,
     * because those modes exceed MESSAGE and trigger stack capture.
     */
    private static String generateStackString(StackTraceElement[] st, int mode, String line_separator) {
        StringBuilder sb = new StringBuilder();
        if (mode == LINE) {
            return line_separator + st[0];
        } else if (mode == STACK) {
            for (int u = 0; u < st.length; u++) {
                sb.append(line_separator);
                sb.append(st[u].toString());
            }
            return sb.toString();
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Writes the command summary to the trace stream, embedding the current resolved log file and
     * the list of level names; interpret shows it for the help command.
     */
    private static void printHelp() {
        char[] chars = "".toCharArray();
        chars[102] ^= 0x37f6;
        println(lc.e(chars, 17159 << 16 | 0x1f5c, (short) 1, (short) 1));
        chars = "".toCharArray();
        chars[19] ^= 0x6b42;
        String logPrefix = lc.e(chars, 31954 << 16 | 0x202c, (short) 2, (short) 1);
        chars = "".toCharArray();
        chars[0] ^= 0x7032;
        println(logPrefix + _logFile + lc.e(chars, 24680 << 16 | 0xf2c, (short) 0, (short) 1));
        chars = "".toCharArray();
        chars[10] ^= 0x3c8c;
        println(lc.e(chars, 2226 << 16 | 0x38f, (short) 3, (short) 4));
        chars = "".toCharArray();
        chars[13] ^= 0x4932;
        println(lc.e(chars, 27936 << 16 | 0x3dec, (short) 3, (short) 0));
        chars = "".toCharArray();
        chars[29] ^= 0x5fc1;
        println(lc.e(chars, 20581 << 16 | 0x574f, (short) 4, (short) 1));
        println(""); //$NON-NLS-1$
        chars = "".toCharArray();
        chars[68] ^= 0x6780;
        println(lc.e(chars, 30026 << 16 | 0x509e, (short) 4, (short) 4));
        chars = "".toCharArray();
        chars[51] ^= 0x597f;
        println(lc.e(chars, 26746 << 16 | 0x2865, (short) 2, (short) 0));
        chars = "".toCharArray();
        chars[78] ^= 0x6a59;
        println(lc.e(chars, 771 << 16 | 0x319a, (short) 4, (short) 3));
        chars = "".toCharArray();
        chars[65] ^= 0x3401;
        println(lc.e(chars, 13406 << 16 | 0x7263, (short) 0, (short) 0));
        chars = "".toCharArray();
        chars[53] ^= 0x418b;
        println(lc.e(chars, 3128 << 16 | 0x71fa, (short) 4, (short) 5));
        chars = "".toCharArray();
        chars[96] ^= 0x5b1f;
        println(lc.e(chars, 9691 << 16 | 0xed2, (short) 1, (short) 4));
        chars = "".toCharArray();
        chars[55] ^= 0x12e1;
        println(lc.e(chars, 6094 << 16 | 0x133e, (short) 2, (short) 4));
        chars = "".toCharArray();
        chars[0] ^= 0x3df9;
        println(lc.e(chars, 25697 << 16 | 0x25bc, (short) 1, (short) 2));
        chars = "".toCharArray();
        chars[0] ^= 0x309a;
        println(lc.e(chars, 18919 << 16 | 0x4d0f, (short) 5, (short) 1));
        println(""); //$NON-NLS-1$
        chars = "".toCharArray();
        chars[5] ^= 0x791b;
        println(lc.e(chars, 27546 << 16 | 0x3776, (short) 5, (short) 3));
        chars = "".toCharArray();
        chars[99] ^= 0x2ade;
        println(lc.e(chars, 8796 << 16 | 0x3773, (short) 4, (short) 2));
        chars = "".toCharArray();
        chars[82] ^= 0x1c96;
        println(lc.e(chars, 31539 << 16 | 0x5aea, (short) 5, (short) 5));
        chars = "".toCharArray();
        chars[68] ^= 0x3d41;
        println(lc.e(chars, 18289 << 16 | 0x4554, (short) 0, (short) 2));
        chars = "".toCharArray();
        chars[5] ^= 0x34ea;
        println(lc.e(chars, 19587 << 16 | 0x3a78, (short) 4, (short) 1));
        println(""); //$NON-NLS-1$
        chars = "".toCharArray();
        chars[3] ^= 0x45c8;
        println(lc.e(chars, 10975 << 16 | 0x110c, (short) 3, (short) 0));
        chars = "".toCharArray();
        chars[32] ^= 0x1d12;
        println(lc.e(chars, 10484 << 16 | 0x6cd3, (short) 4, (short) 3));
        chars = "".toCharArray();
        chars[7] ^= 0x4989;
        println(lc.e(chars, 27814 << 16 | 0x7979, (short) 5, (short) 2));
        chars = "".toCharArray();
        chars[0] ^= 0x449f;
        println(lc.e(chars, 26480 << 16 | 0x6e4a, (short) 4, (short) 0));
        chars = "".toCharArray();
        chars[11] ^= 0x2b1b;
        println(lc.e(chars, 12462 << 16 | 0x6f0d, (short) 3, (short) 2));
        chars = "".toCharArray();
        chars[1] ^= 0x7621;
        println(lc.e(chars, 28516 << 16 | 0xd51, (short) 2, (short) 3));
        chars = "".toCharArray();
        chars[5] ^= 0xba8;
        String levelsPrefix = lc.e(chars, 14124 << 16 | 0x468f, (short) 2, (short) 1);
        chars = "".toCharArray();
        chars[10] ^= 0x1d60;
        println(levelsPrefix + Arrays.toString(_levels) + lc.e(chars, 1856 << 16 | 0x76cd, (short) 3, (short) 0));
        chars = "".toCharArray();
        chars[76] ^= 0x46f8;
        println(lc.e(chars, 13072 << 16 | 0x722d, (short) 5, (short) 3));
        chars = "".toCharArray();
        chars[102] ^= 0x6b9d;
        println(lc.e(chars, 2203 << 16 | 0x56bb, (short) 5, (short) 5));
        chars = "".toCharArray();
        chars[17] ^= 0x52b7;
        println(lc.e(chars, 28369 << 16 | 0x25cb, (short) 4, (short) 5));
        chars = "".toCharArray();
        chars[24] ^= 0x5447;
        println(lc.e(chars, 32142 << 16 | 0x3006, (short) 4, (short) 5));
        chars = "".toCharArray();
        chars[80] ^= 0x2ba;
        println(lc.e(chars, 31558 << 16 | 0x6cd0, (short) 5, (short) 3));
        chars = "".toCharArray();
        chars[5] ^= 0x63e9;
        println(lc.e(chars, 31095 << 16 | 0x592d, (short) 4, (short) 1));
        println(""); //$NON-NLS-1$
        chars = "".toCharArray();
        chars[66] ^= 0x3b30;
        println(lc.e(chars, 13773 << 16 | 0x6f06, (short) 5, (short) 2));
        chars = "".toCharArray();
        chars[16] ^= 0x5e1b;
        println(lc.e(chars, 28264 << 16 | 0x8aa, (short) 3, (short) 4));
        println(""); //$NON-NLS-1$
        chars = "".toCharArray();
        chars[89] ^= 0x1cfd;
        println(lc.e(chars, 25350 << 16 | 0x3fb8, (short) 5, (short) 3));
        chars = "".toCharArray();
        chars[41] ^= 0xc92;
        println(lc.e(chars, 3065 << 16 | 0x2a25, (short) 0, (short) 0));
        println(""); //$NON-NLS-1$
        chars = "".toCharArray();
        chars[18] ^= 0x1d86;
        println(lc.e(chars, 3765 << 16 | 0x6465, (short) 0, (short) 4));
        println(""); //$NON-NLS-1$
    }

    /**
     * The first token, lowercased, selects a command. Tests run in a fixed order, and most use
     * startsWith so any abbreviation picks the first command in this order that it begins. The
     * thread and class include/exclude words and the port command need an exact match. A blank
     * line does nothing; an unknown word prints a fixed message.
     */
    private static void interpret(String s) {
        StringTokenizer st = new StringTokenizer(s);
        if (st.hasMoreTokens()) {
            String cmd = st.nextToken().toLowerCase();
            char[] chars = "".toCharArray();
            chars[1] ^= 0x1e2e;
            if (f.o(chars, 27962 << 16 | 0x547c, true, (byte) 2).startsWith(cmd)) {
                printHelp();
                return;
            }
            chars = "".toCharArray();
            chars[0] ^= 0x4e70;
            if (f.o(chars, 7094 << 16 | 0x59c9, true, (byte) 1).startsWith(cmd)) {
                reset();
                return;
            }
            chars = "".toCharArray();
            chars[6] ^= 0xb97;
            if (f.o(chars, 30857 << 16 | 0x6fa0, false, (byte) 0).startsWith(cmd)) {
                // showThreads gets the whole line, not just the remaining tokens, and parses its
                // own options from it.
                showThreads(s);
                return;
            }
            chars = "".toCharArray();
            chars[0] ^= 0x659a;
            if (cmd.equals(f.o(chars, 29774 << 16 | 0x1e5c, true, (byte) 0))) {
                chars = "".toCharArray();
                chars[0] ^= 0x5e0b;
                // Exclusive thread selection; getRest rejoins the remaining tokens so thread names
                // containing spaces survive tokenizing.
                setTracedThread(getRest(st, f.o(chars, 31548 << 16 | 0x45c1, false, (byte) 4)), false);
                return;
            }
            chars = "".toCharArray();
            chars[1] ^= 0x4758;
            if (cmd.equals(f.o(chars, 23583 << 16 | 0x5e56, false, (byte) 1))) {
                chars = "".toCharArray();
                chars[0] ^= 0x3cdf;
                // Inclusive thread selection; a thread previously excluded is only removed from
                // the exclusion list.
                setTracedThread(getRest(st, f.o(chars, 22111 << 16 | 0x2d54, false, (byte) 3)), true);
                return;
            }
            chars = "".toCharArray();
            chars[4] ^= 0x3aec;
            if (f.o(chars, 4879 << 16 | 0x6602, false, (byte) 3).startsWith(cmd)) {
                showTracedClasses();
                return;
            }
            chars = "".toCharArray();
            chars[1] ^= 0x64dd;
            if (cmd.equals(f.o(chars, 6867 << 16 | 0x56e3, false, (byte) 5))) {
                chars = "".toCharArray();
                chars[0] ^= 0x42c1;
                // Inclusive class filter: a number removes a listed entry, any other text adds or
                // toggles a fragment.
                setTracedClass(getRest(st, f.o(chars, 29160 << 16 | 0x3043, false, (byte) 4)), true);
                return;
            }
            chars = "".toCharArray();
            chars[1] ^= 0x325d;
            if (cmd.equals(f.o(chars, 4522 << 16 | 0x5126, false, (byte) 2))) {
                chars = "".toCharArray();
                chars[0] ^= 0x408a;
                // Exclusive class filter, with the same number and fragment handling.
                setTracedClass(getRest(st, f.o(chars, 15373 << 16 | 0x2be7, false, (byte) 0)), false);
                return;
            }
            chars = "".toCharArray();
            chars[5] ^= 0x464a;
            if (f.o(chars, 28987 << 16 | 0x6e59, true, (byte) 2).startsWith(cmd)) {
                chars = "".toCharArray();
                chars[0] ^= 0x61df;
                // Remaining tokens go to handleFormat to change trace or log modes.
                handleFormat(getRest(st, f.o(chars, 11238 << 16 | 0x4838, true, (byte) 1)));
                return;
            }
            chars = "".toCharArray();
            chars[1] ^= 0x5ac2;
            if (f.o(chars, 23295 << 16 | 0x6149, false, (byte) 2).startsWith(cmd)) {
                chars = "".toCharArray();
                chars[0] ^= 0x51ab;
                // Remaining text is given to viewOut, which installs or removes
                // System.out/System.err mirroring.
                viewOut(getRest(st, f.o(chars, 29725 << 16 | 0x37c7, false, (byte) 1)));
                return;
            }
            chars = "".toCharArray();
            chars[0] ^= 0x376c;
            if (f.o(chars, 14388 << 16 | 0x5d5a, true, (byte) 0).startsWith(cmd)) {
                chars = "".toCharArray();
                chars[0] ^= 0x5ddd;
                // Lists or changes system properties via printProperties.
                printProperties(getRest(st, f.o(chars, 3862 << 16 | 0x6949, false, (byte) 0)));
                return;
            }
            chars = "".toCharArray();
            chars[2] ^= 0x21fd;
            if (cmd.equals(f.o(chars, 16091 << 16 | 0x2169, true, (byte) 4))) {
                // forceCheck true re-binds at the current _tracePort without changing it; the 0
                // argument is ignored in that case.
                setClientIOListener(0, true);
                return;
            }
            chars = "".toCharArray();
            chars[14] ^= 0x5197;
            println(f.o(chars, 2560 << 16 | 0x244c, false, (byte) 2));
        }
    }

    /**
     * An argument matching the first pattern is taken as a compact trace-mode string for
     * setLevels. Otherwise it is split once. When the first part begins a fixed word and the
     * second matches the pattern, the second becomes the log-mode string. Any other input,
     * including a missing second part whose ArrayIndexOutOfBoundsException is caught, prints usage
     * and the current table.
     */
    private static void handleFormat(String cmd) {
        char[] chars;
        try {
            chars = "".toCharArray();
            chars[3] ^= 0x4e70;
            if (cmd.matches(lc.e(chars, 30424 << 16 | 0x619f, (short) 3, (short) 4))) {
                setLevels(_traceHandling, cmd);
                return;
            }
            chars = "".toCharArray();
            chars[0] ^= 0x575a;
            String[] cmds = cmd.split(lc.e(chars, 12299 << 16 | 0xe68, (short) 2, (short) 1), 2);
            chars = "".toCharArray();
            chars[0] ^= 0x845;
            if (lc.e(chars, 11681 << 16 | 0xafe, (short) 4, (short) 2).startsWith(cmds[0])) {
                chars = "".toCharArray();
                chars[4] ^= 0x1267;
                if (cmds[1].matches(lc.e(chars, 230 << 16 | 0x4dc4, (short) 2, (short) 4))) {
                    setLevels(_logHandling, cmds[1]);
                    return;
                }
            }
        } catch (Exception ignored) {
            // nothing to do
        }
        chars = "".toCharArray();
        chars[15] ^= 0x103f;
        println(lc.e(chars, 16914 << 16 | 0x2dbe, (short) 3, (short) 4));
        // The table has three rows, level names, log modes and trace modes, each cell formatted
        // from _levels or _formats[mode].
        StringBuffer sb = new StringBuffer();
        chars = "".toCharArray();
        chars[0] ^= 0x4b7a;
        sb.append(lc.e(chars, 17032 << 16 | 0x7ff7, (short) 2, (short) 2));
        for (int i = 0; i < _levels.length; i++) {
            chars = "".toCharArray();
            chars[2] ^= 0x5dc5;
            sb.append(String.format(lc.e(chars, 14480 << 16 | 0x5b7a, (short) 2, (short) 5), _levels[i]));
        }
        chars = "".toCharArray();
        chars[0] ^= 0x6342;
        sb.append(lc.e(chars, 28634 << 16 | 0x594b, (short) 3, (short) 2));
        chars = "".toCharArray();
        chars[0] ^= 0x7f91;
        sb.append(lc.e(chars, 19490 << 16 | 1, (short) 4, (short) 0));
        for (int i = 0; i < _levels.length; i++) {
            chars = "".toCharArray();
            chars[1] ^= 0x4f92;
            sb.append(String.format(lc.e(chars, 2404 << 16 | 0x734d, (short) 2, (short) 0),
                    _formats[_logHandling[i]]));
        }
        chars = "".toCharArray();
        chars[0] ^= 0x2272;
        sb.append(lc.e(chars, 12890 << 16 | 0x264e, (short) 5, (short) 0));
        chars = "".toCharArray();
        chars[2] ^= 0x1457;
        sb.append(lc.e(chars, 21542 << 16 | 0x7e2e, (short) 4, (short) 3));
        for (int i = 0; i < _levels.length; i++) {
            chars = "".toCharArray();
            chars[0] ^= 0x3132;
            sb.append(String.format(lc.e(chars, 10133 << 16 | 0x635d, (short) 1, (short) 2),
                    _formats[_traceHandling[i]]));
        }
        println(sb.toString());
    }

    /**
     * Joins all remaining tokens with sep, for example tokens a and b give "a" + sep + "b". It
     * returns "" when none are left, which setTracedThread and setTracedClass then treat as a
     * name.
     */
    private static String getRest(StringTokenizer st, String sep) {
        if (st.hasMoreTokens()) {
            StringBuilder sb = new StringBuilder(st.nextToken());
            while (st.hasMoreTokens()) {
                sb.append(sep);
                sb.append(st.nextToken());
            }
            return sb.toString();
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Calls viewOut, setTracedThread and setTracedClass with fixed arguments, then switches the
     * trace sink off. setFormat with max DETAILS and OFF sets indices 0 to 4 to OFF and index 5 to
     * 0, which is also OFF. The log sink is untouched.
     */
    private static void reset() {
        char[] chars = "".toCharArray();
        chars[1] ^= 0x46e;
        viewOut(f.o(chars, 26817 << 16 | 0x3d5b, true, (byte) 3));
        chars = "".toCharArray();
        chars[0] ^= 0x64ed;
        setTracedThread(f.o(chars, 11915 << 16 | 0x721b, true, (byte) 2), false);
        chars = "".toCharArray();
        chars[0] ^= 0x6e48;
        setTracedClass(f.o(chars, 2563 << 16 | 0x4a17, false, (byte) 1), false);
        setFormat(_traceHandling, DETAILS, OFF);
    }

    /**
     * Captures the current stack and finds the first frame whose class is not Trace itself; frames
     * of nested classes have different names and are not skipped. Only that calling class is
     * tested against the class filters: if accepted, the stack from that frame down is returned,
     * otherwise null.
     */
    private static StackTraceElement[] getStack() {
        StackTraceElement[] k = null;
        k = new Exception().getStackTrace();
        int start = -1;
        for (int j = 0; j < k.length; j++) {
            String name = k[j].getClassName();
            if (name.equals(Trace.class.getName())) {
                continue; // skip our own stuff
            }
            if (matchTracedClass(name)) {
                start = j; // hit. start here.
            }
            // The loop stops at the first non-Trace frame whether or not it matched. For example,
            // a stack [getStack, traceIt, activity, App.run, Thread.run] with App accepted gives
            // start 3 and a two-element result.
            break;
        }
        if (start == -1) {
            return null;
        }
        StackTraceElement[] ret = new StackTraceElement[k.length - start];
        for (int j = 0; j < ret.length; j++) {
            ret[j] = k[start + j];
        }
        return ret;
    }

    /**
     * Lists threads on the trace stream. One option includes threads that are no longer alive,
     * another gives a name prefix (default "", which every name starts with), and a third adds
     * each thread's stack frames.
     */
    private static void showThreads(String s) {
        OptionParser op = new OptionParser(s, '-');
        // Ten slots of slack, because Thread.enumerate silently drops threads beyond the array
        // length if more start between the two calls.
        Thread[] t = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(t);
        for (int i = 0; i < n; i++) {
            char[] chars = "".toCharArray();
            chars[0] ^= 0x28ed;
            if (op.isDefined(lc.e(chars, 10195 << 16 | 0x12f2, (short) 5, (short) 2)) || t[i].isAlive()) {
                chars = "".toCharArray();
                chars[0] ^= 0x193b;
                if (t[i].getName().startsWith(op.getOption(lc.e(chars, 16989 << 16 | 0x65e9, (short) 1, (short) 0),
                        ""))) { //$NON-NLS-1$
                    String daemon;
                    if (t[i].isDaemon()) {
                        chars = "".toCharArray();
                        chars[4] ^= 0x71ed;
                        daemon = lc.e(chars, 799 << 16 | 0x173c, (short) 5, (short) 5);
                    } else {
                        daemon = ""; //$NON-NLS-1$
                    }
                    println(threadEnriched(t[i]) + daemon);
                    chars = "".toCharArray();
                    chars[0] ^= 0x18df;
                    if (op.isDefined(lc.e(chars, 11101 << 16 | 0x4335, (short) 4, (short) 0))) {
                        StackTraceElement[] std = t[i].getStackTrace();
                        for (int j = 0; j < std.length; j++) {
                            chars = "".toCharArray();
                            chars[1] ^= 0x5f1f;
                            println(lc.e(chars, 954 << 16 | 0x6db8, (short) 1, (short) 5) + std[j].toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Describes a thread as a marker prefix, its hash code and its name. The prefix differs for
     * threads in the inclusion list, in the exclusion list, or in neither. contains(hash)
     * autoboxes the int, matching the Integer objects stored by setTracedThread.
     */
    static String threadEnriched(Thread t) {
        int hash = t.hashCode();
        char[] chars = "".toCharArray();
        if (_plusThreadList.contains(hash)) {
            chars[0] ^= 0x1baa;
            String prefix = lc.e(chars, 26960 << 16 | 0x55f0, (short) 5, (short) 4);
            chars = "".toCharArray();
            chars[0] ^= 0x7a39;
            return prefix + hash + lc.e(chars, 4376 << 16 | 0x6aa2, (short) 3, (short) 0) + t.getName();
        } else if (_minusThreadList.contains(hash)) {
            chars[0] ^= 0x6eec;
            String prefix = lc.e(chars, 6718 << 16 | 0x51b3, (short) 3, (short) 2);
            chars = "".toCharArray();
            chars[0] ^= 0x23d2;
            return prefix + hash + lc.e(chars, 25248 << 16 | 0x191b, (short) 4, (short) 5) + t.getName();
        }
        chars[0] ^= 0x5495;
        String prefix = lc.e(chars, 6807 << 16 | 0x251e, (short) 0, (short) 3);
        chars = "".toCharArray();
        chars[1] ^= 0x4cd9;
        return prefix + hash + lc.e(chars, 26540 << 16 | 0xf95, (short) 1, (short) 2) + t.getName();
    }

    /**
     * Numeric text is used directly as a thread hash code. Other text resolves to the hash of the
     * first enumerated thread whose name starts with it, ignoring case. No match gives 0, which
     * setTracedThread treats as "clear all".
     */
    private static int getId(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
            Thread[] t = new Thread[Thread.activeCount() + 10];
            int n = Thread.enumerate(t);
            for (int j = 0; j < n; j++) {
                if (t[j].getName().toLowerCase().startsWith(s.toLowerCase())) {
                    return t[j].hashCode();
                }
            }
        }
        return i;
    }

    /**
     * Id 0 (from "0" or an unknown name) empties both thread lists. Otherwise an inclusive request
     * that finds the id in the exclusion list only removes it, and vice versa; adding happens only
     * when nothing was removed. For example, excluding then including the same thread leaves both
     * lists as they were before.
     */
    private static void setTracedThread(String s, boolean inclusive) {
        int id = getId(s);
        if (id == 0) {
            _plusThreadList.clear();
            _minusThreadList.clear();
        } else {
            Integer i = new Integer(id);
            if (inclusive && !_minusThreadList.remove(i)) {
                _plusThreadList.add(i);
            } else if (!inclusive && !_plusThreadList.remove(i)) {
                _minusThreadList.add(i);
            }
            _emptyThreadList = _plusThreadList.isEmpty() && _minusThreadList.isEmpty();
        }
    }

    /**
     * Inclusion takes precedence: while any thread is included, only included threads pass, and
     * the exclusion list is ignored.
     */
    private static boolean matchTracedThread(int hash) {
        if (_emptyThreadList) {
            return true; // no restrictions
        }
        if (!_plusThreadList.isEmpty()) {
            return _plusThreadList.contains(hash);
        }
        return !_minusThreadList.contains(hash);
    }

    /**
     * Numeric text removes an entry by the number shown in showTracedClasses: plus entries are
     * 1..P, minus entries P+1..P+M. For example, with plus [a,b] and minus [c], 3 removes c at
     * index 3-(2+1)=0. Zero or less clears both lists, and larger numbers are ignored.
     */
    private static void setTracedClass(String s, boolean inclusive) {
        try {
            int id = Integer.parseInt(s);
            if (id <= 0) {
                _plusClassList.clear();
                _minusClassList.clear();
            } else if (id <= _plusClassList.size()) {
                _plusClassList.remove(id - 1);
            } else if (id <= (_plusClassList.size() + _minusClassList.size())) {
                _minusClassList.remove(id - (_plusClassList.size() + 1));
            }
            _emptyClassList = _plusClassList.isEmpty() && _minusClassList.isEmpty();
        } catch (Exception e) { // NOSONAR
            String className = s.trim();
            if (inclusive && !_minusClassList.remove(className)) {
                _plusClassList.add(className);
            } else if (!inclusive && !_plusClassList.remove(className)) {
                _minusClassList.add(className);
            }
            _emptyClassList = _plusClassList.isEmpty() && _minusClassList.isEmpty();
        }
    }

    /**
     * Fragments match by substring, so fragment "foo" accepts "com.foo.Bar". Inclusion fragments
     * take precedence over exclusion ones. Any exception during the scan accepts the class.
     */
    private static boolean matchTracedClass(String className) {
        if (_emptyClassList) {
            return true; // no restrictions
        }
        try {
            if (!_plusClassList.isEmpty()) {
                for (String tp : _plusClassList) {
                    if (className.contains(tp)) {
                        return true;
                    }
                }
                return false;
            }
            for (String tm : _minusClassList) {
                if (className.contains(tm)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) { // NOSONAR
            return true;
        }
    }

    /**
     * Prints plus entries first, then minus entries, numbered continuously from 1; these numbers
     * are what setTracedClass accepts for removal.
     */
    private static void showTracedClasses() {
        char[] chars;
        if (_emptyClassList) {
            chars = "".toCharArray();
            chars[4] ^= 0x536f;
            println(lc.e(chars, 23497 << 16 | 0x1843, (short) 3, (short) 2));
        } else {
            int index = 1;
            int i = 0;
            while (i < _plusClassList.size()) {
                chars = "".toCharArray();
                chars[5] ^= 0x3a4f;
                println(String.format(lc.e(chars, 30521 << 16 | 0x792e, (short) 1, (short) 2), index++,
                        _plusClassList.get(i++).toString()));
            }
            i = 0;
            while (i < _minusClassList.size()) {
                chars = "".toCharArray();
                chars[3] ^= 0x6c7;
                println(String.format(lc.e(chars, 23747 << 16 | 0xf75, (short) 4, (short) 2), index++,
                        _minusClassList.get(i++).toString()));
            }
        }
    }

    /**
     * One fixed argument wraps System.out and System.err in PrintSpy so console output is copied
     * to the trace stream; the instanceof checks prevent wrapping twice. An argument starting with
     * another fixed text unwraps both; anything else prints a fixed message.
     */
    private static void viewOut(String prefix) {
        char[] chars = "".toCharArray();
        chars[1] ^= 0x5061;
        if (prefix.equals(lc.e(chars, 30553 << 16 | 0x758c, (short) 5, (short) 4))) {
            if (!(System.out instanceof PrintSpy)) {
                // The spy target is the traceOut_ of this moment; a later change of trace stream
                // does not update an installed PrintSpy.
                System.setOut(new PrintSpy(System.out, traceOut_));
            }
            if (!(System.err instanceof PrintSpy)) {
                System.setErr(new PrintSpy(System.err, traceOut_));
            }
        } else {
            chars = "".toCharArray();
            chars[1] ^= 0x6a57;
            if (prefix.startsWith(lc.e(chars, 27673 << 16 | 0x4da9, (short) 4, (short) 3))) {
                if (System.out instanceof PrintSpy) {
                    System.setOut(((PrintSpy) System.out).getReal());
                }
                if (System.err instanceof PrintSpy) {
                    System.setErr(((PrintSpy) System.err).getReal());
                }
            } else {
                chars = "".toCharArray();
                chars[10] ^= 0x2b9c;
                println(lc.e(chars, 5131 << 16 | 0x1d52, (short) 4, (short) 1));
            }
        }
    }

    /**
     * Text without the separator lists every system property whose name starts with the trimmed
     * text (empty text lists all). Text with it is split once into key and value: if the key
     * matches a fixed pattern, one specific value clears the property and any other value sets it.
     */
    private static void printProperties(String s) {
        char[] chars = "".toCharArray();
        chars[0] ^= 0x2694;
        String[] sta = s.split(f.o(chars, 1431 << 16 | 0x8b9, true, (byte) 1), 2);
        if (sta.length != 2) {
            String x = s.trim();
            Properties p = System.getProperties();
            Enumeration nm = p.keys();
            while (nm.hasMoreElements()) {
                String pn = (String) nm.nextElement();
                if (pn.startsWith(x)) {
                    chars = "".toCharArray();
                    chars[0] ^= 0x7a06;
                    println(pn + f.o(chars, 11282 << 16 | 0x419f, true, (byte) 0) + p.getProperty(pn));
                }
            }
        } else {
            String key = sta[0].trim();
            String val = sta[1].trim();
            chars = "".toCharArray();
            chars[1] ^= 0x71ab;
            if (key.matches(f.o(chars, 25971 << 16 | 0x4a49, true, (byte) 0))) {
                chars = "".toCharArray();
                chars[3] ^= 0x16cc;
                if (f.o(chars, 22833 << 16 | 0x2f85, false, (byte) 5).equals(val)) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, val);
                }
            }
        }
    }

    /**
     * With forceCheck false, an unchanged port returns at once and a new one is stored; with
     * forceCheck true, the stored port is re-bound as is. The listenerThread monitor is held, as
     * notify() requires, and matches the monitor the listener waits on.
     */
    private static void setClientIOListener(int newTracePort, boolean forceCheck) {
        if (!forceCheck) {
            if (newTracePort == _tracePort) {
                return;
            }
            _tracePort = newTracePort;
        }
        try {
            synchronized (listenerThread) {
                // Closing the old server and client sockets makes a blocked accept or readLine in
                // the listener throw. The listener then cleans up and waits again.
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
                if (_tracePort > 0) {
                    // Tries ports _tracePort through _tracePort+999 on the loopback interface with
                    // backlog 50, keeping the first that binds. If none binds, serverSocket stays
                    // null and the woken listener waits again.
                    for (int i = _tracePort; i < _tracePort + 1000; i++) {
                        try {
                            serverSocket = new ServerSocket(i, 50, InetAddress.getLoopbackAddress());
                            char[] chars = "".toCharArray();
                            chars[10] ^= 0x2e52;
                            println(lc.e(chars, 23879 << 16 | 0x3d7, (short) 2, (short) 0) + i);
                            break;
                        } catch (IOException e) {
                            // jump to next port number
                        }
                    }
                    listenerThread.notify();
                } else {
                    serverSocket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the client's commands line by line and hands each to interpret. End of stream is
     * turned into an IOException so the listener's catch block performs the disconnect cleanup.
     */
    private static void commandLoop() throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(traceIn_));
        while (true) {
            String s = br.readLine();
            if (s == null) {
                throw new IOException();
            }
            interpret(s);
        }
    }

    /**
     * Private, so the class is used only through its static members; both setFormat calls also
     * refresh _ttlHandling.
     */
    private Trace() {
        setFormat(_logHandling, ERROR, STACK);
        setFormat(_traceHandling, DETAILS, OFF);
    }

    /**
     * Rebuilds the log handler only when pattern, size or backup count changed. A null pattern
     * (none configured) fails the equality test, throws in startsWith, and ends in the catch
     * block, which disables every log level.
     */
    private static void initLogFile(String logPattern, int maxLogSize, int maxBackup) {
        if (_logPattern.equals(logPattern)
                && (_maxLogSize == maxLogSize)
                && (_maxLogBackup == maxBackup)) {
            return;
        }
        _logPattern = logPattern;
        _maxLogSize = maxLogSize;
        _maxLogBackup = maxBackup;
        // Writes only the message plus a fixed line ending, so the SEVERE level used by log()
        // never appears in the file.
        java.util.logging.Formatter myLogFormatter = new java.util.logging.Formatter() {
            public String format(LogRecord arg0) {
                char[] chars = "".toCharArray();
                chars[1] ^= 0x256a;
                return arg0.getMessage() + lc.e(chars, 22738 << 16 | 0x68ae, (short) 3, (short) 5);
            }
        };
        try {
            char[] chars = "".toCharArray();
            chars[1] ^= 0x1832;
            // A pattern beginning with one of two recognized prefixes has its first two characters
            // replaced by a system property value. The result is used only to create the parent
            // directory and for display; FileHandler receives the unresolved pattern.
            if (_logPattern.startsWith(f.o(chars, 22090 << 16 | 0x5163, true, (byte) 2))) {
                chars = "".toCharArray();
                chars[0] ^= 0x6780;
                _logFile = System.getProperty(f.o(chars, 4534 << 16 | 0x29c4, true, (byte) 2))
                        + _logPattern.substring(2);
            } else {
                chars = "".toCharArray();
                chars[0] ^= 0x470d;
                if (_logPattern.startsWith(f.o(chars, 7374 << 16 | 0x4ba6, true, (byte) 0))) {
                    chars = "".toCharArray();
                    chars[9] ^= 0x359f;
                    _logFile = System.getProperty(f.o(chars, 8086 << 16 | 0x2b0a, true, (byte) 5))
                            + _logPattern.substring(2);
                } else {
                    _logFile = _logPattern;
                }
            }
            File logDir = new File(_logFile).getParentFile();
            if (logDir != null) {
                logDir.mkdirs();
            }
            // Records must not also reach the root logger's console handler. Old handlers are
            // flushed and closed before the new one is added, so only one file receives output.
            _logger.setUseParentHandlers(false);
            while (_logger.getHandlers().length > 0) {
                Handler h = _logger.getHandlers()[0];
                _logger.removeHandler(h);
                h.flush();
                h.close();
            }
            // FileHandler rotates among _maxLogBackup files of at most _maxLogSize bytes each. An
            // IOException or RuntimeException here empties the pattern so the next reload retries,
            // and switches the log sink off.
            Handler fh = new FileHandler(_logPattern, _maxLogSize, _maxLogBackup);
            fh.setFormatter(myLogFormatter);
            _logger.addHandler(fh);
        } catch (IOException | RuntimeException e) {
            _logPattern = ""; //$NON-NLS-1$
            setFormat(_logHandling, ERROR, OFF);
        }
    }

    /**
     * PrintStream that writes every byte to both the original stream and a second stream. Since
     * PrintStream's print methods funnel into write, overriding the write and flush methods is
     * enough to copy all console output.
     */
    private static class PrintSpy extends PrintStream { // NOSONAR
        private final PrintStream realPrintStream;
        private final PrintStream spyPrintStream;

        public PrintSpy(PrintStream xref, PrintStream nu) {
            super(xref);
            this.realPrintStream = xref;
            this.spyPrintStream = nu;
        }

        @Override
        public void flush() {
            realPrintStream.flush();
            spyPrintStream.flush();
        }

        @Override
        public void write(int intPar) {
            realPrintStream.write(intPar);
            spyPrintStream.write(intPar);
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            realPrintStream.write(buf, off, len);
            spyPrintStream.write(buf, off, len);
        }

        /**
         * viewOut uses this to put the original stream back when mirroring is removed.
         */
        public PrintStream getReal() {
            return realPrintStream;
        }
    }

    /**
     * example for using this trace class.
     */
    public static class Tester {
        /**
         * Demonstration program: each worker thread calls one trace level and prints to System.out
         * once per second. With mirroring on, both kinds of output appear on the trace stream.
         */
        private static abstract class TesterThread extends Thread { // NOSONAR
            /**
             * Loops forever; interruptions are ignored, so these threads never end on their own.
             */
            public void run() {
                while (true) {
                    doit();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            protected abstract void doit();
        }

        private static TesterThread activity = new TesterThread() {
            protected void doit() {
                char[] chars = "".toCharArray();
                chars[9] ^= 0x6988;
                Trace.activity(lc.e(chars, 32137 << 16 | 0x222a, (short) 0, (short) 5));
                chars = "".toCharArray();
                chars[10] ^= 0x53db;
                System.out.println(lc.e(chars, 4388 << 16 | 0x3e6f, (short) 5, (short) 5));
            }
        };
        private static TesterThread path = new TesterThread() {
            protected void doit() {
                char[] chars = "".toCharArray();
                chars[3] ^= 0x4939;
                Trace.path(f.o(chars, 10321 << 16 | 0x655e, true, (byte) 2));
                chars = "".toCharArray();
                chars[16] ^= 0x79d2;
                System.out.println(f.o(chars, 12545 << 16 | 0x3c66, false, (byte) 3));
            }
        };
        private static TesterThread data = new TesterThread() {
            protected void doit() {
                char[] chars = "".toCharArray();
                chars[5] ^= 0x5548;
                Trace.data(lc.e(chars, 30359 << 16 | 0x9d7, (short) 1, (short) 5));
                chars = "".toCharArray();
                chars[12] ^= 0x6000;
                System.out.println(lc.e(chars, 27469 << 16 | 0x2385, (short) 3, (short) 2));
            }
        };
        private static TesterThread error1 = new TesterThread() {
            protected void doit() {
                char[] chars = "".toCharArray();
                chars[10] ^= 0x1dad;
                Trace.error(lc.e(chars, 23999 << 16 | 0x615e, (short) 0, (short) 0));
                chars = "".toCharArray();
                chars[10] ^= 0x2134;
                System.out.println(lc.e(chars, 2021 << 16 | 0x6bcb, (short) 2, (short) 5));
            }
        };
        private static TesterThread error2 = new TesterThread() {
            protected void doit() {
                char[] chars = "".toCharArray();
                chars[14] ^= 0x2cb6;
                Trace.error(new Exception(f.o(chars, 647 << 16 | 0x210f, true, (byte) 5)));
                chars = "".toCharArray();
                chars[2] ^= 0x581a;
                System.out.println(f.o(chars, 27646 << 16 | 0x6097, true, (byte) 4));
            }
        };

        /**
         * The first Trace.println triggers Trace's class initialization, so key=value arguments
         * are set as system properties only after the initial configuration load. They can still
         * take effect at the next timer reload, which reads the system properties again. Arguments
         * without "=" or starting with it are ignored.
         */
        public static void main(String[] args) {
            char[] chars = "".toCharArray();
            chars[38] ^= 0x6f93;
            Trace.println(lc.e(chars, 2990 << 16 | 0x5e62, (short) 3, (short) 5));
            for (int i = 0; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq > 0) {
                    System.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
                    chars = "".toCharArray();
                    chars[0] ^= 0x1f73;
                    Trace.println(args[i].substring(0, eq) + lc.e(chars, 2353 << 16 | 0xa97, (short) 5, (short) 5)
                            + args[i].substring(eq + 1));
                }
            }
            // Workers start one second apart, so each level's output can be told apart on the
            // trace stream.
            activity.start();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            data.start();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            path.start();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            error1.start();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            error2.start();
            // Keeps main alive with a status line every five seconds; the process runs until
            // killed.
            while (true) {
                try {
                    chars = "".toCharArray();
                    chars[3] ^= 0x42bd;
                    System.out.println(lc.e(chars, 9313 << 16 | 0x1562, (short) 4, (short) 5));
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }
}
