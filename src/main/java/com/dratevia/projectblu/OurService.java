/*
 * Runs as an Android Service that drives one side of a device-to-device transfer session, chosen
 * by the "decision" extra of the start intent. In send mode it walks the selected files and
 * folders into static lists that other classes read, then opens a listening socket and advertises
 * its address and port. In receive mode it asks the sending device, item by item, to confirm each
 * file and then stream it into the save directory. Progress, titles and errors go out as
 * LocalBroadcastManager broadcasts, and the same channel carries commands back in through
 * broadcast_reciever. Plain threads and Timer tasks share this instance's fields and stop when
 * onDestroy clears threadRun and thread_Run.
 */
package com.dratevia.projectblu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * onBind returns null, so clients can only start this service; the public static fields let other
 * classes read selection and progress state without a binding.
 */
public class OurService extends Service {

    /**
     * Static so it outlives this instance; onStartCommand uses it to register the receiver and
     * initialize AndroidNetworking only on the first start, and onDestroy sets it back to false.
     */
    public static boolean isRunning = false;
    Runtime runtime;
    Thread send_Items_Thread;
    /**
     * Cleared by onDestroy to stop the file walk in PrepareFiles and filesInFolderRecursively and
     * to make CheckConnectivity_TimerTask cancel itself; the download side checks thread_Run
     * instead.
     */
    boolean threadRun = false;
    /**
     * Refresh does nothing while this is true, so no socket is opened and no address advertised
     * until PrepareFiles has finished building the selection lists.
     */
    boolean still_Preparing = true;

    public static long total_Number_Of_Items = 0;//how many items have been selected by user
    public static long content_Size_For_Everything = 0;//total size of the above selected items
    /**
     * One entry per item the user picked, kept as parallel lists: index i in each of the four
     * lists describes the same item, and a folder's size here is the sum of its files' bytes,
     * stored as text.
     */
    public static ArrayList<String> root_Selection_File_Names = new ArrayList<>();
    public static ArrayList<String> root_Selection_File_Paths = new ArrayList<>();
    public static ArrayList<String> root_Selection_Icon_Types = new ArrayList<>();
    public static ArrayList<String> root_Selection_File_Sizes = new ArrayList<>();

    //to keep info on all files and folders in 'root_Selection_File_Paths'
    public static HashMap<String,Object> folders_Info = new HashMap<>();
    /**
     * Parallel lists of every file found under the selection after folders are expanded, plus
     * every empty or unlistable folder; subfolders that contain something are not listed
     * themselves.
     */
    public static ArrayList<String> all_File_Names = new ArrayList<>();
    public static ArrayList<String> all_File_Sizes = new ArrayList<>();
    public static ArrayList<String> all_File_Paths = new ArrayList<>();
    public static ArrayList<String> all_Icon_Types = new ArrayList<>();

    /**
     * Running byte total for the folder walk in progress; PrepareFiles zeroes it before each
     * selected folder and filesInFolderRecursively adds each file's length to it.
     */
    long content_size_for_folder = 0;

    /**
     * This class only resets these to zero in Refresh and onDestroy and broadcasts them; they are
     * static so code outside the class can update them while sending.
     */
    public static long number_Of_Requested_Items;
    public static long size_of_Requested_Items;
    public static long bytes_Sent;
    public static int percentage_Sent;
    public static boolean sending_Data;
    public static int counter2;
    /**
     * Connection carrying file bytes: Download_Files stores the accepted data connection here, and
     * Refresh, onDestroy and the upload stall check close it and set it to null.
     */
    public static Socket socket2;
    public Check_For_Stalled_Upload check_For_Stalled_Upload;

    String ipAddress;
    Context context;
    Timer timer, timer2;
    CheckConnectivity_TimerTask checkConnectivity_TimerTask;
    LocalBroadcastManager localBroadcastManager;

    ServerSocket serverSocket;
    boolean listen_For_Connection;
    public int server_Socket_Port_For_Listening_For_File_Bytes;
    ServerSocket server_Socket_To_Listen_For_File_Bytes;
    SendCommand sendCommand;
    RecieveCommand recieveCommand;
    /**
     * Port chosen by the system when OpenServerSocket binds; it is broadcast together with the
     * address so the other device knows where to connect.
     */
    int listening_Port;
    /**
     * Static copy of the start intent's "decision" extra; CheckConnectivity_TimerTask only reopens
     * the listener when it contains "send", ignoring case.
     */
    public static String decision;

    /**
     * True while the command listener thread should keep accepting; WaitForRecipient opens a
     * socket only when it is false.
     */
    boolean listen_for_connection;

    int some_Counter;

    /**
     * Scratch lists for one folder walk; PrepareFiles clears them for each selected folder and
     * copies them out before the next walk reuses them.
     */
    ArrayList<String> file_names_list_recursive = new ArrayList<>();
    ArrayList<String> file_sizes_list_recursive = new ArrayList<>();
    ArrayList<String> file_paths_list_recursive = new ArrayList<>();
    ArrayList<String> file_types_list_recursive = new ArrayList<>();

    /**
     * Send-mode selection taken from the start intent as four parallel lists; PrepareFiles reads
     * item_Paths and derives names, sizes and types itself.
     */
    public ArrayList<String> item_Paths;
    public ArrayList<String> item_Names;
    public ArrayList<String> item_Sizes;
    public ArrayList<String> item_Types;

    /**
     * Receive mode: maps each selected root folder path on the sending side to that folder's name,
     * which is used to rebuild relative paths under save_Directory.
     */
    HashMap<String,Object> folders_In_Root_Selection;

    Long number_Of_Items_Selected;
    long number_Of_Complete_Downloads;
    Long size_Of_Items_Selected;
    String selections_And_Size_Count;


    /**
     * Total bytes received across all files this session; the overall percentage and
     * Check_If_Downloading_Has_Stalled both read it.
     */
    long bytes_Downloaded;
    long bytes_Downloaded_Of_Current_Item;
    int percentage_Downloaded;
    int percentage_Downloaded_Of_Current_Item;
    /**
     * Last overall percentage broadcast, so percentage_Downloaded is sent only when its
     * whole-number value changes.
     */
    int counter_3;
    long number_Of_Failed_Downloads;
    long size_Of_Current_Item;
    String name_Of_Current_Item;
    String os_Name_For_Server;
    String save_Directory;
    String ip_Address;
    long file_Size_long;

    /**
     * Receive-mode policy for existing target files: text containing "skip" or "keep", ignoring
     * case, selects those branches, and anything else lets the new file overwrite.
     */
    String what_To_Do_If_File_Exists;

    boolean waiting_for_client = false;
    ArrayList<String> file_Paths = new ArrayList<>();
    ArrayList<String> file_Names = new ArrayList<>();
    ArrayList<String> file_Sizes = new ArrayList<>();
    ArrayList<String> icons_To_Show = new ArrayList<>();
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Cleared by onDestroy to end the confirmation wait loop in Download_Files and to make the
     * download stall check cancel itself.
     */
    boolean thread_Run = true;

    Check_If_Downloading_Has_Stalled check_If_Downloading_Has_Stalled;

    /**
     * Counts stall checks that saw no new bytes; progress does not reset it, only the
     * "reset_stalled_download_counter" broadcast does.
     */
    int  stalled_download_counter;

