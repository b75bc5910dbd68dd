package ch.pridavan.usb_skyport_manager;

/**
 * The Skyport serial commands, as '$'-separated hex bytes (callers remove the '$' before sending).
 * A command to one unit is EL_Conf_Unit_single, the unit's 3-byte address and the command; a
 * command to the USB transceiver itself starts with EL_Conf_USB. Addresses and data of memory
 * commands are xor-encoded with EL_xor_key.
 */
public class EL_commands {

    /**
     * True while a unit search runs: only then are unit announcements recorded.
     */
    public static boolean find_unit_process = false;

    public static final String EL_Conf_USB = "F0$";
    public static final String EL_Conf_Unit_single = "FA$";

    // Transceiver commands
    public static final String EL_G_command = "47$";
    public static final String EL_get_once_PNP_info = "50$";
    public static final String EL_new_channel = "43$";
    public static final String EL_old_channel = "63$";
    public static final String EL_discover_units = "44$";

    // Unit commands
    public static final String EL_x_Command = "78$";
    public static final String EL_Set_UnitFound_Flag = "46$";
    public static final String EL_read_memory = "3A$";
    public static final String EL_write_memory = "2E$";
    public static final String EL_r_command = "72$";
    public static final String EL_w_command = "77$";
    public static final String EL_a_command = "61$";
    public static final String EL_fill_buffer_Command = "66$";
    public static final String EL_Restart_Unit = "52$";
    public static final String EL_update_bios = "3B$";
    public static final String EL_start_update_bios = "01$";
    public static final String EL_update_completed = "02$";

    public static final String EL_xor_key = "A5$";

    // Memory address of the update mode flag, one byte each
    public static final String EL_memory_address_to_check_update_1 = "00$";
    public static final String EL_memory_address_to_check_update_2 = "00$";
    public static final String EL_memory_address_to_check_update_3 = "00$";
}
