/*
 * Runs the send screen: it takes four lists describing the chosen items from the "my_Bundle" extra
 * and passes them to OurService with decision "send". That happens on the first resume; on later
 * resumes, with the service already running, it broadcasts "send_session_info" instead. The
 * service reports back through local broadcasts. broadcast_reciever is registered from onResume to
 * onPause and updates the counts, title, animation, address, QR image and progress.
 * broadcast_reciever2 lives from onCreate to onDestroy and handles "error" and "sending_finished"
 * with dialogs. The shared sending flag decides whether leaving the screen asks for confirmation
 * before the service is stopped.
 */
package com.dratevia.projectblu;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import lal.adhish.gifprogressbar.GifView;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class PrepareFilesToShare extends AppCompatActivity {

    Context context;
    /**
     * Filled only when the intent carries "my_Bundle"; otherwise they stay null and are still put
     * into the service bundle in onResume. This class passes them on as is and never reads their
     * contents.
     */
    public ArrayList<String> item_Names,item_Paths, item_Sizes,item_Types;
    TextView main_Info,item_Count_TextView,item_Size_TextView, textView7, textView3,textView5,ip_Address_textView,port_textView,progress_Title,items_Requested_textView,size_Requested_textView,percentage_textView,
            textView10,textView8       ,textView13,textView15   ;
    ImageView qr_Code, imageView_allFiles;
    Button refresh_Button;
    GifView gifView;
    LinearLayout next_Layout;
    /**
     * error_Dialog_Showing keeps a single error dialog on screen at a time. sending becomes true
     * on "sending_started" and false on "sending_finished" or a confirmed cancel, and it selects
     * the confirm-or-leave path.
     */
    boolean error_Dialog_Showing=false, sending=false;
    /**
     * One in-process broadcast channel carries both this screen's requests ("refresh",
     * "send_session_info") and all the updates it listens for.
     */
    LocalBroadcastManager localBroadcastManager;
    ProgressBar progressBar;
    Vibrator vibrator;
    /**
     * Vibrator pattern: no delay, vibrate for 100 ms, then pause 1000 ms; it is always played with
     * repeat index -1, so it runs once.
     */
    long[] pattern = {0, 100, 1000};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Allows only normal or upside-down portrait, chosen by the sensor; it is requested before
        // the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_prepare_files_to_share);

        Intent intent=getIntent();

        // Without this extra the four lists remain null rather than empty.
        if(intent.hasExtra("my_Bundle")){
            Bundle my_bundle=intent.getBundleExtra("my_Bundle");
            item_Names=my_bundle.getStringArrayList("item_Names");
            item_Paths=my_bundle.getStringArrayList("item_Paths");
            item_Sizes=my_bundle.getStringArrayList("item_Sizes");
            item_Types=my_bundle.getStringArrayList("item_Types");
        }

        // Kept in a field so the anonymous listeners and receivers below can reach the activity,
        // where "this" would mean the inner class.
        context=PrepareFilesToShare.this;
        this.setTitle(MyMethods.CustomStringFont(context,"Send",1));
        localBroadcastManager= LocalBroadcastManager.getInstance(context);

        // Layout ids are generic: textView2 is the status title, textView4 the item count,
        // textView6 the total size, textView9 and textView11 the address and port, and textView14,
        // textView16 and textView17 the requested count, requested size and percentage.
        main_Info=(TextView)findViewById(R.id.textView2);
        gifView=(GifView)findViewById(R.id.gifView);
        item_Count_TextView=(TextView)findViewById(R.id.textView4);
        item_Size_TextView=(TextView)findViewById(R.id.textView6);
        textView7=(TextView)findViewById(R.id.textView7);
        textView3=(TextView)findViewById(R.id.textView3);
        textView5=(TextView)findViewById(R.id.textView5);
        qr_Code=(ImageView)findViewById(R.id.imageView);
        refresh_Button=(Button)findViewById(R.id.button);
        textView8=(TextView)findViewById(R.id.textView8);
        ip_Address_textView=(TextView)findViewById(R.id.textView9);
        textView10=(TextView)findViewById(R.id.textView10);
        port_textView=(TextView)findViewById(R.id.textView11);
        progress_Title=(TextView)findViewById(R.id.textView12);
        textView13=(TextView)findViewById(R.id.textView13);
        items_Requested_textView=(TextView)findViewById(R.id.textView14);
        textView15=(TextView)findViewById(R.id.textView15);
        size_Requested_textView=(TextView)findViewById(R.id.textView16);
        percentage_textView=(TextView)findViewById(R.id.textView17);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        imageView_allFiles=(ImageView)findViewById(R.id.imageView_allFiles);
        next_Layout=(LinearLayout)findViewById(R.id.next_layout);




        // On screens shorter than 600 dp the QR view takes no space at all; the receiver still
        // sets its bitmap later, but it stays hidden.
        if(AndroidApplication.screen_height_in_dp<600){
            qr_Code.setVisibility(View.GONE);
        }

        //  changing fonts
        MyMethods.ChangeTextViewFont(context,main_Info,1);
        // The last argument picks a font variant inside MyMethods; labels and values use different
        // variants.
        MyMethods.ChangeTextViewFont(context,textView3,2);
        MyMethods.ChangeTextViewFont(context,textView5,2);
        MyMethods.ChangeTextViewFont(context,item_Count_TextView,3);
        MyMethods.ChangeTextViewFont(context,item_Size_TextView,3);
        MyMethods.ChangeTextViewFont(context,textView7,2);
        MyMethods.ChangeTextViewFont(context,textView8,3);
        MyMethods.ChangeTextViewFont(context,ip_Address_textView,2);
        MyMethods.ChangeTextViewFont(context,textView10,3);
        MyMethods.ChangeTextViewFont(context,port_textView,2);
        MyMethods.ChangeTextViewFont(context,progress_Title,2);
        MyMethods.ChangeTextViewFont(context,textView13,2);
        MyMethods.ChangeTextViewFont(context,items_Requested_textView,3);
        MyMethods.ChangeTextViewFont(context,textView15,2);
        MyMethods.ChangeTextViewFont(context,size_Requested_textView,3);
        MyMethods.ChangeTextViewFont(context,percentage_textView,2);
        MyMethods.ChangeButtonViewFont(context,refresh_Button,3);

        //  click listeners
        next_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping does nothing at once; the flip animation (number 2) plays first and the
                // leave-or-confirm logic runs only in its end callback inside AnimateSpin.
                AnimateSpin(next_Layout,2);

            }
        });

        refresh_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an extra-less "refresh" broadcast; this activity does not register for it
                // itself.
                Intent intent=new Intent("refresh");
                localBroadcastManager.sendBroadcast(intent);
            }
        });

        // Registered once in onCreate, not in onResume, so errors and completion still reach the
        // activity while it is paused. Both filters attach the same receiver, and the single
        // unregister in onDestroy removes both.
        localBroadcastManager.registerReceiver(broadcast_reciever2,new IntentFilter("error"));

        localBroadcastManager.registerReceiver(broadcast_reciever2,new IntentFilter("sending_finished"));


        // Used only by broadcast_reciever2, which checks hasVibrator before each use.
        vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);




    }

    @Override
    protected void onResume() {
        super.onResume();


        // These seven actions are registered on every resume and removed in onPause.
        // LocalBroadcastManager does not keep broadcasts for absent receivers, so updates sent
        // while paused never arrive here; the else branch below asks a running service to resend
        // its state.
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("total_Number_Of_Items"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("content_Size_For_Everything"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("change_Title"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("current_ip_address_and_listening_port"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("download_percentage"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("number_Of_Items_Requested_And_Size"));
        localBroadcastManager.registerReceiver(broadcast_reciever,new IntentFilter("sending_started"));




        // startin our service
        if(!OurService.isRunning){
            Intent service_Intent=new Intent(context, OurService.class);

            Bundle bundle=new Bundle();
            bundle.putString("decision","send");
            bundle.putStringArrayList("item_Names",item_Names);
            bundle.putStringArrayList("item_Types",item_Types);
            bundle.putStringArrayList("item_Sizes",item_Sizes);
            bundle.putStringArrayList("item_Paths",item_Paths);



            // putExtras copies the bundle's entries to the intent's top level, so the service
            // finds "decision" and the lists directly in its extras, not under a bundle key.
            service_Intent.putExtras(bundle);
            context.startService(service_Intent);

        }
        else{

            Intent intent_Send_s_Info=new Intent("send_session_info");
            localBroadcastManager.sendBroadcast(intent_Send_s_Info);

        }








    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the progress receiver is removed here; broadcast_reciever2 must stay registered
        // until onDestroy.
        localBroadcastManager.unregisterReceiver(broadcast_reciever);


    }

    @Override
    public void onBackPressed() {

        // While sending, leaving needs confirmation in a dialog. Otherwise the screen closes at
        // once and the service is stopped if its flag says it is running.
        if(sending){

            final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
            alertDialog.setTitle(MyMethods.CustomStringFont(context,"Cancel session?",2));
            alertDialog.setMessage(MyMethods.CustomStringFont(context,"You are still sending some items.\nDo you want to stop?",2));
            alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Checked again because "sending_finished" can arrive while the dialog is
                    // open, since broadcast_reciever2 is still registered. In that case "Yes" only
                    // dismisses the dialog.
                    if(sending){
                        // finish() only schedules destruction, so the stopService call and the
                        // flag reset that follow still run.
                        finish();

                        Intent service_Intent=new Intent(context, OurService.class);
                        context.stopService(service_Intent);
                        sending=false;
                    }


                }
            });

            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // setButton(String, listener) fills the positive slot. The button exists only
                    // once the dialog is shown, so styling is done in the show listener, and the
                    // null check covers a missing button.
                    Button alertOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (alertOK != null) {
                        MyMethods.ChangeButtonViewFont(context, alertOK, 1);
                        alertOK.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            });

            // Back key or a tap outside dismisses the dialog without stopping anything, and
            // sending keeps its value.
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);

            alertDialog.show();

            // The window background and the text colours can be changed only after show(), because
            // the dialog's window and views are built then.
            Drawable actionBarBackgroundDrawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));
            alertDialog.getWindow().setBackgroundDrawable(actionBarBackgroundDrawable);

            // The framework's own title and message ids are looked up by full name at runtime,
            // with null type and package, to recolour the default dialog text.
            int titleTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView titleTextView = (TextView) alertDialog.findViewById(titleTextViewId);
            titleTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

            int messageTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
            TextView messageText = (TextView) alertDialog.findViewById(messageTextViewId);
            messageText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));



        }
        else{

            // Not sending: close right away, stopping the service only if its static flag is set.
            finish();

            if(OurService.isRunning){
                Intent service_Intent=new Intent(context, OurService.class);
                context.stopService(service_Intent);

            }

        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops both registrations made in onCreate, since unregistering a receiver removes every
        // filter it was added with.
        localBroadcastManager.unregisterReceiver(broadcast_reciever2);
        Log.d("checked","destroyed... Prepare");


    }

    /**
     * Loads an animator by number: 1 gives card_flip_left_in, while 2 and any other value give
     * flip_on_vertical. It plays the animator on the given view and, when it ends, acts by the
     * view's id. Only next_layout has an action; other views just animate.
     */
    public void AnimateSpin(View view1, int number){


        Animator set;

        switch(number){

            case 1:
                set=android.animation.AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
                break;
            case 2:
                set=android.animation.AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
                break;
            default:
                set=android.animation.AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
                break;


        }

        // A final copy of the parameter so the anonymous listener can capture it.
        final View view=view1;

        set.setTarget(view);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {


                // Dispatch is by view id, so reusing AnimateSpin for another view needs its own
                // case here to do anything after the animation.
                switch(view.getId()){


                    case R.id.next_layout:

                        // Same confirm-or-leave logic as onBackPressed; a change to one path needs
                        // the same change in the other.
                        if(sending){

                            final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
                            alertDialog.setTitle(MyMethods.CustomStringFont(context,"Cancel session?",2));
                            alertDialog.setMessage(MyMethods.CustomStringFont(context,"You are still sending some items.\nDo you want to stop?",2));
                            alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Re-checked for the same reason as in onBackPressed: sending
                                    // may have finished while the dialog was open.
                                    if(sending){
                                        finish();

                                        Intent service_Intent=new Intent(context, OurService.class);
                                        context.stopService(service_Intent);
                                        sending=false;
                                    }


                                }
                            });

                            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface arg0) {
                                    Button alertOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    if (alertOK != null) {
                                        MyMethods.ChangeButtonViewFont(context, alertOK, 1);
                                        alertOK.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                                    }
                                }
                            });

                            alertDialog.setCancelable(true);
                            alertDialog.setCanceledOnTouchOutside(true);

                            alertDialog.show();

                            Drawable actionBarBackgroundDrawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));
                            alertDialog.getWindow().setBackgroundDrawable(actionBarBackgroundDrawable);

                            int titleTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                            TextView titleTextView = (TextView) alertDialog.findViewById(titleTextViewId);
                            titleTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                            int messageTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                            TextView messageText = (TextView) alertDialog.findViewById(messageTextViewId);
                            messageText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));



                        }
                        else{

                            finish();

                            if(OurService.isRunning){
                                Intent service_Intent=new Intent(context, OurService.class);
                                context.stopService(service_Intent);

                            }

                        }

                        break;
                }



            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });





        set.start();


    }



    /**
     * Updates the progress UI while the activity is resumed. Each registered action has one case,
     * and anything else falls to default.
     */
    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {


            String action= intent.getAction();


            switch (action) {

                case "total_Number_Of_Items":

                    // Read as a long from "value", defaulting to 0 when absent, and shown through
                    // string concatenation.
                    long number=intent.getLongExtra("value",0);

                    item_Count_TextView.setText(number+"");


                    break;

                case "number_Of_Items_Requested_And_Size":

                    Bundle bundle1=intent.getExtras();
                    // getLong returns 0 for a missing key, so an absent count shows as "0".
                    long number_Of_Items_Requested=bundle1.getLong("number_Of_Items_Requested");
                    long size_Of_Items_Requested=bundle1.getLong("size_Of_Items_Requested");

                    items_Requested_textView.setText(number_Of_Items_Requested+"");
                    // The raw byte count goes through MyMethods.humanReadableByteCount with true
                    // as its second argument before display.
                    size_Requested_textView.setText(MyMethods.humanReadableByteCount(size_Of_Items_Requested,true));


                    break;

                case "content_Size_For_Everything":

                    // Unlike the requested size, the total size arrives already formatted as text
                    // and is shown unchanged.
                    String size_In_words=intent.getStringExtra("value");

                    item_Size_TextView.setText(size_In_words);


                    break;
                case "change_Title":

                    String new_Title=intent.getStringExtra("title");


                    main_Info.setText(new_Title);

                  // The animation is chosen by case-insensitive substring tests in this order, and
                  // the first match wins. For example, "Waiting for recipient..." selects
                  // down_spin, as does a title mentioning selection confirmation. A title matching
                  // none keeps the current animation, and StringUtils treats a null title as no
                  // match.
                  if(StringUtils.containsIgnoreCase(new_Title,"preparing...")){
                      gifView.setImageResource(R.mipmap.dual_ring);
                  }

                    else if(StringUtils.containsIgnoreCase(new_Title,"network connectivity...")){
                      gifView.setImageResource(R.mipmap.ripple);
                  }
                 else if(StringUtils.containsIgnoreCase(new_Title,"waiting for recipient...")){
                      gifView.setImageResource(R.mipmap.down_spin);
                  }
                 else if(StringUtils.containsIgnoreCase(new_Title,"waiting for selection confirmation...")){
                      gifView.setImageResource(R.mipmap.down_spin);
                  }
                 else if(StringUtils.containsIgnoreCase(new_Title,"sending...")){
                      gifView.setImageResource(R.mipmap.up);
                  }


                    break;

                case "current_ip_address_and_listening_port":

                    // An empty or missing address clears the connection block; otherwise the
                    // labels, values, refresh button and QR image are filled.
                    Bundle bundle=intent.getExtras();

                    String ip_Address=bundle.getString("ip_Address");
                    // getInt yields 0 when "port" is absent.
                    int port=bundle.getInt("port");


                    // StringUtils.isEmpty is true for both null and "". INVISIBLE hides the labels
                    // and the button while keeping their space, so the layout does not jump.
                    if(StringUtils.isEmpty(ip_Address)){

                        textView8.setVisibility(View.INVISIBLE);
                        ip_Address_textView.setText("");

                        textView10.setVisibility(View.INVISIBLE);
                        port_textView.setText("");

                        refresh_Button.setVisibility(View.INVISIBLE);

                        qr_Code.setImageDrawable(null);


                    }

                    else{

                        textView8.setVisibility(View.VISIBLE);
                        ip_Address_textView.setText(ip_Address);

                        textView10.setVisibility(View.VISIBLE);
                        port_textView.setText(port+"");

                        refresh_Button.setVisibility(View.VISIBLE);


                        // The default display's size in pixels feeds the QR side computed below.
                        WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
                        Display disp=wm.getDefaultDisplay();
                        Point size=new Point();
                        disp.getSize(size);
                        int width=size.x;
                        int height = size.y;

                        // The QR code side is three quarters of the shorter screen side in pixels,
                        // computed in integer maths. For example, 1080 x 1920 gives 1080 * 3 / 4 =
                        // 810.
                        int smallerDimension = width < height ? width : height;
                        smallerDimension = smallerDimension * 3 / 4;

                        //  preparing qr_code image


                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ipAddress", ip_Address);
                        jsonObject.put("listening_Port", port);

                        // MyMethods builds a square bitmap of the given side from the JSON object.
                        Bitmap QR_image=MyMethods.QrCodeImage(jsonObject,smallerDimension);

                        qr_Code.setImageBitmap(QR_image);






                    }
                    break;

                case "download_percentage":

                    // The extra has the same key as the action and defaults to 0. For example, 42
                    // sets the bar to 42 and the text to "42 %".
                    int percentage=intent.getIntExtra("download_percentage",0);

                    progressBar.setProgress(percentage);
                    percentage_textView.setText(percentage+" %");

                    break;

                case "sending_started":

                    // From here on, back presses and taps on next_Layout ask for confirmation, and
                    // the icon changes to the multiply image until finishing or an error puts back
                    // the back image.
                    sending=true;
                    imageView_allFiles.setImageDrawable(getResources().getDrawable(R.mipmap.multiply));


                    break;



                default:
                    break;

            }


        }

    };

    /**
     * Registered from onCreate to onDestroy, so it acts even while paused. Both cases vibrate once
     * with the shared pattern when the device has a vibrator.
     */
    public BroadcastReceiver broadcast_reciever2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            String intent_action = intent.getAction();

            switch (intent_action){

                case "error":

                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(pattern, -1);
                    }

                    // The extras carry three strings: title becomes the dialog title, message1 the
                    // on-screen status text, and message2 the dialog body.
                    Bundle bundle=intent.getExtras();

                    String title_String=bundle.getString("title");
                    String message1_String=bundle.getString("message1");
                    String message2_String=bundle.getString("message2");

                    gifView.setImageResource(R.mipmap.down_spin);
                    main_Info.setText(message1_String);


                    // The progress area and icon are reset only when message2 contains "sending",
                    // ignoring case; the sending flag is not touched in this case.
                    if(StringUtils.containsIgnoreCase(message2_String,"sending")){

                        percentage_textView.setText("");
                        progressBar.setProgress(0);
                        items_Requested_textView.setText("");
                        size_Requested_textView.setText("");

                        imageView_allFiles.setImageDrawable(getResources().getDrawable(R.mipmap.back));

                    }



                    // Repeated errors while a dialog is up still update the status text and
                    // animation but add no second dialog. The flag is cleared by Ok or by
                    // cancelling.
                    if(!error_Dialog_Showing){

                        final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(MyMethods.CustomStringFont(context,title_String,2));
                        alertDialog.setMessage(MyMethods.CustomStringFont(context,message2_String,2));
                        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                error_Dialog_Showing=false;
                            }
                        });

                        // a cancelled dialog must also allow the next error to be shown
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                error_Dialog_Showing=false;
                            }
                        });

                        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                Button alertOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (alertOK != null) {
                                    MyMethods.ChangeButtonViewFont(context, alertOK, 1);
                                    alertOK.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                                }
                            }
                        });
                        alertDialog.setCancelable(true);
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.setIcon(R.mipmap.error);
                        alertDialog.show();
                        // Set right after show(); the Ok and cancel listeners above reset it.
                        error_Dialog_Showing=true;


                        // Error dialogs use the "_error" colour set, in contrast to the plain and
                        // "_ok" sets used by the other dialogs.
                        Drawable actionBarBackgroundDrawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_error));
                        alertDialog.getWindow().setBackgroundDrawable(actionBarBackgroundDrawable);

                        int titleTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                        TextView titleTextView = (TextView) alertDialog.findViewById(titleTextViewId);
                        titleTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

                        int messageTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                        TextView messageText = (TextView) alertDialog.findViewById(messageTextViewId);
                        messageText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));



                    }




                    break;

                case "sending_finished":

                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(pattern, -1);
                    }

                    // Completion clears the sending flag first, so later back presses or taps on
                    // next_Layout close the screen without confirmation, and then resets the
                    // progress area.
                    sending=false;
                    imageView_allFiles.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                    items_Requested_textView.setText("");
                    size_Requested_textView.setText("");
                    progressBar.setProgress(0);
                    percentage_textView.setText("");


                    // No showing flag guards this dialog, so each "sending_finished" broadcast
                    // opens another one.
                    final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context,"Finished.",2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context,"Sending finished",2));
                    // Ok does nothing beyond the dialog's default dismissal.
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                        }
                    });

                    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Button alertOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (alertOK != null) {
                                MyMethods.ChangeButtonViewFont(context, alertOK, 1);
                                alertOK.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));
                            }
                        }
                    });
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setIcon(R.mipmap.success);
                    alertDialog.show();


                    // Success styling uses the "_ok" colour set, applied after show() like the
                    // other dialogs.
                    Drawable actionBarBackgroundDrawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_ok));
                    alertDialog.getWindow().setBackgroundDrawable(actionBarBackgroundDrawable);

                    int titleTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView titleTextView = (TextView) alertDialog.findViewById(titleTextViewId);
                    titleTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));

                    int messageTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                    TextView messageText = (TextView) alertDialog.findViewById(messageTextViewId);
                    messageText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));


                    break;



            }

        }
    };


}
