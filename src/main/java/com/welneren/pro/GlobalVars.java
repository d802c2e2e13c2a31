/*
 * Holds app-wide constants: string keys used to name intent extras, integer codes used as activity
 * request and result codes, and a helper that tells whether a string parses as an int.
 */
package com.welneren.pro;

public class GlobalVars {

    /**
     * Key values are the decimal strings "0" to "21", all different, so no two keys collide inside
     * one Intent, even where names look alike, such as str_DESTINATION_IP and str_DestinationIP.
     */
    public static final String str_DESTINATION_IP = "0";

    public static final String str_OPENSAVEFLAG = "1";
    public static final String str_REQUESTED_FILE = "2";
    public static final String str_FILENAME = "3";
    public static final String str_DestinationIP = "4";
    public static final String str_LocalDirectory = "5";

    public static final String str_COMPUTER_DIRS = "6";
    public static final String str_COMPUTER_PATHS = "7";
    public static final String str_COMPUTER_BACK = "8";
    public static final String str_ADMIN_LOGIN = "9";
    public static final String str_REMOTE_LOGIN = "10";
    public static final String str_LOGIN_REQUEST = "11";
    public static final String str_TITLE = "12";
    public static final String str_FAVORITTITLE = "13";
    public static final String str_LAN_CLIENT_EDIT_MODE = "14";
    public static final String str_LAN_USERNAME = "15";
    public static final String str_LAN_PASSWORD = "16";
    public static final String str_LAN_ANONYMOUS = "17";
    public static final String str_CURRENT_PLAYLIST = "18";
    public static final String str_AUTO_PLAY = "19";
    public static final String str_LAN_CLIENT = "20";
    public static final String str_COMP_NAVIGATION = "21";

    public static final String LanSettingsKey = "lan_runstartup";


    /**
     * Boxed Integer values 0 to 21. They unbox when passed to startActivityForResult or setResult,
     * or when compared with an int code using ==, as LanFilesBrowserActivity does.
     */
    public static final Integer FLAG_MYCOMPUTER = 0;
    public static final Integer int_NOTIFICATION_ID = 1;
    public static final Integer int_OPEN = 2;
    public static final Integer int_SAVE = 3;
    public static final Integer int_LOGIN_SUCCESS = 4;
    public static final Integer int_LOGIN_FAILED = 5;
    public static final Integer int_LOGIN_REQUEST = 6;
    public static final Integer int_REMOTE_LOGIN_REQUEST = 7;
    public static final Integer int_FAVORITDIALOG = 8;
    public static final Integer int_FAVORITDIALOG_OK = 9;
    public static final Integer int_FAVORITDIALOG_CANCEL = 10;
    public static final Integer int_SEND_TO_COMPUTER = 11;
    public static final Integer int_RESOLVE_CONNECTION_REQUEST_CODE = 12;
    public static final Integer int_LAN_EDIT_CLIENT = 13;
    public static final Integer int_CURRENT_PLAYLIST = 14;
    public static final Integer int_NEW_LAN_SERVER_SUCCESS = 15;
    public static final  Integer int_NEW_LAN_SERVER_FAILED = 16;
    public static final Integer int_LAN_REQUEST_CODE = 17;
    public static final Integer int_LAN_DELETE_CLIENT = 18;
    public static final Integer int_SELECTED_FILE = 19;
    public static final Integer int_SELECT_FILE = 20;
    public static final Integer int_ADD_PLAYLIST_ITEMS = 21;


    /**
     * Returns true only when Integer.valueOf accepts the whole text: "42" and "-7" pass, while
     * "4.2", "", null and "2147483648" (past Integer.MAX_VALUE) fail. Each failure prints a stack
     * trace.
     */
    public static boolean TryParse(String text)
    {
        try
        {
            // The parsed value is discarded; only whether parsing throws matters.
            Integer.valueOf(text);
            return  true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

}
