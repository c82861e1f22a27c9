/*
 * Handles one incoming peer connection: the constructor starts a background thread that reads a
 * single JSON line from the socket, dispatches on its command field, then closes the socket.
 * Replies go out through new SendCommand objects addressed to the ip_Address and port the peer put
 * in its message, and results and progress reach the UI as local broadcasts. Handlers share the
 * parsed message and its fields stored on the instance, and they read or write static state in
 * OurService and AndroidApplication, notably the MAC address of the one peer allowed to talk to
 * this device. Send_File streams the requested file over a second, outgoing socket.
 */
package com.dratevia.projectblu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RecieveCommand
{
    Socket socket;
    DataInputStream dataInputStream;
    BufferedReader dataFromClient;
    LocalBroadcastManager localBroadcastManager;

    /**
     * The parsed request, set by ProcessSocketData before any handler runs; the handlers read
     * further keys from it.
     */
    JSONObject jsonObject;
    String clientData;

    /**
     * Copied from the request; command is also echoed back in the busy replies from IsSameDevice
     * and Is_Sending_Data.
     */
    String command,success;
    /**
     * The sender's MAC address, plus the address and port where it expects replies. Replies pass
     * incoming_Port to Integer.parseInt, so a missing or non-numeric port throws
     * NumberFormatException, which ProcessSocketData catches.
     */
    String incoming_Mac_Address,incoming_Ip_Address, incoming_Port;

    SendCommand sendCommand;

    /**
     * Returns at once; the new thread then owns the socket and closes it when the request has been
     * handled.
     */
    public RecieveCommand(Socket socket, LocalBroadcastManager localBroadcastManager){
        this.socket=socket;
        this.localBroadcastManager=localBroadcastManager;

        Thread thread=new Thread(){
            @Override
            public void run() {
                super.run();
                ProcessSocketData();
            }
        };
        thread.start();
    }


    /**
     * Runs on the background thread. Every outcome, including a bad message or a failed handler,
     * ends with the socket closed in the finally block.
     */
    private void ProcessSocketData(){
        try{
            dataInputStream=new DataInputStream(socket.getInputStream());
            dataFromClient=new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // Only the first line is read, so the peer must send its whole JSON request on one
            // newline-terminated line.
            clientData=dataFromClient.readLine();

            // null means the peer closed the stream before sending a complete line.
            if(clientData==null){
                System.err.println("Client data is null");
                return;
            }

            JSONParser parser=new JSONParser();
            jsonObject=null;

            try {
                Object object=parser.parse(clientData);
                jsonObject = (JSONObject) object;
            }
            catch (ParseException ex){
                ex.printStackTrace();
            }

            if(jsonObject==null){
                System.err.println("jsonObject null!");
                return;
            }

            // All five values are cast to String, so a non-string value for any of them throws
            // ClassCastException, caught below.
            command=(String)jsonObject.get("command");
            success=(String)jsonObject.get("success");

            incoming_Mac_Address=(String)jsonObject.get("mac_Address");
            incoming_Ip_Address=(String)jsonObject.get("ip_Address");
            incoming_Port=(String)jsonObject.get("port");

            // A null command throws NullPointerException in the switch, and an unknown command is
            // ignored; in both cases the socket is still closed.
            switch (command){
                case "Initiate_Connection":
                    Initiate_Connection();
                    break;

                case "Connection_Initiation_Response":
                    Connection_Initiation_Response();
                    break;

                case "Confirm_File":
                    Confirm_File();
                    break;

                case "Send_File":
                    Send_File();
                    break;

                case "Confirmed_File_Results":
                    Confirmed_File_Results();
                    break;
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers a connection request with Connection_Initiation_Response, carrying this device's
     * wlan0 MAC address and an info map describing the shared selection from OurService. A request
     * from a peer other than the recorded one, or one arriving during an active transfer, gets a
     * busy reply instead.
     */
    public void Initiate_Connection(){
        String mac_Address="";

        if(!IsSameDevice()){
            System.err.println("different device");
            return;
        }

        if(Is_Sending_Data()){
            return;
        }

        mac_Address=AddressUtils.getMACAddress("wlan0");

        // The map holds references to the OurService lists rather than copies of them.
        HashMap<String,Object> info=new HashMap<>();

        info.put("root_Selection_File_Paths",OurService.root_Selection_File_Paths);
        info.put("root_Selection_File_Names",OurService.root_Selection_File_Names);
        info.put("root_Selection_Icon_Types",OurService.root_Selection_Icon_Types);
        info.put("root_Selection_File_Sizes",OurService.root_Selection_File_Sizes);

        info.put("all_File_Paths",OurService.all_File_Paths);
        info.put("all_File_Names",OurService.all_File_Names);
        info.put("all_Icon_Types",OurService.all_Icon_Types);
        info.put("all_File_Sizes",OurService.all_File_Sizes);

        Log.d("size:","OurService.all_File_Paths: "+OurService.all_File_Paths.size());
        Log.d("size:","OurService.all_File_Names: "+OurService.all_File_Names.size());
        Log.d("size:","OurService.all_Icon_Types:"+OurService.all_Icon_Types.size());
        Log.d("size:","OurService.all_File_Sizes:"+OurService.all_File_Sizes.size());

        info.put("folders_Info",OurService.folders_Info);

        // Counts are sent as strings, so 1024 becomes "1024".
        info.put("content_Size_For_Everything",OurService.content_Size_For_Everything+"");
        info.put("total_Number_Of_Items",OurService.total_Number_Of_Items+"");
        info.put("os_Name",AndroidApplication.os_Name);

        // Once free heap memory runs low, no further lists are appended
        boolean flag=false;

        StringBuilder sb=new StringBuilder();
        sb.append(OurService.root_Selection_File_Paths.toString());

        // Each later list is appended only while free heap stays above the limit; once
        // has_Less_Heap_Memory returns true the flag stays set, and every remaining append is
        // skipped even if memory recovers.
        if(has_Less_Heap_Memory()){
            flag=true;
        }
        if(!flag){
            sb.append(OurService.root_Selection_File_Names.toString());
        }

        if(has_Less_Heap_Memory()){
            flag=true;
        }
        if(!flag){
            sb.append(OurService.root_Selection_Icon_Types.toString());
        }

        if(has_Less_Heap_Memory()){
            flag=true;
        }
        if(!flag){
            sb.append(OurService.root_Selection_File_Sizes.toString());
        }


        if(has_Less_Heap_Memory()){
            flag=true;
        }
        if(!flag){
            sb.append(OurService.all_File_Paths.toString());
        }

        if(has_Less_Heap_Memory()){
            flag=true;
        }
        if(!flag){
            sb.append(OurService.all_File_Names.toString());
        }


        if(has_Less_Heap_Memory()){
            flag=true;
        }
        if(!flag){
            sb.append(OurService.all_Icon_Types.toString());
        }

        if(has_Less_Heap_Memory()){
            flag=true;
        }
        if(!flag){
            sb.append(OurService.all_File_Sizes.toString());
        }

        if(has_Less_Heap_Memory()){

        }



        command="Connection_Initiation_Response";

        HashMap<String,Object> jsonObject=new HashMap<String,Object>();
        jsonObject.put("command",command);
        jsonObject.put("mac_Address",mac_Address);
        jsonObject.put("info",info);

        System.out.println("ip:"+incoming_Ip_Address+" port:"+incoming_Port);

        // The reply is sent only when incoming_Port is non-empty and does not contain "null";
        // otherwise the method ends with nothing sent and no title broadcast.
        if(!StringUtils.isEmpty(incoming_Port) && !StringUtils.containsIgnoreCase(incoming_Port,"null")){
            sb.delete(0,sb.length()-1);
            Runtime runtime=Runtime.getRuntime();
            runtime.gc();

            sendCommand=new SendCommand(command,incoming_Ip_Address,Integer.parseInt(incoming_Port),jsonObject,localBroadcastManager);
            sendCommand.Execute();

            // A change_Title broadcast tells the UI that the peer now has to confirm its
            // selection.
            Intent intent2=new Intent("change_Title");
            intent2.putExtra("title","waiting for selection confirmation...");
            localBroadcastManager.sendBroadcast(intent2);
        }
    }

    /**
     * Answers a peer's question about one path with Confirmed_File_Results. The path is unescaped
     * before both the disk check and the lookup in OurService.all_File_Paths, so entries in that
     * list match only in unescaped form.
     */
    public void Confirm_File() {
        String command="";
        String mac_Address="";

        if(!IsSameDevice()){
            System.err.println("different device");
            return;
        }

        mac_Address=AddressUtils.getMACAddress("wlan0");

        HashMap<String,Object> info=new HashMap<>();
        String type_of_file_reported="";
        String file_exists="no";
        String file_size_reported="";

        String file_Path=(String)jsonObject.get("file_Path");

        file_Path=MyMethods.unEscapeJSON(file_Path);
        File file=new File(file_Path);

        // Only a file of the shared selection is reported; any other path counts as missing.
        boolean exists=file.exists() && OurService.all_File_Paths.contains(file_Path);

        if(!exists){
            file_exists="no";
            info.put("success",file_exists);
            info.put("message","file does not exist");
        }
        else{
            // The checks run in order, so a symbolic link is reported as "link" even when it
            // points to a folder or file. Only a regular file gets a size: a 2048-byte file gives
            // type "file" and size "2048". Anything else keeps an empty type.
            boolean is_symbolic_link=false;
            try {
                is_symbolic_link=FileUtils.isSymlink(file);

                if(is_symbolic_link){
                    type_of_file_reported="link";
                }
                else if (file.isDirectory()){
                    type_of_file_reported="folder";
                }
                else if(file.isFile()){
                    type_of_file_reported="file";
                    file_size_reported=""+file.length();
                }
            } catch (IOException e) {
                // If the link check fails, the entry is reported as "link", the same as a real
                // link.
                e.printStackTrace();
                type_of_file_reported="link";
            }

            file_exists="yes";
            info.put("success",file_exists);
            info.put("type_of_file_reported",type_of_file_reported);
            info.put("file_exists",file_exists);
            info.put("file_size_reported",file_size_reported);
        }

        command="Confirmed_File_Results";

        HashMap<String,Object> jsonObject=new HashMap<String,Object>();
        jsonObject.put("command",command);
        jsonObject.put("mac_Address",mac_Address);
        jsonObject.put("confirmed_File_Results",info);

        sendCommand=new SendCommand(command,incoming_Ip_Address,Integer.parseInt(incoming_Port),jsonObject,localBroadcastManager);
        sendCommand.Execute();
    }

    /**
     * Compares only Runtime.freeMemory, the unused part of the heap already allocated, with a
     * fixed 10,000,000-byte limit: 9,500,000 free bytes gives true and 12,000,000 gives false.
     */
    public boolean has_Less_Heap_Memory(){
        boolean flag=false;

        Runtime runtime=Runtime.getRuntime();
        long mem_Free=runtime.freeMemory();

        if(mem_Free<=10_000_000L){
            flag=true;
        }

        return flag;
    }

    /**
     * The first peer whose request reaches this check becomes the connected device: an empty
     * recorded MAC is replaced by the incoming one, even when that is null. After that, a request
     * with a different MAC, compared ignoring case, gets a busy reply and the method returns
     * false. This class never clears the recorded address.
     */
    public boolean IsSameDevice(){
        if(StringUtils.isEmpty(AndroidApplication.mac_address_of_connected_device)){
            AndroidApplication.mac_address_of_connected_device=incoming_Mac_Address;
        }
        else{
            if(!StringUtils.equalsIgnoreCase(AndroidApplication.mac_address_of_connected_device,incoming_Mac_Address)){

                HashMap<String,Object> jsonObject=new HashMap<>();
                jsonObject.put("command",command);
                jsonObject.put("success","no");
                jsonObject.put("message","Server is still busy.");

                sendCommand=new SendCommand(command,incoming_Ip_Address,Integer.parseInt(incoming_Port),jsonObject,localBroadcastManager);
                sendCommand.Execute();

                System.err.println("Same device!");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns OurService.sending_Data; when it is set, the peer is first sent a busy reply naming
     * the ongoing session.
     */
    public boolean Is_Sending_Data(){
        if(OurService.sending_Data){
            HashMap<String,Object> jsonObject=new HashMap<>();
            jsonObject.put("command",command);
            jsonObject.put("success","no");
            jsonObject.put("message","Server is still busy. On going session.");

            sendCommand=new SendCommand(command,incoming_Ip_Address,Integer.parseInt(incoming_Port),jsonObject,localBroadcastManager);
            sendCommand.Execute();

            System.err.println("On going session");
            return true;
        }

        return false;
    }

    /**
     * Streams one requested file to the peer on a fresh socket: it connects back with a 9000 ms
     * timeout, then copies the file in 512-byte chunks. The percentage divides
     * OurService.bytes_Sent, which this method adds to but never resets, by the total size the
     * peer announced for its whole selection rather than by this file's length.
     */
    public void Send_File(){
        String port_For_File_Transmission="";

        if(!IsSameDevice()){
            System.err.println("different device");
            return;
        }

        port_For_File_Transmission=(String)jsonObject.get("port_For_File_Transmission");
        String file_Path=(String)jsonObject.get("file_Path");

        // Only a file of the shared selection is sent; any other request is ignored.
        if(!OurService.all_File_Paths.contains(MyMethods.unEscapeJSON(file_Path))){
            return;
        }

        String size_Of_Items_Selected=(String)jsonObject.get("size_Of_Items_Selected");
        String number_Of_Items_Selected=(String)jsonObject.get("number_Of_Items_Selected");

        // Missing sizes and counts become "0"; any other non-numeric value makes Long.parseLong
        // throw, which ProcessSocketData catches before anything is sent.
        if(StringUtils.isEmpty(size_Of_Items_Selected) || StringUtils.containsIgnoreCase(size_Of_Items_Selected,"null")){
            size_Of_Items_Selected="0";
        }

        if(StringUtils.isEmpty(number_Of_Items_Selected) || StringUtils.containsIgnoreCase(number_Of_Items_Selected,"null")){
            number_Of_Items_Selected="0";
        }

        OurService.number_Of_Requested_Items=Long.parseLong(number_Of_Items_Selected);
        OurService.size_of_Requested_Items=Long.parseLong(size_Of_Items_Selected);

        Intent intent=new Intent("number_Of_Items_Requested_And_Size");
        Bundle b=new Bundle();
        b.putLong("number_Of_Items_Requested",OurService.number_Of_Requested_Items);
        b.putLong("size_Of_Items_Requested",OurService.size_of_Requested_Items);
        intent.putExtras(b);
        localBroadcastManager.sendBroadcast(intent);

        // The file connection goes to the address the request arrived from, not to
        // incoming_Ip_Address, at the port the request names.
        SocketAddress socketAddress=new InetSocketAddress(socket.getInetAddress(),Integer.parseInt(port_For_File_Transmission));
        OurService.socket2=new Socket();

        boolean canProceed=true;

        // The UI is told that sending has started before the connection attempt, so a failed
        // connect is followed by an "error" broadcast.
        Intent intent2=new Intent("change_Title");
        intent2.putExtra("title","sending...");
        localBroadcastManager.sendBroadcast(intent2);

        Intent intent1=new Intent("sending_started");
        localBroadcastManager.sendBroadcast(intent1);

        try {
            OurService.socket2.connect(socketAddress, 9000);
        }catch (IOException e){
            canProceed=false;
            e.printStackTrace();

            Intent intent5=new Intent("error");
            Bundle b1=new Bundle();
            b1.putString("title","Error!");
            b1.putString("message1","Error!");
            b1.putString("message2","Sending didn't complete. Please try again.\n"+e.getMessage());
            intent5.putExtras(b1);
            localBroadcastManager.sendBroadcast(intent5);
        }

        if(!canProceed){
            return;
        }

        file_Path=MyMethods.unEscapeJSON(file_Path);

        File file=new File(file_Path);

        try
        {
            // Links and folders are skipped with no error broadcast.
            if(FileUtils.isSymlink(file) || file.isDirectory()){
                return;
            }

            if(file.isFile())
            {
                int count=0;
                long file_size=file.length();

                byte[] buffer=new byte[512];
                FileInputStream fileInputStream=null;

                try {
                    fileInputStream=new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    canProceed=false;
                    e.printStackTrace();

                    Intent intent5=new Intent("error");
                    Bundle b1=new Bundle();
                    b1.putString("title","Error!");
                    b1.putString("message1","Error!");
                    b1.putString("message2","Sending didn't complete. Please try again.\n"+e.getMessage());
                    intent5.putExtras(b1);
                    localBroadcastManager.sendBroadcast(intent5);
                }

                if(!canProceed){
                    return;
                }

                OutputStream outputStream=null;

                try {
                    outputStream= OurService.socket2.getOutputStream();
                } catch (IOException e) {
                    canProceed=false;
                    e.printStackTrace();

                    Intent intent5=new Intent("error");
                    Bundle b1=new Bundle();
                    b1.putString("title","Error!");
                    b1.putString("message1","Error!");
                    b1.putString("message2","Sending didn't complete. Please try again.\n"+e.getMessage());
                    intent5.putExtras(b1);
                    localBroadcastManager.sendBroadcast(intent5);
                }

                if(!canProceed){
                    return;
                }

                try {
                    while ((count=fileInputStream.read(buffer))>0){
                        outputStream.write(buffer,0,count);
                        outputStream.flush();

                        OurService.bytes_Sent+=count;
                        // A zero announced size counts as 100 percent. For example, with 1,000,000
                        // bytes requested and 500,000 sent, 100*500000/1000000 gives 50;
                        // multiplying first stops integer division from truncating the ratio to 0.
                        if(OurService.size_of_Requested_Items==0){
                            OurService.percentage_Sent=100;
                        }
                        else{
                            OurService.percentage_Sent=(int)(100*OurService.bytes_Sent/OurService.size_of_Requested_Items);
                        }

                        // Broadcast progress only when the percentage changes
                        if(OurService.percentage_Sent!=OurService.counter2){
                            OurService.counter2=OurService.percentage_Sent;

                            Intent intent3=new Intent("download_percentage");
                            intent3.putExtra("download_percentage",OurService.percentage_Sent);
                            localBroadcastManager.sendBroadcast(intent3);

                            // sending_finished goes out once, when the percentage changes to
                            // exactly 100.
                            if(OurService.counter2==100){
                                Intent intent7=new Intent("sending_finished");
                                localBroadcastManager.sendBroadcast(intent7);
                            }
                        }
                    }

                } catch (SocketException e) {
                    e.printStackTrace();
                    canProceed=false;

                    Intent intent5=new Intent("error");
                    Bundle b1=new Bundle();
                    b1.putString("title","Error!");
                    b1.putString("message1","Error!");
                    b1.putString("message2","Sending didn't complete. Please try again.\n"+e.getMessage());
                    intent5.putExtras(b1);
                    localBroadcastManager.sendBroadcast(intent5);
                }
                catch (IOException e) {
                    canProceed=false;
                    e.printStackTrace();

                    Intent intent5=new Intent("error");
                    Bundle b1=new Bundle();
                    b1.putString("title","Error!");
                    b1.putString("message1","Error!");
                    b1.putString("message2","Sending didn't complete. Please try again.\n"+e.getMessage());
                    intent5.putExtras(b1);
                    localBroadcastManager.sendBroadcast(intent5);
                }

                // The streams and the socket are closed whether or not the sending completed.
                try {
                    outputStream.close();
                    fileInputStream.close();

                    if(OurService.socket2!=null){
                        OurService.socket2.close();
                    }

                } catch (IOException e) {
                    OurService.sending_Data=false;
                    e.printStackTrace();
                }

            }
            else{
                return;
            }

        }catch (IOException e){
            e.printStackTrace();
        }

    }

    /**
     * Runs on the side that asked to connect and forwards the reply's outcome to the UI as a
     * message_from_server broadcast. When success is "no", only the server's message is passed on.
     * Any other value, including null, counts as success: the server's MAC address and info map
     * are stored in AndroidApplication and an empty message is sent.
     */
    public void Connection_Initiation_Response(){
        String message="";
        HashMap<String,Object> info=null;
        String server_mac_Address="";

        Intent intent=new Intent("message_from_server");
        Bundle b=new Bundle();

        if(StringUtils.equalsIgnoreCase(success,"no")){
            message=(String)jsonObject.get("message");
            b.putString("title","Connection_Initiation_Response");
            b.putString("message",message);
            b.putString("success",success);
            intent.putExtras(b);
            localBroadcastManager.sendBroadcast(intent);
        }
        else{
            server_mac_Address=(String)jsonObject.get("mac_Address");
            // json-simple's JSONObject extends HashMap, so a nested object passes this cast.
            info=(HashMap<String,Object>)jsonObject.get("info");

            AndroidApplication.server_Mac_Address=server_mac_Address;
            AndroidApplication.info=info;

            b.putString("title","Connection_Initiation_Response");
            b.putString("message","");
            b.putString("success",success);
            intent.putExtras(b);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Stores the peer's confirmed_File_Results map in OurService for other code to read; no
     * broadcast is sent.
     */
    public void Confirmed_File_Results(){
        HashMap<String,Object> info=null;
        info=(HashMap<String,Object>)jsonObject.get("confirmed_File_Results");

        try {
            OurService.confirmed_File_Results=info;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
