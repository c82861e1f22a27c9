/*
 * LoadApps reads the installed apps once, on a worker thread, into five parallel lists kept sorted
 * by name. It then either builds the RecyclerView adapter or hands that adapter the full lists
 * again. Typing in the search view starts SearchApps, which copies the matching rows into the
 * _Search lists and records each match's full-list position in search_Indexes. Checked counts
 * arrive through broadcast_reciever, and both the count label and the next button act only when
 * their flip animation ends. The lists and progressDialog are shared between the background tasks
 * and the main thread.
 */
package com.dratevia.projectblu;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratevia.projectblu.RecyclerAdapters.Show_All_Apps_Adapter;
import com.dratevia.projectblu.RecyclerDividers.Divider;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the installed apps and lets the user check some of them. The checked apps' APK files are
 * broadcast as "update_items_selected", typed "apk", and the screen then closes. It reuses the
 * documents screen's layout.
 */
public class ShowAllApps extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used for dialogs, fonts and animators throughout.
     */
    Context context;
    Show_All_Apps_Adapter show_all_apps_adapter;
    RecyclerView recyclerView;
    TextView title,items_Selected_Count;
    CheckBox select_All_CheckBox;
    /**
     * Each task's onPreExecute stores a new dialog here, and its onPostExecute dismisses whatever
     * this field holds at that moment.
     */
    ProgressDialog progressDialog;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * search_String keeps the latest query for SearchApps to read on its worker thread.
     * number_of_checked_items keeps the last count text received, which the count label's
     * animation end parses as a long.
     */
    String search_String,number_of_checked_items;
    /**
     * Orders names for the insertion sort in LoadApps.
     */
    Collator collator = Collator.getInstance(TEST_LOCALE);
    /**
     * Set in onCreate before the first LoadApps starts, and read on that task's worker thread.
     */
    PackageManager packageManager;
    /**
     * Parallel lists: index i in each describes the same app. They stay null until the first
     * LoadApps run fills them.
     */
    public ArrayList<String> app_Names,package_Names,sizes,file_Paths;
    public ArrayList<Drawable> icons;
    /**
     * The _Search lists are cleared and refilled in place by every SearchApps run, and position k
     * in each describes the same match.
     */
    public ArrayList<String> app_Names_Search = new ArrayList<>();
    public ArrayList<String> package_Names_Search = new ArrayList<>();
    public ArrayList<Drawable> icons_Search = new ArrayList<>();
    public ArrayList<String> sizes_Search = new ArrayList<>();
    public ArrayList<String> file_Paths_Search = new ArrayList<>();
    /**
     * search_Indexes.get(k) is the full-list position of the k-th match, the link from a filtered
     * row back to app_Names and its sibling lists.
     */
    ArrayList<Integer> search_Indexes = new ArrayList<>();
    LinearLayout next_Layout;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Shows the back icon while nothing is checked and the add icon once the count is above zero.
     */
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Setting this activity to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_show_all_documents);

        context = this;
        setTitle(MyMethods.CustomStringFont(context, "Select apps", 1));

        recyclerView = (RecyclerView)findViewById(R.id.recycler_View);
        title = (TextView)findViewById(R.id.textView2);
        items_Selected_Count = (TextView)findViewById(R.id.textView);
        select_All_CheckBox = (CheckBox)findViewById(R.id.checkBox2);
        next_Layout = (LinearLayout)findViewById(R.id.next_layout);
        imageView = (ImageView)findViewById(R.id.imageView_allFiles);

        //onclick listener for the select all check box
        select_All_CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter stays null until the first load finishes.
                if (show_all_apps_adapter != null){
                    if (select_All_CheckBox.isChecked())
                        show_all_apps_adapter.Check_All();
                    else
                    {
                        show_all_apps_adapter.Un_Check_All();
                        // Unchecking clears the count label and restores the back icon directly,
                        // here.
                        items_Selected_Count.setText("");
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                    }
                }
            }
        });

        next_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent on the click itself; the selection is collected and broadcast
                // only when this flip ends.
                AnimateSpin(next_Layout, 2);
            }
        });

        MyMethods.ChangeTextViewFont(context, title, 2);
        MyMethods.ChangeTextViewFont(context, items_Selected_Count, 4);
        // Obtained in onCreate, which runs before onResume registers the receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));

        packageManager = getPackageManager();

        // First load: reads every installed app and, when done, sets up the list.
        new LoadApps().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver under two filters; the single unregister in onPause removes both.
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("update_count_of_checked_items"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("uncheck_select_all_check_box"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so no count updates arrive while the activity is paused.
        localBroadcastManager.unregisterReceiver(broadcast_reciever);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Attaches the query listener that switches between SearchApps and LoadApps on each text
        // change.
        addTextWatcherToSearchView(searchView);
        return true;
    }

    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("update_count_of_checked_items")){
                Bundle bundle = intent.getExtras();
                // Stored in the field before the animation starts, because onAnimationEnd reads it
                // later; if another count arrives meanwhile, the end shows the newer value.
                number_of_checked_items = bundle.getString("number_of_checked_items");
                AnimateSpin(items_Selected_Count, 1);
            }
            if (action.equals("uncheck_select_all_check_box")){
                // setChecked does not fire the click listener, so clearing the box here leaves
                // every app's check as it is.
                if (select_All_CheckBox.isChecked())
                    select_All_CheckBox.setChecked(false);
            }
        }
    };

    /**
     * Animation 1 is the card flip, and 2 or any other value is the vertical flip. The count label
     * updates its text and icon when it ends; the next button sends the selection and closes the
     * activity.
     */
    public void AnimateSpin(final View view, int animation){

        Animator anim;
        switch (animation){
            case 1:
                anim = AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
                break;

            case 2:
                anim = AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
                break;

            default:
                anim = AnimatorInflater.loadAnimator(context, R.animator.flip_on_vertical);
                break;
        }

        // The same animator flips whichever view is passed; the listener below branches on that
        // view's id.
        anim.setTarget(view);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                switch (view.getId()){
                    case R.id.textView:
                        // The text must parse as a long: "0" blanks the label and shows the back
                        // icon, while "3" shows 3 with the add icon.
                        if (Long.parseLong(number_of_checked_items) == 0){
                            items_Selected_Count.setText("");
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                        }else{
                            items_Selected_Count.setText(number_of_checked_items);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.add_light));
                        }
                        break;

                    case R.id.next_layout:
                        // The checked indexes are positions in the full lists, not the search lists.
                        ArrayList<Integer> checked_Indexes = show_all_apps_adapter.checked_Apps_Indexes();
                        ArrayList<String> names = new ArrayList<>();
                        ArrayList<String> app_sizes = new ArrayList<>();
                        ArrayList<String> locations = new ArrayList<>();
                        ArrayList<String> item_Types = new ArrayList<>();
                        // With checked indexes [2, 5], the entries at positions 2 and 5 of
                        // app_Names, sizes and file_Paths are taken, each typed apk.
                        for (int i = 0; i < checked_Indexes.size(); i++) {
                            int index = checked_Indexes.get(i);
                            names.add(app_Names.get(index));
                            app_sizes.add(sizes.get(index));
                            locations.add(file_Paths.get(index));
                            item_Types.add("apk");
                        }
                        // Four parallel lists of equal length, every entry typed "apk".
                        Intent intent = new Intent("update_items_selected");
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("item_Names",names);
                        bundle.putStringArrayList("item_Paths",locations);
                        bundle.putStringArrayList("item_Sizes",app_sizes);
                        bundle.putStringArrayList("item_Types",item_Types);
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                        // The broadcast is sent before finish, so receivers get the selection
                        // while this screen closes.
                        ShowAllApps.this.finish();
                        break;

                    default:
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

    public void addTextWatcherToSearchView(SearchView searchView){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's own handling; filtering
                // already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search_String = newText;
                // An empty query returns to the full list; select-all is hidden while filtered.
                if (((search_String != null) && !StringUtils.isEmpty(search_String))){
                    // Every keystroke starts a new SearchApps task.
                    new SearchApps().execute();
                    select_All_CheckBox.setVisibility(View.INVISIBLE);
                }else{
                    // With the lists already filled, LoadApps skips reading and only hands the
                    // full lists back to the adapter.
                    new LoadApps().execute();
                    select_All_CheckBox.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });
    }

    /**
     * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the main
     * thread, before and after it.
     */
    class LoadApps extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context,"Loading apps...",1));
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Reading the installed apps, only on the first load
         * */
        @Override
        public String doInBackground(String... args) {
            // app_Names is the only guard: after the first run it is non-null, so later runs
            // return at once.
            if (app_Names == null){
                app_Names = new ArrayList<>();
                package_Names = new ArrayList<>();
                icons = new ArrayList<>();
                sizes = new ArrayList<>();
                file_Paths = new ArrayList<>();

                // Flag 0 asks for no extra metadata; each returned app's label, icon and file size
                // are then loaded one by one.
                List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
                for (ApplicationInfo applicationInfo : applications) {
                    String app_Name = applicationInfo.loadLabel(packageManager).toString();
                    String package_Name = applicationInfo.packageName;
                    Drawable icon = applicationInfo.loadIcon(packageManager);
                    // The size is the APK file's raw byte count in text form.
                    String size = new File(applicationInfo.sourceDir).length()+"";
                    String file_Path = applicationInfo.sourceDir;

                    // Insertion sort by name: the app goes before the first stored name that
                    // collates after it, so the five parallel lists stay sorted and aligned.
                    int index = 0;
                    // Example: with [Camera, Maps] stored, Chrome passes Camera and stops at Maps,
                    // so index is 1 and the list becomes [Camera, Chrome, Maps]. The <= 0 test
                    // puts an equal name after those already stored.
                    while (index < app_Names.size() && collator.compare(app_Names.get(index), app_Name) <= 0)
                        index++;
                    // All five lists insert at the same index, which keeps index i describing one
                    // app in each.
                    app_Names.add(index, app_Name);
                    package_Names.add(index, package_Name);
                    icons.add(index, icon);
                    sizes.add(index, size);
                    file_Paths.add(index, file_Path);
                }
            }
            // The result is unused; onPostExecute ignores its argument.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url){
            // A failure while dismissing is only logged, so the list still gets updated below.
            try{
                progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            // The RecyclerView is set up only once. Later loads just swap the data.
            if (show_all_apps_adapter == null){
                Drawable drawable = getResources().getDrawable(R.drawable.line_divider);
                // The adapter is built on the full lists, the same ones the next button indexes
                // into.
                show_all_apps_adapter = new Show_All_Apps_Adapter(context, app_Names, package_Names, icons, sizes, file_Paths);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                // The divider strip is as tall as the line_divider drawable's intrinsic height.
                recyclerView.addItemDecoration(new Divider(LinearLayoutManager.VERTICAL, drawable));
                recyclerView.setAdapter(show_all_apps_adapter);
            }
            else
            {
                // This is also how an empty query returns from search results to the full list.
                show_all_apps_adapter.updateDataSet(app_Names, package_Names, icons, sizes, file_Paths);
            }
        }
    }

    /**
     * Runs on every non-empty query change and filters the lists LoadApps already filled.
     */
    class SearchApps extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context,"Searching apps...",1));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Filtering the loaded apps by the search string
         * */
        @Override
        public String doInBackground(String... args) {
            // Cleared first so each search starts from empty lists rather than adding to the
            // previous results.
            app_Names_Search.clear();
            package_Names_Search.clear();
            icons_Search.clear();
            sizes_Search.clear();
            file_Paths_Search.clear();
            search_Indexes.clear();
            // Case-insensitive substring match on the app name; search_Indexes holds each match's
            // index in the full lists.
            for (int i = 0; i < app_Names.size(); i++) {
                // Matches keep the full list's sorted order. Example: with [Camera, Gmail, Maps]
                // and query ma, Gmail and Maps match, and search_Indexes becomes [1, 2].
                String app_name = app_Names.get(i);
                // search_String is read when the worker runs, which may be a newer query than the
                // one that started this task.
                if (StringUtils.containsIgnoreCase(app_name, search_String))
                {
                    app_Names_Search.add(app_name);
                    package_Names_Search.add(package_Names.get(i));
                    icons_Search.add(icons.get(i));
                    sizes_Search.add(sizes.get(i));
                    file_Paths_Search.add(file_Paths.get(i));
                    search_Indexes.add(i);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try{
                progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            // search_Indexes goes along with the filtered rows as the link from row k back to its
            // full-list position.
            show_all_apps_adapter.updateSearchDataSet(search_String, search_Indexes, app_Names_Search,
                    package_Names_Search, icons_Search, sizes_Search, file_Paths_Search);
        }
    }

    /**
     * Static, so the collator field above can use it even though that field is declared earlier.
     */
    final static Locale TEST_LOCALE = Locale.ENGLISH;
}
