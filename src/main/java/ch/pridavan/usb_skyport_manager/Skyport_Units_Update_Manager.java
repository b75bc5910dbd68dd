package ch.pridavan.usb_skyport_manager;

import ch.pridavan.Constants;
import ch.pridavan.EL_Updater_Main;
import ch.pridavan.UpdateTask;
import ch.pridavan.UpdaterContext;
import ch.pridavan.info.Firmware_Data;
import ch.pridavan.logging.LogWrapper;

import pridavan.Pridavan_Flash_Unit;
import pridavan.Pridavan_Skyport_Exception;
import pridavan.Functions;
import pridavan.Identifiers;
import pridavan.Skyport_Module;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Skyport_Units_Update_Manager extends SwingWorker <Void, Void>
{
    // The addresses of the Skyport Module BIOS
    private static final String BIOS_LOWER_BOUND = "1A00";
    private static final String BIOS_UPPER_BOUND = "1FFF";
    private static final String BIOS_ADDRESS_OFFSET = "0800"; // Offset removed from the BIOS addresses before they are written

    //The maximum number of retransmissions of the single lines
    private static final int MAX_PAGE_RETRANSMISSIONS = 50;

    // The string which identifies an empty line of the firmware (0x5A5A5A...)
    private static final String EMPTY_FW_LINE = "5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A";
    // The time to wait for Skyport Module response after writing firmware
    private static final int MAX_WAIT_REPLY_TIME = 110;
    //The time to wait for ELC response after writing firmware
    private static final int MAX_ELC_WAIT_REPLY_TIME = 110;

    private static String last_sent_addr = "";
    private static String last_sent_data = "";

    private Pridavan_Flash_Unit unit_to_update;
    private byte microcontroller_to_update;
    private JProgressBar progress_bar;
    private JFrame gui;
    private Serial_Port_Manager serial_manager;
    private List<Firmware_Data> fw_to_write = new ArrayList<>();
    private List<Firmware_Data> bios_to_write = new ArrayList<>();
    private Skyport_Module skyport_bluetooth;
    // The updater context.
    protected UpdaterContext mUpdaterContext;
    // The current progress counter.
    protected int mProgressCounter;

    public Skyport_Units_Update_Manager(UpdaterContext updaterContext, JFrame gui, JProgressBar progress_bar)
    {
        mUpdaterContext = updaterContext;
        this.gui = gui;
        this.progress_bar = progress_bar;
        this.unit_to_update = EL_Updater_Main.skyport_unit_to_update;
        if(EL_Updater_Main.skyport_serial_manager != null)
        {
            this.serial_manager = EL_Updater_Main.skyport_serial_manager;
            this.serial_manager.set_update_in_progress(true);
            this.serial_manager.set_skyport_update_manager(this);
        }
        else
        {
            this.skyport_bluetooth = EL_Updater_Main.skyport_bluetooth;
        }
    }

    public static String bytesToHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes)
        {
            formatter.format("%02x", b);
        }
        return sb.toString();
    }
    /**
     * Downloads the firmware for a Skyport unit from the web or opens it from
     * local disk and stores it in bios_to_write and fw_to_write.
     *
     * @param isLocalPath
     * @param file_name
     * @throws IOException when the file can't be read, so no update starts without firmware
     */
    public void import_unit_firmware_from_website(boolean isLocalPath, String file_name) throws IOException
    {
        String current_line;
        BufferedReader br = null;
        try
        {
            if (isLocalPath)
            {
                InputStream	in = new FileInputStream(new File(file_name));
                br = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            }
            else
            {
                URL url = new URL(Identifiers.PRIDAVAN_SKYPORT_DEVICES_INFO_URL + file_name);
                br = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.ISO_8859_1));
            }


            //The first 5 lines of the file are dummy; the line pattern is like this:
            //       ;EL_SP500TTL_PHANTOM_M_r11.oe
            //       ;ID=9030
            //       ;Revision=11
            for (int i = 0; i < 5; i++)
            {
                br.readLine();
            }

            //And finally we are at the lines with the firmware data.
            while ((current_line = br.readLine()) != null)
            {
                if (current_line.length() > 10) 
                {
                    if (!parse_and_store_firmware_string(current_line))
                    {
                        //TODO how to handle the case when there was an error???
                        System.out.println("There was an error");
                    }
                }
            }
            progress_bar.setMaximum(bios_to_write.size() + fw_to_write.size()); 

        }
        catch (MalformedURLException ex)
        {
            LogWrapper.getLogger(Skyport_Units_Update_Manager.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        catch (IOException ex)
        {
            LogWrapper.getLogger(Skyport_Units_Update_Manager.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } 
        finally
        {
            if (br != null)
            {
                br.close();
            }
        }
    }

    /**
     * Downloads the firmware for a ELC from the web or opens it from
     * local disk and stores it in the list passed by parameter
     * containing all the pages to be written.
     *
     * @param isLocalPath
     * @param file_name
     * @param firmwareBinary
     * @throws IOException when the file can't be read, so no unit is erased without firmware
     */
    public void ELC_import_unit_firmware_from_website(boolean isLocalPath, String file_name, List<Firmware_Data> firmwareBinary) throws IOException
    {
        String current_line;
        BufferedReader br = null;
        try
        {
            if (isLocalPath)
            {
                InputStream	in = new FileInputStream(new File(file_name));
                br = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            }
            else
            {
                URL url = new URL(Identifiers.PRIDAVAN_SKYPORT_DEVICES_INFO_URL + file_name);
                br = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.ISO_8859_1));
            }
            //The first 5 lines of the file are dummy; the first one holds the MCUID, e.g.:
            //Firmware_MCUID51

            for (int i = 0; i < 5; i++)
            {
                current_line = br.readLine();
                if (current_line.contains("MCUID")) 
                {
                    String MC_ID = current_line.split("_")[1];
                    // TODO: make sure that the MCUID from the elx file is matching the microcontroller.
                    Integer.parseInt(MC_ID.substring(5));
                }
                current_line = "";
            }
            //And finally we are at the lines with the firmware data.
            while ((current_line = br.readLine()) != null)
            {
                if (current_line.length() > 10)
                {
                    String line_block0 = current_line;
                    String line_block1 = br.readLine();
                    String line_block2 = br.readLine();
                    String line_block3 = br.readLine();

                    String data_to_test0 = line_block0.substring(11);
                    String data_to_test1 = line_block1.substring(11);
                    String data_to_test2 = line_block2.substring(11);
                    String data_to_test3 = line_block3.substring(11);

                    if (data_to_test0.equals(EMPTY_FW_LINE) && data_to_test1.equals(EMPTY_FW_LINE) && data_to_test2.equals(EMPTY_FW_LINE) && data_to_test3.equals(EMPTY_FW_LINE))
                    {
                        continue;
                    }
                    if (!ELC_parse_and_store_firmware_string(line_block0, firmwareBinary))
                    {
                        //TODO how to handle the case when there was an error???
                        System.out.println("There was an error");
                    }
                    if (!ELC_parse_and_store_firmware_string(line_block1, firmwareBinary))
                    {
                        //TODO how to handle the case when there was an error???
                        System.out.println("There was an error");
                    }
                    if (!ELC_parse_and_store_firmware_string(line_block2, firmwareBinary))
                    {
                        //TODO how to handle the case when there was an error???
                        System.out.println("There was an error");
                    }
                    if (!ELC_parse_and_store_firmware_string(line_block3, firmwareBinary))
                    {
                        //TODO how to handle the case when there was an error???
                        System.out.println("There was an error");
                    }
                }
            }
        }
        catch (MalformedURLException ex)
        {
            LogWrapper.getLogger(Skyport_Units_Update_Manager.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        catch (IOException ex)
        {
            LogWrapper.getLogger(Skyport_Units_Update_Manager.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        finally
        {
            if (br != null)
            {
                br.close();
            }
        }
    }

    /**
     *This method extract from the firmware_line string all the information needed to prepare
     * the array of bytes to send to the Skyport unit. These information are "hidden" inside the
     * firmware_line string as hexadecimal values of a character.
     * This are the operations performed on the original firmware_line string:
     * 
     * ASCII to Hex => STRING to HEX => XOR with EL_xor_key
     * 
     *The line of firmware_line is came prepared with this order:
     *     1 - size of the data line
     *     2 - address
     *     3 - data to write inside the flash memory
     * 
     * 
     * @param firmware_line the line of firmware downloaded from the website
     * @return true if the line has been correctly parsed. False if there is something wrong during the parsing
     */
    private boolean ELC_parse_and_store_firmware_string(String firmware_line, List<Firmware_Data> firmwareBinary)
    {

        String check_line = "";
        String addr_length = "";
        String address_low = "";
        String complete_address = "";
        String address_high = "";
        String address_upper = "";
        String security_char = "";
        String data = "";
        String decoded_data = "";

        Firmware_Data fw_page = new Firmware_Data();
        char [] check_char = new char[1];

        check_line = firmware_line.substring(0,1);
        check_char = check_line.toCharArray();

        //// Compute the address (Hex format of the absolute address) /////////
        int complete_address_int = 0;

        //Check if the line started with the proper character.
        //First we have to retrieve the code of the first character
        int ascii_check = check_char[0];
        // If it doesn't match the string was brocken or it's not a Skyport firmware line
        if (ascii_check != 0x9F)
        {
            return false;
        }

        try
        {
            //Read the size of this line
            addr_length = firmware_line.substring(1, 3);

            //put together the three octets of the address. The bytes in the elx files are already in the correct order (big endian)
            // We can copy and decode them directly like the following
            address_upper = decode(firmware_line.substring(3, 5));
            address_high = decode(firmware_line.substring(5, 7));
            address_low = decode(firmware_line.substring(7, 9));
            security_char = decode(firmware_line.substring(9, 11));

            //and put together the three octets
            complete_address = address_upper + address_high + address_low;
            complete_address_int = Integer.parseInt(complete_address, 16);
            complete_address = Integer.toHexString(complete_address_int);
            //If there are missing zeroes at the start let's pad the number
            if (complete_address.length() < 6)
            {
                if (complete_address_int < 0x10)
                {
                    complete_address = "00000" + complete_address;
                }
                else if (complete_address_int < 0x100)
                {
                    complete_address = "0000" + complete_address;
                }
                else if (complete_address_int < 0x1000)
                {
                    complete_address = "000" + complete_address;
                }
                else if (complete_address_int < 0x10000)
                {
                    complete_address = "00" + complete_address;
                }
                else if (complete_address_int < 0x100000)
                {
                    complete_address = "0" + complete_address;
                }
            }

            ///// Compute the data to write inside the firmware_line.data field /////

            data = firmware_line.substring(11);

            //And decode the data. We have to decode one byte at a time.
            for (int i = 0; i < data.length(); i += 2)
            {
                decoded_data = decoded_data + decode(data.substring(i, i + 2));
            }

            fw_page.setAddress(Hex.decodeHex(complete_address.toCharArray()));
            fw_page.setData(Hex.decodeHex(decoded_data.toCharArray()));

            //////// The decoding and data preparation finished.
            //We just have to store the obtained data into the array list
            firmwareBinary.add(fw_page);
        }
        catch (DecoderException ex)
        {
            LogWrapper.getLogger(Skyport_Units_Update_Manager.class.getName()).log(Level.SEVERE, null, ex);
        }

        return true;
    }
    /**
     *This method extract from the firmware_line string all the information needed to prepare
     * the array of bytes to send to the Skyport unit. These information are "hidden" inside the
     * firmware_line string as hexadecimal values of a character.
     * This are the operations performed on the original firmware_line string:
     * 
     * ASCII to Hex => STRING to HEX => XOR with EL_xor_key
     * 
     *The line of firmware_line is came prepared with this order:
     *     1 - size of the data line
     *     2 - address
     *     3 - security byte
     *     4 - data to write inside the flash memory
     * 
     * The security byte of the firmware_line string is decoded but never used.
     * 
     * @param firmware_line the line of firmware downloaded from the website
     * @return true if the line has been correctly parsed. False if there is something wrong during the parsing
     */
    private boolean parse_and_store_firmware_string(String firmware_line)
    {

        String check_line = "";
        String addr_length = "";
        String address_low = "";
        String complete_address = "";
        String address_high = "";
        String security_char = "";
        String data = "";
        String decoded_data = "";

        Firmware_Data fw_page = new Firmware_Data();
        char [] check_char = new char[1];

        check_line = firmware_line.substring(0,1);
        check_char = check_line.toCharArray();

        //// Compute the address (Hex format of the absolute address) /////////
        int complete_address_int = 0;
        int bios_lower_bound = Integer.parseInt(BIOS_LOWER_BOUND, 16);


        //Check if the line started with the proper character.
        //First we have to retrieve the code of the first character
        int ascii_check = check_char[0];
        // If it doesn't match the string was brocken or it's not a Skyport firmware line
        if (ascii_check != 0x9F)
        {
            return false;
        }

        try
        {
            //Read the size of this line
            addr_length = firmware_line.substring(1, 3);

            //put together the two octets of the address. The bytes in the elx files are already in the correct order (big endian)
            // We can copy and decode them directly like the following
            address_high  = decode(firmware_line.substring(3, 5));
            address_low = decode(firmware_line.substring(5, 7));
            complete_address = address_high + address_low;
            complete_address_int = Integer.parseInt(complete_address, 16);
            complete_address_int = complete_address_int / 2;
            complete_address = Integer.toHexString(complete_address_int);
            //If there are missing zeroes at the start let's pad the number
            if (complete_address.length() < 4)
            {
               if (complete_address_int < 0x10)
                {
                    complete_address = "000" + complete_address;
                }
                else if (complete_address_int < 0x100)
                {
                    complete_address = "00" + complete_address;
                }
                else if (complete_address_int < 0x1000)
                {
                    complete_address = "0" + complete_address;
                } 
            }

            // The security byte is not used

            security_char = decode(firmware_line.substring(7, 9));

            ///// Compute the data to write inside the firmware_line.data field /////

            data = firmware_line.substring(9);

            //And decode the data. We have to decode one byte at a time.
            for (int i = 0; i < data.length(); i += 2)
            {
                decoded_data = decoded_data + decode(data.substring(i, i + 2));
            }

            fw_page.setAddress(Hex.decodeHex(complete_address.toCharArray()));
            fw_page.setData(Hex.decodeHex(decoded_data.toCharArray()));

            //////// The decoding and data preparation finished.
            //We just have to store the obtained data into the array list
            //And so this is where we have to check if we are writing
            //the BIOS or the normal program memory

            if (bios_lower_bound <= complete_address_int)
            {
                //The address belongs to the BIOS
                this.bios_to_write.add(fw_page);
            }
            else
            {
                fw_to_write.add(fw_page);
            }
        }
        catch (DecoderException ex)
        {
            LogWrapper.getLogger(Skyport_Units_Update_Manager.class.getName()).log(Level.SEVERE, null, ex);
        }

        return true;
    }
    /**
     * Decodes the input parameter (encoded) by XOR-ing it with EL_xor_key string.
     * Performs: (string to Long),(XOR),(Long to string)
     *
     * @param encoded the string to decode
     */
    private String decode( String encoded)
    {
        long temp_decoded = Long.parseLong(encoded, 16) ^ Long.parseLong(EL_commands.EL_xor_key.replace("$", ""), 16);
        String result;

        if(temp_decoded == 0 || temp_decoded < 0x10)
        {
            result = "0" + Long.toHexString(temp_decoded);
        }
        else
        {
            result = Long.toHexString(temp_decoded);
        }

        return result;

    }
    /**
     * Encodes the input parameter (clear) by XOR-ing it with EL_xor_key string.
     * Performs: (string to Long),(XOR),(Long to string)
     *
     * @param clear the string to encode
     */
    private String encode(String clear) 
    {
        long temp_encoded = Long.parseLong(clear, 16) ^ Long.parseLong(EL_commands.EL_xor_key.replace("$", ""), 16);
        String result;

        if(temp_encoded == 0 || temp_encoded < 0x10) 
        {
            result = "0" + Long.toHexString(temp_encoded);
        } 
        else 
        {
            result = Long.toHexString(temp_encoded);
        }

        return result;
    }

    public void ELC_update_firmware_procedure(String microcontroller, List<Firmware_Data> firmware) throws InterruptedException 
    {
        try
        {
            gui.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            String encoded_data = "";
            int counter = 0;
            int fill_buffer = 0;
            String to_send = "";
            // build the base command dedicated to the Pridavan Series Commands which is sent at the end of each burst
            String command_write_buffer = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_w_command + microcontroller;
            while (counter < firmware.size())
            {
                int page_retransmissions = 0;
                boolean send_next_page = false;
                //Prepare the fill buffer command
                String command_fill_buffer = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_fill_buffer_Command + microcontroller;
                if(fill_buffer < 4) //4 pages are loaded into the buffer before each write, so we still have to fill up the buffer
                {
                    fill_buffer++;
        
                    Firmware_Data aux_fw = firmware.get(counter);
                    counter++;
                    //retrieve the memory address
                    String aux_address = Hex.encodeHexString(aux_fw.getAddress());
                    String aux_data = Hex.encodeHexString(aux_fw.getData());

                    String low_addr = encode(aux_address.substring(4)); 
                    String high_addr = encode(aux_address.substring(2, 4));
                    String upper_addr = encode(aux_address.substring(0, 2));
                    //And put together the three address bytes
                    to_send = to_send + low_addr + high_addr + upper_addr;
                    //copy them inside the fill buffer command
                    command_fill_buffer = command_fill_buffer + low_addr + high_addr + upper_addr;

                    //And encode the data. We have to encode one byte at a time.
                    for (int i = 0; i < aux_data.length(); i+=2)
                    {
                        encoded_data = encoded_data + encode(aux_data.substring(i, i+2));
                    }
                    // Now we have to build the complete buffer of data to send (address + data) to the unit
                    to_send = to_send + encoded_data;
                    //Let's add the data as well to the fill buffer command
                    command_fill_buffer = command_fill_buffer + encoded_data;
                    //Save the last sent address to verify the write was successfull
                    last_sent_addr = low_addr + high_addr + upper_addr;
                    last_sent_data = encoded_data;
                    //Before sending we have to translate the hex string to a byte array
                    byte[] data_to_send = Functions.hexStringToByteArray(to_send);
                    //Clean the auxiliary strings so they are ready for the next page
                    to_send = "";
                    encoded_data = "";
                    //Now let's remove the $ symbol from the command
                    command_fill_buffer = command_fill_buffer.replace("$", "");
                    //Now we can send the fill buffer command
                    mUpdaterContext.mUpdaterUtil.sleep(Constants.SLEEP_BEFORE_WRITE);
                    if(this.serial_manager != null)
                    {
                        // Serial_manager generated the string command from the byte
                        serial_manager.build_and_send_command(command_fill_buffer);
                        send_next_page = serial_manager.wait_and_verify_transmission(MAX_ELC_WAIT_REPLY_TIME, last_sent_addr, last_sent_data);
                    }
                    else
                    {
                        try 
                        {
                            byte [] answer_from_unit = skyport_bluetooth.send_firmware_page_block(this.unit_to_update, data_to_send, this.microcontroller_to_update);
                            // We have to rebuild the string to verify it 
                            send_next_page = verify_last_transmission(answer_from_unit);
                        } 
                        catch (Pridavan_Skyport_Exception ex)
                        {
                        }
                    }
                    EventQueue.invokeLater(() -> {
                        progress_bar.setValue(++mProgressCounter);
                    });
                    while (!send_next_page)
                    {
                        page_retransmissions++;
                        if(page_retransmissions > Skyport_Units_Update_Manager.MAX_PAGE_RETRANSMISSIONS)
                        {
                            JOptionPane.showMessageDialog(null, "ERROR UPDATING THE FIRMWARE, data error");	
                            System.exit(0); //And finally let's end the program.
                        }
                        //The page was not confirmed, let's retransmit it
                        mUpdaterContext.mUpdaterUtil.sleep(Constants.SLEEP_BEFORE_WRITE);
                        if(this.serial_manager != null)
                        {
                            serial_manager.build_and_send_command(command_fill_buffer);
                            send_next_page = serial_manager.wait_and_verify_transmission(MAX_ELC_WAIT_REPLY_TIME, last_sent_addr, last_sent_data);
                        }
                        else
                        {
                            try 
                            {
                                byte [] answer_from_unit = skyport_bluetooth.send_firmware_page_block(this.unit_to_update, data_to_send, this.microcontroller_to_update);
                                // We have to rebuild the string to verify it 
                                send_next_page = verify_last_transmission(answer_from_unit);
                            } 
                            catch (Pridavan_Skyport_Exception ex)
                            {
                            }
                        }
                    }
                }
                else
                {
                    //Time to write the buffer into the flash
                    fill_buffer = 0;
                    mUpdaterContext.mUpdaterUtil.sleep(Constants.SLEEP_BEFORE_WRITE);
                    if(this.serial_manager != null)
                    {
                        serial_manager.build_and_send_command(command_write_buffer);
                        send_next_page = serial_manager.wait_and_verify_last_write(MAX_ELC_WAIT_REPLY_TIME, command_write_buffer.substring(2).replace("$", ""));
                    }
                    else
                    {
                        try 
                        {
                            byte[] write_memory_result = skyport_bluetooth.ELC_send_write_memory_block_command(this.unit_to_update, this.microcontroller_to_update);
                            // We have to rebuild the string to verify it 
                            send_next_page = write_memory_result[8] == this.microcontroller_to_update ;
                        } 
                        catch (Pridavan_Skyport_Exception ex)
                        {
                        }
                    }
                    while (!send_next_page)
                    {
                        page_retransmissions++;
                        if(page_retransmissions >= Skyport_Units_Update_Manager.MAX_PAGE_RETRANSMISSIONS)
                        {
                            JOptionPane.showMessageDialog(null, "ERROR UPDATING THE FIRMWARE, write error");		
                            System.exit(0); //And finally let's end the program.
                        }
                        mUpdaterContext.mUpdaterUtil.sleep(Constants.SLEEP_BEFORE_WRITE);
                        if(serial_manager != null)
                        {
                            serial_manager.build_and_send_command(command_write_buffer);
                            send_next_page = serial_manager.wait_and_verify_last_write(MAX_ELC_WAIT_REPLY_TIME, command_write_buffer.substring(2).replace("$", ""));
                        }
                        else
                        {
                            try 
                            {
                                byte[] write_memory_result = skyport_bluetooth.ELC_send_write_memory_block_command(this.unit_to_update, this.microcontroller_to_update);
                                // We have to rebuild the string to verify it 
                                send_next_page = write_memory_result[8] == this.microcontroller_to_update ;
                            } 
                            catch (Pridavan_Skyport_Exception ex)
                            {
                            }
                        }
                    }
                }
            }
            // All the firmware was sent to the unit.
            // Let's send the closing procedure by sending the write command again.
            if(serial_manager != null)
            {
                serial_manager.wait_timer(200);
                serial_manager.build_and_send_command(command_write_buffer);
                serial_manager.wait_timer(MAX_ELC_WAIT_REPLY_TIME);
                serial_manager.build_and_send_command(command_write_buffer);
                serial_manager.wait_timer(MAX_ELC_WAIT_REPLY_TIME);
                serial_manager.build_and_send_command(command_write_buffer);
                serial_manager.wait_timer(MAX_ELC_WAIT_REPLY_TIME);
                serial_manager.build_and_send_command(command_write_buffer);
                serial_manager.wait_timer(MAX_ELC_WAIT_REPLY_TIME);
                serial_manager.wait_timer(200);
                //After sending the last pack of commands it's time to restart the unit
                String restartCommand = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_Restart_Unit + microcontroller;
                serial_manager.build_and_send_command(restartCommand);
            }
            else
            {
                Thread.sleep(200);
                try 
                {
                    byte[] write_memory_result = skyport_bluetooth.ELC_send_write_memory_block_command(this.unit_to_update, this.microcontroller_to_update);
                    Thread.sleep(MAX_ELC_WAIT_REPLY_TIME);
                    write_memory_result = skyport_bluetooth.ELC_send_write_memory_block_command(this.unit_to_update, this.microcontroller_to_update);
                    Thread.sleep(MAX_ELC_WAIT_REPLY_TIME);
                    write_memory_result = skyport_bluetooth.ELC_send_write_memory_block_command(this.unit_to_update, this.microcontroller_to_update);
                    Thread.sleep(MAX_ELC_WAIT_REPLY_TIME);
                    write_memory_result = skyport_bluetooth.ELC_send_write_memory_block_command(this.unit_to_update, this.microcontroller_to_update);
                    Thread.sleep(MAX_ELC_WAIT_REPLY_TIME);
                } 
                catch (Pridavan_Skyport_Exception ex)
                {
                }
                Thread.sleep(200);
                this.skyport_bluetooth.restart_unit(this.unit_to_update, this.microcontroller_to_update);
            } 
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(null, "ERROR UPDATING THE FIRMWARE, unknown error");		
            System.exit(0); //And finally let's end the program.
        }
    }
    // Receive the proper array and convert it as a hex format to compare
    // the content of the returned value
    private boolean verify_last_transmission_2nd_generation(byte[] reply_from_unit)
    {
        boolean isValidated = false;
        // before to do the comparison we have to readjust the data to remove the commands and the MSG
        String data_as_string = bytesToHexString(reply_from_unit);
        if (data_as_string.length() >= 50)
        {
            String address = data_as_string.substring(14, 18);
            String data = data_as_string.substring(18, 50);
            //After checking if the length of the received data is 32 we verify that we got the right reply.
            isValidated = last_sent_addr.equals(address) && last_sent_data.equals(data);
        }
        return isValidated;
    }

    // Receive the proper array and convert it as a hex format to compare
    // the content of the returned value
    private boolean verify_last_transmission(byte[] reply_from_unit)
    {
        boolean isValidated = false;
        // before to do the comparison we have to readjust the data to remove the commands and the MSG
        String data_as_string = bytesToHexString(reply_from_unit);
        if (data_as_string.length() >= 56)
        {
            String address = data_as_string.substring(18, 24);
            String data = data_as_string.substring(24, 56);
            //After checking if the length of the received data is 32 we verify that we got the right reply.
            isValidated = last_sent_addr.equals(address) && last_sent_data.equals(data);
        }
        return isValidated;
    }

    public void update_firmware_procedure(boolean is_bios_update) throws InterruptedException 
    {
        try
        {
            this.gui.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            /* Let's start preparing the write command. This is still an empty command */
            String aux_address = "";
            String aux_data = "";
            /* This is the base command which holds the Skyport Serial command to program memory */
            String command_to_send = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_w_command;
            /* This is the command to update the BIOS */
            String update_bios_command = "";
            /* This is the new command sent to the unit to complete the BIOS write */
            String update_completed = "";
            /* Two type of messages to send depending on what is connected */
            String sp_bluetooth_data = "";
            byte [] sp_bluetooth_data_to_send = new byte[0];
            byte [] answer_from_unit = new byte[0];


            String encoded_data = "";
            boolean send_next_page = true;

            List<Firmware_Data> firmware = new ArrayList<>();

            int aux_address_as_int = 0;
            int address_to_write = 0;
            int page_retransmissions = 0;
            int bios_address_offset = Integer.parseInt(Skyport_Units_Update_Manager.BIOS_ADDRESS_OFFSET, 16);

            if(is_bios_update)
            {
                firmware = bios_to_write;
            }
            else
            {
                firmware = fw_to_write;
            }


            for(Firmware_Data aux_fw : firmware)
            {
                //retrieve the memory address
                aux_address = Hex.encodeHexString(aux_fw.getAddress());
                aux_data = Hex.encodeHexString(aux_fw.getData());

                // If bios update remove the hex offset from the address.
                aux_address_as_int = Integer.parseInt(aux_address, 16);

                if(is_bios_update)
                {
                    address_to_write = aux_address_as_int - bios_address_offset;
                    aux_address = Integer.toHexString(address_to_write);
                }

                String low_addr = encode(aux_address.substring(2));
                String high_addr = encode(aux_address.substring(0, 2));
                //And put together the two address bytes
                command_to_send = command_to_send + low_addr + high_addr;
                sp_bluetooth_data = sp_bluetooth_data + low_addr + high_addr;

                //And encode the data. We have to encode one byte at a time.
                for (int i = 0; i < aux_data.length(); i+=2)
                {
                    encoded_data = encoded_data + encode(aux_data.substring(i, i+2));
                }
                // Now we have to build the complete buffer of data to send (address + data) to the unit
                command_to_send = command_to_send + encoded_data;
                sp_bluetooth_data = sp_bluetooth_data + encoded_data;

                //Save the last sent address to verify the write was successfull
                last_sent_addr = low_addr + high_addr;
                last_sent_data = encoded_data;
                //Clean the auxiliary string so it's ready for the next page
                encoded_data = "";

                //Now let's remove the $ symbol from the command
                command_to_send = command_to_send.replace("$", "");

                sp_bluetooth_data_to_send = (Functions.hexStringToByteArray(sp_bluetooth_data));
                //Clean the auxiliary string so it's ready for the next page
                sp_bluetooth_data = "";
                if(this.serial_manager != null)
                {
                    //Let's send the string command to the unit
                    serial_manager.build_and_send_command(command_to_send);
                    send_next_page = serial_manager.wait_and_verify_transmission(MAX_WAIT_REPLY_TIME, last_sent_addr, last_sent_data);
                }
                else
                {
                    try 
                    {
                        answer_from_unit = skyport_bluetooth.write_program_memory_2nd_generation(unit_to_update, sp_bluetooth_data_to_send);
                        send_next_page = verify_last_transmission_2nd_generation(answer_from_unit);
                    } 
                    catch (Pridavan_Skyport_Exception ex) 
                    {
                    }
                }
                // Increase the progress bar counter
                progress_bar.setValue(progress_bar.getValue() + 1);
                // Retransmit the page until the unit confirms it
                while (!send_next_page)
                {
                    page_retransmissions++;
                    if(page_retransmissions >= Skyport_Units_Update_Manager.MAX_PAGE_RETRANSMISSIONS)
                    {
                        JOptionPane.showMessageDialog(null, "ERROR UPDATING THE FIRMWARE");		
                        System.exit(0); //And finally let's end the program.
                    }
                    if(this.serial_manager != null)
                    {
                        serial_manager.build_and_send_command(command_to_send);
                        send_next_page = serial_manager.wait_and_verify_transmission(MAX_WAIT_REPLY_TIME, last_sent_addr, last_sent_data);
                    }
                    else
                    {
                        try 
                        {
                            answer_from_unit = skyport_bluetooth.write_program_memory_2nd_generation(unit_to_update, sp_bluetooth_data_to_send);
                            send_next_page = verify_last_transmission_2nd_generation(answer_from_unit);
                        } 
                        catch (Pridavan_Skyport_Exception ex) 
                        {
                        }
                    }
                }
                //Reset the retransmission counter
                page_retransmissions = 0;
                send_next_page = false;
                //Clean the auxiliary strings so they are ready for the next page
                command_to_send = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_w_command;

            }
            // All the firmware was sent to the unit.

            // If the BIOS was updated we have to send the new command
            if(this.serial_manager != null)
            {
                this.serial_manager.wait_timer(200);
            }
            else
            {
                Thread.sleep(200); //If it is a BT update we have to wait anyway before to send the next command string
            }

            if(is_bios_update)
            {
                if(this.serial_manager != null)
                { 
                    update_bios_command = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_update_bios + EL_commands.EL_start_update_bios + "00";
                    this.serial_manager.build_and_send_command(update_bios_command);
                }
                else //BT connexion
                {
                    try 
                    {
                        // The COMMAND_ID to start the BIOS update procedure is 1
                        answer_from_unit = skyport_bluetooth.start_bios_update_routine_2nd_generation(unit_to_update, (byte)0x01);
                    } 
                    catch (Pridavan_Skyport_Exception ex) 
                    {
                    }
                }
            }
            else //When we finish to save the regular firmware, we have to send the update completed message back to the unit
            {
                // if the connexion type is USB
                if(this.serial_manager != null)
                {
                    update_completed = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_update_bios + EL_commands.EL_update_completed + "00";
                    this.serial_manager.build_and_send_command(update_completed);
                }
                else //BT connexion
                {
                    try 
                    {
                        // The COMMAND_ID 2 signals that the update is completed
                        answer_from_unit = skyport_bluetooth.start_bios_update_routine_2nd_generation(unit_to_update, (byte)0x02);
                    } 
                    catch (Pridavan_Skyport_Exception ex)
                    {
                    }
                }  
            }
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(null, "ERROR UPDATING THE FIRMWARE, unknown error");	
            //And finally let's end the program.
            System.exit(0);
        }
       
    }

    @Override
    protected Void doInBackground() throws Exception {
        return doUpdate(false, null);
    }

    /**
     * Performs Firmware upgrade.
     * @param isLocalPath
     * @param localPath
     * @return
     * @throws Exception
     */
    public Void doUpdate(boolean isLocalPath, String localPath) throws Exception
    {
        switch(this.unit_to_update.getGeneration())
        {
            case 0:
                //First load the firmware file and write the BIOS part into BIOS memory
                this.import_unit_firmware_from_website(isLocalPath, isLocalPath?localPath:EL_Updater_Main.new_firmware.getFile_name());
                update_firmware_procedure(true); // Write BIOS
                if(this.serial_manager != null)
                {
                    this.serial_manager.wait_timer(3000);
                }
                else
                {
                    Thread.sleep(3000);
                }
                //Now we write the regular firmware
                update_firmware_procedure(false);
                break;
            case 1: //ELC unit
                int progressMax = 0;

                if(isLocalPath) {
                    mUpdaterContext.mUpdateTaskQueue.clear();
                    if(localPath.contains("slave")) {
                        EL_Updater_Main.skyport_unit_to_update.setELC_update_slave(true);
                        mUpdaterContext.mUpdateTaskQueue.add(new UpdateTask((byte) Constants.FIRMWARE_SLAVE, Constants.MICROCONTROLLER_SLAVE, localPath));

                    }

                    if(localPath.contains("master")) {
                        EL_Updater_Main.skyport_unit_to_update.setELC_update_master(true);
                        mUpdaterContext.mUpdateTaskQueue.add(new UpdateTask((byte) Constants.FIRMWARE_MASTER, Constants.MICROCONTROLLER_MASTER, localPath));
                    }
                }

                for(UpdateTask taskToDo : mUpdaterContext.mUpdateTaskQueue) {
                    this.ELC_import_unit_firmware_from_website(isLocalPath, taskToDo.mFilePath, taskToDo.mFirmwareBinary);
                    progressMax = progressMax + taskToDo.mFirmwareBinary.size();
                }

                // For all the microcontrollers to update we have to erase them. Maximum 50 tries.
                for(UpdateTask taskToDo : mUpdaterContext.mUpdateTaskQueue) {
                    EL_Updater_Main.elc_erased = false;
                    this.microcontroller_to_update = taskToDo.mMicrocontrollerType;
                    int count = 0;
                    while (!EL_Updater_Main.elc_erased && count < 50) {
                        this.ELC_erase_unit(taskToDo.mMicrocontroller);
                        Thread.sleep(500);
                        count++;
                    }

                }

                //Now we write the firmware of each microcontroller
                int sleep = 15_000;

                mProgressCounter = 0;
                progress_bar.setMaximum(progressMax);

                while (!mUpdaterContext.mUpdateTaskQueue.isEmpty()) {
                    UpdateTask task = mUpdaterContext.mUpdateTaskQueue.removeFirst();
                    this.microcontroller_to_update = task.mMicrocontrollerType;
                    // TODO: add check for intermediate eraser which fail (Skyport has to be restart)
                    this.ELC_update_firmware_procedure(task.mMicrocontroller, task.mFirmwareBinary);
                    Thread.sleep(sleep);
                    sleep = 1_000;
                }

                break;
        }
        this.gui.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        return null;
    }
   /**
    * Read the firmware inside the unit and pack it in a
    * single elx file.
    */
    public void ELC_read_firmware() 
    {
        byte [] address = new byte[3];
        long numeric_current_address = Long.parseLong("06000", 16);
        long numeric_end_address = Long.parseLong("1FFFF", 16);
        // The numer of loops is the number of pages to be read 
        int progress_bar_max = (int)((numeric_end_address - numeric_current_address)/16);
        progress_bar.setMaximum(progress_bar_max);

        JFileChooser location = new JFileChooser();

        String header = ";Lumora Firmware_MCUID0\n;(c) Lumora Lighting 2014-2021\n;elfirmware_elc_series_master_r" + this.unit_to_update.getMaster_fw_rev() + ".elx\n;ID=50,51\n;Revision= "+ this.unit_to_update.getMaster_fw_rev() + "\n";
        
        File firmware = new File("elfirmware_elc_series_master_r" + this.unit_to_update.getMaster_fw_rev() + ".elx");
        location.setSelectedFile(firmware);

        if (location.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
        {
            try (Writer wr = new OutputStreamWriter(new FileOutputStream(location.getSelectedFile()),
                        StandardCharsets.ISO_8859_1))
            {
                        //Write the header data inside the elx file
                wr.write(header);

                int page_retransmissions = 0;
                while(numeric_current_address <= numeric_end_address)
                {
                    long page_address = numeric_current_address;
                    long crypted_numeric_current_address = numeric_current_address ^ Long.parseLong("A5A5A5", 16);
                    String current_address_string = Long.toHexString(crypted_numeric_current_address);
                    byte[] current_address = Functions.hexStringToByteArray(current_address_string);
                    if(this.serial_manager != null)
                    {
                        byte [] payload = this.serial_manager.read_firmware_page(this.unit_to_update.getSkyport_id(), current_address_string);
                        if(payload != null)
                        {
                            wr.write(0x9F);
                            wr.write("B4" + current_address_string.toUpperCase() + "A5" + bytesToHexString(payload).toUpperCase() + "\n");
                            numeric_current_address = numeric_current_address + 0x10;
                        }
                    }
                    else
                    {
                        try 
                        {
                            byte [] data_read = this.skyport_bluetooth.read_firmware_page(unit_to_update, current_address[2], current_address[1], current_address[0]);
                            byte[] reverse_address = Arrays.copyOfRange(data_read, 9, 12);
                            address[0] = reverse_address[2];
                            address[1] = reverse_address[1];
                            address[2] = reverse_address[0];
                            byte []payload = Arrays.copyOfRange(data_read, 12, 28);

                            wr.write(0x9F);
                            wr.write("B4" + bytesToHexString(address).toUpperCase() + "A5" +bytesToHexString(payload).toUpperCase() + "\n");
                            numeric_current_address = numeric_current_address + 0x10;
                        } 
                        catch (Pridavan_Skyport_Exception ex)
                        {
                        } 
                        catch(InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("The firmware read was interrupted");
                        }
                    }
                    progress_bar.setValue(progress_bar.getValue() + 1);
                    //A page that the unit does not send is asked for again, up to the same limit as a written line
                    if(numeric_current_address != page_address)
                    {
                        page_retransmissions = 0;
                    }
                    else if(++page_retransmissions >= Skyport_Units_Update_Manager.MAX_PAGE_RETRANSMISSIONS)
                    {
                        throw new IOException("The unit did not send the firmware page at " + Long.toHexString(page_address));
                    }
                }
            } 
            catch (IOException e)
            {
                throw new UncheckedIOException(e.getMessage(), e);
            }
        }
    }
    private byte [] read_firmware_page(byte [] address_to_read)
    {
        byte [] unit_address = Functions.hexStringToByteArray(this.unit_to_update.getSkyport_id());
        byte[] to_send = new byte[]{(byte) 0xAA ,(byte) 0xFA , unit_address[0],unit_address[1],unit_address[2],(byte) 0x2E,(byte)0x72,(byte)0x00,address_to_read[2] ,address_to_read[1],address_to_read[0]};
        byte [] read_page = new byte[0];
        try
        {
            read_page = this.skyport_bluetooth.send_custom_command(unit_to_update, to_send);
        }
        catch (InterruptedException | Pridavan_Skyport_Exception e)
        {
        } catch (Exception e) {
            throw e;
        }

        return read_page;
    }

    public void ELC_restart_unit()
    {
        String restartCommand = "";
        if(serial_manager != null)
        {
            //The unit has two MCUs so we send the restart command to both of them
            serial_manager.wait_timer(200);
            //Restart the first MC (00)
            restartCommand = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_Restart_Unit + Constants.MICROCONTROLLER_MASTER;
            serial_manager.build_and_send_command(restartCommand);
            serial_manager.wait_timer(200);
            //Restart the second MC (01)
            restartCommand = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_Restart_Unit + Constants.MICROCONTROLLER_SLAVE;
            serial_manager.build_and_send_command(restartCommand);
        }
        else if (skyport_bluetooth != null)
        {
            try 
            {
                Thread.sleep(200);
                //Restart Master
                skyport_bluetooth.restart_unit(this.unit_to_update, (byte) Constants.FIRMWARE_MASTER);
                Thread.sleep(200);
                //Restart Slave
                skyport_bluetooth.restart_unit(this.unit_to_update, (byte) Constants.FIRMWARE_SLAVE);
            } 
            catch (InterruptedException e)
            {
            }
        }
    }
    /**
     *Send the ERASE command to the unit.
     * @param microcontroller A two character representation of the microcontroller to erase. "00" for the Master
     * "01" for the Slave
     */
    public void ELC_erase_unit(String microcontroller)
    {
        if(this.serial_manager != null)
        {
            String command_erase = EL_commands.EL_Conf_Unit_single + unit_to_update.getSkyport_id() + EL_commands.EL_write_memory + EL_commands.EL_a_command + microcontroller;
            serial_manager.build_and_send_command(command_erase);
        }
        else if (this.skyport_bluetooth != null)
        {
            byte [] erase_result = new byte[Skyport_Module.BUFFER_SIZE];
            try 
            {
                switch(microcontroller)
                {
                    case Constants.MICROCONTROLLER_MASTER:
                        erase_result = skyport_bluetooth.send_erase_firmware(EL_Updater_Main.skyport_unit_to_update, (byte) 0x00);
                        // Save the result inside a public static variable
                        if(erase_result[7] == (byte)0x61 && erase_result[8] == (byte)0x00)
                        {
                            EL_Updater_Main.elc_erased = true;
                            }
                        break;
                    case Constants.MICROCONTROLLER_SLAVE:
                        erase_result = skyport_bluetooth.send_erase_firmware(EL_Updater_Main.skyport_unit_to_update, (byte) 0x01);
                        // Save the result inside a public static variable
                        if(erase_result[7] == (byte)0x61 && erase_result[8] == (byte)0x01)
                        {
                            EL_Updater_Main.elc_erased = true;
                        }
                        break;
                }
            }
            catch (InterruptedException | Pridavan_Skyport_Exception ex) 
            {
            }
        }
    }

    @Override
    protected void done()
    {
        super.done();
        progress_bar.setValue(0);
        try
        {
            get();
        }
        catch (InterruptedException | ExecutionException ex)
        {
            LogWrapper.getLogger(Skyport_Units_Update_Manager.class.getName()).log(Level.SEVERE, null, ex);
            this.gui.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            JOptionPane.showMessageDialog(null, "ERROR UPDATING THE FIRMWARE: " + (ex.getCause() != null ? ex.getCause() : ex).getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(null,"The firmware of your Lumora unit is up to date.", EL_Updater_Main.labels.getString("window_title_update_ok"), JOptionPane.INFORMATION_MESSAGE, new ImageIcon(Thread.currentThread().getContextClassLoader().getResource("img/ok.png")));
        System.exit(0);
    }
}
