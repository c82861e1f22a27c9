/*
 * Scans external storage on a background task for files whose lower-cased extension is in
 * AndroidApplication.document_Extensions and shows them in a RecyclerView through
 * Show_All_Documents_Adapter. Matches go into three parallel lists (name, size, absolute path),
 * kept sorted by an English collator. Typing in the toolbar search view filters those lists into
 * parallel search lists plus a list of original indexes, and clearing the query hands the full
 * lists back without rescanning. The adapter reports checked counts and unchecks by local
 * broadcasts, which arrive only while the activity is resumed. Tapping the next layout plays a
 * flip animation, then broadcasts the checked documents and finishes.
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratevia.projectblu.RecyclerAdapters.Show_All_Documents_Adapter;
import com.dratevia.projectblu.RecyclerDividers.Divider;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ShowAllDocuments extends AppCompatActivity {

    Context context;
    Show_All_Documents_Adapter show_all_documents_adapter;
    RecyclerView recyclerView;
    TextView title,items_Selected_Count;
    CheckBox select_All_CheckBox;
    ProgressDialog progressDialog;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    String search_String,number_of_checked_items;
    /**
     * Orders document names by English collation rules rather than raw character codes;
     * TEST_LOCALE is a static constant, so it is already set when this instance field is
     * initialized.
     */
    Collator collator = Collator.getInstance(TEST_LOCALE);
    PackageManager packageManager;
    /**
     * Parallel lists where index i in each describes the same file. They stay null until the first
     * LoadDocuments run creates them, which is how that task knows to scan only once.
     */
    public ArrayList<String> document_Names,sizes,file_Paths;
    /**
     * Rebuilt on each search, in the same order as the full lists.
     */
    public ArrayList<String> document_Names_Search = new ArrayList<>();
    public ArrayList<String> sizes_Search = new ArrayList<>();
    public ArrayList<String> file_Paths_Search = new ArrayList<>();
    /**
     * For each search row, its position in the full lists; e.g. if only full entry 4 matches, the
     * search lists hold one row and this holds [4].
     */
    ArrayList<Integer> search_Indexes = new ArrayList<>();
    Menu mainMenu;
    /**
     * containingFiles is overwritten by each recursive call, but a for-each loop over an array
     * evaluates the array once, so an outer loop keeps walking its own listing.
     */
    File file,containingFiles[];
    LinearLayout next_Layout;
    LocalBroadcastManager localBroadcastManager;
    ImageView imageView,main_Icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Setting this activity to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_show_all_documents);

        context = this;
        setTitle(MyMethods.CustomStringFont(context, "Select documents", 1));

        recyclerView = (RecyclerView)findViewById(R.id.recycler_View);
        title = (TextView)findViewById(R.id.textView2);
        items_Selected_Count = (TextView)findViewById(R.id.textView);
        select_All_CheckBox = (CheckBox)findViewById(R.id.checkBox2);
        next_Layout = (LinearLayout)findViewById(R.id.next_layout);
        imageView = (ImageView)findViewById(R.id.imageView_allFiles);
        main_Icon = (ImageView)findViewById(R.id.main_Icon);

        //onclick listener for the select all check box
        select_All_CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (show_all_documents_adapter != null){
                    if (select_All_CheckBox.isChecked())// "checked"
                        show_all_documents_adapter.Check_All();
                    else
                    {
                        // Unchecking clears the counter text and restores the back icon right
                        // here.
                        show_all_documents_adapter.Un_Check_All();
                        items_Selected_Count.setText("");
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                    }
                }
            }
        });


        next_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is gathered and sent only when this flip ends, in AnimateSpin's
                // next_layout case, so the tap has no other immediate effect.
                AnimateSpin(next_Layout, 2);
            }
        });

        MyMethods.ChangeTextViewFont(context, title, 2);
        MyMethods.ChangeTextViewFont(context, items_Selected_Count, 4);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));

        // Where asking is needed, the scan starts at once only if every storage permission is
        // already granted; otherwise a request is made and onRequestPermissionsResult starts the
        // scan.
        if (MyMethods.shouldAskPermission()){
            String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            String[] permissions_not_granted = MyMethods.permissionsNotGranted(context, perms);
            if (permissions_not_granted.length == 0)
                new LoadDocuments().execute();
            else{
                // Must match the case label in onRequestPermissionsResult.
                int permsRequestCode = 200;
                // requestPermissions exists only from API 23, so older devices skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(permissions_not_granted, permsRequestCode);
            }
        }
        else
            new LoadDocuments().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver handles both actions. It is registered here and removed in onPause, so
        // counts sent while the activity is paused are not received.
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("update_count_of_checked_items"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("uncheck_select_all_check_box"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // LocalBroadcastManager removes every registration of this receiver at once, covering both
        // filters above.
        localBroadcastManager.unregisterReceiver(broadcast_reciever);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // The action view is read through the support compat helper, and the query listener is
        // attached on each menu creation.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        addTextWatcherToSearchView(searchView);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        switch(permsRequestCode){
            case 200:
                // an interrupted request delivers no results
                boolean storageAccepted = grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ;
                if(storageAccepted)
                    new LoadDocuments().execute();
                else {
                    // On refusal the list is never loaded; the dialog's Ok button closes the
                    // activity.
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context, "Storage permission required!", 2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context, "Permission is required for the app to access documents on your device.\nApp may not work well without this permission granted.", 2));
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShowAllDocuments.this.finish();
                        }
                    });
                    // The positive button can be fetched only once the dialog is shown, so its
                    // font and colour are set in the show listener.
                    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (positiveButton != null){
                                MyMethods.ChangeButtonViewFont(context, positiveButton, 1);
                                positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                            }
                        }
                    });
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setIcon(R.mipmap.error);
                    alertDialog.show();

                    // Styling the window, title and message is done after show(), once the
                    // dialog's views have been created.
                    Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_error));
                    alertDialog.getWindow().setBackgroundDrawable(drawable);

                    //getting the dialog's title and message views and changing their color
                    int alertTitleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(alertTitleId);
                    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                    int messageTextViewId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                    TextView messageTextView = (TextView) alertDialog.findViewById(messageTextViewId);
                    messageTextView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                }
                break;
        }
    }


    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The count arrives as text and is kept in a field. AnimateSpin applies it when the
            // flip ends, so the counter changes while the view is turned.
            if (action.equals("update_count_of_checked_items")){
                Bundle bundle = intent.getExtras();
                number_of_checked_items = bundle.getString("number_of_checked_items");
                AnimateSpin(items_Selected_Count, 1);
            }
            // Keeps the select-all box in step when the adapter reports an uncheck. setChecked
            // does not fire the click listener, so Un_Check_All is not triggered from here.
            if (action.equals("uncheck_select_all_check_box")){
                if (select_All_CheckBox.isChecked())
                    select_All_CheckBox.setChecked(false);
            }
        }
    };


    /**
     * The animation number picks the animator: 1 gives card_flip_left_in, 2 and any other value
     * give flip_on_vertical. The action run at the end is chosen by the target view's id, not by
     * that number.
     */
    public void AnimateSpin(View view, int animation){

        Animator anim = null;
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

        anim.setTarget(view);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // textView refreshes the counter, next_layout sends the selection, and any other
                // view does nothing when the animation ends.
                switch (view.getId()){
                    case R.id.textView:
                        // The stored count must be a decimal string, since parseLong throws
                        // otherwise. E.g. "0" clears the text and shows the back icon, while "3"
                        // shows "3" with the add_light icon.
                        if (Long.parseLong(number_of_checked_items) == 0){
                            items_Selected_Count.setText("");
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                        }else{
                            items_Selected_Count.setText(number_of_checked_items);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.add_light));
                        }
                        break;

                    case R.id.next_layout:
                        // These indexes are read against the full lists, not the search lists.
                        // During a search, search_Indexes gives the adapter each result row's
                        // position in the full list. With no adapter (storage permission refused)
                        // the selection is empty.
                        final ArrayList<Integer> checked_Indexes = show_all_documents_adapter == null ? new ArrayList<Integer>() : show_all_documents_adapter.checked_Apps_Indexes();
                        // Four parallel lists are filled in the order of checked_Indexes. E.g.
                        // indexes [2, 5] yield the names, sizes and paths of full entries 2 and 5,
                        // each typed "document".
                        ArrayList<String> document_names = new ArrayList<>();
                        ArrayList<String> document_sizes = new ArrayList<>();
                        ArrayList<String> locations = new ArrayList<>();
                        ArrayList<String> item_Types = new ArrayList<>();
                        for (int i = 0; i < checked_Indexes.size(); i++) {
                            int index = checked_Indexes.get(i);
                            String document_name = document_Names.get(index);
                            String document_size = sizes.get(index);
                            String location = file_Paths.get(index);
                            document_names.add(document_name);
                            document_sizes.add(document_size);
                            locations.add(location);
                            item_Types.add("document");
                        }
                        // The selection goes out as one local broadcast, and the activity finishes
                        // right after sending it; an empty selection still sends four empty lists.
                        Intent intent = new Intent("update_items_selected");
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("item_Names",document_names);
                        bundle.putStringArrayList("item_Paths",locations);
                        bundle.putStringArrayList("item_Sizes",document_sizes);
                        bundle.putStringArrayList("item_Types",item_Types);
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                        ShowAllDocuments.this.finish();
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

    /**
     * Counts each subdirectory the walk has returned from.
     */
    int some_Counter;
    /**
     * Depth-first walk of a folder tree that runs on LoadDocuments' background thread. Nested
     * folders are handled by recursion, symbolic links are only reported on stderr and never
     * followed, and matching files are inserted in sorted order.
     */
    public void filesInFolderRecursively(String file_path){
        File files = new File(file_path);

        if (files.isDirectory()){

            containingFiles = files.listFiles();
            // listFiles returns null for an unreadable folder or an I/O error; such folders and
            // empty ones add nothing.
            if (containingFiles != null && containingFiles.length != 0){
                for (File file: containingFiles)
                {
                    if (file.exists()) {

                        String file_name = file.getName();
                        String path_of_file = file.getAbsolutePath();
                        try {
                            // isSymlink can throw IOException; the catch below is per file, so
                            // only that file is skipped and the loop goes on.
                            if (FileUtils.isSymlink(file))
                                System.err.println("link!");
                            else{
                                if (file.isDirectory()){
                                    filesInFolderRecursively(path_of_file);
                                    some_Counter++;
                                }else if (file.isFile()){
                                    // Size is kept as the byte count in text form, e.g. a
                                    // 2048-byte file gives "2048".
                                    String file_size = file.length()+"";
                                    // The extension is lower-cased before the lookup, so
                                    // "Report.PDF" is checked as "pdf".
                                    String file_extension = StringUtils.lowerCase(FilenameUtils.getExtension(path_of_file));
                                    if (AndroidApplication.document_Extensions.contains(file_extension)){
                                        // Insertion sort step: find the first stored name that
                                        // collates after the new one and insert there, else
                                        // append. E.g. [a.doc, c.doc] plus b.doc: a.doc is not
                                        // greater (index 1), c.doc is, so b.doc goes in at 1. An
                                        // equal name goes after the existing ones.
                                        if (!document_Names.isEmpty()) {

                                            int index = 0;
                                            boolean is_Smaller = false;//is smaller means compared to other set of values
                                            for (String document_name : document_Names) {
                                                if (collator.compare(document_name, file_name) > 0) {
                                                    is_Smaller = true;
                                                    break;
                                                }
                                                index++;
                                            }
                                            if (is_Smaller){
                                                // The same index is used for all three lists so they
                                                // stay aligned.
                                                document_Names.add(index, file_name);
                                                sizes.add(index, file_size);
                                                file_Paths.add(index, path_of_file);
                                            }else{
                                                document_Names.add(file_name);
                                                sizes.add(file_size);
                                                file_Paths.add(path_of_file);
                                            }
                                        }else{
                                            document_Names.add(file_name);
                                            sizes.add(file_size);
                                            file_Paths.add(path_of_file);
                                        }
                                    }//not a required file, continuing
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void addTextWatcherToSearchView(SearchView searchView){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A non-empty query filters the loaded lists; an empty one reruns LoadDocuments,
                // which skips the scan because the lists exist and hands the full lists back.
                // Select-all is hidden during a search.
                search_String = newText;
                if (((search_String != null) && !StringUtils.isEmpty(search_String))){
                    new SearchDocuments().execute();
                    select_All_CheckBox.setVisibility(View.INVISIBLE);
                }else{
                    new LoadDocuments().execute();
                    select_All_CheckBox.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog, builds the full lists in the background, then passes
     * them to the adapter on the UI thread.
     */
    class LoadDocuments extends AsyncTask<String, String, String>{
        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context,"Loading documents...",1));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Scanning external storage for documents, only on the first load
         * */
        @Override
        public String doInBackground(String... args) {
            // Later runs, such as after a search is cleared, return at once without rescanning.
            if (document_Names == null){
                document_Names = new ArrayList<>();
                sizes = new ArrayList<>();
                file_Paths = new ArrayList<>();
                if (!MyMethods.isExternalStorageReadable())
                {
                    System.err.println("no SD card!");
                }else{
                    // The storage root with a trailing separator starts the recursive walk.
                    String external_Storage_Path = Environment.getExternalStorageDirectory() + File.separator;
                    filesInFolderRecursively(external_Storage_Path);
                }
            }
            return null;
        }

        /**
         * After completing background task
         * Passing the loaded documents to the Recycler Adapter on the UI Thread
         * **/
        @Override
        protected void onPostExecute(String file_url){
            // dismiss the dialog after loading the documents
            try{
                // Any exception from dismissing is printed and ignored so the adapter update below
                // still runs.
                progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            // The first completion creates the adapter and configures the RecyclerView once; later
            // ones only swap the data. Running this setup again would stack another divider
            // decoration on each reload.
            if (show_all_documents_adapter == null){

                Drawable space_Drawable = getResources().getDrawable(R.drawable.line_divider);
                show_all_documents_adapter = new Show_All_Documents_Adapter(context, document_Names, sizes, file_Paths);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setItemAnimator(new DefaultItemAnimator());//not have to call it, it's the default
                recyclerView.addItemDecoration(new Divider(LinearLayoutManager.VERTICAL,space_Drawable));
                recyclerView.setAdapter(show_all_documents_adapter);
            }
            else//making an update to the data set
            {
                show_all_documents_adapter.updateDataSet(document_Names, sizes, file_Paths);
            }
        }
    }

    /**
     * Filters the full lists by the current query in the background and hands the matches, with
     * their original indexes, to the adapter.
     */
    class SearchDocuments extends AsyncTask<String, String, String>{

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context,"Searching documents...",1));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Filtering the loaded documents by the search string
         * */
        @Override
        public String doInBackground(String... args) {
            // These same list objects are cleared and refilled on every search rather than
            // replaced.
            document_Names_Search.clear();
            sizes_Search.clear();
            file_Paths_Search.clear();
            search_Indexes.clear();
            // Case-insensitive substring match in full-list order, so results stay collated. E.g.
            // "rep" matches "Annual_Report.pdf" at full index 7, adding 7 to search_Indexes.
            for (int i = 0; i < document_Names.size(); i++) {
                String document_name = document_Names.get(i);
                if (StringUtils.containsIgnoreCase(document_name, search_String))
                {
                    String size = sizes.get(i);
                    String file_Path = file_Paths.get(i);
                    int search_Index = i;
                    document_Names_Search.add(document_name);
                    sizes_Search.add(size);
                    file_Paths_Search.add(file_Path);
                    search_Indexes.add(search_Index);
                }
            }
            return null;
        }

        /**
         * After completing background task
         * Passing the search results to the Recycler Adapter on the UI Thread
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after searching the documents
            try{
                progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            // The adapter gets the query, the index mapping and the three search lists together.
            show_all_documents_adapter.updateDataSetSearch(search_String, search_Indexes, document_Names_Search,
                    sizes_Search, file_Paths_Search);
        }
    }

    /**
     * English collation decides the order of the document list.
     */
    final static Locale TEST_LOCALE = Locale.ENGLISH;
}
