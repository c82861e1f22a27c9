/*
 * Application subclass with no behavior of its own that holds static, process-wide state:
 * file-extension lists, the peer's address, port and MAC, connection flags, screen metrics and two
 * info maps. Other classes read and write these fields directly, so values last only as long as
 * the process.
 */
package com.dratevia.projectblu;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidApplication extends Application{
    public static ArrayList<String> audio_Extensions=new ArrayList<>();
    public static ArrayList<String> image_Extensions=new ArrayList<>();
    public static ArrayList<String> video_Extensions=new ArrayList<>();
    public static ArrayList<String> document_Extensions=new ArrayList<>();

    public static String server_Ip_Address;
    public static String server_Port;
    public static String server_Mac_Address;
    /**
     * Set by RecieveCommand.IsSameDevice from the first incoming MAC address; while it holds a
     * value, requests carrying a different address are refused.
     */
    public static String mac_address_of_connected_device;


    public static String save_Directory;
    public static String os_Name;
    public static int server_Socket_Port;
    public static float scale;
    public static boolean connecting=false;
    public static boolean connected=false;
    /**
     * Filled by RecieveCommand.Connection_Initiation_Response with the server's info map; null
     * until then.
     */
    public static HashMap<String,Object> info;

    public static int screen_width_in_dp;
    public static int screen_height_in_dp;

    public static HashMap<String,Object> info_2=new HashMap<String,Object>();
}