    Intent intent;
    Bundle bundle;
    String file_Name;

    Thread thread;
    Thread thread2;

    /**
     * Public address lookup services, tried in order by get_public_ip with counter as the index of
     * the one being asked.
     */
    public String[] web_services_to_get_ip = {"http://checkip.amazonaws.com", "http://icanhazip.com", "http://www.trackip.net/ip",
            "http://myexternalip.com/raw", "http://ipecho.net/plain", "http://bot.whatismyipaddress.com"};
    int counter;

    public OurService() {
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = this;//assign context
        runtime = Runtime.getRuntime();

        localBroadcastManager = LocalBroadcastManager.getInstance(OurService.this);
        // The same receiver is registered once per action;
        // LocalBroadcastManager.unregisterReceiver in onDestroy drops all six registrations at
        // once. The isRunning guard keeps a second start command from adding duplicates, which
        // would deliver each broadcast twice.
        if(!isRunning){
            //register broadcast only once
            localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("sending_started"));
            localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("sending_finished"));
            localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("error"));
            localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("refresh"));
            localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("reset_stalled_download_counter"));
            localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("send_session_info"));

            AndroidNetworking.initialize(getApplicationContext());
        }


        // Set before either worker starts so their loops see the running state from the first
        // check.
        isRunning = true;
        threadRun = true;
        // Without extras neither mode starts, although isRunning and threadRun are already set.
        Bundle b = intent.getExtras();
        if(b != null){
            decision = b.getString("decision");
            Log.d("checked","decision:" +decision);

            // Any decision other than "send" ignoring case, including a missing one, takes the
            // receive branch.
            if(StringUtils.equalsIgnoreCase(decision,"send")){
                //client chose 'send' option
                item_Names = b.getStringArrayList("item_Names");
                item_Paths = b.getStringArrayList("item_Paths");
                item_Sizes = b.getStringArrayList("item_Sizes");
                item_Types = b.getStringArrayList("item_Types");

                //prepare the selected files for sending
                send_Items_Thread = new ServerThread(this);
                // PrepareFiles walks the file system and blocks, so it runs on its own thread
                // rather than the main thread that calls onStartCommand.
                send_Items_Thread.start();

            }

            else {
                //client chose 'receive' option
                init2();

                // init2 runs first on the calling thread because it fills the lists and opens
                // serverSocket, both of which Download_Files needs; the transfer loop blocks on
                // sockets, so it gets its own thread.
                Thread t = new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Download_Files();
                    }
                };
                t.start();
            }

        }
        else Log.d("checked", "does not have bundle");

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start command arrives.
        return START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flags first lets the worker loops and timer tasks notice the stop at their
        // next check.
        isRunning = false;
        threadRun = false;
        thread_Run = false;
        //root_selection_attributes
        root_Selection_File_Names.clear();
        // These lists are static and would otherwise still hold the old selection when the next
        // service instance starts.
        root_Selection_File_Paths.clear();
        root_Selection_Icon_Types.clear();
        root_Selection_File_Sizes.clear();

        //select_2_attributes
        folders_Info.clear();
        all_File_Names.clear();
        all_File_Sizes.clear();
        all_File_Paths.clear();
        all_Icon_Types.clear();
        content_size_for_folder = 0;
        content_Size_For_Everything = 0;
        total_Number_Of_Items = 0;
        number_Of_Requested_Items = 0;
        size_of_Requested_Items = 0;
        bytes_Sent = 0;
        percentage_Sent = 0;
        counter2 = 0;
        sending_Data = false;

        // Closing serverSocket makes the accept in ListenForConnection throw, and with
        // listen_for_connection already false its loop exits.
        CloseServerSocket();
        if(socket2 != null){
            try {
                socket2.close();
                socket2 = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try{
            if(timer2 != null){
                timer2.cancel();
            }
        }catch (Exception e){e.printStackTrace();}

        // Unblocks a Download_Files thread waiting in accept; that item is counted as failed, and
        // with thread_Run now false the loop ends at the next item's wait check.
        CloseSocketForIncomingFileData();

        localBroadcastManager.unregisterReceiver(broadcast_reciever);

        Log.d("checked","service stopped");
    }

    private void PrepareFiles(){
        // Totals restart at zero because they are static and accumulate across calls; the per-file
        // broadcasts below report the running values.
        total_Number_Of_Items = 0;
        content_Size_For_Everything = 0;

        Intent intent = new Intent("change_Title");
        intent.putExtra("title","preparing...");
        localBroadcastManager.sendBroadcast(intent);

        // Each path is handled inside its own try, so an exception for one item is printed and the
        // rest of the selection is still processed.
        if(!item_Paths.isEmpty()){

            for (String file_path : item_Paths){
                if(!threadRun){
                    break;
                }
                File file;
                try {
                    file = new File(file_path);

                    // Symbolic links are left out entirely: not counted, not listed and not
                    // followed.
                    if(FileUtils.isSymlink(file)){
                        //file is a link
                        System.out.println("link!!");
                    }
                    else if(file.isDirectory()){
                        //we have a folder
                        //clear stuff before getting info if we got more than 1 folder
                        file_names_list_recursive.clear();
                        // Clearing per selected folder keeps each folder's entry in folders_Info
                        // limited to its own contents.
                        file_sizes_list_recursive.clear();
                        file_paths_list_recursive.clear();
                        file_types_list_recursive.clear();
                        content_size_for_folder = 0;
                        filesInFolderRecursively(file_path);

                        // Copies are stored because the scratch lists are cleared and refilled for
                        // the next selected folder.
                        ArrayList<String> file_names_list = new ArrayList<>();
                        ArrayList<String> file_sizes_list = new ArrayList<>();
                        ArrayList<String> file_paths_list = new ArrayList<>();
                        ArrayList<String> file_types_list = new ArrayList<>();
                        file_names_list.addAll(file_names_list_recursive);
                        file_sizes_list.addAll(file_sizes_list_recursive);
                        file_paths_list.addAll(file_paths_list_recursive);
                        file_types_list.addAll(file_types_list_recursive);

                        HashMap<String,Object> hashMap = new HashMap<>();
                        hashMap.put("file_names_list",file_names_list);
                        hashMap.put("file_sizes_list",file_sizes_list);
                        hashMap.put("file_paths_list",file_paths_list);
                        hashMap.put("file_types_list",file_types_list);
                        hashMap.put("content_size_for_folder",content_size_for_folder);

                        // Keyed by the selected folder's path as given; each value holds the four
                        // lists under the keys above and the folder's byte total as a Long.
                        // Example: a folder with files of 10 and 20 bytes stores two-entry lists
                        // and 30.
                        folders_Info.put(file_path,hashMap);

                        root_Selection_File_Paths.add(file_path);
                        root_Selection_File_Names.add(file.getName());
                        root_Selection_Icon_Types.add("folder");
                        root_Selection_File_Sizes.add(content_size_for_folder+"");
                    }

                    else {
                        // A plain file goes into both the all_ lists and the root selection lists,
                        // while a folder appears once in the root selection and contributes its
                        // contents to the all_ lists.
                        String icon_type = "file";
                        String file_size = file.length()+"";
                        String file_name = file.getName();
                        String path_of_file = file.getAbsolutePath();

                        all_File_Names.add(file_name);
                        all_File_Sizes.add(file_size);
                        all_File_Paths.add(path_of_file);
                        all_Icon_Types.add(icon_type);

                        // Example: selecting a 100-byte file and a folder holding 10- and 20-byte
                        // files ends with total_Number_Of_Items 3 and content_Size_For_Everything
                        // 130, each broadcast as it grows.
                        total_Number_Of_Items = total_Number_Of_Items+1;
                        Intent send_session_info = new Intent("total_Number_Of_Items");
                        send_session_info.putExtra("value",total_Number_Of_Items);
                        localBroadcastManager.sendBroadcast(send_session_info);

                        content_Size_For_Everything = content_Size_For_Everything+file.length();
                        Intent send_content_size_for_everything = new Intent("content_Size_For_Everything");
                        send_content_size_for_everything.putExtra("value",MyMethods.humanReadableByteCount(content_Size_For_Everything,true));
                        localBroadcastManager.sendBroadcast(send_content_size_for_everything);

                        root_Selection_File_Paths.add(path_of_file);
                        root_Selection_File_Names.add(file_name);
                        root_Selection_Icon_Types.add(icon_type);
                        root_Selection_File_Sizes.add(file_size);

                    }


                } catch (Exception ex){ ex.printStackTrace();}

            }
        }
        else {
            Log.d("checked","selection empty!");
        }

        // The flag must be cleared before Refresh, which returns without doing anything while
        // preparation is marked as running.
        still_Preparing = false;
        Refresh();

    }
    /**
     * Shared by every level of the recursion; each for-each loop keeps its own reference to the
     * array it started on, so a nested call replacing this field does not change the outer loop.
     */
    File[] containingFiles;

    /**
     * Depth-first walk that appends to the scratch lists and the static all_ lists and updates the
     * static totals; it returns nothing and reports failures only by printing them. A path that is
     * not a directory adds nothing.
     */
    public void filesInFolderRecursively(String folder_path_to){
        try{
            File stack_File_folder = new File(folder_path_to);

            if(stack_File_folder.isDirectory()){

                // listFiles returns null on an I/O error and an empty array for an empty folder;
                // both go to the else branch and are recorded as a folder item.
                containingFiles = stack_File_folder.listFiles();
                if(containingFiles != null && containingFiles.length!=0){

                    for ( File file : containingFiles){

                        // A stop request ends this level's loop; callers higher in the recursion
                        // then check the flag on their own next entry.
                        if(!threadRun){
                            break;
                        }

                        if(file.exists()){

                            String file_name = file.getName();
                            String path_of_file = file.getAbsolutePath();

                            // Links inside the tree are skipped, which also keeps the walk from
                            // following a link back into a parent folder.
                            if(FileUtils.isSymlink(file)){
                                System.err.println("link!");

                            }

                            else if(file.isDirectory()){
                                //we have folder
                                filesInFolderRecursively(path_of_file);
                                some_Counter = some_Counter + 1;

                            }

                            else if(file.isFile()){
                                String icon_type = "file";
                                String file_size = file.length()+"";
                                // Only files add bytes; a subfolder adds nothing itself, since its
                                // files are counted during the nested call.
                                content_size_for_folder = content_size_for_folder+file.length();

                                file_names_list_recursive.add(file_name);
                                file_sizes_list_recursive.add(file_size);
                                file_paths_list_recursive.add(path_of_file);
                                file_types_list_recursive.add(icon_type);

                                all_File_Names.add(file_name);
                                all_File_Sizes.add(file_size);
                                all_File_Paths.add(path_of_file);
                                all_Icon_Types.add(icon_type);

                                // Each file sends two broadcasts, the item count and the
                                // human-readable size total, so the UI updates while the walk is
                                // still running.
                                total_Number_Of_Items = total_Number_Of_Items+1;
                                Intent send_session_info = new Intent("total_Number_Of_Items");
                                send_session_info.putExtra("value",total_Number_Of_Items);
                                localBroadcastManager.sendBroadcast(send_session_info);

                                content_Size_For_Everything = content_Size_For_Everything+file.length();
                                Intent send_content_size_for_everything = new Intent("content_Size_For_Everything");
                                send_content_size_for_everything.putExtra("value",MyMethods.humanReadableByteCount(content_Size_For_Everything,true));
                                localBroadcastManager.sendBroadcast(send_content_size_for_everything);

                            }
                        }

                    }//end of for loop
                }
                else if(containingFiles == null || containingFiles.length==0){
                    //empty folder is recorded as an item of its own
                    String file_name = FilenameUtils.getName(folder_path_to);
                    // Empty or unlistable folders become an item of type "folder" with size "0",
                    // which Download_Files turns into an empty directory; the count rises but no
                    // size broadcast is sent, since the byte total is unchanged. Example: folder A
                    // holding an empty folder B and a 5-byte file adds two items, and A's total is
                    // 5.
                    String path_of_file = folder_path_to;
                    String file_size = 0+"";
                    String icon_type = "folder";

                    file_names_list_recursive.add(file_name);
                    file_sizes_list_recursive.add(file_size);
                    file_paths_list_recursive.add(path_of_file);
                    file_types_list_recursive.add(icon_type);

                    all_File_Names.add(file_name);
                    all_File_Sizes.add(file_size);
                    all_File_Paths.add(path_of_file);
                    all_Icon_Types.add(icon_type);

                    total_Number_Of_Items = total_Number_Of_Items+1;
                    Intent send_session_info = new Intent("total_Number_Of_Items");
                    send_session_info.putExtra("value",total_Number_Of_Items);
                    localBroadcastManager.sendBroadcast(send_session_info);
                }

            }


        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns a send session to waiting for a recipient: a fresh listening socket and port, a new
     * connectivity timer, and transfer counters back to zero. It is called from PrepareFiles, the
     * receiver and the upload stall check, so it runs on the worker, main or Timer thread.
     */
    public void Refresh(){
        // Forgets any device recorded for the previous session, so WaitForRecipient shows the
        // plain waiting title.
        AndroidApplication.mac_address_of_connected_device = "";

        if(!still_Preparing){
            //make sure we are not still preparing

            CloseServerSocket();

            // Both the Timer and its task are cancelled: a cancelled Timer cannot schedule again
            // and a TimerTask can be scheduled only once, so new ones are created below.
            if(timer != null){
                timer.cancel();
            }
            if(checkConnectivity_TimerTask != null){
                checkConnectivity_TimerTask.cancel();
            }

            // Broadcasts an empty address and port 0 until one of the branches below advertises
            // the new ones.
            CheckForNetworkConnectivity();

            checkConnectivity_TimerTask = new CheckConnectivity_TimerTask();
            timer = new Timer();

            //check for network connectivity
            ipAddress = AddressUtils.getIPAddress(true);

            // With no address yet, the timer task polls every 2 seconds after a 3-second delay and
            // calls WaitForRecipient once an address shows up.
            if(StringUtils.isEmpty(ipAddress)){
                timer.schedule(checkConnectivity_TimerTask,3000,2000);
            }

            else {
                //we have non-empty ip address

                //is mobile data on
                if(MyMethods.Data_Is_On(context)){
                    //data is on
                    counter = 0;
                    // Starts the public address lookup at the first service; get_public_ip calls
                    // WaitForRecipient and schedules the timer task itself when it ends, so this
                    // branch schedules nothing here.
                    get_public_ip();

                }

                else {
                    // Without mobile data, the address already held is advertised at once and the
                    // timer keeps watching it.
                    WaitForRecipient();
                    timer.schedule(checkConnectivity_TimerTask,3000,2000);
                }

            }

            //clear stuff
            number_Of_Requested_Items = 0;
            // Progress counters restart for the next recipient, and the zeroed count and size are
            // broadcast.
            size_of_Requested_Items = 0;
            bytes_Sent = 0;
            percentage_Sent = 0;
            counter2 = 0;

            Intent send_percentage = new Intent("download_percentage");
            send_percentage.putExtra("percentage",0);

            Intent send_size_of_requested_items = new Intent("number_Of_Items_Requested_And_Size");
            Bundle bundle = new Bundle();
            bundle.putLong("number_Of_Requested_Items",number_Of_Requested_Items);
            bundle.putString("size_Of_Requested_Items", MyMethods.humanReadableByteCount(size_of_Requested_Items,true));
            send_size_of_requested_items.putExtras(bundle);
            localBroadcastManager.sendBroadcast(send_size_of_requested_items);

            // Drops any unfinished data connection from the previous recipient.
            if(socket2 != null){
                try {
                    socket2.close();
                    socket2 = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(timer2 != null){
                timer2.cancel();
                timer2 = null;
            }
            if(check_For_Stalled_Upload != null){
                check_For_Stalled_Upload.cancel();
                check_For_Stalled_Upload = null;
            }

            // Allows the next "sending_started" broadcast to start a fresh upload stall check.
            sending_Data = false;

        }

    }

    /**
     * Runs on the Timer's thread every 2 seconds and reopens or re-advertises the listener as the
     * device address comes and goes.
     */
    public class CheckConnectivity_TimerTask extends TimerTask{

        @Override
        public void run() {
            // cancel stops later runs, but this run still continues through the checks below.
            if (!threadRun){
                cancel();
            }

            ipAddress = AddressUtils.getIPAddress(true);
            if(!StringUtils.isEmpty(ipAddress)){
                //we got ip address

                if(StringUtils.containsIgnoreCase(decision,"send") && !waiting_for_client){
                    // waiting_for_client keeps this from re-advertising on every tick; it becomes
                    // false again only after CheckForNetworkConnectivity clears it.
                    WaitForRecipient();
                }
            }

            else {
                //we do not have an ip address
                if(waiting_for_client){
                    // Losing the address while waiting clears waiting_for_client, so the next tick
                    // with an address calls WaitForRecipient, which broadcasts the new address
                    // with the same port because the listener was never closed.
                    CheckForNetworkConnectivity();
                }
            }
        }
    }

    /**
     * Asks the lookup services one at a time through asynchronous AndroidNetworking requests,
     * moving to the next on an invalid reply or an error. Each path ends in exactly one
     * WaitForRecipient and one scheduling of the timer task, which matters because a TimerTask can
     * be scheduled only once.
     */
    public void get_public_ip(){

        // Example with six services: the first errors (counter 0 to 1), the second returns text
        // MyMethods.isValidIP rejects (1 to 2), the third returns a valid address and the chain
        // stops there.
        if(counter<web_services_to_get_ip.length){
            String web_service_name = web_services_to_get_ip[counter];
            AndroidNetworking.get(web_service_name)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {

                            if(MyMethods.isValidIP(response)){
                                //we have received a valid ip address
                                ipAddress = response.trim();
                                // The looked-up address replaces the one from AddressUtils, so it
                                // is what WaitForRecipient broadcasts.
                                WaitForRecipient();
                                timer.schedule(checkConnectivity_TimerTask,3000,2000);
                            }

                            else {
                                if(counter<web_services_to_get_ip.length){
                                    counter = counter + 1;
                                    get_public_ip();
                                }
                            }
                        }
                        @Override
                        public void onError(ANError anError) {

                            Log.d("ppp",anError.getMessage());

                            // An error from the last service ends the lookup; ipAddress still
                            // holds the address found in Refresh.
                            if(counter == web_services_to_get_ip.length-1){//we have failed
                                WaitForRecipient();
                                timer.schedule(checkConnectivity_TimerTask,3000,2000);
                            }
                            else {
                                if(counter<web_services_to_get_ip.length){
                                    counter = counter + 1;
                                    get_public_ip();
                                }
                            }

                        }
                    });

        }
        else {//every service failed
            // Reached when an invalid reply from the last service pushes counter to the array
            // length; it falls back the same way as the error path.
            WaitForRecipient();
            timer.schedule(checkConnectivity_TimerTask,3000,2000);
        }
    }

    /**
     * Marks the session as not waiting and broadcasts an empty address with port 0, so the UI
     * stops showing where to connect.
     */
    public void CheckForNetworkConnectivity(){
        waiting_for_client = false;

        Intent send_listening_port_ip = new Intent("current_ip_address_and_listening_port");
        Bundle bundle = new Bundle();
        bundle.putString("ip_Address","");
        bundle.putInt("port",0);
        send_listening_port_ip.putExtras(bundle);
        localBroadcastManager.sendBroadcast(send_listening_port_ip);

        Intent intent = new Intent("change_Title");
        intent.putExtra("title","checking for network connectivity...");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the session as waiting and advertises ipAddress and listening_Port, opening the
     * listener first if it is not running.
     */
    public void WaitForRecipient(){
        waiting_for_client = true;

        Intent intent3 = new Intent("change_Title");
        intent3.putExtra("title","waiting for recipient...");
        localBroadcastManager.sendBroadcast(intent3);

        // If the listener is already running its port is kept, so re-advertising after a network
        // change reuses the same port.
        if(!listen_for_connection){
            OpenServerSocket();
        }

        Intent send_listening_port_ip = new Intent("current_ip_address_and_listening_port");
        Bundle bundle = new Bundle();
        bundle.putString("ip_Address",ipAddress);
        bundle.putInt("port",listening_Port);
        send_listening_port_ip.putExtras(bundle);
        localBroadcastManager.sendBroadcast(send_listening_port_ip);

        // A non-empty recorded device address means a device is already known, so the title moves
        // on to waiting for its confirmation.
        if(!StringUtils.isEmpty(AndroidApplication.mac_address_of_connected_device)){
            //we already have client device

            Intent intent = new Intent("change_Title");
            intent.putExtra("title","waiting for selection confirmation...");
            localBroadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Returns true when a listener exists after the call, whether it was just opened or already
     * open, and false only when binding throws.
     */
    public boolean OpenServerSocket(){

        boolean was_able_to_open = false;

        if(serverSocket==null){
            //no current instance of server socket
            try {
                serverSocket = new ServerSocket(0);//selects first available port
                listening_Port = serverSocket.getLocalPort();

                // The flag must be true before the thread starts, or its loop would exit
                // immediately.
                listen_for_connection = true;
                ListenForConnection();

                was_able_to_open = true;
            } catch (IOException ex) {
                was_able_to_open = false;
                ex.getStackTrace();

            }
        }
        else {
            was_able_to_open = true;
            System.out.println("Server is already open");
        }

        return was_able_to_open;
    }

    /**
     * Clearing the flag before closing means the listener loop, woken by the exception from the
     * closed socket, sees false and exits.
     */
    public void CloseServerSocket(){
        listen_for_connection = false;

        if(serverSocket != null){
            try {
                serverSocket.close();
                serverSocket = null;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else System.err.println("tried to close null server");
    }

    /**
     * Accept loop on a background thread: each connection is handed to RecieveCommand along with
     * the broadcast manager, and the socket field keeps only the most recent one.
     */
    public void ListenForConnection(){
        thread = new Thread(){
            @Override
            public void run() {

                while(listen_for_connection){
                    //will run as long as this variable is == true
                    try {
                        // Blocks until a device connects; closing serverSocket makes this throw,
                        // which is caught so the loop can check the flag again.
                        socket = serverSocket.accept();

                        //we got a connection
                        recieveCommand = new RecieveCommand(socket,localBroadcastManager);

                    } catch (SocketException ex){
                        ex.printStackTrace();

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Worker thread for send mode; its run only prepares the files, and Refresh, called at the end
     * of PrepareFiles, takes over from there.
     */
    private class ServerThread extends Thread{
        Context context;
        public ServerThread(Context context){
            this.context = context;

        }
        @Override
        public void run() {
            Log.i("Server thread:","started...");

            PrepareFiles();

        }

    }
    /**
     * Most recent connection accepted by ListenForConnection.
     */
    Socket socket;

    /**
     * Scheduled by the receiver on "sending_started" to run every 30 seconds after the first 30; a
     * period with no growth in bytes_Sent counts as a stall. Example: 5000 bytes at one run is
     * stored, and still 5000 at the next run ends the upload.
     */
    public class Check_For_Stalled_Upload extends TimerTask{
        long previous_Number_Of_Bytes_Sent;

        @Override
        public void run() {

            Log.d("checked","checking for stalled...");

            if(previous_Number_Of_Bytes_Sent < bytes_Sent){
                previous_Number_Of_Bytes_Sent = bytes_Sent;
            }
            else if(previous_Number_Of_Bytes_Sent == bytes_Sent){
                //this means we have not sent any new bytes
                //consider it stalled sending
                Log.e("checked","file sending has stalled");
                // Closing both sockets ends the transfer; the error's message2 contains "Sending",
                // so the receiver's "error" case also calls Refresh after the direct call below.
                CloseServerSocket();
                if(socket2 != null){
                    try {
                        socket2.close();
                        socket2 = null;

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                Intent error = new Intent("error");
                Bundle error_bundle = new Bundle();
                error_bundle.putString("title","Sending failed!");
                error_bundle.putString("message1", "sending stalled!");
                error_bundle.putString("message2", "Sending didn't complete. Please try again.");
                error.putExtras(error_bundle);
                localBroadcastManager.sendBroadcast(error);
                Refresh();
            }

            System.out.println("timer end...");
        }
    }

    /**
     * Loads the receive session from AndroidApplication.info_2 and announces the expected totals
     * before Download_Files starts. The item count and size must be numeric strings, or
     * Long.parseLong throws NumberFormatException.
     */
    public void init2(){

        //get values from the hashmap
        file_Paths = (ArrayList<String>) AndroidApplication.info_2.get("file_Paths");
        file_Names = (ArrayList<String>) AndroidApplication.info_2.get("file_Names");
        file_Sizes = (ArrayList<String>) AndroidApplication.info_2.get("file_Sizes");
        icons_To_Show = (ArrayList<String>) AndroidApplication.info_2.get("icons_To_Show");
        folders_Info = (HashMap<String, Object>) AndroidApplication.info_2.get("folders_Info");
        selections_And_Size_Count = (String) AndroidApplication.info_2.get("selections_And_Size_Count");
        number_Of_Items_Selected = Long.parseLong((String) AndroidApplication.info_2.get("number_Of_Items_Selected"));
        size_Of_Items_Selected = Long.parseLong((String) AndroidApplication.info_2.get("size_Of_Items_Selected"));
        save_Directory = (String) AndroidApplication.info_2.get("save_Directory");
        os_Name_For_Server = (String) AndroidApplication.info_2.get("os_Name_For_Server");
        what_To_Do_If_File_Exists = (String) AndroidApplication.info_2.get("what_To_Do_If_File_Exists");
        folders_In_Root_Selection = (HashMap<String, Object>) AndroidApplication.info_2.get("folders_In_Root_Selection");

        // The expected item count is the number of paths, not number_Of_Items_Selected.
        Intent updateItem = new Intent("expected_items");
        Bundle bundle = new Bundle();
        bundle.putInt("total_items", file_Paths.size());
        updateItem.putExtras(bundle);
        localBroadcastManager.sendBroadcast(updateItem);

        Intent send_file_size = new Intent("expected_Item_Size");
        // The same bundle is reused, so this intent also carries total_items, and the error intent
        // below carries both earlier values as well.
        bundle.putLong("item_size", size_Of_Items_Selected);
        send_file_size.putExtras(bundle);
        localBroadcastManager.sendBroadcast(send_file_size);

        // Opens the command listener; Download_Files reads its port and sends it with every
        // command, so this must succeed before the download thread runs.
        OpenServerSocket();

        ip_Address = AddressUtils.getIPAddress(true);

        // An address that is empty or contains "null", ignoring case, is treated as no network: a
        // dialog and an "error" broadcast go out and no timer is scheduled.
        if(StringUtils.containsIgnoreCase(ip_Address,"null") || StringUtils.isEmpty(ip_Address)){
            MyMethods.ErrorDialog(context,"No network connectivity","Session will now close");

            Intent error = new Intent("error");
            bundle.putString("title","No network connectivity");
            bundle.putString("message1", "Please try and connect to a network");
            bundle.putString("message2", "Please enable Wi-Fi or Cellular connection");
            error.putExtras(bundle);
            localBroadcastManager.sendBroadcast(error);
        }
        else {
            CheckConnectivity_TimerTask timerTask = new CheckConnectivity_TimerTask();
            timer = new Timer();
            timer.schedule(timerTask,3000,2000);
        }

    }

    /**
     * Closes the per-file data listener and sets it to null, so the next
     * OpenSocketForIncomingFileData binds a new port.
     */
    public void CloseSocketForIncomingFileData(){
        if(server_Socket_To_Listen_For_File_Bytes != null){
            try {
                server_Socket_To_Listen_For_File_Bytes.close();
                server_Socket_To_Listen_For_File_Bytes = null;
                System.out.println("Server closed. Incoming file transfer");

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else System.err.println("tried to close null server");
    }

    /**
     * Receive loop, one item at a time: ask the sending device to confirm the item, open a data
     * listener, work out a target path inside save_Directory, apply the existing-file policy, ask
     * for the bytes, accept the connection and copy the stream into the file. Each failure adds to
     * number_Of_Failed_Downloads and moves on; a confirmation timeout or a stop request ends the
     * whole loop.
     */
    public void Download_Files(){

        // The stall check starts before the first request and ticks every 5 seconds for the whole
        // session.
        check_If_Downloading_Has_Stalled = new Check_If_Downloading_Has_Stalled();
        timer2 = new Timer();
        timer2.schedule(check_If_Downloading_Has_Stalled,5000,5000);

        Log.d("OurService:","Starting download...");

        ip_Address = AddressUtils.getIPAddress(true);
        String mac_Address = AddressUtils.getMACAddress("wlan0");
        // Requires init2 to have opened serverSocket; this port is sent to the sending device with
        // every command.
        int port = serverSocket.getLocalPort();

        HashMap<String,Object> hashMap = new HashMap<>();
        // One map is reused for both commands of every item and cleared before each use.
        for(int i=0; i<file_Paths.size();i++) {
            hashMap.clear();
            // confirmed_File_Results is static and shared; this loop only waits for it to become
            // non-empty after Confirm_File, so it must be cleared first or an earlier answer would
            // be taken for this item.
            confirmed_File_Results.clear();
            bytes_Downloaded_Of_Current_Item = 0;
            file_Name = file_Names.get(i);
            String file_Path = file_Paths.get(i);
            String file_Size = file_Sizes.get(i);
            String file_Type = icons_To_Show.get(i);
            String command = "Confirm_File";
            hashMap.put("command", command);
            hashMap.put("ip_Address", ip_Address);
            hashMap.put("mac_Address", mac_Address);
            hashMap.put("port", port + "");
            hashMap.put("file_Path", file_Path);
            hashMap.put("file_Size", file_Size);
            hashMap.put("file_Type", file_Type);
            sendCommand = new SendCommand(command, AndroidApplication.server_Ip_Address, Integer.parseInt(AndroidApplication.server_Port), hashMap, localBroadcastManager);
            sendCommand.Execute();

            //wait for result for only 30 seconds
            int counter = 0;
            // Polls every 300 ms; 100 polls is about 30 seconds, after which the loop breaks with
            // the map still empty.
            while (confirmed_File_Results.isEmpty() && thread_Run) {

                Intent title = new Intent("change_Title");
                title.putExtra("title", "downloading...");
                localBroadcastManager.sendBroadcast(title);

                if (counter >= 100) {
                    //we have been waiting for about 30secs
                    break;
                }
                try {
                    Thread.sleep(300);
                    counter = counter + 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A timeout stops the whole session rather than skipping the item, so later items are
            // never requested.
            if (!thread_Run) {
                //we do not need to process anything anymore
                break;
            } else if (confirmed_File_Results.isEmpty()) {
                //means we didn't get any confirmation from the device with the file
                Intent error = new Intent("error");
                Bundle error_bundle = new Bundle();
                error_bundle.putString("title", "Problem getting file confirmation");
                error_bundle.putString("message1", "Device with the file failed to confirm.\nSession will close");
                error_bundle.putString("message2", "No confirmation about file to be recieved.");
                error.putExtras(error_bundle);
                localBroadcastManager.sendBroadcast(error);
                break;

            }

            // Only an explicit "no", ignoring case, counts as a failure; any other value,
            // including none, goes on to the transfer.
            String success = (String) confirmed_File_Results.get("success");
            if (StringUtils.equalsIgnoreCase(success, "no")) {
                //the other device failed to confirm the file
                System.err.println("failed to download:" + file_Path);
                System.err.println("reason:" + confirmed_File_Results.get("message"));
                number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;

                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Intent failed = new Intent("failed_downloads");
                        failed.putExtra("number_Of_Failed_Downloads", number_Of_Failed_Downloads);
                        localBroadcastManager.sendBroadcast(failed);
                    }
                };
                thread.start();
            } else {
                //we have a match between file_path,file_size...

                String file_size_reported = (String) confirmed_File_Results.get("file_size_reported");
                if (!StringUtils.equals(file_size_reported, file_Size)) {
                    //sent size and reported size not the same
                    if (StringUtils.isEmpty(file_size_reported)) file_size_reported = "0";
                    if (StringUtils.isEmpty(file_Size)) file_Size = "0";

                    long reported_size = Long.parseLong(file_size_reported);
                    long sent_size = Long.parseLong(file_Size);
                }

                //we will use this port to receive the file bytes
                OpenSocketForIncomingFileData();

                // Plain concatenation, so save_Directory needs a trailing separator for the name
                // to land inside it. Items under a selected root folder are remapped by
                // MyMethods.Path_Converter2; if several keys are prefixes of the path, the last
                // one the HashMap iterates wins.
                String converted_path = save_Directory + file_Name;
                for (String folder_path : folders_In_Root_Selection.keySet()) {
                    if (StringUtils.startsWith(file_Path, folder_path)) {
                        String name_of_root_folder = (String) folders_In_Root_Selection.get(folder_path);
                        converted_path = MyMethods.Path_Converter2(os_Name_For_Server, file_Path, name_of_root_folder, folder_path, save_Directory);
                        converted_path = StringUtils.replace(converted_path, "//", "/");

                    }
                }

                // Canonical-path check on the final path: anything that resolves outside
                // save_Directory is counted as failed and its bytes are never requested.
                if (!isInsideSaveDirectory(converted_path)) {
                    System.err.println("path is outside the save directory: " + converted_path);
                    number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Intent failed = new Intent("failed_downloads");
                            failed.putExtra("number_Of_Failed_Downloads", number_Of_Failed_Downloads);
                            localBroadcastManager.sendBroadcast(failed);
                        }
                    };
                    thread.start();
                    continue;
                }

                try {
                    // Folder items, which the sending side records for empty folders, only need
                    // the directory created and count as complete without any bytes being
                    // requested.
                    if (StringUtils.equals(file_Type, "folder")) {
                        //create empty folder only
                        System.out.println("created empty folder");
                        // forceMkdir throws if a plain file already sits at that path, which lands
                        // in the catch below as a failure.
                        FileUtils.forceMkdir(new File(converted_path));

                        number_Of_Complete_Downloads = number_Of_Complete_Downloads + 1;
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Intent complete = new Intent("number_Of_Complete_Downloads");
                                complete.putExtra("number_Of_Complete_Downloads", number_Of_Complete_Downloads);
                                localBroadcastManager.sendBroadcast(complete);
                                Log.d("ppp", "complete:" + number_Of_Complete_Downloads);

                            }
                        };
                        thread.start();
                        continue;
                    } else {
                        //file is not folder

                        FileUtils.forceMkdirParent(new File(converted_path));
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();

                    System.err.println("failed to create directory structure for 'converted_path'");
                    number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Intent failed = new Intent("failed_downloads");
                            failed.putExtra("number_Of_Failed_Downloads", number_Of_Failed_Downloads);
                            localBroadcastManager.sendBroadcast(failed);
                        }
                    };
                    thread.start();
                    continue;
                }
                String new_file_name = "";
                File file = new File(converted_path);
                try {
                    // Only applies when a plain file already exists there; a directory at that
                    // path falls through, and the transfer fails later when FileOutputStream tries
                    // to open it.
                    if (StringUtils.containsIgnoreCase(what_To_Do_If_File_Exists, "skip")) {
                        //we are to skip files on the other end that already exists
                        if (file.exists() && !file.isDirectory()) {
                            //file already exists and it is not directory
                            System.out.println("skipped... " + converted_path);

                            number_Of_Complete_Downloads = number_Of_Complete_Downloads + 1;
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Intent complete = new Intent("number_Of_Complete_Downloads");
                                    complete.putExtra("number_Of_Complete_Downloads", number_Of_Complete_Downloads);
                                    localBroadcastManager.sendBroadcast(complete);
                                }
                            };
                            thread.start();
                            continue;
                        }
                    } else if (StringUtils.containsIgnoreCase(what_To_Do_If_File_Exists, "keep")) {
                        //we are to keep files on the other end when they already exists.
                        //just change the file name to something new
                        if (file.exists() && !file.isDirectory()) {
                            //file already exists and it is not directory

                            String name_without_extension = FilenameUtils.getBaseName(converted_path);
                            // Example: /save/a/report.pdf with getTime() returning 12345 becomes
                            // /save/a/report_12345.pdf; a name with no extension gets no trailing
                            // dot.
                            String extension = FilenameUtils.getExtension(converted_path);
                            String path_without_file_name = FilenameUtils.getFullPath(converted_path);
                            //we need to create new name
                            name_without_extension = name_without_extension + "_" + new Date().getTime();
                            if (!StringUtils.isEmpty(extension)) extension = "." + extension;

                            // new_file_name stays empty unless this branch runs; a non-empty value
                            // later replaces converted_path as the output file.
                            new_file_name = path_without_file_name + name_without_extension + extension;
                            //we need to create the directory structure for this new name
                            try {
                                FileUtils.forceMkdirParent(new File(new_file_name));
                            } catch (IOException e) {
                                e.printStackTrace();

                                System.err.println("failed to create directory structure for 'new_file_name'");
                                number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;

                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        Intent failed = new Intent("failed_downloads");
                                        failed.putExtra("number_Of_Failed_Downloads", number_Of_Failed_Downloads);
                                        localBroadcastManager.sendBroadcast(failed);
                                    }
                                };
                                thread.start();
                                continue;
                            }

                            System.out.println("new file to keep... " + new_file_name);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Second command for the item: tells the sending device which data port to connect
                // to for this file's bytes.
                String command_2 = "Send_File";
                hashMap.clear();
                hashMap.put("command", command_2);
                hashMap.put("mac_Address", mac_Address);
                hashMap.put("ip_Address", ip_Address);
                hashMap.put("port", port + "");
                hashMap.put("port_For_File_Transmission", server_Socket_Port_For_Listening_For_File_Bytes + "");
                hashMap.put("file_Path", file_Path);
                hashMap.put("size_Of_Items_Selected", size_Of_Items_Selected + "");
                hashMap.put("number_Of_Items_Selected", number_Of_Items_Selected + "");

                //send 'Send_File' command to tell the other end to start file sending
                new SendCommand(command_2, AndroidApplication.server_Ip_Address, Integer.parseInt(AndroidApplication.server_Port), hashMap, localBroadcastManager).Execute();

                try {
                    // No timeout is set: the thread waits here until the sending device connects
                    // or the listener is closed.
                    socket2 = server_Socket_To_Listen_For_File_Bytes.accept();//will wait here till client connects
                } catch (IOException e) {
                    System.err.println("Can't accept client connection.");
                    number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;
                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            Intent failed = new Intent("failed_downloads");
                            failed.putExtra("number_Of_Failed_Downloads",number_Of_Failed_Downloads);
                            localBroadcastManager.sendBroadcast(failed);
                        }
                    };
                    thread.start();
                    continue;
                }

                try {
                    inputStream = socket2.getInputStream();
                } catch (IOException e) {
                    System.err.println("Can't get socket input stream. ");
                    number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;

                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            Intent failed = new Intent("failed_downloads");
                            failed.putExtra("number_Of_Failed_Downloads", number_Of_Failed_Downloads);
                            localBroadcastManager.sendBroadcast(failed);
                        }
                    };
                    thread.start();
                    continue;
                }

                try {
                    // Without a kept name the bytes go to converted_path, and FileOutputStream
                    // truncates any existing file there, which is what happens when the policy is
                    // neither "skip" nor "keep".
                    if (!StringUtils.isEmpty(new_file_name)) {
                        outputStream = new FileOutputStream(new_file_name);
                    } else {
                        outputStream = new FileOutputStream(converted_path);
                    }
                } catch (FileNotFoundException e) {
                    System.out.println("File not found. ");
                    number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Intent failed = new Intent("failed_downloads");
                            failed.putExtra("number_Of_Failed_Downloads", number_Of_Failed_Downloads);
                            localBroadcastManager.sendBroadcast(failed);
                        }
                    };
                    thread.start();
                    continue;
                }

                //reset stuff here before writing new file's data
                confirmed_File_Results.clear();
                // 512-byte reads; read returns -1 when the sender closes the connection, which
                // ends the copy, so the end of a file is marked by that close rather than by
                // file_Size.
                byte[] buffer = new byte[512];
                int old_percentage_for_current_file = 0;
                bytes_Downloaded_Of_Current_Item = 0;
                // file_Size must hold a numeric string here, or Long.parseLong throws
                // NumberFormatException.
                file_Size_long = Long.parseLong(file_Size);

                // Broadcast from a separate thread; file_Name and file_Size_long are fields, so
                // the thread reads whatever they hold when it runs.
                Thread thread_2 = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Intent intent = new Intent("Show_Icon_And_Name_And_File_Size");
                        Bundle bundle = new Bundle();
                        bundle.putString("file_Name", file_Name);
                        bundle.putLong("file_Size", file_Size_long);
                        bundle.putString("file_Type", file_Type);
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                };
                thread_2.start();

                try {
                    int count;

                    while ((count = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, count);

                        bytes_Downloaded_Of_Current_Item = bytes_Downloaded_Of_Current_Item + count;
                        bytes_Downloaded = bytes_Downloaded + count;

                        // Example: a 1,000-byte file reads 51% after one 512-byte read and 100%
                        // after the second; an empty file reports 100 to avoid dividing by zero.
                        if (file_Size_long == 0) {
                            //avoid dividing by zero for empty files
                            percentage_Downloaded_Of_Current_Item = 100;
                        } else
                            percentage_Downloaded_Of_Current_Item = (int) ((bytes_Downloaded_Of_Current_Item * 100) / file_Size_long);

                        // Only a change in the whole-number percentage is broadcast, not every
                        // read.
                        if (percentage_Downloaded_Of_Current_Item != old_percentage_for_current_file) {
                            old_percentage_for_current_file = percentage_Downloaded_Of_Current_Item;

                            intent = new Intent("percentage_Downloaded_Of_Current_Item");
                            intent.putExtra("percentage_Downloaded_Of_Current_Item", percentage_Downloaded_Of_Current_Item);
                            localBroadcastManager.sendBroadcast(intent);
                        }

                        // Overall progress divides the bytes of every file this session by
                        // size_Of_Items_Selected; a total of 0 is treated as complete.
                        if (size_Of_Items_Selected == 0) {
                            percentage_Downloaded = 100;
                        } else {
                            percentage_Downloaded = (int) ((bytes_Downloaded * 100) / size_Of_Items_Selected);
                        }

                        // counter_3 holds the last overall value sent, and only a changed value
                        // starts a broadcast thread.
                        if (percentage_Downloaded != counter_3) {
                            counter_3 = percentage_Downloaded;

                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Intent intent = new Intent("percentage_Downloaded");
                                    intent.putExtra("percentage_Downloaded", percentage_Downloaded);
                                    localBroadcastManager.sendBroadcast(intent);
                                }
                            };
                            thread.start();
                        }

                        // Both byte counts are broadcast after every read, each from its own new
                        // thread that reads the field at the moment it runs.
                        Thread sendBytes = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Intent intent = new Intent("bytes_Downloaded_Of_Current_Item");
                                intent.putExtra("bytes_Downloaded_Of_Current_Item", bytes_Downloaded_Of_Current_Item);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                        };
                        sendBytes.start();

                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Intent intent = new Intent("bytes_Downloaded");
                                intent.putExtra("bytes_Downloaded", bytes_Downloaded);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                        };
                        thread.start();
                    }


                } catch (IOException e) {
                    e.printStackTrace();

                    number_Of_Failed_Downloads = number_Of_Failed_Downloads + 1;

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Intent intent = new Intent("failed_downloads");
                            intent.putExtra("number_Of_Failed_Downloads", number_Of_Failed_Downloads);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    };
                    thread.start();
                    continue;

                } finally {
                    //the file and the accepted socket are closed whether or not the bytes all came
                    //(closing the socket's input stream closes the socket)
                    try {
                        outputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached after the copy ends and the finally block has closed both streams; the
                // counter rises by one for each finished file.
                number_Of_Complete_Downloads = number_Of_Complete_Downloads + 1;

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Intent intent = new Intent("number_Of_Complete_Downloads");
                        intent.putExtra("number_Of_Complete_Downloads", number_Of_Complete_Downloads);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                };
                thread.start();
            }
        }

        // After the loop ends for any reason, the final overall percentage is reported and the
        // data listener is closed.
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                Intent finished = new Intent("downloading_finished");
                finished.putExtra("percentage_Downloaded",percentage_Downloaded);
                localBroadcastManager.sendBroadcast(finished);
            }
        };
        thread.start();
        CloseSocketForIncomingFileData();

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so a path cannot step out of the save
     * folder through such parts; any IOException counts as outside.
     */
    private boolean isInsideSaveDirectory(String path) {
        try {
            String base = new File(StringUtils.defaultString(save_Directory)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended before comparing so that /sdcard/Save accepts
            // /sdcard/Save/a.txt but rejects /sdcard/SaveOld/a.txt, which shares the same text
            // prefix.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The save folder itself also passes.
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Binds the data listener only when none is open, so every item of a session reuses the same
     * port; returns true if a listener exists after the call.
     */
    public boolean OpenSocketForIncomingFileData(){

        boolean was_able_to_open = false;

        if(server_Socket_To_Listen_For_File_Bytes==null){
            //no current instance of server socket
            try {
                server_Socket_To_Listen_For_File_Bytes = new ServerSocket(0);//selects first available port
                server_Socket_Port_For_Listening_For_File_Bytes = server_Socket_To_Listen_For_File_Bytes.getLocalPort();

                was_able_to_open = true;
            } catch (IOException ex) {
                was_able_to_open = false;
                ex.getStackTrace();

            }
        }
        else was_able_to_open = true;

        return was_able_to_open;
    }
    /**
     * Static map that Download_Files polls for the sending device's answer to Confirm_File, read
     * under the keys "success", "message" and "file_size_reported".
     */
    public static HashMap<String,Object> confirmed_File_Results = new HashMap<>();

    /**
     * Runs every 5 seconds on timer2 during a receive session and reports a stall once
     * bytes_Downloaded stops growing.
     */
    public class Check_If_Downloading_Has_Stalled extends TimerTask{
        long bytes_Previously_Downloaded;

        @Override
        public void run() {

            if(!thread_Run){
                cancel();
            }

            // Once overall progress reaches exactly 100, the check stays quiet.
            if(percentage_Downloaded != 100){
                //we have not completed downloading

                if(stalled_download_counter == 5){
                    //after 5 checks without new bytes, report the stall

                    Intent stall_detected = new Intent("stall_detected");
                    // The counter is tested before this run's increment, so the broadcast comes on
                    // the sixth stalled run. Example: with no bytes at all, runs at 5 to 25
                    // seconds raise it from 0 to 5 and the run at 30 seconds broadcasts; later
                    // runs push it past 5, so it repeats only after a reset.
                    localBroadcastManager.sendBroadcast(stall_detected);

                }

                // New bytes only restore the title; they do not reset stalled_download_counter.
                if(bytes_Previously_Downloaded != bytes_Downloaded){
                    //this means we have downloaded some new bytes
                    bytes_Previously_Downloaded = bytes_Downloaded;
                    Intent intent = new Intent("change_Title");
                    intent.putExtra("title","downloading...");
                    localBroadcastManager.sendBroadcast(intent);
                }
                else if(bytes_Previously_Downloaded == bytes_Downloaded){
                    //no new bytes gotten since last check
                    System.err.println("download stalled!");

                    Intent title = new Intent("change_Title");
                    title.putExtra("title","download stalled!");
                    localBroadcastManager.sendBroadcast(title);
                    stalled_download_counter = stalled_download_counter+1;

                }

            }

        }
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread; onStartCommand registers
     * it for the six actions handled below.
     */
    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action){

                case "sending_started":

                    // The guard starts one upload stall check per send; Refresh and
                    // "sending_finished" clear it again.
                    if(!sending_Data){
                        check_For_Stalled_Upload = new  Check_For_Stalled_Upload();
                        timer2 = new Timer();
                        timer2.schedule(check_For_Stalled_Upload,30000,30000);
                        sending_Data = true;
                    }
                    break;


                // A completed send closes the listener and stops the stall check, and Refresh then
                // opens a new listener on a new port for the next recipient.
                case "sending_finished":
                    CloseServerSocket();
                    if(timer2 != null){
                        timer2.cancel();
                        timer2 = null;
                    }
                    if(check_For_Stalled_Upload != null){
                        check_For_Stalled_Upload.cancel();
                        check_For_Stalled_Upload = null;
                    }
                    sending_Data = false;
                    Refresh();
                    break;

                case "error":

                    //received 'error' broadcast
                    Bundle b = intent.getExtras();
                    String title = b.getString("title");
                    String message1 = b.getString("message1");
                    String message2 = b.getString("message2");

                    // Only errors whose message2 mentions sending, ignoring case, reset the
                    // session; other errors are ignored here.
                    if(StringUtils.containsIgnoreCase(message2,"sending")){
                        Refresh();
                    }

                    break;

                case "refresh":
                    Refresh();
                    break;

                // Re-sends the current totals, address and port, so a screen that opens
                // mid-session can show them without waiting for the next change.
                case "send_session_info":
                    //we have received 'info request' from client
                    Intent send_session_info = new Intent("total_Number_Of_Items");
                    send_session_info.putExtra("value",total_Number_Of_Items);
                    localBroadcastManager.sendBroadcast(send_session_info);

                    Intent send_content_size_for_everything = new Intent("content_Size_For_Everything");
                    send_content_size_for_everything.putExtra("value",MyMethods.humanReadableByteCount(content_Size_For_Everything,true));
                    localBroadcastManager.sendBroadcast(send_content_size_for_everything);

                    Intent send_listening_port_ip = new Intent("current_ip_address_and_listening_port");
                    Bundle bundle = new Bundle();
                    bundle.putString("ip_Address",ipAddress);
                    bundle.putInt("port",listening_Port);
                    send_listening_port_ip.putExtras(bundle);
                    localBroadcastManager.sendBroadcast(send_listening_port_ip);

                    break;

                // Re-arms the stall_detected broadcast, which otherwise fires only once.
                case "reset_stalled_download_counter":
                    stalled_download_counter = 0;
                    break;

                default:break;
            }

        }
    };

}
