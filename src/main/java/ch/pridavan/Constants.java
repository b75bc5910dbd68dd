/*
 * Holds shared integer and string codes for the operating system, state, firmware update target
 * and microcontroller, plus the delay values used before Skyport writes and between reads.
 */
package ch.pridavan;

public class Constants {
	
	//OS
	public static final int OS_MACOS = 0;
	public static final int OS_WINDOWS = 1;

	//STATES
	public static final int STATE_NORMAL = 0;
	public static final int STATE_ACTIVE_POLL = 1;
	public static final int STATE_INTERRUPTED = 2;
	
	//UPDATE MODE
	public static final int FIRMWARE_MASTER = 0;
	public static final int FIRMWARE_SLAVE = 1;
	
	//MICROCONTROLLERS
    public static final String MICROCONTROLLER_MASTER = "00";
    public static final String MICROCONTROLLER_SLAVE = "01";

	//SKYPORT WRITE DELAYS
	public static final long SLEEP_BEFORE_WRITE = 0;
	public static final long PAUSE_BETWEEN_READS = 8;
	
}
