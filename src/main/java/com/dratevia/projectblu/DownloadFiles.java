/*
 * Shows a download session run by OurService. The screen starts the service or reconnects to it,
 * then only reacts to local broadcasts carrying counts, sizes, percentages, titles, stalls, errors
 * and completion. Two receivers split the work: broadcast_reciever updates per-item and session
 * details and is registered only between onResume and onPause. broadcast_reciever2 tracks overall
 * progress, completion and errors from onCreate until onDestroy, so the downloading flag stays
 * current while the screen is hidden. That flag decides whether leaving by back or by the next
 * button asks for confirmation. onDestroy stops the service, so closing the screen also ends the
 * session.
 */
package com.dratevia.projectblu;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import lal.adhish.gifprogressbar.GifView;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Activity whose widgets are looked up once in onCreate and afterwards changed only from the
 * receivers, dialogs and animation listener below, all of which run on the main thread.
 */
public class DownloadFiles extends AppCompatActivity {

    /**
     * Labels filled by the receivers; textView3, textView5, textView8, textView10 and textView18
     * are only looked up and restyled in onCreate and are never given text here.
     */
    TextView textView3,textView5,textView8,textView10,textView18,expected_Items,items_Recieved,items_Failed,total_size_downloaded,percentage2,total_size,main_Info,expected_Item_Size,item_Name,file_size_downloaded,file_size,percentage1,recieved_Item_Size;
    ImageView item_Icon,imageView_allFiles;
    LinearLayout next_Layout;
    ProgressBar progressBar1,progressBar2;
    GifView gifView;
    /**
     * Last values received: percentage of the current item, overall percentage, and the expected
     * item count as sent by the service.
     */
    int percentage_Downloaded_Of_Current_Item,percentage_Downloaded,total_items;
    /**
     * item_size holds the expected total bytes from expected_Item_Size; the two counters keep the
     * last complete and failed counts and read as 0 when the extra is absent.
     */
    long item_size,number_Of_Complete_Downloads,number_Of_Failed_Downloads;
    /**
     * downloading turns true on the first overall percentage broadcast and false on
     * downloading_finished or a confirmed cancel. activityIsShowing is false only after onPause
     * and gates only the overall progress widgets.
     */
    boolean downloading = false,activityIsShowing = false;
    /**
     * Vibration pattern for the finish alert: no initial delay, 100 ms on, then 1000 ms off.
     * vibrate is called with repeat -1, so the pattern plays once.
     */
    long [] pattern = {0, 100, 1000};
    Context context;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Reused for each item icon; every icon change decodes a fresh bitmap from resources and
     * replaces this reference.
     */
    Bitmap bitmap;
    Vibrator vibrator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed to portrait, in either upright direction as the sensor reports.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_download_files);
        context = this;
        setTitle(MyMethods.CustomStringFont(context,"Download",1));
        // Kept for every registration and send below; LocalBroadcastManager delivers only inside
        // this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        main_Info = (TextView)findViewById(R.id.textView2);
        expected_Items = (TextView)findViewById(R.id.textView4);
        expected_Item_Size = (TextView)findViewById(R.id.textView6);
        item_Icon = (ImageView)findViewById(R.id.imageView2);
        item_Name = (TextView)findViewById(R.id.textView7);
        percentage1 = (TextView)findViewById(R.id.percentage_textView1);
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar2);
        items_Recieved = (TextView)findViewById(R.id.textView9);
        items_Failed = (TextView)findViewById(R.id.textView11);
        recieved_Item_Size = (TextView)findViewById(R.id.textView19);
        percentage2 = (TextView)findViewById(R.id.percentage_textView2);
        progressBar2 = (ProgressBar)findViewById(R.id.progressBar);
        gifView = (GifView)findViewById(R.id.gifView);

        file_size_downloaded =(TextView)findViewById(R.id.file_size_downloaded);
        file_size =(TextView)findViewById(R.id.file_size);
        total_size_downloaded =(TextView)findViewById(R.id.total_size_downloaded);
        total_size =(TextView)findViewById(R.id.total_size);
        textView3 =(TextView)findViewById(R.id.textView3);
        textView5 =(TextView)findViewById(R.id.textView5);
        textView8 =(TextView)findViewById(R.id.textView8);
        textView10 =(TextView)findViewById(R.id.textView10);
        textView18 =(TextView)findViewById(R.id.textView18);
        next_Layout = (LinearLayout)findViewById(R.id.next_layout);
        imageView_allFiles = (ImageView)findViewById(R.id.imageView_allFiles);

        // Default spinner until a change_Title broadcast picks another animation.
        gifView.setImageResource(R.mipmap.down_spin);

        //CHANGE THE TEXT VIEWS' FONTS
        MyMethods.ChangeTextViewFont(context,main_Info,2);
        MyMethods.ChangeTextViewFont(context,textView3,2);
        MyMethods.ChangeTextViewFont(context,expected_Items,3);
        MyMethods.ChangeTextViewFont(context,textView5,2);
        MyMethods.ChangeTextViewFont(context,expected_Item_Size,3);
        MyMethods.ChangeTextViewFont(context,item_Name,3);
        MyMethods.ChangeTextViewFont(context,percentage1,2);
        MyMethods.ChangeTextViewFont(context,file_size_downloaded,3);
        MyMethods.ChangeTextViewFont(context,file_size,3);
        MyMethods.ChangeTextViewFont(context,textView8,2);
        MyMethods.ChangeTextViewFont(context,items_Recieved,3);
        MyMethods.ChangeTextViewFont(context,textView10,2);
        MyMethods.ChangeTextViewFont(context,items_Failed,3);
        MyMethods.ChangeTextViewFont(context,textView18,2);
        MyMethods.ChangeTextViewFont(context,recieved_Item_Size,3);
        MyMethods.ChangeTextViewFont(context,total_size_downloaded,3);
        MyMethods.ChangeTextViewFont(context,percentage2,2);
        MyMethods.ChangeTextViewFont(context,total_size,3);


        // Tapping the next layout plays the flip animation first. Its end listener in AnimateSpin
        // then calls finishActivity, so leaving waits for the animation to complete.
        next_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimateSpin(next_Layout,2);
            }
        });

        // Set before any receiver can fire, so early overall progress broadcasts update the bars.
        activityIsShowing = true;
        // broadcast_reciever2 is registered here and removed only in onDestroy, so completion,
        // overall progress and errors are handled even while paused. Each call adds one more
        // action filter for the same receiver, and the single unregisterReceiver call in onDestroy
        // removes them all.
        localBroadcastManager.registerReceiver(broadcast_reciever2,new IntentFilter("downloading_finished"));
        localBroadcastManager.registerReceiver(broadcast_reciever2,new IntentFilter("percentage_Downloaded"));
        localBroadcastManager.registerReceiver(broadcast_reciever2,new IntentFilter("error"));
        // Asks for storage access only when MyMethods.shouldAskPermission says so, and only for
        // the permissions still missing. requestPermissions exists from API 23, hence the SDK
        // check. The answer arrives in onRequestPermissionsResult under code 200.
        if (MyMethods.shouldAskPermission()) {
            String[] perms = {
                    "android.permission.READ_EXTERNAL_STORAGE"
                    ,"android.permission.WRITE_EXTERNAL_STORAGE"
            };

            String[] permissions_not_granted = MyMethods.permissionsNotGranted(context,perms);
            if(permissions_not_granted.length != 0){
                int permsRequestCode = 200;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions_not_granted, permsRequestCode);
                }
            }
        }

        // Used only when the session finishes; hasVibrator is checked before vibrating.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restored so broadcast_reciever2 resumes updating the overall bar and label.
        activityIsShowing = true;
        // broadcast_reciever listens only while the screen is in the foreground. Detail broadcasts
        // sent while paused are lost, which is why session info is requested again below.
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("expected_items"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("expected_Item_Size"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("stall_detected"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("change_Title"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("failed_downloads"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("number_Of_Complete_Downloads"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("Show_Icon_And_Name_And_File_Size"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("percentage_Downloaded_Of_Current_Item"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("bytes_Downloaded_Of_Current_Item"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("bytes_Downloaded"));

        // With no running service, a new one is started with decision set to download. Otherwise
        // send_session_info goes out, after the receivers above are already registered, so any
        // broadcasts sent in reply can reach them.
        if(!OurService.isRunning){
            Intent intent = new Intent(context,OurService.class);
            Bundle bundle = new Bundle();
            bundle.putString("decision","download");
            intent.putExtras(bundle);
            context.startService(intent);
        }
        else {
            Intent intent = new Intent("send_session_info");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops overall bar updates and detaches the detail receiver; broadcast_reciever2 stays
        // registered.
        activityIsShowing = false;
        localBroadcastManager.unregisterReceiver(broadcast_reciever);

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the service here ties the session to this screen: whenever onDestroy runs, the
        // download ends, even if finishActivity already stopped the service.
        Intent intent = new Intent(this,OurService.class);
        stopService(intent);
        localBroadcastManager.unregisterReceiver(broadcast_reciever2);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the next button, so a running download is not dropped
        // without asking.
        finishActivity();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode,String[] permissions,int[] grantResults) {
        // Only code 200, the one used in onCreate, is handled; other codes are ignored.
        switch(permsRequestCode){
            case 200:
                // grantResults[0] holds the result for the first permission requested. That is
                // READ_EXTERNAL_STORAGE when both permissions were missing, and
                // WRITE_EXTERNAL_STORAGE when only write was missing. An interrupted request
                // delivers none.
                boolean writeAccepted = grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
                // On refusal a red error dialog appears, and its Ok button closes the screen,
                // which ends the service through onDestroy. Back cancels the dialog and leaves the
                // screen open, while taps outside are ignored.
                if(!writeAccepted){
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context,"Storage permission required!",2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context,"Permission is required for the app to save downloaded content.\n" +
                            "App may not work well without this permission granted.",2));


                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (positiveButton != null){
                                MyMethods.ChangeButtonViewFont(context,positiveButton,1);
                                positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                            }
                        }
                    });

                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setIcon(R.mipmap.error);
                    // Showing Alert Message
                    alertDialog.show();
                    // Window background and text colors are set after show(), because the dialog's
                    // content, including its title and message views, is built only once it is
                    // shown; before that findViewById would not find them.
                    Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_error));
                    alertDialog.getWindow().setBackgroundDrawable(drawable);

                    // The title and message views are found through the framework ids
                    // android:id/alertTitle and android:id/message, resolved by name.
                    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

                    int messageId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                    TextView messageView = (TextView) alertDialog.findViewById(messageId);
                    messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                }
                break;
        }
    }

    /**
     * Shows a confirmation dialog while a download is running and exits at once otherwise.
     */
    public void finishActivity(){
        if(downloading){
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(MyMethods.CustomStringFont(context,"Cancel session?",2));
            alertDialog.setMessage(MyMethods.CustomStringFont(context,"You are still getting some items.\n" +
                    "Do you want to stop?",2));

            alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Checked again because the session may finish while the dialog is open. In
                    // that case Yes only closes the dialog, and the user leaves by back or next,
                    // which no longer ask.
                    if(downloading) {
                        finish();
                        // The service is stopped straight away instead of waiting for onDestroy.
                        Intent intent = new Intent(context, OurService.class);
                        context.stopService(intent);
                        downloading = false;
                    }
                }
            });

            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null){
                        MyMethods.ChangeButtonViewFont(context,positiveButton,1);
                        positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            });

            alertDialog.setCancelable(true);
            // Unlike the error dialogs, a tap outside cancels this one, which keeps the session
            // running.
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

            Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));
            alertDialog.getWindow().setBackgroundDrawable(drawable);

            int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) alertDialog.findViewById(textViewId);
            tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

            int messageId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
            TextView messageView = (TextView) alertDialog.findViewById(messageId);
            messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            // No active download: leave at once, and stop the service only if it reports that it
            // is running.
            finish();
            if (OurService.isRunning) {
                Intent intent = new Intent(context, OurService.class);
                context.stopService(intent);
            }
        }
    }

    /** Closes the screen once the error dialog that ends the session is dismissed. */
    DialogInterface.OnDismissListener finish_On_Dismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    };

    /**
     * Handles session details while the screen is in the foreground, switching on the intent
     * action; each case reads only its own extras.
     */
    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0,Intent arg1) {
            String action = arg1.getAction();
            Bundle dataBundle = arg1.getExtras();

            switch (action){
                case "expected_items":
                    // Count shown as plain text; for example, 12 becomes "12".
                    total_items = dataBundle.getInt("total_items");
                    expected_Items.setText(total_items+"");
                    break;
                case "expected_Item_Size":
                    // The same expected byte total fills both the expected size label and the
                    // total size label beside the overall bar.
                    item_size = dataBundle.getLong("item_size");
                    expected_Item_Size.setText(MyMethods.humanReadableByteCount(item_size,true));
                    total_size.setText(MyMethods.humanReadableByteCount(item_size,true));
                    break;
                case "current_ip_address_and_listening_port":
                    dataBundle = arg1.getExtras();
                    String ip_Address = dataBundle.getString("ip_Address");
                    int port = dataBundle.getInt("port");

                    // A null or empty address shows a connection error dialog.
                    if(StringUtils.isEmpty(ip_Address))
                        MyMethods.ErrorDialog(context,"No connection detected!"
                                ,"Please enable internet\n" +
                                "Turn your Wi-Fi or Cellular data");
                    break;
                // Each stall broadcast builds and shows a new dialog, so repeated stalls produce
                // one dialog per broadcast.
                case "stall_detected":

                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context,"Download stalled",2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context,"Sometimes waiting abit may help.\n" +
                            "Do you like to wait a while incase it reconnects?",2));

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes sends a local broadcast asking for the stall counter to be
                            // reset, so the session keeps waiting.
                            Intent intent = new Intent("reset_stalled_download_counter");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No closes the screen, and onDestroy then stops the service.
                            finish();
                        }
                    });

                    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (positiveButton != null){
                                MyMethods.ChangeButtonViewFont(context,positiveButton,1);
                                positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            }
                            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            if (positiveButton != null){
                                MyMethods.ChangeButtonViewFont(context,negativeButton,1);
                                negativeButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            }
                        }
                    });

                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(true);
                    // Showing Alert Message
                    alertDialog.show();
                    Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));
                    alertDialog.getWindow().setBackgroundDrawable(drawable);

                    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                    int messageId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                    TextView messageView = (TextView) alertDialog.findViewById(messageId);
                    messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                    break;
                case "change_Title":
                    // Sets the main text, then picks the animation by the first phrase found,
                    // ignoring case, in this order. For example, "Finished!" fails the first two
                    // checks and gets dual_ring. A title matching none keeps the current
                    // animation.
                    String title = arg1.getStringExtra("title");
                    main_Info.setText(title);
                    if(StringUtils.containsIgnoreCase(title,"preparing...")){
                        gifView.setImageResource(R.mipmap.dual_ring);
                    }
                    else if(StringUtils.containsIgnoreCase(title,"network connectivity...")){
                        gifView.setImageResource(R.mipmap.ripple);
                    }
                    else if(StringUtils.containsIgnoreCase(title,"Finished")){
                        gifView.setImageResource(R.mipmap.dual_ring);
                    }
                    else if(StringUtils.containsIgnoreCase(title,"download stalled!")){
                        gifView.setImageResource(R.mipmap.down_spin);
                    }
                    else if(StringUtils.containsIgnoreCase(title,"downloading...")){
                        gifView.setImageResource(R.mipmap.down);
                    }
                    break;
                case "failed_downloads":
                    // A missing extra reads as 0; once any failed count arrives the label turns
                    // red, even for 0.
                    number_Of_Failed_Downloads = arg1.getLongExtra("number_Of_Failed_Downloads",0);
                    items_Failed.setText(number_Of_Failed_Downloads+"");
                    items_Failed.setTextColor(Color.RED);
                    break;
                case "number_Of_Complete_Downloads":
                    number_Of_Complete_Downloads = arg1.getLongExtra("number_Of_Complete_Downloads",0);
                    items_Recieved.setText(number_Of_Complete_Downloads+"");
                    break;
                case "Show_Icon_And_Name_And_File_Size":
                    // Starts a new item: name and size are shown, the downloaded bytes are cleared
                    // and the item bar is reset to 0 before the item's own percentages arrive.
                    String file_Name = dataBundle.getString("file_Name");
                    long file_Size = dataBundle.getLong("file_Size");
                    String file_Type = dataBundle.getString("file_Type");

                    item_Name.setText(file_Name);
                    file_size.setText(MyMethods.humanReadableByteCount(file_Size,true));
                    file_size_downloaded.setText("");
                    progressBar1.setProgress(0);

                    // A folder type wins over any extension check.
                    if(StringUtils.containsIgnoreCase(file_Type,"folder")){
                        bitmap = BitmapFactory.decodeResource(context.getResources(),R.mipmap.folder);
                        item_Icon.setImageBitmap(bitmap);
                    }
                    else{
                        // Extension of the name, lower-cased; for example, "Song.MP3" gives "mp3",
                        // which is then tried against the audio, document and video sets, then
                        // apk, in that order. A name without a dot gives an empty extension and a
                        // null name gives null; both get the plain file icon.
                        String file_extension = StringUtils.lowerCase(FilenameUtils.getExtension(file_Name));
                        // An extension containing "null" in any case is treated like no extension.
                        if(StringUtils.containsIgnoreCase(file_extension,"null") || StringUtils.isEmpty(file_extension)){
                            bitmap = BitmapFactory.decodeResource(context.getResources(),R.mipmap.file_light);
                            item_Icon.setImageBitmap(bitmap);
                        }
                        else if(AndroidApplication.audio_Extensions.contains(file_extension)){
                            bitmap = BitmapFactory.decodeResource(context.getResources(),R.mipmap.music);
                            item_Icon.setImageBitmap(bitmap);
                        }

                        else if(AndroidApplication.document_Extensions.contains(file_extension)){
                            bitmap = BitmapFactory.decodeResource(context.getResources(),R.mipmap.document);
                            item_Icon.setImageBitmap(bitmap);
                        }

                        else if(AndroidApplication.video_Extensions.contains(file_extension)){
                            bitmap = BitmapFactory.decodeResource(context.getResources(),R.mipmap.video);
                            item_Icon.setImageBitmap(bitmap);
                        }

                        else if(StringUtils.containsIgnoreCase(file_extension,"apk")) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.android);
                            item_Icon.setImageBitmap(bitmap);
                        }
                        else {
                            bitmap = BitmapFactory.decodeResource(context.getResources(),R.mipmap.file_light);
                            item_Icon.setImageBitmap(bitmap);
                        }
                    }
                    break;

                case "percentage_Downloaded_Of_Current_Item":
                    // Drives the item bar and label; for example, 42 shows "42 %". A missing extra
                    // reads as 0.
                    percentage_Downloaded_Of_Current_Item = arg1.getIntExtra("percentage_Downloaded_Of_Current_Item",0);
                    progressBar1.setProgress(percentage_Downloaded_Of_Current_Item);
                    percentage1.setText(percentage_Downloaded_Of_Current_Item+" %");
                    break;
                case "bytes_Downloaded_Of_Current_Item":
                    // Bytes of the current item so far, formatted by
                    // MyMethods.humanReadableByteCount with the same flag used for the sizes
                    // above.
                    long bytes_Downloaded_Of_Current_Item = arg1.getLongExtra("bytes_Downloaded_Of_Current_Item",0);
                    file_size_downloaded.setText(MyMethods.humanReadableByteCount(bytes_Downloaded_Of_Current_Item,true));
                    break;
                case "bytes_Downloaded":
                    // Overall bytes so far, shown beside the total size label.
                    long bytes_Downloaded = arg1.getLongExtra("bytes_Downloaded",0);
                    total_size_downloaded.setText(MyMethods.humanReadableByteCount(bytes_Downloaded,true));
                    break;
                case "error":
                    dataBundle = arg1.getExtras();
                    // The gif returns to down_spin and message1 becomes the main text before the
                    // title decides whether a dialog opens.
                    String error_title = dataBundle.getString("title");
                    String error_message1 = dataBundle.getString("message1");
                    String error_message2 = dataBundle.getString("message2");

                    gifView.setImageResource(R.mipmap.down_spin);
                    main_Info.setText(error_message1);

                    // Only these two error titles close the screen, once their dialog is
                    // dismissed. Any other title just shows message1 as the main text.
                    switch (error_title){
                        case "No network connectivity":
                            // finish_On_Dismiss is attached to the dialog MyMethods.ErrorDialog
                            // returns; dismiss fires however that dialog is closed.
                            MyMethods.ErrorDialog(context,error_title,error_message1).setOnDismissListener(finish_On_Dismiss);
                            break;
                        case "Problem getting file confirmation":
                            // Shown under a shorter title than the one sent.
                            MyMethods.ErrorDialog(context,"Can't get file confirmation",error_message1).setOnDismissListener(finish_On_Dismiss);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Registered from onCreate to onDestroy, so it sees overall progress and the end of the
     * session even while the screen is paused.
     */
    public BroadcastReceiver broadcast_reciever2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0,Intent arg1) {
            String action = arg1.getAction();
            Bundle dataBundle = arg1.getExtras();

            switch (action) {
                case "percentage_Downloaded":
                    // Any overall progress marks the session as running and switches the all-files
                    // image to the multiply icon.
                    downloading = true;
                    imageView_allFiles.setImageDrawable(getResources().getDrawable(R.mipmap.multiply));
                    percentage_Downloaded = arg1.getIntExtra("percentage_Downloaded", 0);
                    // The value and the flag always update; the bar and label update only while
                    // shown, so after resuming they catch up on the next percentage broadcast.
                    if(activityIsShowing) {
                        progressBar2.setProgress(percentage_Downloaded);
                        percentage2.setText(percentage_Downloaded + " %");
                    }
                    break;
                case "downloading_finished":
                    // One short buzz, using the pattern above, on devices that have a vibrator.
                    if(vibrator.hasVibrator()){
                        vibrator.vibrate(pattern, -1);
                    }
                    // Session over: back and next now exit without confirmation, and the image
                    // returns to the back icon.
                    downloading = false;
                    imageView_allFiles.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                    // Success depends on the overall percentage the service sends with this
                    // broadcast, because its last "percentage_Downloaded" may arrive after it.
                    percentage_Downloaded = arg1.getIntExtra("percentage_Downloaded", 0);
                    // Only exactly 100 counts as success; for example, 99, or a missing extra read
                    // as 0, leads to the uncertain dialog instead.
                    if (percentage_Downloaded == 100) {
                        // Sets the title through the same change_Title action the detail receiver
                        // handles, so the text and animation update if the screen is in the
                        // foreground.
                        Intent intent = new Intent("change_Title");
                        intent.putExtra("title","Finished!");
                        localBroadcastManager.sendBroadcast(intent);
                        final AlertDialog successDialog = new AlertDialog.Builder(context).create();
                        successDialog.setTitle(MyMethods.CustomStringFont(context,"Finished",2));
                        successDialog.setMessage(MyMethods.CustomStringFont(context,"Downloading finished.",2));
                        successDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        successDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                Button positiveButton = successDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (positiveButton != null){
                                    MyMethods.ChangeButtonViewFont(context,positiveButton,1);
                                    positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));
                                }
                            }
                        });
                        // Setting Icon to Dialog
                        successDialog.setCancelable(true);
                        // Ok finishes the screen; back cancels the dialog, but taps outside do
                        // not.
                        successDialog.setCanceledOnTouchOutside(false);
                        successDialog.setIcon(R.mipmap.success);
                        successDialog.show();

                        Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_ok));
                        successDialog.getWindow().setBackgroundDrawable(drawable);

                        int textViewId = successDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                        TextView tv = (TextView) successDialog.findViewById(textViewId);
                        tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));

                        int messageId = successDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                        TextView messageView = (TextView) successDialog.findViewById(messageId);
                        messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));

                    }
                    else{
                        // Warning variant with the default colors; its only button, Yes, also
                        // closes the screen.
                        final AlertDialog unsureDialog = new AlertDialog.Builder(context).create();
                        unsureDialog.setTitle(MyMethods.CustomStringFont(context,"Finished",2));
                        unsureDialog.setMessage(MyMethods.CustomStringFont(context,"Downloading may not have finished successfully!",2));
                        unsureDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        unsureDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                Button positiveButton = unsureDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (positiveButton != null){
                                    MyMethods.ChangeButtonViewFont(context,positiveButton,1);
                                    positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                                }
                            }
                        });

                        unsureDialog.setCancelable(true);
                        unsureDialog.setCanceledOnTouchOutside(false);

                        unsureDialog.show();

                        Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));
                        unsureDialog.getWindow().setBackgroundDrawable(drawable);

                        int textViewId = unsureDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                        TextView tv = (TextView) unsureDialog.findViewById(textViewId);
                        tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                        int messageId = unsureDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                        TextView messageView = (TextView) unsureDialog.findViewById(messageId);
                        messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                    }
                    break;
                case "error":
                    // Same handling as the error case in broadcast_reciever. This copy runs for as
                    // long as the activity exists, because only this receiver is registered for
                    // error in onCreate.
                    dataBundle = arg1.getExtras();
                    String error_title = dataBundle.getString("title");
                    String error_message1 = dataBundle.getString("message1");
                    String error_message2 = dataBundle.getString("message2");

                    gifView.setImageResource(R.mipmap.down_spin);
                    main_Info.setText(error_message1);

                    switch (error_title){
                        case "No network connectivity":
                            MyMethods.ErrorDialog(context,error_title,error_message1).setOnDismissListener(finish_On_Dismiss);
                            break;
                        case "Problem getting file confirmation":
                            MyMethods.ErrorDialog(context,"Can't get file confirmation",error_message1).setOnDismissListener(finish_On_Dismiss);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
            }
        }
    };

    /**
     * Loads an animator by code: 1 gives card_flip_left_in, and 2 or any other value gives
     * flip_on_vertical. It plays the animator on the view and, when it ends, acts on the view's
     * id.
     */
    public void AnimateSpin(final View view, int animation){
        Animator anim;
        int id;
        switch (animation) {
            case 1:
                id = R.animator.card_flip_left_in;
                break;
            case 2:
                id = R.animator.flip_on_vertical;
                break;
            default:
                id = R.animator.flip_on_vertical;
                break;
        }
        anim = AnimatorInflater.loadAnimator(context, id);
        anim.setTarget(view);
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }
            @Override
            public void onAnimationEnd(Animator animation)
            {
                switch (view.getId()){
                    // The next layout exits through finishActivity only after the flip completes;
                    // other views get no end action.
                    case R.id.next_layout:
                        finishActivity();
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        anim.start();
    }
}
