package com.dratevia.projectblu;

import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Sends one command map to another device. Execute runs on the caller's thread: MyMethods.SendResponse
 * writes the map as one UTF-8 JSON object to a fresh socket and closes it, and reports failures as
 * "error" broadcasts. The command name is read from the map's "command" entry, which every caller
 * sets to the same text as the first argument.
 */
public class SendCommand {

    String ip_Address;
    int port;
    HashMap<String,Object> message;
    LocalBroadcastManager localBroadcastManager;

    public SendCommand(String command,String ip_Address,int port,HashMap<String,Object> message,LocalBroadcastManager localBroadcastManager){
        this.ip_Address=ip_Address;
        this.port=port;
        this.message=message;
        this.localBroadcastManager=localBroadcastManager;
    }

    public void Execute(){
        MyMethods.SendResponse(ip_Address,port,message,localBroadcastManager);
    }
}
