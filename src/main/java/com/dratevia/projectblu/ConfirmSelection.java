/*
 * Shows a file selection that other code leaves in the shared AndroidApplication.info map, lets
 * the user filter it and pick a rule for existing files, then packs the checked entries into
 * AndroidApplication.info_2 and starts DownloadFiles. onCreate starts LoadSelection, whose
 * doInBackground reads the map through Assign_Values and builds the media lists that onPostExecute
 * gives to the recycler adapter. A local broadcast receiver, registered from onResume to onPause,
 * keeps the count, size and arrow icon current. Tapping the next layout plays a flip, and its
 * onAnimationEnd expands checked folders, checks the save directory and free space, and hands off.
 */
package com.dratevia.projectblu;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratevia.projectblu.RecyclerAdapters.Confirm_Selection_Recycler_Adapter;
import com.dratevia.projectblu.RecyclerDividers.Divider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfirmSelection extends AppCompatActivity {
    /**
     * Rows the adapter currently shows, four parallel lists where one index is one entry; the
     * adapter's checked indexes point into them, and each LoadSelection run replaces all four.
     */
    ArrayList<String> all_File_Paths_Media = new ArrayList<String>();
    ArrayList<String> all_File_Names_Media = new ArrayList<String>();
    ArrayList<String> all_Icon_Types_Media = new ArrayList<String>();
    ArrayList<String> all_File_Sizes_Media = new ArrayList<String>();

    TextView main_TextView;
    TextView selection_Count_TextView;
    TextView selection_Count_Size_TextView;
    RecyclerView recyclerView;

    /**
     * Set to a single space by Assign_Values and passed on unchanged in info_2 at hand-off.
     */
    String selections_And_Size_Count;
    /**
     * Both totals are parsed from strings in info by Assign_Values; info must hold them as numeric
     * strings or Long.parseLong throws.
     */
    long total_Number_Of_Items;
    long content_Size_For_Everything;
    /**
     * Maps a folder path to a map holding file_names_list, file_sizes_list, file_paths_list,
     * file_types_list and a Long content_size_for_folder; the hand-off uses it to expand checked
     * folders.
     */
    HashMap<String, Object> folders_Info;
    /**
     * Full listing and root-only listing, each four parallel lists read from info;
     * show_Root_Selection picks which set LoadSelection and the hand-off use.
     */
    ArrayList<String> all_File_Paths;
    ArrayList<String> all_File_Names;
    ArrayList<String> all_Icon_Types;
    ArrayList<String> all_File_Sizes;
    ArrayList<String> root_Selection_File_Paths;
    ArrayList<String> root_Selection_File_Names;
    ArrayList<String> root_Selection_Icon_Types;
    ArrayList<String> root_Selection_File_Sizes;
    /**
     * Count string from the latest count broadcast; the count flip parses it again with
     * Long.parseLong when it ends.
     */
    String number_of_checked_items;
    /**
     * Read from info under os_Name and passed on in info_2 under os_Name_For_Server.
     */
    String os_Name_For_Server;
    /**
     * Both are reset to 0 by Assign_Values and then set by the receiver; the size is what the
     * free-space check compares against.
     */
    Long size_Of_Items_Selected;
    Long number_Of_Items_Selected;

    Context context;
    /**
     * Always the opposite of list_folder_content_Checked: true shows the root lists, false the
     * full lists.
     */
    boolean show_Root_Selection = true;
    Confirm_Selection_Recycler_Adapter confirm_selection_recycler_adapter;
    Menu mainMenu;
    boolean list_folder_content_Checked = false;
    /**
     * Read only by LoadSelection; toggling them changes the menu check and these flags, and the
     * lists change on the next LoadSelection run, which the list_folder_content item starts.
     */
    boolean audio_files_Checked = false;
    boolean video_files_Checked = false;
    boolean image_files_Checked = false;
    // Whether the last LoadSelection run applied a media filter, which the toggles alone do not.
    boolean media_Lists_Filtered = false;
    /**
     * Rule for files that already exist; at most one is true, replace is the default, and
     * unchecking the active item leaves all three false.
     */
    boolean replace_Checked = true;
    boolean keep_both_Checked = false;
    boolean skip_Checked = false;

    CheckBox select_All_CheckBox;
    ImageView imageView;
    LinearLayout next_Layout;
    ProgressDialog progressDialog;
    /**
     * Request code passed with the storage permission request; this class has no result handler
     * for it.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Found in onCreateOptionsMenu and null until the menu has been created; onOptionsItemSelected
     * reads their check state to toggle it.
     */
    MenuItem select_save_directory_Menu_Item,
            list_folder_content_Menu_Item,
            allow_only_group_Menu_Item,
            audio_files_Menu_Item,
            video_files_Menu_Item,
            image_files_Menu_Item,
            file_exists_group_Menu_Item,
            replace_Menu_Item,
            keep_both_Menu_Item,
            skip_Menu_Item;

    LocalBroadcastManager localBroadcastManager;


    /**
     * One receiver serves both actions; it reacts to count changes and to requests to clear the
     * select-all box.
     */
    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "update_count_of_checked_items":
                    Bundle bundles = intent.getExtras();
                    number_of_checked_items = bundles.getString("number_of_checked_items");
                    size_Of_Items_Selected = bundles.getLong("size_Of_Selected_Items");

                    // A count that does not parse leaves num at 0, so the screen shows the
                    // empty-selection state.
                    int num = 0;
                    try {
                        num = Integer.parseInt(number_of_checked_items);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }


                    number_Of_Items_Selected = (long) num;
                    // The count text is written when this flip ends, in onAnimationEnd, while the
                    // size text and icon below change at once.
                    AnimateSpin(selection_Count_TextView, 1);

                    // Zero clears the size, unticks select-all and shows the back arrow; for
                    // example a count of 3 shows the formatted byte size and the forward arrow.
                    if (num == 0) {
                        selection_Count_Size_TextView.setText("");
                        select_All_CheckBox.setChecked(false);
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                    } else {
                        selection_Count_Size_TextView.setText(MyMethods.humanReadableByteCount(size_Of_Items_Selected, true));
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.forward));
                    }
                    break;
                // Clears only the box; the adapter's own checks stay as they are.
                case "uncheck_select_all_check_box":
                    if (select_All_CheckBox.isChecked())
                        select_All_CheckBox.setChecked(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, either way up, following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_confirm__selection);
        context = this;
        // MyMethods styles the title and text views; the numbers select its font variants.
        setTitle(MyMethods.CustomStringFont(context, "Make selection", 1));
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        main_TextView = (TextView) findViewById(R.id.textView2);
        selection_Count_TextView = (TextView) findViewById(R.id.textView_Selection_Count);
        selection_Count_Size_TextView = (TextView) findViewById(R.id.textView_Selection_Size);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_View);
        select_All_CheckBox = (CheckBox) findViewById(R.id.checkBox2);
        imageView = (ImageView) findViewById(R.id.imageView_allFiles);
        next_Layout = (LinearLayout) findViewById(R.id.next_layout);


        MyMethods.ChangeTextViewFont(context, main_TextView, 2);
        MyMethods.ChangeTextViewFont(context, selection_Count_Size_TextView, 4);
        MyMethods.ChangeTextViewFont(context, selection_Count_TextView, 3);


        // The adapter exists only after the first LoadSelection finishes, so taps before that do
        // nothing.
        select_All_CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirm_selection_recycler_adapter != null) {
                    if (select_All_CheckBox.isChecked())
                        confirm_selection_recycler_adapter.Check_All();
                    else {
                        // Unchecking clears the count and size labels here as well as in the
                        // adapter.
                        confirm_selection_recycler_adapter.Un_Check_All();
                        selection_Count_Size_TextView.setText("");
                        selection_Count_TextView.setText("");
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));

                    }

                }
            }
        });

        // The hand-off runs in onAnimationEnd, keyed on this view's ID, after the flip plays.
        next_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimateSpin(next_Layout, 2);
            }
        });

        // The load runs asynchronously, so the lines below run before the list appears.
        new LoadSelection().execute();
        // The hand-off uses MyMethods.defaultSaveDirectory() when this is still empty at Next.
        AndroidApplication.save_Directory = "";
        verifyStoragePermissions(this);
    }

    public static void verifyStoragePermissions(Activity activity) {
        // Only the write permission is checked, but both read and write are requested when it is
        // missing.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the menu can be reached outside this callback.
        mainMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.confirm_selection_menu, menu);
        select_save_directory_Menu_Item = menu.findItem(R.id.select_save_directory);
        list_folder_content_Menu_Item = menu.findItem(R.id.list_folder_content);
        allow_only_group_Menu_Item = menu.findItem(R.id.allow_only_group);
        audio_files_Menu_Item = menu.findItem(R.id.audio_files);
        video_files_Menu_Item = menu.findItem(R.id.video_files);
        image_files_Menu_Item = menu.findItem(R.id.image_files);
        file_exists_group_Menu_Item = menu.findItem(R.id.file_exists_group);
        replace_Menu_Item = menu.findItem(R.id.replace);
        keep_both_Menu_Item = menu.findItem(R.id.keep_both);
        skip_Menu_Item = menu.findItem(R.id.skip);


        // Each title is rebuilt as styled text using font variant 3 from MyMethods.
        select_save_directory_Menu_Item.setTitle(MyMethods.CustomStringFont(context, select_save_directory_Menu_Item.getTitle().toString(), 3));
        list_folder_content_Menu_Item.setTitle(MyMethods.CustomStringFont(context, list_folder_content_Menu_Item.getTitle().toString(), 3));
        allow_only_group_Menu_Item.setTitle(MyMethods.CustomStringFont(context, allow_only_group_Menu_Item.getTitle().toString(), 3));
        audio_files_Menu_Item.setTitle(MyMethods.CustomStringFont(context, audio_files_Menu_Item.getTitle().toString(), 3));
        video_files_Menu_Item.setTitle(MyMethods.CustomStringFont(context, video_files_Menu_Item.getTitle().toString(), 3));
        image_files_Menu_Item.setTitle(MyMethods.CustomStringFont(context, image_files_Menu_Item.getTitle().toString(), 3));
        file_exists_group_Menu_Item.setTitle(MyMethods.CustomStringFont(context, file_exists_group_Menu_Item.getTitle().toString(), 3));
        replace_Menu_Item.setTitle(MyMethods.CustomStringFont(context, replace_Menu_Item.getTitle().toString(), 3));
        keep_both_Menu_Item.setTitle(MyMethods.CustomStringFont(context, keep_both_Menu_Item.getTitle().toString(), 3));
        skip_Menu_Item.setTitle(MyMethods.CustomStringFont(context, skip_Menu_Item.getTitle().toString(), 3));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.select_save_directory:
                // Opens ShowAll in save mode for choosing the save directory.
                Intent intent = new Intent(context, ShowAll.class);
                intent.putExtra("save", true);
                startActivity(intent);
                break;
            case R.id.list_folder_content:
                // isChecked still holds the old state, so the branch flips it and reloads with the
                // other list set; the check mark is then set to match.
                if (list_folder_content_Menu_Item.isChecked()) {
                    list_folder_content_Checked = false;
                    show_Root_Selection = true;
                    new LoadSelection().execute();
                } else {
                    list_folder_content_Checked = true;
                    show_Root_Selection = false;
                    new LoadSelection().execute();
                }
                list_folder_content_Menu_Item.setChecked(list_folder_content_Checked);
                break;

            case R.id.audio_files:
                // Menu items are not checked or unchecked by Android itself, so each toggle reads
                // the old state, flips its flag and writes the check mark back.
                if (audio_files_Menu_Item.isChecked()) {
                    audio_files_Checked = false;
                } else {
                    audio_files_Checked = true;
                }
                audio_files_Menu_Item.setChecked(audio_files_Checked);
                break;
            case R.id.video_files:
                if (video_files_Menu_Item.isChecked()) {
                    video_files_Checked = false;
                } else {
                    video_files_Checked = true;
                }
                video_files_Menu_Item.setChecked(video_files_Checked);
                break;
            case R.id.image_files:
                if (image_files_Menu_Item.isChecked()) {
                    image_files_Checked = false;
                } else {
                    image_files_Checked = true;
                }
                image_files_Menu_Item.setChecked(image_files_Checked);
                break;
            case R.id.replace:
                // The three rules act as a radio group: checking one unchecks the other two. For
                // example, with keep_both checked, tapping replace leaves only replace checked.
                if (replace_Menu_Item.isChecked()) {
                    replace_Checked = false;
                } else {
                    replace_Checked = true;
                    keep_both_Checked = false;
                    keep_both_Menu_Item.setChecked(keep_both_Checked);
                    skip_Checked = false;
                    skip_Menu_Item.setChecked(skip_Checked);
                }
                replace_Menu_Item.setChecked(replace_Checked);
                break;

            case R.id.keep_both:
                if (keep_both_Menu_Item.isChecked()) {
                    keep_both_Checked = false;
                } else {
                    keep_both_Checked = true;
                    replace_Checked = false;
                    replace_Menu_Item.setChecked(replace_Checked);
                    skip_Checked = false;
                    skip_Menu_Item.setChecked(skip_Checked);
                }
                keep_both_Menu_Item.setChecked(keep_both_Checked);
                break;

            case R.id.skip:
                if (skip_Menu_Item.isChecked()) {
                    skip_Checked = false;
                } else {
                    skip_Checked = true;
                    replace_Checked = false;
                    replace_Menu_Item.setChecked(replace_Checked);
                    keep_both_Checked = false;
                    keep_both_Menu_Item.setChecked(keep_both_Checked);
                }
                skip_Menu_Item.setChecked(skip_Checked);
                break;
            default:
                // Other items, such as the home button, go to the superclass.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // onPause removes both.
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("update_count_of_checked_items"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("uncheck_select_all_check_box"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(broadcast_reciever);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties both shared maps, the input Assign_Values reads and the hand-off built in
        // onAnimationEnd.
        AndroidApplication.info.clear();
        AndroidApplication.info_2.clear();
    }

    /**
     * Runs on the background thread from doInBackground, which is why the label clearing is posted
     * with runOnUiThread.
     */
    public void Assign_Values() {
        // Unchecked casts; a missing key gives null, and doInBackground checks only the chosen
        // paths list for null.
        root_Selection_File_Paths = (ArrayList<String>) AndroidApplication.info.get("root_Selection_File_Paths");
        root_Selection_File_Names = (ArrayList<String>) AndroidApplication.info.get("root_Selection_File_Names");
        root_Selection_Icon_Types = (ArrayList<String>) AndroidApplication.info.get("root_Selection_Icon_Types");
        root_Selection_File_Sizes = (ArrayList<String>) AndroidApplication.info.get("root_Selection_File_Sizes");
        all_File_Paths = (ArrayList<String>) AndroidApplication.info.get("all_File_Paths");
        all_File_Names = (ArrayList<String>) AndroidApplication.info.get("all_File_Names");
        all_Icon_Types = (ArrayList<String>) AndroidApplication.info.get("all_Icon_Types");
        all_File_Sizes = (ArrayList<String>) AndroidApplication.info.get("all_File_Sizes");

        folders_Info = (HashMap<String, Object>) AndroidApplication.info.get("folders_Info");
        // Long.parseLong throws NumberFormatException on null or non-numeric text, and this call
        // is outside the try in doInBackground.
        content_Size_For_Everything = Long.parseLong((String) AndroidApplication.info.get("content_Size_For_Everything"));
        total_Number_Of_Items = Long.parseLong((String) AndroidApplication.info.get("total_Number_Of_Items"));
        // Each load resets the selection counters, since the new list starts with nothing checked.
        selections_And_Size_Count = " ";
        number_Of_Items_Selected = 0l;
        size_Of_Items_Selected = 0l;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selection_Count_TextView.setText("");
                selection_Count_Size_TextView.setText("");
            }
        });

        os_Name_For_Server = (String) AndroidApplication.info.get("os_Name");
    }

    /**
     * Picks an icon name from the file extension. Checks run in order, so apk wins first and any
     * extension containing apk, in any case, counts; the other sets are matched on the extension
     * exactly as written. For example song.mp3 gives audio if audio_Extensions holds mp3, and
     * README, with no extension, gives file.
     */
    public String icon_To_Show(String file_Name) {
        String extension_Only = FilenameUtils.getExtension(file_Name);
        String value;
        if (!StringUtils.isEmpty(extension_Only)) {
            if (StringUtils.containsIgnoreCase(extension_Only, "apk"))
                value = "apk";
            else if (AndroidApplication.audio_Extensions.contains(extension_Only))
                value = "audio";
            else if (AndroidApplication.video_Extensions.contains(extension_Only))
                value = "video";
            else if (AndroidApplication.image_Extensions.contains(extension_Only))
                value = "image";
            else if (AndroidApplication.document_Extensions.contains(extension_Only))
                value = "document";
            else
                value = "file";
        } else
            value = "file";
        return value;
    }

    public void AnimateSpin(final View view, int case_Number) {
        // Case 1 loads card_flip_left_in and any other number loads flip_on_vertical; what happens
        // after the flip depends on the view's ID, not on this number.
        Animator animatorSet = null;
        switch (case_Number) {
            case 1:
                animatorSet = AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
                break;
            case 2:
                animatorSet = AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
                break;
            default:
                animatorSet = AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
        }

        animatorSet.setTarget(view);
        // Only onAnimationEnd does work; the other callbacks are empty.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ArrayList<Integer> indexes;
                ArrayList<String> file_Paths_To_Use;
                ArrayList<String> file_Names_To_Use;
                ArrayList<String> icon_Types_To_Use;
                ArrayList<String> file_Sizes_To_Use;
                HashMap<String, Object> folders_In_Root_Selection;
                switch (view.getId()) {
                    case R.id.textView_Selection_Count:
                        // Needs number_of_checked_items to hold a whole number; 0 clears the count
                        // and shows the back arrow, otherwise the count and forward arrow are
                        // shown.
                        Long number = Long.parseLong(number_of_checked_items);
                        if (number == 0) {
                            selection_Count_TextView.setText("");
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                        } else {
                            selection_Count_TextView.setText(number_of_checked_items);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.forward));
                        }
                        break;
                    case R.id.textView_Selection_Size:
                        // Same pattern as the count, driven by size_Of_Items_Selected, with 0
                        // meaning nothing selected.
                        if (size_Of_Items_Selected == 0) {
                            selection_Count_Size_TextView.setText("");
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                        } else {
                            selection_Count_Size_TextView.setText(MyMethods.humanReadableByteCount(size_Of_Items_Selected, true));
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.forward));
                        }
                        break;
                    case R.id.next_layout:
                        // Positions of the checked rows in the adapter; with none checked the
                        // branch at the bottom just finishes the activity.
                        indexes = confirm_selection_recycler_adapter.checked_Apps_Indexes();
                        if (indexes != null && !indexes.isEmpty()) {
                            ArrayList<String> icons_To_Show = new ArrayList<String>();
                            ArrayList<String> file_Paths_2 = new ArrayList<String>();
                            ArrayList<String> file_Names_2 = new ArrayList<String>();
                            ArrayList<String> file_Sizes_2 = new ArrayList<String>();

                            // The adapter's checked indexes point into the media lists. When the
                            // last load applied no media filter, LoadSelection copied every root or
                            // full-list entry into them in the same order, so the root or full
                            // lists hold the same entry at each index.
                            if (media_Lists_Filtered) {
                                file_Paths_To_Use = all_File_Paths_Media;
                                file_Names_To_Use = all_File_Names_Media;
                                icon_Types_To_Use = all_Icon_Types_Media;
                                file_Sizes_To_Use = all_File_Sizes_Media;
                            } else {
                                if (show_Root_Selection) {
                                    file_Paths_To_Use = root_Selection_File_Paths;
                                    file_Names_To_Use = root_Selection_File_Names;
                                    icon_Types_To_Use = root_Selection_Icon_Types;
                                    file_Sizes_To_Use = root_Selection_File_Sizes;
                                } else {
                                    file_Paths_To_Use = all_File_Paths;
                                    file_Names_To_Use = all_File_Names;
                                    icon_Types_To_Use = all_Icon_Types;
                                    file_Sizes_To_Use = all_File_Sizes;
                                }
                            }


                            // Maps each checked folder's path to its name, passed on in info_2.
                            folders_In_Root_Selection = new HashMap<String, Object>();
                            // Each checked index is read from the same four lists, so those lists
                            // must stay in step with the adapter's rows.
                            for (int i = 0; i < indexes.size(); i++) {
                                int index_To_Use = indexes.get(i);
                                String temp_File_Name = file_Names_To_Use.get(index_To_Use);
                                String temp_Path_Name = file_Paths_To_Use.get(index_To_Use);
                                String temp_Icon_Type = icon_Types_To_Use.get(index_To_Use);
                                String temp_Size = file_Sizes_To_Use.get(index_To_Use);

                                // A missing size is sent as 0.
                                if (StringUtils.isEmpty(temp_Size))
                                    temp_Size = "0";
                                // A checked folder is replaced by its files from folders_Info. For
                                // example a folder with three files adds three rows and no row for
                                // itself; a folder that is absent or has no files is added as one
                                // folder row.
                                if (StringUtils.equalsIgnoreCase(temp_Icon_Type, "folder")) {
                                    folders_In_Root_Selection.put(temp_Path_Name, temp_File_Name);
                                    ArrayList<String> file_names_list, file_sizes_list, file_paths_list, file_types_list;
                                    file_names_list = file_sizes_list = file_paths_list = file_types_list = null;
                                    long content_size_for_folder = 0l;
                                    // folders_Info lists are parallel, so file j uses index j in
                                    // all four.
                                    HashMap<String, Object> folder_Information_To_Use = (HashMap<String, Object>) folders_Info.get(temp_Path_Name);
                                    if (folder_Information_To_Use != null) {
                                        file_names_list = (ArrayList<String>) folder_Information_To_Use.get("file_names_list");
                                        file_sizes_list = (ArrayList<String>) folder_Information_To_Use.get("file_sizes_list");
                                        file_paths_list = (ArrayList<String>) folder_Information_To_Use.get("file_paths_list");
                                        file_types_list = (ArrayList<String>) folder_Information_To_Use.get("file_types_list");
                                        // The stored value must be a Long; the cast unboxes it and
                                        // throws if another type was stored.
                                        content_size_for_folder = (long) folder_Information_To_Use.get("content_size_for_folder");
                                    }

                                    if (file_names_list == null || file_names_list.isEmpty()) {
                                        icons_To_Show.add("folder");
                                        file_Names_2.add(temp_File_Name);
                                        file_Paths_2.add(temp_Path_Name);
                                        file_Sizes_2.add(temp_Size);
                                        System.out.println("folder empty:" + temp_Path_Name);
                                    } else {
                                        for (int j = 0; j < file_names_list.size(); j++) {
                                            String in_File_Name = file_names_list.get(j);
                                            String in_File_Path = file_paths_list.get(j);
                                            String in_File_Size = file_sizes_list.get(j);
                                            String in_File_Type = file_types_list.get(j);
                                            icons_To_Show.add(in_File_Type);
                                            file_Names_2.add(in_File_Name);
                                            file_Paths_2.add(in_File_Path);
                                            file_Sizes_2.add(in_File_Size);
                                        }
                                    }
                                } else {
                                    // Plain files and non-folder rows pass through unchanged.
                                    icons_To_Show.add(temp_Icon_Type);
                                    file_Names_2.add(temp_File_Name);
                                    file_Paths_2.add(temp_Path_Name);
                                    file_Sizes_2.add(temp_Size);
                                }
                            }
                            // Stays empty when all three rules are unchecked.
                            String what_To_Do_If_File_Exists = "";
                            if (replace_Checked)
                                what_To_Do_If_File_Exists = "replace";
                            else if (keep_both_Checked)
                                what_To_Do_If_File_Exists = "keep_Both";
                            else if (skip_Checked)
                                what_To_Do_If_File_Exists = "skip";


                            // With no directory chosen, the default is used and created; if mkdirs
                            // fails, ShowAll opens to pick one, and the code below still runs with
                            // the default path.
                            if (AndroidApplication.save_Directory == null || StringUtils.isEmpty(AndroidApplication.save_Directory.trim())) {
                                AndroidApplication.save_Directory = MyMethods.defaultSaveDirectory();
                                File directory_To_Use = new File(AndroidApplication.save_Directory);
                                if (!directory_To_Use.exists()) {
                                    if (!directory_To_Use.mkdirs()) {
                                        Intent intent = new Intent(context, ShowAll.class);
                                        intent.putExtra("save", true);
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                // A chosen directory gets a separator appended, so for example
                                // /x/Down becomes /x/Down/.
                                AndroidApplication.save_Directory = AndroidApplication.save_Directory + File.separator;
                            }

                            // getUsableSpace returns 0 when the path does not exist. For example
                            // with 500 MB selected and 200 MB free, the dialog asks the user to
                            // free at least 300 MB.
                            Long free_Space = (new File(AndroidApplication.save_Directory)).getUsableSpace();
                            if (free_Space < size_Of_Items_Selected) {
                                Long size_To_Delete = size_Of_Items_Selected - free_Space;
                                MyMethods.ErrorDialog(context, "Space not enough.", "Please free up more space\nFree up atleast " + MyMethods.humanReadableByteCount(size_To_Delete, true));
                            } else {
                                // info_2 is cleared before filling so no keys from an earlier
                                // hand-off remain; numbers are stored as strings through
                                // concatenation.
                                AndroidApplication.info_2.clear();
                                AndroidApplication.info_2.put("file_Names", file_Names_2);
                                AndroidApplication.info_2.put("file_Paths", file_Paths_2);
                                AndroidApplication.info_2.put("file_Sizes", file_Sizes_2);
                                AndroidApplication.info_2.put("icons_To_Show", icons_To_Show);

                                // The whole folders_Info map goes along, not only the checked
                                // folders.
                                AndroidApplication.info_2.put("folders_Info", folders_Info);
                                AndroidApplication.info_2.put("what_To_Do_If_File_Exists", what_To_Do_If_File_Exists);
                                AndroidApplication.info_2.put("selections_And_Size_Count", "" + selections_And_Size_Count);
                                AndroidApplication.info_2.put("number_Of_Items_Selected", "" + number_Of_Items_Selected);
                                AndroidApplication.info_2.put("size_Of_Items_Selected", "" + size_Of_Items_Selected);
                                AndroidApplication.info_2.put("save_Directory", AndroidApplication.save_Directory);
                                AndroidApplication.info_2.put("os_Name_For_Server", os_Name_For_Server);
                                AndroidApplication.info_2.put("folders_In_Root_Selection", folders_In_Root_Selection);


                                // Checks the list the indexes came from; when it is non-empty,
                                // DownloadFiles starts and this screen closes.
                                if (file_Names_To_Use.size() == 0) {
                                    Toast.makeText(context, "no items selected", Toast.LENGTH_LONG).show();
                                } else {
                                    Log.d("xxxxx", "number:" + number_Of_Items_Selected);
                                    Log.d("xxxxx", "checked:" + number_of_checked_items);

                                    Intent intent = new Intent(ConfirmSelection.this, DownloadFiles.class);

                                    startActivity(intent);
                                    finish();
                                }
                            }
                        } else {
                            // With nothing checked, the next button acts as back.
                            finish();
                        }

                        break;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // The listener is attached before start, so onAnimationEnd fires for this run.
        animatorSet.start();
    }


    /**
     * Background load of the list to show, driven by show_Root_Selection and the three media
     * flags; a new task is created each time, since an AsyncTask runs only once.
     */
    class LoadSelection extends AsyncTask<String, String, String> {
        /**
         * Icon name shown for each row of the media lists, index for index.
         */
        ArrayList<String> icons_To_Show;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading selection...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... args) {
            // Reloads the info lists and resets the counters before building rows.
            Assign_Values();
            media_Lists_Filtered = audio_files_Checked || video_files_Checked || image_files_Checked;
            // New lists, as for icons_To_Show: the adapter reads the old ones on the main thread
            // until onPostExecute hands it these.
            all_File_Paths_Media = new ArrayList<String>();
            all_File_Names_Media = new ArrayList<String>();
            all_Icon_Types_Media = new ArrayList<String>();
            all_File_Sizes_Media = new ArrayList<String>();
            icons_To_Show = new ArrayList<String>();

            ArrayList<String> file_Paths_To_Use;
            ArrayList<String> file_Names_To_Use;
            ArrayList<String> icon_Types_To_Use;
            ArrayList<String> file_Sizes_To_Use;

            // The filters below apply to whichever list set is chosen here.
            if (show_Root_Selection) {
                file_Paths_To_Use = root_Selection_File_Paths;
                file_Names_To_Use = root_Selection_File_Names;
                icon_Types_To_Use = root_Selection_Icon_Types;
                file_Sizes_To_Use = root_Selection_File_Sizes;
            } else {
                file_Paths_To_Use = all_File_Paths;
                file_Names_To_Use = all_File_Names;
                icon_Types_To_Use = all_Icon_Types;
                file_Sizes_To_Use = all_File_Sizes;
            }

            // A null chosen paths list leaves all media lists empty.
            if (file_Paths_To_Use != null) {

                try {
                    for (int i = 0; i < file_Paths_To_Use.size(); i++) {
                        boolean found_Flag = false;
                        String file_Path = file_Paths_To_Use.get(i);

                        String file_Name = file_Names_To_Use.get(i);
                        String file_Icon = icon_Types_To_Use.get(i);
                        String file_Size = file_Sizes_To_Use.get(i);

                        // A missing size is stored as 0.
                        if (StringUtils.isEmpty(file_Size))
                            file_Size = "0";

                        // With any media filter on, folders are dropped; with none on, every entry
                        // is copied in order, so rows line up with the source lists, and only
                        // files get an icon from icon_To_Show.
                        if (audio_files_Checked || video_files_Checked || image_files_Checked) {
                            if (StringUtils.equalsIgnoreCase(file_Icon, "folder"))
                                continue;
                        } else {
                            if (StringUtils.equalsIgnoreCase(file_Icon, "folder"))
                                icons_To_Show.add("folder");
                            else
                                icons_To_Show.add(icon_To_Show(file_Name));
                            // The stored icon type stays the original, while icons_To_Show may
                            // differ for files.
                            all_File_Paths_Media.add(file_Path);
                            all_File_Names_Media.add(file_Name);
                            all_Icon_Types_Media.add(file_Icon);
                            all_File_Sizes_Media.add(file_Size);
                            continue;
                        }


                        // Filters run audio, then video, then image. For example with audio and
                        // image on, a.mp3 is added as audio, and b.JPG is lowercased to jpg, fails
                        // audio and is added if image_Extensions holds jpg.
                        if (audio_files_Checked) {
                            String extension = FilenameUtils.getExtension(file_Name);
                            // A file with no extension matches no filter and is skipped.
                            if (StringUtils.isEmpty(extension)) {
                                continue;
                            }
                            extension = StringUtils.lowerCase(extension);
                            if (AndroidApplication.audio_Extensions.contains(extension)) {
                                found_Flag = true;
                                icons_To_Show.add(icon_To_Show(file_Name));
                                all_File_Paths_Media.add(file_Path);
                                all_File_Names_Media.add(file_Name);
                                all_Icon_Types_Media.add(file_Icon);
                                all_File_Sizes_Media.add(file_Size);
                                continue;
                            }
                        }

                        // found_Flag is set only by the audio match, which also continues, so this
                        // check does not change the flow.
                        if (found_Flag)
                            continue;

                        // a video match does not set the flag, so the image check still runs
                        if (video_files_Checked) {
                            String extension = FilenameUtils.getExtension(file_Name);
                            if (StringUtils.isEmpty(extension)) {
                                continue;
                            }
                            extension = StringUtils.lowerCase(extension);
                            if (AndroidApplication.video_Extensions.contains(extension)) {
                                icons_To_Show.add(icon_To_Show(file_Name));
                                all_File_Paths_Media.add(file_Path);
                                all_File_Names_Media.add(file_Name);
                                all_Icon_Types_Media.add(file_Icon);
                                all_File_Sizes_Media.add(file_Size);
                            }
                        }

                        if (found_Flag)
                            continue;

                        // Image matching uses the lowercased extension, unlike icon_To_Show.
                        if (image_files_Checked) {
                            String extension = FilenameUtils.getExtension(file_Name);
                            if (StringUtils.isEmpty(extension)) {
                                continue;
                            }
                            extension = StringUtils.lowerCase(extension);
                            if (AndroidApplication.image_Extensions.contains(extension)) {
                                icons_To_Show.add(icon_To_Show(file_Name));
                                all_File_Paths_Media.add(file_Path);
                                all_File_Names_Media.add(file_Name);
                                all_Icon_Types_Media.add(file_Icon);
                                all_File_Sizes_Media.add(file_Size);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The result is unused; onPostExecute reads the fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            progressDialog.dismiss();
            // The first load builds the adapter and sets up the RecyclerView once; later loads
            // reuse it.
            if (confirm_selection_recycler_adapter == null) {
                final Drawable divider = getResources().getDrawable(R.drawable.line_divider);
                confirm_selection_recycler_adapter = new Confirm_Selection_Recycler_Adapter(context, all_File_Paths_Media, all_File_Names_Media, icons_To_Show, all_File_Sizes_Media);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new Divider(LinearLayoutManager.VERTICAL, divider));
                recyclerView.setAdapter(confirm_selection_recycler_adapter);
            } else {
                // The adapter is handed the new lists and told to refresh. The
                // count broadcast carries no size extra, so the receiver reads 0 for the size
                // through getLong's default.
                confirm_selection_recycler_adapter.updateDataSet(all_File_Paths_Media, all_File_Names_Media, icons_To_Show, all_File_Sizes_Media);
                // Nothing stays checked after a reload, so checks are cleared and a count of 0 is
                // broadcast to reset the labels through the receiver.
                confirm_selection_recycler_adapter.Un_Check_All();
                Intent intent = new Intent("update_count_of_checked_items");
                Bundle bundle = new Bundle();
                bundle.putString("number_of_checked_items", "0");
                intent.putExtras(bundle);
                localBroadcastManager.sendBroadcast(intent);
                // Jumps back to the top when the new list has rows.
                if (all_File_Names_Media.size() > 0) recyclerView.scrollToPosition(0);
            }
        }
    }
}
