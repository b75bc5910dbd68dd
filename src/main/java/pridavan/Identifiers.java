package pridavan;

/**
 * Addresses of the update website.
 */
public class Identifiers {

    public static final String PRIDAVAN_USB_DEVICES_URL = "http://www.pridavan.com/updater/usb/";
    public static final String PRIDAVAN_SKYPORT_DEVICES_INFO_URL = "http://www.pridavan.com/updater/skyport/";
    public static final String UPDATER_NEWS_URL = "http://www.pridavan.com/updater/el_updater_news.txt";
    public static final String USB_FIRMWARE_NEWS_FILE_URL = PRIDAVAN_USB_DEVICES_URL + "firmware_news.txt";
    public static final String SKYPORT_FIRMWARE_NEWS_FILE_URL = PRIDAVAN_SKYPORT_DEVICES_INFO_URL + "firmware_skyport_news.txt";
}
