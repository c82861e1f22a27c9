/*
 * Shows a list of the device's audio files, lets the user search and tick entries, and broadcasts
 * the chosen names, paths, sizes and types before closing. onCreate checks storage permission and
 * then starts GetAudio, which reads MediaStore once in the background and inserts each row into
 * six parallel lists in collator order. The finished lists go to a new adapter, or back to the
 * existing one. Typing in the search view runs SearchAudio, which copies matching rows into the
 * *_Search lists and records their full-list positions in search_Indexes. Count broadcasts drive a
 * flip animation on the counter, and the next button's flip ends by reading the checked full-list
 * indexes, broadcasting the selection and finishing.
 */
package com.dratevia.projectblu;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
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

import com.dratevia.projectblu.RecyclerAdapters.Show_All_Audio_Adapter;
import com.dratevia.projectblu.RecyclerDividers.Divider;

import java.io.File;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ShowAllAudio extends AppCompatActivity {

    /**
     * The six full lists are parallel, so position i in each describes the same file; they are
     * created and filled only when audio_Names is still null, and are then handed to the adapter.
     */
    public ArrayList<String> audio_Names;
    /**
     * Each *_Search list mirrors its full list but holds only the current matches; every
     * SearchAudio run clears and refills the same list objects.
     */
    public ArrayList<String> audio_Names_Search = new ArrayList<String>();
    public ArrayList<String> artists;
    public ArrayList<String> artists_Search = new ArrayList<String>();
    public ArrayList<String> sizes;
    public ArrayList<String> sizes_Search = new ArrayList<String>();
    public ArrayList<String> file_Paths;
    public ArrayList<String> file_Paths_Search = new ArrayList<String>();
    public ArrayList<String> durations;
    public ArrayList<String> durations_Search = new ArrayList<String>();
    public ArrayList<Bitmap> album_Art;
    public ArrayList<Bitmap> album_Art_Search = new ArrayList<Bitmap>();
    Menu mainMenu;
    /**
     * Latest query text from the search view; SearchAudio reads it on its background thread.
     */
    String search_String;
    //adapter
    Show_All_Audio_Adapter show_all_audio_adapter;
    //recyclerview to display items
    RecyclerView recyclerView;
    //indexes of the search matches in the full lists
    ArrayList<Integer> search_Indexes = new ArrayList<Integer>();

    TextView title;
    Context context;
    TextView items_Selected_Count;
    CheckBox select_All_CheckBox;
    LinearLayout next_Layout;

    ImageView imageView;

    ProgressDialog progressDialog;

    File file;

    LocalBroadcastManager localBroadcastManager;

    private MenuItem searchMenuItem;
    private SearchView searchView;

    ImageView main_Icon;

    PackageManager packageManager;
    /**
     * TEST_LOCALE is static, so it is set before this instance field is initialised even though it
     * is declared further down; the collator decides the final order of names in GetAudio.
     */
    Collator collator = Collator.getInstance(TEST_LOCALE);

    /**
     * Raw text from the count broadcast; it is parsed as a long when the counter animation ends,
     * so it must hold digits.
     */
    String number_of_checked_items;

    /**
     * One player serves the whole screen: it is passed to the adapter, stopped in onPause and
     * released in onDestroy.
     */
    MediaPlayer mediaPlayer;

    static final Locale TEST_LOCALE = Locale.ENGLISH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and orientation are set before setContentView so the layout is first drawn
        // fullscreen and in portrait.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_show_all_audio);

        //create context
        context = this;

        mediaPlayer = new MediaPlayer();

        //Change action bar font
        setTitle(MyMethods.CustomStringFont(context, "Select audio", 1));

        //set reference for recyclerview
        recyclerView = (RecyclerView)findViewById(R.id.recycler_View);
        title = (TextView)findViewById(R.id.textView2);
        items_Selected_Count = (TextView)findViewById(R.id.textView);
        select_All_CheckBox = (CheckBox)findViewById(R.id.checkBox2);
        next_Layout = (LinearLayout)findViewById(R.id.next_layout);

        imageView = (ImageView)findViewById(R.id.imageView_allFiles);
        main_Icon = (ImageView)findViewById(R.id.main_Icon);
        // Does nothing until GetAudio has created the adapter; on unchecking, the counter is
        // cleared and the icon reset here directly rather than through the count animation.
        select_All_CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(show_all_audio_adapter != null){
                    if(select_All_CheckBox.isChecked()){
                        show_all_audio_adapter.Check_All();
                    } else{
                        show_all_audio_adapter.Un_Check_All();
                        items_Selected_Count.setText("");
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                    }
                }
            }
        });

        // A click only starts the flip; gathering the selection, broadcasting it and finishing all
        // happen in AnimateSpin's end callback.
        next_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimateSpin(next_Layout, 2);
            }
        });

        //change the font of the text views
        MyMethods.ChangeTextViewFont(context, title, 2);
        MyMethods.ChangeTextViewFont(context, items_Selected_Count, 4);

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));

        // When runtime permissions apply, loading starts at once only if both storage permissions
        // are held; otherwise the missing ones are requested and onRequestPermissionsResult starts
        // GetAudio.
        if(MyMethods.shouldAskPermission()) {
            String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            String[] permissions_not_granted = MyMethods.permissionsNotGranted(context, perms);
            if(permissions_not_granted.length == 0){
                new GetAudio().execute();
            } else{
                // This code must match the case in onRequestPermissionsResult, or the result is
                // ignored and nothing loads.
                int permsRequestCode = 200;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions_not_granted, permsRequestCode);
                }
            }
        } else{
            new GetAudio().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // One receiver is registered for two actions while the screen is in front, and the single
        // unregister in onPause removes both, so broadcasts sent while paused are not received.
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("update_count_of_checked_items"));
        localBroadcastManager.registerReceiver(broadcast_reciever, new IntentFilter("uncheck_select_all_check_box"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        localBroadcastManager.unregisterReceiver(broadcast_reciever);

        // stop() is not allowed in every player state, for example on a player that was never
        // prepared; the exception is printed and pausing continues.
        try{
            mediaPlayer.stop();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player made in onCreate holds native resources until it is released.
        mediaPlayer.release();
    }

    /**
     * For the count action the extras must contain "number_of_checked_items", because
     * extras.getString is called on them without a check; the value is stored and shown only when
     * the flip animation ends. setChecked(false) does not fire the checkbox's click listener, so
     * the adapter's Un_Check_All is not called on that path.
     */
    public BroadcastReceiver broadcast_reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("update_count_of_checked_items")){
                Bundle extras = intent.getExtras();
                number_of_checked_items = extras.getString("number_of_checked_items");
                AnimateSpin(items_Selected_Count, 1);
            }

            if(action.equals("uncheck_select_all_check_box")){
                if(select_All_CheckBox.isChecked()) {
                    select_All_CheckBox.setChecked(false);
                }
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view found here gets its query listener, which is what triggers SearchAudio
        // and GetAudio while the user types.
        mainMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        addTextWatcherToSearchView(searchView);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        boolean storageAccepted;
        switch(permsRequestCode){
            case 200:
                // Only grantResults[0] is tested, which is the result for the first entry of
                // permissions_not_granted; any further permission in that request is not checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storageAccepted = true;
                }else {
                    storageAccepted = false;
                }

                if (storageAccepted) {
                    new GetAudio().execute();
                } else{

                    // On denial, OK finishes the activity; the dialog cannot be dismissed by
                    // touching outside it, but the back key cancels it and leaves the screen open
                    // with an empty list.
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context, "Storage permission required!", 2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context, "Permission is required for the app to access audio files on your device.\n" +
                            "App may not work well without this permission granted."
                            , 2));

                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            if(positiveButton != null) {
                                MyMethods.ChangeButtonViewFont(context, positiveButton, 1);
                                positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));
                            }
                        }
                    });
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setIcon(R.mipmap.error);
                    alertDialog.show();

                    //alter the dialog theme
                    Drawable drawable = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_error));

                    alertDialog.getWindow().setBackgroundDrawable(drawable);

                    // The title and message views exist only after show(), so they are looked up
                    // by their framework ids at this point and recoloured.
                    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

                    int messageID = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
                    TextView tv2 = (TextView) alertDialog.findViewById(messageID);
                    tv2.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

                }

                break;
        }
    }


    /**
     * Animation 1 loads card_flip_left_in, and 2 or any other value loads flip_on_vertical; what
     * runs when it ends depends on the target view's id, not on this number.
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
        anim.setTarget(view);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                switch (view.getId()){
                    case R.id.textView:

                        // For example "3" shows 3 with the add icon, while "0" clears the text and
                        // restores the back icon.
                        if(Long.parseLong(number_of_checked_items) == 0){
                            items_Selected_Count.setText("");
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.back));
                        } else{
                            items_Selected_Count.setText(number_of_checked_items);
                            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.add_light));
                        }
                        break;
                    case R.id.next_layout:
                        // These indexes are positions in the full lists, not in the search lists.
                        // They are resolved against audio_Names, sizes and file_Paths. With no
                        // adapter (storage permission refused) the selection is empty.
                        ArrayList<Integer> checked_Indexes = show_all_audio_adapter == null ? new ArrayList<Integer>() : show_all_audio_adapter.checked_Audio_Indexes();
                        // These four lists stay aligned with checked_Indexes; for example checked
                        // indexes [2, 0] give names [audio_Names[2], audio_Names[0]], and
                        // item_Types gets "audio" for each entry.
                        ArrayList<String> audio_names = new ArrayList<String>();
                        ArrayList<String> audio_sizes = new ArrayList<String>();
                        ArrayList<String> locations = new ArrayList<String>();
                        ArrayList<String> item_Types = new ArrayList<String>();
                        for(int i = 0; i < checked_Indexes.size(); i++){
                            int index = checked_Indexes.get(i);
                            String audio_name = audio_Names.get(index);
                            String audio_size = sizes.get(index);
                            String location = file_Paths.get(index);
                            audio_names.add(audio_name);
                            audio_sizes.add(audio_size);
                            locations.add(location);
                            item_Types.add("audio");
                        }
                        // Receivers read the four lists by the keys below; the activity finishes
                        // right after sending, so nothing here waits for a reply.
                        Intent intent = new Intent("update_items_selected");
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("item_Names", audio_names);
                        bundle.putStringArrayList("item_Paths", locations);
                        bundle.putStringArrayList("item_Sizes", audio_sizes);
                        bundle.putStringArrayList("item_Types", item_Types);
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                        finish();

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
     * The MediaStore query runs only on the first execution. Later runs, started when the search
     * text is cleared, find audio_Names already filled and only give the full lists back to the
     * adapter.
     */
    class GetAudio extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context, "Getting audio files...", 1));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... args) {

            // The task's result is always null; onPostExecute works from the shared lists, not
            // from its argument.
            String filePath = null;

            if(audio_Names == null){
                audio_Names = new ArrayList<String>();
                artists = new ArrayList<String>();
                sizes = new ArrayList<String>();
                file_Paths = new ArrayList<String>();
                durations = new ArrayList<String>();
                album_Art = new ArrayList<Bitmap>();

                String[] cols = new String[]{
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM_ID,
                };
                // The cursor comes back sorted by display name, but the final list order is set by
                // the collator insertion below.
                String orderBy = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
                // managedQuery lets the activity manage the cursor's lifecycle, so the cursor is
                // not closed here.
                Cursor cursor = managedQuery(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null,
                        orderBy);

                if(cursor.moveToFirst()){
                    do {
                        //get the display name of the audio file
                        String audio_Name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));

                        String size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

                        String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                        //get audio_Name location
                        String location = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                        String album_Id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                        // The first row goes straight in; every later row goes through the ordered
                        // insert.
                        if (audio_Names.isEmpty()) {
                            audio_Names.add(audio_Name);
                            sizes.add(size);
                            durations.add(duration);
                            artists.add(artist);
                            album_Art.add(getArtistImage(album_Id));
                            file_Paths.add(location);
                        } else{

                            //find the first name that collates after this one and insert before it
                            int index = 0;
                            // Example: with [Alpha, Charlie] and a new row Bravo, Alpha does not
                            // collate after Bravo, so index becomes 1; Charlie does, so Bravo is
                            // inserted at 1, giving [Alpha, Bravo, Charlie]. Because the test is
                            // strictly greater than 0, equal names land after the existing ones.
                            // If no name collates after the new one, it is appended. All six lists
                            // get the same index so rows stay aligned. Each insert scans the whole
                            // list, so loading grows quadratically with the number of files, and
                            // every row also decodes its album art on this thread.
                            boolean is_Smaller = false;
                            for(String audio_name : audio_Names){
                                if(collator.compare(audio_name, audio_Name) > 0){
                                    is_Smaller = true;
                                    break;
                                }

                                index++;
                            }
                            if(is_Smaller) {
                                    audio_Names.add(index, audio_Name);
                                    sizes.add(index, size);
                                    durations.add(index, duration);
                                    artists.add(index, artist);
                                    album_Art.add(index, getArtistImage(album_Id));
                                    file_Paths.add(index, location);

                            } else{
                                audio_Names.add(audio_Name);
                                sizes.add(size);
                                durations.add(duration);
                                artists.add(artist);
                                album_Art.add(getArtistImage(album_Id));
                                file_Paths.add(location);
                            }

                        }
                    } while(cursor.moveToNext());
                }
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String file_url){

            try{
                progressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }

            // The layout manager, animator and divider are set up only once, when the adapter is
            // created; later loads go through updateDataSet, so decorations are not added again.
            if(show_all_audio_adapter == null){
                Drawable drawable = getResources().getDrawable(R.drawable.line_divider);
                //set the adapter for recycler view
                show_all_audio_adapter = new Show_All_Audio_Adapter(context,audio_Names, artists, sizes, file_Paths, album_Art, durations, mediaPlayer);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new Divider(LinearLayoutManager.VERTICAL, drawable));
                recyclerView.setAdapter(show_all_audio_adapter);
            } else{
                show_all_audio_adapter.updateDataSet(audio_Names, artists, sizes, file_Paths, album_Art, durations, mediaPlayer);
            }
        }
    }

    /**
     * Filters the full lists by case-insensitive substring of search_String. For example, the
     * query "LO" matches "Hello.mp3" at full index 4, so that row's data is appended to each
     * search list and 4 is appended to search_Indexes.
     */
    class SearchAudio extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(MyMethods.CustomStringFont(context, "Searching audio...", 1));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... args) {

            String filePath = null;

            // All seven lists are cleared together so each search starts empty and the search
            // lists stay aligned with search_Indexes.
            audio_Names_Search.clear();
            artists_Search.clear();
            sizes_Search.clear();
            file_Paths_Search.clear();
            durations_Search.clear();
            album_Art_Search.clear();
            search_Indexes.clear();
            for(int i = 0; i < audio_Names.size(); i++) {
                String audio_name = audio_Names.get(i);
                // Only the display name is matched; artists and paths are copied for a row only
                // after its name matches.
                if(StringUtils.containsIgnoreCase(audio_name, search_String)) {
                    String artist = artists.get(i);
                    String size = sizes.get(i);
                    String file_Path = file_Paths.get(i);
                    String duration = durations.get(i);
                    Bitmap album_art = album_Art.get(i);
                    int search_Index = i;
                    audio_Names_Search.add(audio_name);
                    artists_Search.add(artist);
                    sizes_Search.add(size);
                    file_Paths_Search.add(file_Path);
                    durations_Search.add(duration);
                    album_Art_Search.add(album_art);
                    search_Indexes.add(search_Index);
                }
            }

            return filePath;
        }

        @Override
        protected void onPostExecute(String file_url){
            try{
                progressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }


            // The adapter receives the query, the index map back to the full lists, and the
            // filtered rows, in the same list objects on every search.
            show_all_audio_adapter.updateSearchDataSet(search_String, search_Indexes, audio_Names_Search, artists_Search, sizes_Search, file_Paths_Search, durations_Search, album_Art_Search);

        }
    }


    /**
     * Builds the album-art content URI by appending the album id, then decodes the opened stream.
     * Any exception, such as a null or non-numeric id or a missing art entry, is logged and
     * replaced by the bundled music icon. A stream that opens but cannot be decoded raises no
     * exception, so decodeStream's own result is returned as is.
     */
    private Bitmap getArtistImage(String albumid)
    {
        Bitmap artwork;
        try {
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            // Long.valueOf throws on a null or non-numeric id; the catch below turns that into the
            // fallback icon.
            Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.valueOf(albumid));

            ContentResolver res = context.getContentResolver();
            InputStream in = res.openInputStream(uri);
            artwork = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (Exception e)
        {
            Log.e("Exception",e.toString());
            artwork = BitmapFactory.decodeResource(context.getResources(),R.mipmap.music);
        }
        return artwork;
    }


    /**
     * Each change of text starts a new background task. Non-empty text runs SearchAudio and hides
     * select-all; INVISIBLE keeps its space in the layout. Empty text runs GetAudio, which at this
     * point only restores the full lists, and shows select-all again.
     */
    public void addTextWatcherToSearchView(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; the search
                // itself already runs on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                search_String = s;
                if(search_String != null && !StringUtils.isEmpty(search_String)){
                    new SearchAudio().execute();
                    select_All_CheckBox.setVisibility(View.INVISIBLE);
                } else{
                    new GetAudio().execute();
                    select_All_CheckBox.setVisibility(View.VISIBLE);
                }
                // Returning false tells the SearchView the change was not consumed here, so its
                // default behaviour still applies.
                return false;
            }
        });
    }
}
