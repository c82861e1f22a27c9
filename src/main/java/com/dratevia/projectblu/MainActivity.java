/*
 * The app's main screen has two tabs. The send tab collects files to share; the receive tab
 * listens on a socket and contacts another device. Picked items arrive either as the media
 * picker's result or as an "update_items_selected" local broadcast. They are appended to four
 * parallel lists, kept unique by path and shown through the recycler adapter. The next control
 * passes those lists on to PrepareFilesToShare. On the receive tab a ServerSocket is opened on a
 * system-chosen port with an accept loop on its own thread, and InitiateConnection sends this
 * device's address and port to the typed or scanned server. Replies, errors and QR results all
 * return through one broadcast receiver.
 */
package com.dratevia.projectblu;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dratevia.projectblu.RecyclerAdapters.Show_Items_To_Be_Shared;
import com.dratevia.projectblu.RecyclerDividers.Divider;
import com.erikagtierrez.multiple_media_picker.Gallery;
import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnClickListener so the five category buttons and the next layout share onClick. That
 * method only starts a flip animation; the real action for each view runs in AnimateSpin when the
 * animation ends.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Filled from the trimmed form fields by formIsValid, validIp and validPort, or from a QR
     * result. The port stays text until the send thread parses it.
     */
    public String server_Ip_Address, server_Port;
    /**
     * This device's own address, written in InitiateConnection's background step and by the timer
     * task, so it may be set off the main thread.
     */
    String ip_Address, mac_Address;

    /**
     * Static guard that makes onClick ignore taps while a flip is running. It is set when an
     * animation starts, cleared when it ends, and cleared again in onResume.
     */
    public static boolean isAnimating = false;

    ActionBar actionBar;

    //Widgets
    TabHost tab_Host;
    LinearLayout next_Layout;
    RecyclerView recyclerView;
    ImageView delete_ImageView, scan_qr_code;
    Button apps_Button, photos_Button, music_Button, documents_Button, all_Button, button_Submit_Credentials;

    /**
     * Parallel lists: index i in each of the four describes the same item. Every add in this class
     * appends to all four together and skips a path that is already present.
     */
    public ArrayList<String> item_Names = new ArrayList<>();
    public ArrayList<String> item_Paths = new ArrayList<>();
    public ArrayList<String> item_Sizes = new ArrayList<>();
    public ArrayList<String> item_Types = new ArrayList<>();

    /**
     * Built in onCreate over these same list objects, so rows appear after a notifyDataSetChanged
     * without copying anything.
     */
    Show_Items_To_Be_Shared show_items_to_be_shared;

    EditText editText_ip_address, editText_port;

    TextInputLayout textInputLayout1, textInputLayout2;

    private FABToolbarLayout layout;
    /**
     * Mirrors whether the FAB toolbar is open. onBackPressed reads it to close the toolbar first
     * instead of finishing.
     */
    boolean fab_Tool_Bar_Is_Showing = false;

    /**
     * Set to this activity in onCreate; every dialog, intent and font helper here uses it, so
     * nothing may run before onCreate assigns it.
     */
    Context context;//reference to any context

    private FloatingActionButton fab;

    LocalBroadcastManager localBroadcastManager;

    TextView tab_2_title;

    //Socket
    public static ServerSocket serverSocket;
    /**
     * listening_Port is the local port of serverSocket as decimal text; it is sent to the peer
     * under "port". Being static, it outlives this activity instance along with serverSocket.
     */
    public static String listening_Port, server_Mac_Address;

    /**
     * Read at the start of each timer task run; when false the task cancels its future runs.
     */
    Boolean thread_Run = true;

    /**
     * A fresh Timer is made on each visit to the receive tab, because a cancelled Timer cannot
     * take new tasks. Leaving the tab or destroying the activity cancels it.
     */
    Timer timer;

    /**
     * Replaced on each accepted connection, so it holds only the latest handler.
     */
    RecieveCommand recieveCommand;
    SendCommand sendCommand;

    /**
     * send_Command_Thread runs one SendCommand. thread is the accept loop, whose liveness
     * OpenServerSocket checks before starting another.
     */
    Thread send_Command_Thread, thread;

    /**
     * The most recently accepted connection, overwritten by each accept.
     */
    Socket socket;
    /**
     * Loop condition of the accept thread. OpenServerSocket sets it and CloseServerSocket clears
     * it before closing, so the loop ends.
     */
    boolean listen_For_Connection;

    /**
     * Shared by the connect task and the delete task. The broadcast receiver dismisses it when a
     * reply or error arrives.
     */
    ProgressDialog progressDialog_Initiate_Connection;

    /**
     * Request code for the media picker, matched in onActivityResult.
     */
    final static int OPEN_MEDIA_PICKER = 1;

    boolean loadMenu = true;//this boolean variable is used to load the menu items only once

    /**
     * The framework calls this before showing the menu, possibly many times. The loadMenu guard
     * keeps the items from being inflated and added again on each call. Returning true lets the
     * menu be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //inflate items to menu when loadMenu is true
        if (loadMenu) {
            //inflate branching menu
            getMenuInflater().inflate(R.menu.menu_one, menu);

            //'About' - menu items
            MenuItem about = menu.findItem(R.id.about);
            // The title text is restyled with font style 3 through MyMethods before the click
            // handler is attached.
            about.setTitle(MyMethods.CustomStringFont(context, about.getTitle().toString(), 3));
            about.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Intent intent = new Intent(context, About.class);
                    startActivity(intent);
                    return true;
                }
            });

            //'Credits' - menu items
            MenuItem credits = menu.findItem(R.id.credits);
            credits.setTitle(MyMethods.CustomStringFont(context, credits.getTitle().toString(), 3));
            credits.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Intent intent = new Intent(context, Credits.class);
                    startActivity(intent);
                    return true;
                }
            });

            loadMenu = false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait, either way up as the sensor reports.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_main);

        //Initialize Widget
        context = this;

        //Set TitleBar Font
        setTitle(MyMethods.CustomStringFont(context, context.getResources().getString(R.string.app_name), 1));

        tab_Host = (TabHost) findViewById(R.id.tab_Host);
        // setup() must run before addTab when the TabHost is not hosted by a TabActivity;
        // otherwise adding tabs fails.
        tab_Host.setup();

        // The tags "Tab One" and "Tab Two" are the strings onTabChanged switches on, so renaming a
        // tag needs the same change there.
        TabHost.TabSpec spec = tab_Host.newTabSpec("Tab One");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Send");

        tab_Host.addTab(spec);

        spec = tab_Host.newTabSpec("Tab Two");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Recieve");

        tab_Host.addTab(spec);

        // Loaded from assets; createFromAsset throws if the font file is absent.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelBdNormal.otf");

        // Recolors and restyles the label of every tab, found through the framework's
        // android.R.id.title inside each tab view.
        for (int i = 0; i < tab_Host.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tab_Host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

            tv.setTextColor(getResources().getColor(R.color.colorAccent));

            tv.setTypeface(typeface);
        }

        TextView tv = (TextView) tab_Host.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.colorAccent));

        apps_Button = (Button) findViewById(R.id.button_Apps);
        photos_Button = (Button) findViewById(R.id.button_Photos);
        music_Button = (Button) findViewById(R.id.button_Music);
        documents_Button = (Button) findViewById(R.id.button_Documents);
        all_Button = (Button) findViewById(R.id.button_All_Files);

        next_Layout = (LinearLayout) findViewById(R.id.next_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_View);
        delete_ImageView = (ImageView) findViewById(R.id.delete_ImageView);

        layout = (FABToolbarLayout) findViewById(R.id.fabtoolbar);
        fab = (FloatingActionButton) findViewById(R.id.fabtoolbar_fab);

        apps_Button.setOnClickListener(this);
        photos_Button.setOnClickListener(this);
        music_Button.setOnClickListener(this);
        documents_Button.setOnClickListener(this);
        all_Button.setOnClickListener(this);
        next_Layout.setOnClickListener(this);
        // Any touch on the list closes the FAB toolbar. Returning false leaves the event
        // unconsumed, so scrolling and item touches still work.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                layout.hide();
                fab_Tool_Bar_Is_Showing = false;
                return false;
            }
        });

        //tab2
        tab_2_title = (TextView) findViewById(R.id.textView18);

        textInputLayout1 = (TextInputLayout) findViewById(R.id.text_input_layout_1);
        textInputLayout2 = (TextInputLayout) findViewById(R.id.text_input_layout_2);

        editText_ip_address = (EditText) findViewById(R.id.editText);
        editText_port = (EditText) findViewById(R.id.editText2);
        // One watcher per field validates as the user types, so errors show before submit.
        editText_ip_address.addTextChangedListener(new MyTextWatcher(editText_ip_address));
        editText_port.addTextChangedListener(new MyTextWatcher(editText_port));
        button_Submit_Credentials = (Button) findViewById(R.id.button2);

        scan_qr_code = (ImageView) findViewById(R.id.scan_qr_code);

        //onCLks
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.show();
                fab_Tool_Bar_Is_Showing = true;
            }
        });

        delete_ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list opens no dialog. Otherwise the user must confirm before
                // delete_Files runs.
                if (!item_Names.isEmpty()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context, "Delete?", 2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context, "Do you really want to delete the listed items from you device?", 2));

                    alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //delete items
                            new delete_Files().execute();
                        }
                    });

                    // The positive button exists only once the dialog is shown, so its font and
                    // color are applied in onShow, with a null check.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (b != null) {
                                MyMethods.ChangeButtonViewFont(context, b, 1);
                                b.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            }
                        }
                    });

                    alertDialog.setCancelable(true);

                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                    // Window background and title and message colors are set after show(), because
                    // the dialog's views are created then.
                    Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));
                    alertDialog.getWindow().setBackgroundDrawable(drawable);

                    // The framework's title and message views are found by resource name at run
                    // time, since their ids aren't public constants.
                    int textViewId = alertDialog.getContext().getResources()
                            .getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                    int messageId = alertDialog.getContext().getResources()
                            .getIdentifier("android:id/message", null, null);
                    TextView messageView = (TextView) alertDialog.findViewById(messageId);
                    messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                }
            }
        });

        tab_Host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tab) {
                // Hides the soft keyboard on any tab switch so it does not stay open over the
                // other tab.
                View view = getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                switch (tab) {
                    case "Tab One":
                        // Going back to send: the FAB reappears, listening stops, and the stored
                        // server MAC and info are reset so a later connection starts clean.
                        fab.show();

                        //stop listening at the port
                        CloseServerSocket();
                        listen_For_Connection = false;
                        // The timer made on entering the receive tab ends its thread here.
                        if (timer != null) {
                            timer.cancel();
                        }

                        AndroidApplication.server_Mac_Address = null;

                        if (AndroidApplication.info != null) {
                            AndroidApplication.info.clear();
                        }

                        break;
                    case "Tab Two":
                        // Entering receive: the toolbar and FAB are hidden and the socket is
                        // opened, or reused if still open.
                        layout.hide();
                        fab_Tool_Bar_Is_Showing = false;

                        fab.hide();

                        OpenServerSocket();

                        new CheckConnectivity_TimerTask();

                        timer = new Timer();
                        break;
                }
            }
        });

        button_Submit_Credentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation comes first because it also stores the address and port in
                // AndroidApplication. A socket that fails to open shows its own dialog inside
                // OpenServerSocket, and then no connection is started.
                if (formIsValid()) {
                    if (OpenServerSocket()) {
                        InitiateConnection initiateConnection = new InitiateConnection();
                        initiateConnection.execute();
                    }
                } else {
                    Toast.makeText(context, "Credentials not valid!", Toast.LENGTH_LONG).show();
                }
            }
        });

        scan_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On devices that need runtime permissions only the camera is checked. An empty
                // result from permissionsNotGranted means everything asked for is granted.
                if (MyMethods.shouldAskPermission()) {
                    //check for permission
                    String[] perms = {"android.permission.CAMERA"};
                    String[] permissions_not_granted = MyMethods.permissionsNotGranted(context, perms);

                    if (permissions_not_granted.length == 0) {
                        //camera permission was granted
                        Open_Qr_Code_Scanner();
                    } else {
                        //request camera permission
                        int permsRequestCode = 200;

                        // Code 200 is the camera's case in onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(permissions_not_granted, permsRequestCode);
                        }
                    }
                } else {
                    Open_Qr_Code_Scanner();
                }
            }
        });

        //Initialize fonts
        MyMethods.ChangeButtonViewFont(context, apps_Button, 2);
        // Button text uses style 2 and the input fields style 3, through the MyMethods helpers.
        MyMethods.ChangeButtonViewFont(context, photos_Button, 2);
        MyMethods.ChangeButtonViewFont(context, music_Button, 2);
        MyMethods.ChangeButtonViewFont(context, documents_Button, 2);
        MyMethods.ChangeButtonViewFont(context, all_Button, 2);

        MyMethods.ChangeTextViewFont(context, tab_2_title, 2);

        MyMethods.ChangeEditTextFont(context, editText_ip_address, 3);
        MyMethods.ChangeEditTextFont(context, editText_port, 3);

        MyMethods.ChangeTextInputLayout(context, textInputLayout1, 3);
        MyMethods.ChangeTextInputLayout(context, textInputLayout2, 3);

        //broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        //Divider
        Drawable drawable = getResources().getDrawable(R.drawable.line_divider);

        // Receives the list references themselves, not copies, so later adds are seen by the
        // adapter.
        show_items_to_be_shared = new Show_Items_To_Be_Shared(context, item_Names, item_Paths, item_Sizes, item_Types);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));//initialize with linear layout manager
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new Divider(LinearLayoutManager.VERTICAL, drawable));// add line divider between list items
        recyclerView.setAdapter(show_items_to_be_shared);

        //broadcast
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("update_items_selected"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("message_from_server"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("error"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("qr_code_results"));

        //Extract file types
        try {
            // The extension lists classify picked media in onActivityResult. An IOException on one
            // asset file skips the files after it and is only logged.
            AndroidApplication.audio_Extensions.addAll(MyMethods.linesFromAssetFile(context, "file_Extensions/audio_Extensions.txt"));
            AndroidApplication.image_Extensions.addAll(MyMethods.linesFromAssetFile(context, "file_Extensions/image_Extensions.txt"));
            AndroidApplication.video_Extensions.addAll(MyMethods.linesFromAssetFile(context, "file_Extensions/video_Extensions.txt"));
            AndroidApplication.document_Extensions.addAll(MyMethods.linesFromAssetFile(context, "file_Extensions/document_Extensions.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        MyMethods.screen_dimensions_in_dp(context);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case 200:
                // Only the camera permission is requested under this code, so the first result is
                // the only one; an interrupted request delivers none.
                final boolean camera = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (camera) {
                    Open_Qr_Code_Scanner();
                } else {
                    MyMethods.ErrorDialog(context, "Camera permission needed!", "Camera should be permitted to use this feature.");
                }
                break;
            case 1:
                // The storage permission asked for by the Photos button; an interrupted request
                // delivers no results.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(context, Gallery.class);
                    intent.putExtra("title", "Select media");

                    startActivityForResult(intent, OPEN_MEDIA_PICKER);
                } else {
                    MyMethods.ErrorDialog(context, "Storage permission required!", "Permission is required for the app to access photos and videos on your device.");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // Picker results come back as a list of file paths under "result". Each path is classified
        // by its lower-cased extension: image, else video, else "file". For "/sdcard/DCIM/a.JPG"
        // the name is "a.JPG" and the extension "JPG"; it is matched as "jpg", so it is tagged
        // image if "jpg" is in the image list. The size is File.length() as text, which is 0 for a
        // missing file. A path already listed is skipped, and the list refreshes once after the
        // loop.
        super.onActivityResult(reqCode, resultCode, intent);

        switch (reqCode) {
            case OPEN_MEDIA_PICKER:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> selectedMedia = intent.getStringArrayListExtra("result");

                    if (selectedMedia != null && !selectedMedia.isEmpty()) {
                        for (int i = 0; i < selectedMedia.size(); i++) {
                            String file_Path = selectedMedia.get(i);

                            String file_Name = FilenameUtils.getName(file_Path);
                            String extension = FilenameUtils.getExtension(file_Name);

                            //Determine file type
                            String file_Type;

                            if (AndroidApplication.image_Extensions.contains(StringUtils.lowerCase(extension))) {
                                file_Type = "image";
                            } else {
                                if (AndroidApplication.video_Extensions.contains(StringUtils.lowerCase(extension))) {
                                    file_Type = "video";
                                } else {
                                    file_Type = "file";
                                }
                            }

                            File file = new File(file_Path);
                            String file_Size = file.length() + "";

                            if (!item_Paths.contains(file_Path)) {//check if its already added
                                item_Names.add(file_Name);
                                item_Paths.add(file_Path);
                                item_Sizes.add(file_Size);
                                item_Types.add(file_Type);
                            }
                        }

                        Update_Recycler();
                    }
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open FAB toolbar. Only a second one finishes the
        // activity.
        if (fab_Tool_Bar_Is_Showing) {
            layout.hide();
            fab_Tool_Bar_Is_Showing = false;
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the service is running with a "send" decision (compared without regard to case),
        // this screen forwards straight to PrepareFilesToShare each time it resumes.
        if (OurService.isRunning && StringUtils.equalsIgnoreCase(OurService.decision, "send")) {
            Intent intent = new Intent(context, PrepareFilesToShare.class);
            startActivity(intent);
        }
        isAnimating = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the FAB toolbar when leaving, so it is closed on return and the flag matches.
        layout.hide();
        fab_Tool_Bar_Is_Showing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver for all four actions at once.
        localBroadcastManager.unregisterReceiver(broadcast_reciever);
        // Finishing on the receive tab also closes the socket and ends its accept thread and
        // the tab's timer.
        CloseServerSocket();
        if (timer != null) {
            timer.cancel();
        }
        Log.d("checked", "destroyed... Main");
    }

    @Override
    public void onClick(View view) {
        // Taps during a running flip are dropped, so a button cannot start its screen twice.
        if (!isAnimating) {
            AnimateSpin(view);
        }
    }

    //methods
    public void Open_Qr_Code_Scanner() {
        Intent intent = new Intent(context, DecoderActivity.class);
        startActivity(intent);
    }

    /**
     * The flip is loaded from the animator resource and attached to the tapped view. isAnimating
     * is raised when it starts. The tapped view's id picks the action only in onAnimationEnd, so
     * the new screen opens after the flip finishes.
     */
    public void AnimateSpin(final View view) {
        //load the animation
        Animator anim = AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);

        anim.setTarget(view);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layout.hide();

                switch (view.getId()) {
                    case R.id.button_Apps:
                        Intent intent = new Intent(context, ShowAllApps.class);
                        startActivity(intent);
                        break;
                    case R.id.button_Photos:
                        // From API 23 storage read access is a runtime permission and is checked
                        // first. Older versions grant it at install time, so the picker opens
                        // directly.
                        if (Build.VERSION.SDK_INT >= 23) {
                            //check if READ_EXTERNAL_STORAGE is granted.
                            int hasReadExternalStoragePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

                            if (hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                                Intent intent2 = new Intent(context, Gallery.class);
                                intent2.putExtra("title", "Select media");

                                startActivityForResult(intent2, OPEN_MEDIA_PICKER);
                            } else {
                                // Asked each time, as the other pick screens do; code 1 is handled in
                                // onRequestPermissionsResult, which opens the picker or explains a refusal.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            }
                        } else {
                            Intent intent2 = new Intent(context, Gallery.class);
                            intent2.putExtra("title", "Select media");

                            startActivityForResult(intent2, OPEN_MEDIA_PICKER);
                        }
                        break;
                    case R.id.button_Music:
                        Intent intent3 = new Intent(context, ShowAllAudio.class);
                        startActivity(intent3);
                        break;
                    case R.id.button_Documents:
                        Intent intent4 = new Intent(context, ShowAllDocuments.class);
                        startActivity(intent4);
                        break;
                    case R.id.button_All_Files:
                        Intent intent5 = new Intent(context, ShowAll.class);
                        startActivity(intent5);
                        break;
                    case R.id.next_layout:
                        // Nothing happens with an empty list. Otherwise all four lists travel in
                        // one Bundle under "my_Bundle", keyed by their field names.
                        if (!item_Names.isEmpty()) {
                            Intent intent6 = new Intent(context, PrepareFilesToShare.class);

                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("item_Names", item_Names);
                            bundle.putStringArrayList("item_Sizes", item_Sizes);
                            bundle.putStringArrayList("item_Types", item_Types);
                            bundle.putStringArrayList("item_Paths", item_Paths);

                            intent6.putExtra("my_Bundle", bundle);

                            startActivity(intent6);
                        }
                        break;
                }

                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        anim.start();
    }

    /**
     * Points the adapter's name and type fields at the current lists, then redraws every row. No
     * single-row change events are sent.
     */
    public void Update_Recycler() {
        show_items_to_be_shared.item_Names = item_Names;
        show_items_to_be_shared.item_Types = item_Types;

        show_items_to_be_shared.notifyDataSetChanged();
    }

    /**
     * Checks run in order (address empty, address format, port empty, port of up to five digits)
     * and stop at the first failure, which is shown on its field. Only on success are the values
     * copied to AndroidApplication.
     */
    public boolean formIsValid() {
        boolean isValid = false;

        server_Ip_Address = editText_ip_address.getText().toString().trim();
        server_Port = editText_port.getText().toString().trim();

        if (StringUtils.isEmpty(server_Ip_Address)) {
            //Show Error
            textInputLayout1.setErrorEnabled(true);
            textInputLayout1.setError("Please provide an ip address.");
        } else {
            textInputLayout1.setErrorEnabled(false);

            if (!MyMethods.isValidIP(server_Ip_Address)) {
                //Show Error
                textInputLayout1.setErrorEnabled(true);
                textInputLayout1.setError("Improperly typed.");
            } else {
                textInputLayout1.setErrorEnabled(false);

                if (StringUtils.isEmpty(server_Port)) {
                    //Show Error
                    textInputLayout2.setErrorEnabled(true);
                    textInputLayout2.setError("Please provide a port number.");
                } else {
                    textInputLayout2.setErrorEnabled(false);

                    // isNumeric rejects signs, dots and spaces, and the length cap allows at most
                    // 99999. So "8080" passes, "80a" fails, and "123456" fails on length.
                    if (!StringUtils.isNumeric(server_Port) || server_Port.length() > 5) {
                        //Show Error
                        textInputLayout2.setErrorEnabled(true);
                        textInputLayout2.setError("Improperly typed.");
                    } else {
                        textInputLayout1.setErrorEnabled(false);

                        //everything seems ok ;)

                        AndroidApplication.server_Ip_Address = server_Ip_Address;
                        // The port is stored as text; it is parsed to an int only in the send
                        // thread.
                        AndroidApplication.server_Port = "" + server_Port;

                        isValid = true;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Runs on each edit of the address field. It applies the same two checks as formIsValid and
     * sets only the error text. Copying the value to AndroidApplication happens only in
     * formIsValid.
     */
    public boolean validIp() {
        boolean isValid = false;

        server_Ip_Address = editText_ip_address.getText().toString().trim();

        if (StringUtils.isEmpty(server_Ip_Address)) {
            //Show Error
            textInputLayout1.setError("Please provide an ip address.");
        } else {
            if (!MyMethods.isValidIP(server_Ip_Address)) {
                //Show Error
                textInputLayout1.setError("Improperly typed.");
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Runs on each edit of the port field with the same empty, digits-only and five-character
     * checks as formIsValid. It sets only the error text.
     */
    public boolean validPort() {
        boolean isValid = false;

        server_Port = editText_port.getText().toString().trim();

        if (StringUtils.isEmpty(server_Port)) {
            //Show Error
            textInputLayout2.setError("Please provide a port number.");
        } else {
            if (!StringUtils.isNumeric(server_Port) || server_Port.length() > 5) {
                //Show Error
                textInputLayout2.setError("Improperly typed.");
            } else {
                isValid = true;///everythings seems okay ;)
            }
        }

        return isValid;
    }

    //Socket
    public boolean OpenServerSocket() {
        boolean isOpen;

        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(0);

                listening_Port = serverSocket.getLocalPort() + "";

                listen_For_Connection = true;

                ListenForConnection();

                isOpen = true;
            } catch (IOException ex) {
                isOpen = false;
                ex.printStackTrace();
                MyMethods.ErrorDialog(context, "Error opening port!", "Unable to listen for the other device.");
            }
        } else {
            // The socket is reused as it is and listening is switched on; a new accept thread is
            // started only when this screen has none still running.
            isOpen = true;

            listen_For_Connection = true;

            if (thread == null || !thread.isAlive()) {
                ListenForConnection();
            }

            Log.d("Server", "Server is already open");
        }

        return isOpen;
    }

    public void CloseServerSocket() {
        // The flag is cleared before closing. Closing makes the blocked accept() throw; the loop
        // catches that, sees the flag is false and ends. The field is set to null only after a
        // successful close.
        listen_For_Connection = false;

        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            Log.d("Server", "tried to close null server");
        }
    }

    /**
     * Starts the accept loop on a new thread. Each accepted socket is handed to a new
     * RecieveCommand together with the broadcast manager, and the loop then waits for the next
     * connection. Exceptions are logged and the loop keeps running while the flag is true.
     */
    public void ListenForConnection() {
        thread = new Thread() {
            @Override
            public void run() {
                while (listen_For_Connection) {
                    try {
                        socket = serverSocket.accept();//accept connection and get the socket back

                        recieveCommand = new RecieveCommand(socket, localBroadcastManager);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };

        thread.start();
    }

    //broadcast reciever
    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            //bundle must contain all info needed

            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            switch (action) {
                case "update_items_selected":
                    // Incoming lists are merged by path. The counter pairs each path with the
                    // entry at the same index in the other three lists, so senders must send all
                    // four in step. Example: with [a] listed, incoming paths [a, b] add only b
                    // (counter 1), and the list refreshes only because something was new.
                    ArrayList<String> items_Names = bundle.getStringArrayList("item_Names");
                    ArrayList<String> item_Paths = bundle.getStringArrayList("item_Paths");
                    ArrayList<String> item_Sizes = bundle.getStringArrayList("item_Sizes");
                    ArrayList<String> item_Types = bundle.getStringArrayList("item_Types");

                    if (item_Paths != null && !item_Paths.isEmpty()) {
                        boolean have_new_data = false;

                        int counter = 0;
                        for (String file_Path : item_Paths) {
                            if (!MainActivity.this.item_Paths.contains(file_Path)) {
                                MainActivity.this.item_Names.add(items_Names.get(counter));
                                MainActivity.this.item_Paths.add(item_Paths.get(counter));
                                MainActivity.this.item_Sizes.add(item_Sizes.get(counter));
                                MainActivity.this.item_Types.add(item_Types.get(counter));

                                have_new_data = true;
                            }

                            counter++;
                        }

                        if (have_new_data) {
                            Update_Recycler();
                        }
                    } else {
                        Log.d("checked", "null");
                    }

                    break;
                case "message_from_server":
                    // Only an explicit "no" (in any case) shows the failure message. A missing
                    // "success" key yields null; equalsIgnoreCase(null, "no") is false, so that
                    // case opens ConfirmSelection like a success.
                    progressDialog_Initiate_Connection.dismiss();

                    String success = "";

                    try {
                        success = bundle.getString("success");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (StringUtils.equalsIgnoreCase(success, "no")) {
                        String message = "";

                        try {
                            String title = bundle.getString("title");
                            message = bundle.getString("message");
                            success = bundle.getString("success");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        MyMethods.ErrorDialog(context, "Connection not successful", message);
                    } else {
                        Intent intent2 = new Intent(MainActivity.this, ConfirmSelection.class);
                        startActivity(intent2);
                    }

                    break;
                // Each key is read on its own, so one failure leaves the others intact. Only title
                // and message1 reach the dialog, and the progress dialog is dismissed only if one
                // was created.
                case "error":
                    String title = "";

                    String message1 = "";
                    String message2 = "";

                    try {
                        title = bundle.getString("title");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        message1 = bundle.getString("message1");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        message2 = bundle.getString("message2");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (progressDialog_Initiate_Connection != null) {
                        progressDialog_Initiate_Connection.dismiss();
                    }

                    MyMethods.ErrorDialog(context, title, message1);
                    break;
                case "qr_code_results":
                    // The scanned address and port fill the form, which also fires the text
                    // watchers. They then go through the same validate, open-socket and connect
                    // steps as the submit button.
                    server_Ip_Address = bundle.getString("server_Ip_Address");
                    server_Port = bundle.getString("server_Port");

                    editText_ip_address.setText(server_Ip_Address);
                    editText_port.setText(server_Port);

                    if (formIsValid()) {
                        boolean server_started = OpenServerSocket();

                        if (server_started) {
                            InitiateConnection initiateConnection = new InitiateConnection();
                            initiateConnection.execute();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * onPreExecute shows a blocking "Connecting..." dialog on the UI thread. doInBackground
     * collects this device's IP and the MAC of "wlan0" and starts the send thread. The dialog is
     * closed later by a "message_from_server" or "error" broadcast, not by onPostExecute.
     */
    public class InitiateConnection extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog_Initiate_Connection = new ProgressDialog(context);
            progressDialog_Initiate_Connection.setMessage("Connecting...");
            progressDialog_Initiate_Connection.setIndeterminate(false);
            progressDialog_Initiate_Connection.setCancelable(false);

            progressDialog_Initiate_Connection.show();

        }

        @Override
        public String doInBackground(String... args) {
            ip_Address = AddressUtils.getIPAddress(true);
            mac_Address = AddressUtils.getMACAddress("wlan0");

            // An empty IP, or one containing "null" in any case, counts as no network. In that
            // case an "error" broadcast goes to this activity's own receiver.
            if (!StringUtils.isEmpty(ip_Address) && !StringUtils.containsIgnoreCase(ip_Address, "null")) {
                // The payload carries the command, this device's IP and MAC, and the port its
                // server socket accepts on.
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("command", "Initiate_Connection");
                hashMap.put("ip_Address", ip_Address);
                hashMap.put("mac_Address", mac_Address);
                hashMap.put("port", "" + listening_Port);

                Log.d("server", "ip:" + ip_Address + " port:" + listening_Port + " mac_address:" + mac_Address);

                // The command is sent on a separate thread. The port parse relies on formIsValid
                // having accepted only up to five digits before this task was started; a port
                // above 65535 gets SendResponse's "Port number!" error.
                send_Command_Thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        sendCommand = new SendCommand("Initiate_Connection",
                                server_Ip_Address, Integer.parseInt(server_Port),
                                hashMap,
                                localBroadcastManager
                        );

                        sendCommand.Execute();
                    }
                };

                send_Command_Thread.start();
            } else {
                //show alert
                Intent intent = new Intent("error");

                Bundle bundle = new Bundle();
                bundle.putString("title", "No network detected!");
                bundle.putString("message1", "Please connect to either WI-Fi or Cellular data.");
                bundle.putString("message2", "Please connect to either WI-Fi or Cellular data.");

                intent.putExtras(bundle);

                localBroadcastManager.sendBroadcast(intent);
            }

            // Returns immediately after starting the thread. onPostExecute does nothing, since the
            // result arrives as a broadcast.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Each run rereads this device's IP into ip_Address. When thread_Run is false, cancel() only
     * stops future runs, and the current run still completes.
     */
    public class CheckConnectivity_TimerTask extends TimerTask {
        public CheckConnectivity_TimerTask() {

        }

        @Override
        public void run() {
            if (!thread_Run) {
                cancel();
            }

            ip_Address = AddressUtils.getIPAddress(true);

            if (StringUtils.isEmpty(ip_Address)) {

            } else {

            }
        }
    }

    /**
     * One watcher class serves both form fields. afterTextChanged dispatches on the watched view's
     * id to the matching check.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.editText:
                    validIp();
                    break;
                case R.id.editText2:
                    validPort();
                    break;
            }
        }
    }

    //Async Task
    public class delete_Files extends AsyncTask<String, String, String> {

        /**
         * total_items_to_delete starts at the row count and drops by one for each app entry.
         * failed_deletions counts files that deleteQuietly reported as not removed.
         */
        int total_items_to_delete;
        int failed_deletions;
        /**
         * The loop runs from the last row down, so a row removed on the UI thread never shifts a
         * row still to be read; the Runnable finds its row by path. The progress counts the
         * deletable rows done, this one included, total_items_to_delete - i, so it reaches the
         * total with the last one.
         */
        int i;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reuses the shared dialog field with a horizontal bar, so percentage and done/total
            // can be shown.
            progressDialog_Initiate_Connection = new ProgressDialog(context);
            progressDialog_Initiate_Connection.setMessage("Deleting...");
            progressDialog_Initiate_Connection.setIndeterminate(false);
            progressDialog_Initiate_Connection.setCancelable(false);
            progressDialog_Initiate_Connection.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            progressDialog_Initiate_Connection.show();

        }

        @Override
        public String doInBackground(String... args) {
            // A maximum of 100 lets the computed percentage be passed to setProgress unchanged.
            progressDialog_Initiate_Connection.setMax(100);

            final int rows = item_Names.size();
            total_items_to_delete = rows;

            for (i = rows - 1; i >= 0; i--) {
                String s = item_Names.get(i);

                String item_path = item_Paths.get(i);
                String item_Type = item_Types.get(i);

                File file = new File(item_path);
                //apps are skipped, everything else is deleted
                if (StringUtils.containsIgnoreCase(item_Type, "apk")) {
                    // App entries are left on disk and taken out of the count, so the percentage
                    // and the "done/total" label cover only deletable items.
                    total_items_to_delete--;
                    Log.d("hkk", "-");
                } else {
                    if (total_items_to_delete == 0) {
                        Log.d("hkk", "0");
                    } else {
                        // deleteQuietly removes a file, or a directory with its contents, and
                        // returns false instead of throwing when it cannot.
                        boolean deletionSuccessful = FileUtils.deleteQuietly(file);

                        if (deletionSuccessful) {
                            // Worked example: with 4 items and no apks, the second row deleted
                            // (done = 2) reports 2*100/4 = 50. Skipped apks lower the total, so
                            // later items are measured against the smaller count.
                            final int done = total_items_to_delete - i;
                            final int percentage = (done * 100) / total_items_to_delete;

                            // Adapter changes must happen on the UI thread, so the row removal is
                            // posted there. The row is found by path when the Runnable runs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    show_items_to_be_shared.remove_Item(item_Paths.indexOf(item_path));
                                }
                            });

                            progressDialog_Initiate_Connection.setProgress(percentage);
                            progressDialog_Initiate_Connection.setProgressNumberFormat(done + "/" + total_items_to_delete);
                        } else {
                            failed_deletions++;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the dialog on the UI thread once all rows are handled. A single summary error
            // is shown if any deletion failed.
            progressDialog_Initiate_Connection.dismiss();

            if (failed_deletions > 0) {
                MyMethods.ErrorDialog(context, "Deletion not successful!", "Sorry, it seems not all items could be deleted.");
            }
        }
    }
}
