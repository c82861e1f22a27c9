/*
 * Lets the user browse storage roots and folders, then either pick files or, when started with a
 * "save" extra, pick a destination folder. LoadFiles fills six parallel lists (names, types,
 * extensions, icons, sizes, paths) on a background thread and hands them to the list adapter and
 * to the breadcrumb adapter. Folder taps, checked-item counts and select-all resets arrive as
 * local broadcasts, which the receiver turns into breadcrumb updates and new LoadFiles runs.
 * SearchFiles filters the current listing into separate lists. The Next button ends the screen,
 * either by storing the chosen folder or by broadcasting the checked items. The receiver is
 * registered only between onResume and onPause.
 */
package com.dratevia.projectblu;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratevia.projectblu.RecyclerAdapters.Horizontal_Recylcer_Adapter;
import com.dratevia.projectblu.RecyclerAdapters.Show_All_Adapter;
import com.dratevia.projectblu.RecyclerDividers.Divider;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Screen state lives in the fields below and is shared by the UI thread and the background tasks:
 * the tasks rewrite the lists in doInBackground, and the UI reads them after onPostExecute.
 */
public class ShowAll extends AppCompatActivity {

    Menu mainMenu;
    Context context;
    RecyclerView recyclerView, horinzontal_recycler;
    Show_All_Adapter show_all_adapter;
    Horizontal_Recylcer_Adapter horizontal_recylcer_adapter;
    /**
     * The six file_ lists are parallel: index i in each describes the same entry. Every add or
     * insert touches all six at the same index, and selection indexes from the adapter point into
     * them.
     */
    public ArrayList<String> file_Names = new ArrayList<>();
    public ArrayList<String> file_Types = new ArrayList<>();
    public ArrayList<String> file_Extensions = new ArrayList<>();
    public ArrayList<Drawable> file_Icons = new ArrayList<>();
    public ArrayList<String> file_Sizes = new ArrayList<>();
    public ArrayList<String> file_Paths= new ArrayList<>();
    TextView title;
    TextView items_Selected_Count;
    /**
     * Folder currently listed. It is set to "" by the home button and null until a folder is
     * opened; in save mode it is the value stored when Next is pressed.
     */
    String folder_path;
    /**
     * Set during the roots load from the first SD card path found, or "" when the result is empty
     * or contains "null".
     */
    String external_Storage_Path;
    String internal_Storage_Path;
    File file;
    /**
     * Orders entries by name during loading. TEST_LOCALE, though declared below, is static and is
     * set when the class loads, so it is ready before this instance field is built.
     */
    Collator collator = Collator.getInstance(TEST_LOCALE);
    static final Locale TEST_LOCALE = Locale.ENGLISH;
    /**
     * Holds the dialog of the most recently started task; each onPreExecute replaces it and each
     * onPostExecute dismisses whatever it currently holds.
     */
    ProgressDialog progressDialog;
    CheckBox select_All_CheckBox;
    ImageView imageView, main_Icon, home_Icon;
    ArrayList<String> folder_Names = new ArrayList<>();
    ArrayList<String> folder_Paths = new ArrayList<>();
    /**
     * Breadcrumb of opened folders, kept as two parallel lists that always grow and shrink
     * together. The first name is the full path with the storage root swapped for a label, and
     * later names are just the last path segment.
     */
    ArrayList<String> folder_History_folder_name = new ArrayList<>();
    ArrayList<String> folder_History_folder_path = new ArrayList<>();
    /**
     * False on the roots screen and in save mode, true inside a folder while picking files.
     * Besides showing checkboxes, it tells the search box whether clearing the query should reload
     * the roots.
     */
    boolean show_CheckBoxes = true;
    public ArrayList<String> file_Names_Search = new ArrayList<>();
    public ArrayList<String> file_Types_Search = new ArrayList<>();
    public ArrayList<String> file_Extensions_Search = new ArrayList<>();
    public ArrayList<Drawable> file_Icons_Search = new ArrayList<>();
    public ArrayList<String> file_Sizes_Search = new ArrayList<>();
    public ArrayList<String> file_Paths_Search = new ArrayList<>();
    String search_String;
    /**
     * For each search hit, its position in the full file_ lists, so a hit can be mapped back to
     * the original entry.
     */
    ArrayList<Integer> search_Indexes = new ArrayList<>();
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Any "save" extra on the starting intent turns this on, whatever its value. It then hides
     * select-all, lists only folders and makes Next store folder_path.
     */
    boolean selecting_Where_To_Save = false;
    LocalBroadcastManager localBroadcastManager;
    LinearLayout next_Layout;
    /**
     * Count sent as text by the "update_count_of_checked_items" broadcast. It is parsed as a long
     * when the count animation ends.
     */
    String number_of_checked_items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen and portrait-with-sensor are set before setContentView so the first layout
        // pass already uses them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_show_all);
        context=this;
        // Only the presence of the extra is checked, not its value.
        if (getIntent().hasExtra("save"))
        {selecting_Where_To_Save = true;}
        if (selecting_Where_To_Save){setTitle(MyMethods.CustomStringFont(context,"Select where to save", 1));}
        else {setTitle(MyMethods.CustomStringFont(context,"Select anything", 1));}
        recyclerView = (RecyclerView) findViewById(R.id.recycler_View);
        horinzontal_recycler = (RecyclerView) findViewById(R.id.horizontal_recycler);
        title = (TextView) findViewById(R.id.textView2);
        items_Selected_Count = (TextView)findViewById(R.id.textView);
        select_All_CheckBox = (CheckBox) findViewById(R.id.checkBox2);
        next_Layout = (LinearLayout) findViewById(R.id.next_layout);
        imageView = (ImageView)findViewById(R.id.imageView_allFiles);
        main_Icon = (ImageView)findViewById(R.id.main_Icon);
        home_Icon = (ImageView)findViewById(R.id.imageView);
        if (selecting_Where_To_Save){
            select_All_CheckBox.setVisibility(View.INVISIBLE);
            title.setText("");
            main_Icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.mipmap.save_light));
        }
        else {
            title.setText("EVERYTHING");
        }
        // Does nothing until the first LoadFiles has built the adapter. Unchecking also clears the
        // count label and restores the plain icon, since no item remains checked.
        select_All_CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (show_all_adapter!=null){
                if (select_All_CheckBox.isChecked())
                {
                    show_all_adapter.Check_All();
                }
                else
                {
                    show_all_adapter.Un_Check_All();
                    items_Selected_Count.setText("");
                    if (selecting_Where_To_Save){imageView.setImageDrawable(getResources().getDrawable(R.mipmap.save_light));}
                    else {imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));}
                }
            }}
        });
        // Only starts the flip. The actual saving or sending happens in AnimateSpin's
        // onAnimationEnd, so the animation finishes before the screen acts.
        next_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnimateSpin(next_Layout,2);
            }
        });
        // Returns to the roots screen: folder_path becomes "", and a reset load rebuilds the root
        // entries and clears the breadcrumb history.
        home_Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main_Icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.mipmap.all_light));
                folder_path="";
                if (selecting_Where_To_Save)
                {
                    select_All_CheckBox.setVisibility(View.INVISIBLE);
                    title.setText("");
                    main_Icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.mipmap.save_light));
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                }
                else
                {
                    title.setText("EVERYTHING");
                    main_Icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.mipmap.all_light));
                }
                new LoadFiles(true,null).execute();}
        });
        MyMethods.ChangeTextViewFont(context,title,2);
        MyMethods.ChangeTextViewFont(context,items_Selected_Count,4);
        // Asks only for the storage permissions not yet granted. The answer comes back in
        // onRequestPermissionsResult under request code 200.
        if (MyMethods.shouldAskPermission()){
            String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            String[] permissions_not_granted = MyMethods.permissionsNotGranted(context,perms);
            if (permissions_not_granted.length!=0){
                int permsRequestCode = 200;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    requestPermissions(permissions_not_granted, permsRequestCode);}}}
        // The first listing starts right away and does not wait for the permission answer.
        new LoadFiles(true,null).execute();
        // Assigned here, before onResume registers the receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        switch(permsRequestCode){
            case 200:
                // Only grantResults[0] is read, which is the first permission that was still
                // missing when the request was made; an interrupted request delivers none. The
                // dialog's Ok button finishes the activity.
                boolean writeAccepted = grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
                // On refusal, a red error dialog explains the need for storage access; closing it
                // through Ok ends the activity.
                if (!writeAccepted)
                {
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context,"Storage permission required!", 2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context,"Permission is required for the app to access files on your device.\nApp may not work well without this permission granted.", 2));
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // The positive button exists only once the dialog is shown, so its font and
                    // colour are set from the show listener.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button pbutton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (pbutton != null) {
                                MyMethods.ChangeButtonViewFont(context, pbutton, 1);
                                pbutton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                            }
                        }
                    });
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setIcon(R.mipmap.error);
                    alertDialog.show();
                    // The window background and the title and message colours are changed after
                    // show(), because the dialog creates its views when it is shown.
                    Drawable d=new ColorDrawable(context.getResources().getColor(R.color.colorAccent_error));
                    alertDialog.getWindow().setBackgroundDrawable(d);
                    // Finds the framework's own title and message views by resource name so their
                    // text can be recoloured.
                    int alertTitleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView alertTitle = (TextView)alertDialog.findViewById(alertTitleId);
                    alertTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

                    int messageid = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                    TextView messagetext = (TextView) alertDialog.findViewById(messageid);
                    messagetext.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                }
                break;
        }
    }

    /**
     * Receives the three local broadcasts registered in onResume and dispatches on the action
     * string.
     */
    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            switch (action){
                case "show_directory_content":
                    // Folder to open, as sent by whoever posted the broadcast; a path containing
                    // the internal storage path is labelled as internal, and any other path as SD
                    // card.
                    folder_path = bundle.getString("path");
                    if (StringUtils.containsIgnoreCase(folder_path,internal_Storage_Path))
                    {
                        main_Icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.mipmap.cellphone_light));
                        title.setText("Internal storage");
                        if (selecting_Where_To_Save)
                        {imageView.setImageDrawable(getResources().getDrawable(R.mipmap.save_light));}
                    }else {
                        main_Icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.mipmap.sd_card_light));
                        title.setText("SD card");
                        if (selecting_Where_To_Save)
                        {imageView.setImageDrawable(getResources().getDrawable(R.mipmap.save_light));}
                    }
                    // Going back to a folder already in the history drops the entries after it
                    if (folder_History_folder_path.contains(folder_path))
                    {
                        // Example: history paths [A, A/B, A/B/C] and a return to A give index 0
                        // and size 3, and 0 < 2 holds. The loop removes entries 2 and then 1,
                        // leaving [A]. Returning to the last entry removes nothing.
                        int index = folder_History_folder_path.indexOf(folder_path);
                        int size = folder_History_folder_path.size();
                        if (size>1) {
                            if (index < --size) {
                                for (int i = folder_History_folder_name.size() - 1; i > index; i--) {

                                    Log.d("removed", "index:" + index + " " + folder_History_folder_name.get(i));
                                    folder_History_folder_name.remove(i);
                                    folder_History_folder_path.remove(i);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Display name stays "" if the path contains neither root.
                        String folder_display_name = "";
                        // For a first entry that is the internal root path itself, the replace
                        // yields "Internal storage". For later entries such as
                        // "/storage/emulated/0/Music", getName yields "Music".
                        if (folder_History_folder_name.size()==0)
                        {
                            if (StringUtils.contains(folder_path,internal_Storage_Path)){
                                folder_display_name = StringUtils.replace(folder_path,internal_Storage_Path,"Internal storage");
                            }
                            else if (StringUtils.contains(folder_path,external_Storage_Path)){
                                folder_display_name = StringUtils.replace(folder_path,external_Storage_Path,"SD card");
                            }
                        }
                        else {
                            folder_display_name = FilenameUtils.getName(folder_path);
                        }
                        folder_History_folder_name.add(folder_display_name);
                        folder_History_folder_path.add(folder_path);
                    }
                    // A non-reset load, so the breadcrumb history kept above survives.
                    new LoadFiles(false,folder_path).execute();
                    break;
                // The count label is not written here: the flip starts now, and the text and icon
                // change in onAnimationEnd.
                case "update_count_of_checked_items":
                    bundle = intent.getExtras();
                    number_of_checked_items = bundle.getString("number_of_checked_items");
                    AnimateSpin(items_Selected_Count,1);
                    break;
                // setChecked does not fire the box's click listener, so this clears the tick
                // without unchecking every item.
                case "uncheck_select_all_check_box":
                    if (select_All_CheckBox.isChecked())
                    {select_All_CheckBox.setChecked(false);}
                    break;
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Three filters for one receiver. The single unregister call in onPause removes all of
        // them, so no broadcast reaches this screen while it is paused.
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("show_directory_content"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("update_count_of_checked_items"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("uncheck_select_all_check_box"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(broadcast_reciever);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item starts hidden; a folder listing with checkboxes shows it again through
        // showSearchView.
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        hideSearchView();
        addTextWatcherToSearchView(searchView);
        return true;
    }

    /**
     * Collects removable storage roots; its results are only logged. On KitKat and later, each
     * app-specific external dir is cut at "/Android" to get its volume root, e.g.
     * "/storage/sdcard1/Android/data/x/files" gives "/storage/sdcard1". The root is kept if
     * Lollipop reports it removable, or if SECONDARY_STORAGE lists it. Older versions split that
     * variable on the path separator, and the set drops duplicates without keeping order.
     */
    public String[] getStorageDirectories()
    {
        String[] storageDirectories = new String[0];
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            List<String> results = new ArrayList<String>();
            final File[] externalDirs = context.getExternalFilesDirs(null);
            for (final File file : externalDirs)
            {
                // A volume that is unmounted or unavailable has a null entry.
                if (file == null)
                    continue;
                final String path = file.getPath().split("/Android")[0];
                // && binds tighter than ||, so a volume passes through either the removable test
                // or the SECONDARY_STORAGE test.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(file)
                        || rawSecondaryStoragesStr != null && rawSecondaryStoragesStr.contains(path))
                {
                    results.add(path);
                }
            }
            storageDirectories = results.toArray(new String[0]);
        }
        else
        {
            final Set<String> rv = new HashSet<String>();

            if (!TextUtils.isEmpty(rawSecondaryStoragesStr))
            {
                final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
                Collections.addAll(rv, rawSecondaryStorages);
            }
            storageDirectories = rv.toArray(new String[rv.size()]);
        }
        return storageDirectories;
    }

    /**
     * Returns mounted storage roots, or null rather than an empty list when none qualify. With a
     * single external cache dir, it returns null if that dir is missing, not mounted, or emulated
     * with the primary not requested. Otherwise, entry 0 is the primary volume and entries from 1
     * on are secondary volumes.
     */
    public static List<String> getSdCardPaths(final Context context, final boolean includePrimaryExternalStorage) {
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs == null || externalCacheDirs.length == 0)
            return null;
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null)
                return null;
            final String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (!Environment.MEDIA_MOUNTED.equals(storageState))
                return null;
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= 11 && Environment.isExternalStorageEmulated())
                return null;
        }
        final List<String> result = new ArrayList<>();
        // With only one dir that survived the checks above, that dir is returned even when the
        // primary was not requested.
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1)
            result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));
        // Secondary volumes that are null or not mounted are skipped.
        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null)
                continue;
            final String storageState = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(storageState))
                result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
        }
        if (result.isEmpty())
            return null;
        return result;
    }

    // Walks up the tree while the parent still reports the same total space, i.e. is on the same volume
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null)
            return null;
        // Example: for "/storage/sdcard1/Android/data/x/cache", the walk climbs while totals match
        // and stops below "/storage", whose filesystem reports a different total, giving
        // "/storage/sdcard1".
        final long totalSpace = file.getTotalSpace();
        while (true)
        {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                return file.getAbsolutePath();
            file = parentFile;
        }
    }

    /**
     * Plays a flip on a view and acts when it ends, chosen by the view's id. Animation 1 is the
     * card flip; 2, and any other value, is the vertical flip.
     */
    public void AnimateSpin(View view, int animation)
    {
        Animator anim;
        switch (animation)
        {
            case 1:
                anim = AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
                break;
            case 2:
                anim = AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
                break;
            default:
                anim = AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
        }
        anim.setTarget(view);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                switch (view.getId())
                {
                    case R.id.next_layout:
                        if (selecting_Where_To_Save) {
                            // Save mode: the folder being shown becomes the save directory; on the
                            // roots screen that value is "".
                            AndroidApplication.save_Directory = folder_path;
                            finish();
                        }
                        else {
                        ArrayList<Integer> checked_Indexes;
                            // Before the first load there is no adapter; the NullPointerException
                            // is caught and the selection is taken as empty.
                            try {
                                checked_Indexes = show_all_adapter.checked_Apps_Indexes();
                            } catch (NullPointerException e)
                            {
                                e.printStackTrace();
                                checked_Indexes = new ArrayList<>();
                            }
                        ArrayList<String> file_names = new ArrayList<>();
                        ArrayList<String> file_sizes = new ArrayList<>();
                        ArrayList<String> locations = new ArrayList<>();
                        ArrayList<String> item_Types = new ArrayList<>();
                        // Copies each checked entry out of the parallel file_ lists by index, so
                        // the indexes must refer to the listing currently loaded.
                        for (int i = 0; i<checked_Indexes.size(); i++)
                        {
                            int index = checked_Indexes.get(i);
                            String file_name = file_Names.get(index);
                            String file_size = file_Sizes.get(index);
                            String location = file_Paths.get(index);
                            String item_type = file_Types.get(index);
                            file_names.add(file_name);
                            file_sizes.add(file_size);
                            locations.add(location);
                            item_Types.add(item_type);
                        }
                        // The four lists go out as one "update_items_selected" broadcast, in
                        // matching order, before the screen closes.
                        Intent intent = new Intent("update_items_selected");
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("item_Names",file_names);
                        bundle.putStringArrayList("item_Paths",locations);
                        bundle.putStringArrayList("item_Sizes",file_sizes);
                        bundle.putStringArrayList("item_Types",item_Types);
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                        finish();}
                        break;
                    case R.id.textView:
                        if (!selecting_Where_To_Save){
                            // A count of "0" clears the label and shows the back icon; any other
                            // count is shown with the add icon. In save mode the label is left as
                            // it is.
                            if (Long.parseLong(number_of_checked_items)==0){
                                items_Selected_Count.setText("");
                                imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                            }
                            else {
                                items_Selected_Count.setText(number_of_checked_items);
                                if (selecting_Where_To_Save)
                                {imageView.setImageDrawable(getResources().getDrawable(R.mipmap.save_light));}
                                else {imageView.setImageDrawable(getResources().getDrawable(R.mipmap.add_light));}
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
        anim.start();
    }

    /**
     * searchView is null until the options menu has been created, and then this does nothing.
     */
    public void hideSearchView(){
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
            MenuItemCompat.collapseActionView(searchMenuItem);
            searchMenuItem.setVisible(false);
        }
    }

    /**
     * When the menu is not built yet, it asks for the menu to be recreated and logs the case.
     * Otherwise it shows the search item if hidden.
     */
    public void showSearchView(){
        if (searchMenuItem == null || searchView == null) {
            supportInvalidateOptionsMenu();
            Log.e("search view","null");
            if (searchMenuItem != null && searchView != null)            {
                if (!searchMenuItem.isVisible()) {
                    searchView.setVisibility(View.VISIBLE);
                    searchMenuItem.setVisible(true);
                }
            }
        }
        else {
            if (!searchMenuItem.isVisible()) {
                searchView.setVisibility(View.VISIBLE);
                searchMenuItem.setVisible(true);
            }
        }
    }

    public void addTextWatcherToSearchView(SearchView v)
    {
        v.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every change to a non-empty query starts a new SearchFiles run over the current
                // listing, and select-all is hidden while results are shown.
                search_String = s;
                if (search_String != null && !StringUtils.isEmpty(search_String)) {
                    new SearchFiles().execute();
                    select_All_CheckBox.setVisibility(View.INVISIBLE);
                }
                else {
                    // Clearing the query on the roots screen reloads the roots. Inside a folder,
                    // it restores the full listing without rereading the disk, and select-all.
                    if (show_CheckBoxes==false){
                        new LoadFiles(true,null).execute();
                        select_All_CheckBox.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        show_all_adapter.updateDataSet(file_Names,file_Types,file_Extensions,file_Sizes,file_Paths,file_Icons,show_CheckBoxes);
                        select_All_CheckBox.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Case-insensitive substring search over the names of the current listing. Hits are copied, in
     * their original order, into the _Search lists, along with their original indexes.
     */
    class SearchFiles extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context,"Searching files...", 1));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... args) {
            // The result lists are cleared first, so each run reflects only the latest query.
            file_Names_Search.clear();
            file_Types_Search.clear();
            file_Extensions_Search.clear();
            file_Icons_Search.clear();
            file_Sizes_Search.clear();
            file_Paths_Search.clear();
            search_Indexes.clear();
            for (int i=0; i<file_Names.size(); i++)
            {
                String file_name = file_Names.get(i);
                // Example: names ["Alpha", "beta", "Gamma"] and query "ga" match only "Gamma",
                // giving names ["Gamma"] and search_Indexes [2].
                if (StringUtils.containsIgnoreCase(file_name, search_String)) {
                    String file_Type = file_Types.get(i);
                    String file_Extension = file_Extensions.get(i);
                    Drawable file_Icon = file_Icons.get(i);
                    String file_Size = file_Sizes.get(i);
                    String file_Path = file_Paths.get(i);
                    int search_Index = i;
                        file_Names_Search.add(file_name);
                        file_Types_Search.add(file_Type);
                        file_Extensions_Search.add(file_Extension);
                        file_Icons_Search.add(file_Icon);
                        file_Sizes_Search.add(file_Size);
                        file_Paths_Search.add(file_Path);
                        search_Indexes.add(search_Index);
                }
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            try{
                progressDialog.dismiss();}catch (Exception e){e.printStackTrace();
            }
            // The adapter receives the query, the original indexes and the filtered lists
            // together.
            show_all_adapter.updateDataSetSearch(search_String,search_Indexes,file_Names_Search,file_Types_Search,file_Extensions_Search,file_Icons_Search,file_Sizes_Search,file_Paths_Search);
        }
    }


    /**
     * reset true builds the roots screen and clears the breadcrumb; reset false lists
     * directoryToShow and leaves the history as the receiver arranged it.
     */
    class LoadFiles extends AsyncTask<String, String, String> {
        boolean reset = false;
        String directoryToShow;

        public LoadFiles(boolean reset, String directoryToShow) {
            this.reset = reset;
            this.directoryToShow = directoryToShow;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context,"Loading...", 1));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... args) {

            // All lists are emptied before either branch refills them, so a failed or empty read
            // leaves an empty listing.
            file_Names.clear();
            file_Types.clear();
            file_Extensions.clear();
            file_Icons.clear();
            file_Sizes.clear();
            file_Paths.clear();
            folder_Names.clear();
            folder_Paths.clear();
            if (reset) {
                show_CheckBoxes = false;
                folder_History_folder_name.clear();
                folder_History_folder_path.clear();
                String file_Name, file_Type, file_Extension, files_Size, file_Path;
                Drawable file_Icon = null;
                // The internal root is this fixed path, and it is listed only if it exists on the
                // device.
                internal_Storage_Path = "/storage/emulated/0/";

                File file = new File(internal_Storage_Path);
                if (file.exists()) {
                    file_Name = "Internal storage";
                    file_Type = "folder";
                    file_Extension = "";
                    file_Icon = getResources().getDrawable(R.mipmap.cellphone_light);
                    files_Size = "";
                    file_Path = internal_Storage_Path;
                    file_Names.add(file_Name);
                    file_Types.add(file_Type);
                    file_Extensions.add(file_Extension);
                    file_Icons.add(file_Icon);
                    file_Sizes.add(files_Size);
                    file_Paths.add(file_Path);
                }
                else {
                    Log.d("internal storage found:","no");
                }

                // An SD card entry is offered only when picking files and external storage is
                // readable. When getSdCardPaths returns null, get(0) throws and the catch leaves
                // the entry out.
                if (!selecting_Where_To_Save && MyMethods.isExternalStorageReadable()){

                        try {
                            external_Storage_Path = getSdCardPaths(context,false).get(0);
                            if (StringUtils.isEmpty(external_Storage_Path) || StringUtils.containsIgnoreCase(external_Storage_Path,"null"))
                            {external_Storage_Path = "";}
                            file_Name = "SD card";
                            file_Type = "folder";
                            file_Extension = "";
                            file_Icon = getResources().getDrawable(R.mipmap.sd_card_light);
                            files_Size = "";
                            file_Path = external_Storage_Path;
                            file_Names.add(file_Name);
                            file_Types.add(file_Type);
                            file_Extensions.add(file_Extension);
                            file_Icons.add(file_Icon);
                            file_Sizes.add(files_Size);
                            file_Paths.add(file_Path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            } else
            {
                // Inside a folder, checkboxes are shown except in save mode.
                show_CheckBoxes = true;
                if (selecting_Where_To_Save){show_CheckBoxes = false;}
                if (!file_Paths.contains(directoryToShow)) {
                    File folder = new File(directoryToShow);
                    File[] files = folder.listFiles();
                    // listFiles() gives null for a folder that cannot be read; it lists as empty
                    if (files == null) {files = new File[0];}
                    for (File file : files) {
                        String file_Name, file_Type, file_Extension, file_Size, file_Path;
                        Drawable file_Icon = null;

                        file_Path = file.getAbsolutePath();
                        file_Name = FilenameUtils.getName(file_Path);
                        file_Extension = FilenameUtils.getExtension(file_Name);
                        // Size is File.length() written as a decimal string.
                        file_Size = file.length() + "";
                        try {
                            // Lowercased so that lookups in the extension sets see one spelling,
                            // e.g. "JPG" becomes "jpg".
                            file_Extension = StringUtils.lowerCase(file_Extension);
                            // Symbolic links are left out of the listing. An IOException from this
                            // check skips only that one entry, because the catch is inside the
                            // loop.
                            if (FileUtils.isSymlink(file)==false)
                            {
                                if (file.isDirectory()) {
                                    file_Type = "folder";
                                } else {
                                    if (!StringUtils.isEmpty(file_Extension)) {
                                        // Any extension containing "apk" counts as an app package,
                                        // and it is tested before the audio, video, image and
                                        // document sets.
                                        if (StringUtils.containsIgnoreCase(file_Extension, "apk")) {
                                            file_Type = "apk";
                                        } else if (AndroidApplication.audio_Extensions.contains(file_Extension)) {
                                            file_Type = "audio";
                                        } else if (AndroidApplication.video_Extensions.contains(file_Extension)) {
                                            file_Type = "video";
                                        } else if (AndroidApplication.image_Extensions.contains(file_Extension)) {
                                            file_Type = "image";
                                        } else if (AndroidApplication.document_Extensions.contains(file_Extension)) {
                                            file_Type = "document";
                                        } else {
                                            file_Type = "file";
                                        }
                                    } else {
                                        file_Type = "file";
                                    }
                                }
                                // Each of the seven types has its own icon.
                                switch (file_Type) {
                                    case "folder":
                                        file_Icon = getResources().getDrawable(R.mipmap.folder);
                                        break;
                                    case "file":
                                        file_Icon = getResources().getDrawable(R.mipmap.file_light);
                                        break;
                                    case "document":
                                        file_Icon = getResources().getDrawable(R.mipmap.document);
                                        break;
                                    case "image":
                                        file_Icon = getResources().getDrawable(R.mipmap.photos);
                                        break;
                                    case "video":
                                        file_Icon = getResources().getDrawable(R.mipmap.video);
                                        break;
                                    case "audio":
                                        file_Icon = getResources().getDrawable(R.mipmap.music);
                                        break;
                                    case "apk":
                                        file_Icon = getResources().getDrawable(R.mipmap.android);
                                }
                                // Keep the list sorted by name; only folders are listed when choosing where to save
                                if (!file_Names.isEmpty()) {
                                    // Insertion sort: the entry goes before the first existing
                                    // name that collates after it, or at the end. Example: with
                                    // ["Alpha", "Music"], "Downloads" passes "Alpha" (index 1) and
                                    // stops at "Music", giving ["Alpha", "Downloads", "Music"].
                                    // Folders and files are mixed, ordered only by name.
                                    int index = 0;
                                    boolean is_Smaller = false;
                                    for (String file_name : file_Names) {
                                        if (collator.compare(file_name, file_Name) > 0) {
                                            is_Smaller = true;
                                            break;
                                        }
                                        index++;
                                    }
                                    if (is_Smaller) {
                                        // In save mode a file is skipped, and only folders are
                                        // inserted.
                                        if (!selecting_Where_To_Save || StringUtils.equalsIgnoreCase(file_Type, "folder")) {
                                            file_Names.add(index, file_Name);
                                            file_Types.add(index, file_Type);
                                            file_Extensions.add(index, file_Extension);
                                            file_Icons.add(index, file_Icon);
                                            file_Sizes.add(index, file_Size);
                                            file_Paths.add(index, file_Path);
                                        }}
                                    else {
                                        if (!selecting_Where_To_Save || StringUtils.equalsIgnoreCase(file_Type, "folder")) {
                                            file_Names.add(file_Name);
                                            file_Types.add(file_Type);
                                            file_Extensions.add(file_Extension);
                                            file_Icons.add(file_Icon);
                                            file_Sizes.add(file_Size);
                                            file_Paths.add(file_Path);
                                        }
                                    }}
                                else {
                                    if (!selecting_Where_To_Save || StringUtils.equalsIgnoreCase(file_Type, "folder")) {
                                        file_Names.add(file_Name);
                                        file_Types.add(file_Type);
                                        file_Extensions.add(file_Extension);
                                        file_Icons.add(file_Icon);
                                        file_Sizes.add(file_Size);
                                        file_Paths.add(file_Path);
                                    }
                                }}

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;

        }

        /**
         * After dismissing the dialog, it logs the storage environment variables and the detected
         * storage paths; none of that output feeds the listing.
         */
        protected void onPostExecute(String file_url) {
            try{
                progressDialog.dismiss();}catch (Exception e){e.printStackTrace();}
            String primary_sd = System.getenv("EXTERNAL_STORAGE");
            if (primary_sd != null) {
                Log.i("EXTERNAL_STORAGE", primary_sd);
            }
            String secondary_sd = System.getenv("SECONDARY_STORAGE");
            if (secondary_sd != null) {
                Log.i("SECONDARY_STORAGE", secondary_sd);
            }
            for (String st : getStorageDirectories()){
                Log.d("_STORAGE",st);
            }Log.d("_STORAGE2",""+ Environment.getExternalStorageDirectory());
            try {
                // getSdCardPaths can return null, which makes this loop throw; the catch only logs
                // it.
                for (String pt:getSdCardPaths(context,false)){
                    Log.d("_STORAGE3",pt);
                }}catch (Exception e){e.printStackTrace();}
            // Folder listings show select-all and the search item; the roots screen and save mode
            // hide both.
            if (show_CheckBoxes)
            {select_All_CheckBox.setVisibility(View.VISIBLE);
                showSearchView();}
            else {
                select_All_CheckBox.setVisibility(View.INVISIBLE);
                hideSearchView();
            }
            // Each new listing starts with the select-all box unticked.
            select_All_CheckBox.setChecked(false);
                    Drawable drawable = getResources().getDrawable(R.drawable.line_divider);
                    try {
                        // The menu may not exist yet when the first listing arrives.
                        if (searchMenuItem != null) MenuItemCompat.collapseActionView(searchMenuItem);
                        // The first run builds the adapter; later runs reuse the same adapter.
                        if (show_all_adapter==null) {
                            show_all_adapter = new Show_All_Adapter(context, file_Names, file_Types,file_Extensions,file_Sizes,file_Paths,file_Icons,show_CheckBoxes);
                            recyclerView.setLayoutManager(new LinearLayoutManager(context));
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            recyclerView.addItemDecoration(new Divider(LinearLayoutManager.VERTICAL, drawable));
                            recyclerView.setAdapter(show_all_adapter);
                        }
                        else{
                            // Later loads reuse the adapter, uncheck everything and broadcast a
                            // count of "0". The receiver, registered while resumed, then resets
                            // the count label through its flip.
                            show_all_adapter.updateDataSet(file_Names,file_Types,file_Extensions,file_Sizes,file_Paths,file_Icons,show_CheckBoxes);
                            show_all_adapter.Un_Check_All();
                            Intent intent = new Intent("update_count_of_checked_items");
                            Bundle bundle = new Bundle();
                            bundle.putString("number_of_checked_items","0");
                            intent.putExtras(bundle);
                            localBroadcastManager.sendBroadcast(intent);
                            // Jumps back to the top so the new listing starts at its first entry.
                            if (file_Names.size()>0) {
                                recyclerView.scrollToPosition(0);
                            }
                        }}catch(Exception e)
                        {e.printStackTrace();}

            try{
                // The breadcrumb adapter is created on the first run. Later runs update it and
                // scroll to the last entry, which is the folder just opened.
                if (horizontal_recylcer_adapter==null) {
                    horizontal_recylcer_adapter = new Horizontal_Recylcer_Adapter(context, folder_History_folder_name, folder_History_folder_path);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                    horinzontal_recycler.setLayoutManager(layoutManager);
                    horinzontal_recycler.setItemAnimator(new DefaultItemAnimator());
                    horinzontal_recycler.setAdapter(horizontal_recylcer_adapter);
                }
                else {
                    horizontal_recylcer_adapter.updateDataSet(folder_History_folder_name, folder_History_folder_path);
                    if (folder_History_folder_name.size()>0) {
                        horinzontal_recycler.scrollToPosition(folder_History_folder_name.size()-1);
                    }
                }
            }catch (Exception e)
            {e.printStackTrace();}

        }
    }

}
