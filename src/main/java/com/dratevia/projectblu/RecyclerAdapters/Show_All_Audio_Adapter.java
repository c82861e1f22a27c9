/*
 * Shows a checkable list of audio tracks, each row with album art, a title and an artist. Parallel
 * lists indexed by row supply every column. checked_Position keeps checked rows as indexes, and
 * search_Indexes maps rows of a filtered view back to the unfiltered list. Checkbox clicks and
 * Check_All send the checked count as local broadcasts. A MediaPlayer passed in from outside
 * previews tracks: a long press resets it and plays that row's file, and a finger lift or a
 * cancelled touch stops it, while a plain tap only marks the title view as selected.
 */
package com.dratevia.projectblu.RecyclerAdapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratevia.projectblu.MyMethods;
import com.dratevia.projectblu.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class Show_All_Audio_Adapter extends RecyclerView.Adapter<Show_All_Audio_Adapter.MyViewHolder> {

    Context context;
    /**
     * When true, rows outside search mode bind as checked regardless of checked_Position; any
     * checkbox click resets it.
     */
    boolean selected_All = false;
    String search_String = null;
    /**
     * Search row i maps to unfiltered index search_Indexes.get(i); this is read only while
     * search_String is non-null.
     */
    ArrayList<Integer> search_Indexes;
    public ArrayList<String> audio_Names;
    public ArrayList<String> artists;
    public ArrayList<String> sizes;
    public ArrayList<String> file_Paths;
    public ArrayList<String> durations;
    public ArrayList<Bitmap> album_Art;
    /**
     * Clicks in search mode store the unfiltered index; clicks in the full view store the row
     * position.
     */
    ArrayList<Integer> checked_Position;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Supplied by the caller and shared by every row, so each long press replaces whatever was
     * playing.
     */
    MediaPlayer mediaPlayer;

    /**
     * All six lists must share indexes; the row count comes from audio_Names.
     */
    public Show_All_Audio_Adapter(Context context, ArrayList<String> audio_Names, ArrayList<String> artists,
                                  ArrayList<String> sizes, ArrayList<String> file_Paths,
                                  ArrayList<Bitmap> album_Art, ArrayList<String> durations,
                                  MediaPlayer mediaPlayer) {
        this.context = context;
        this.audio_Names = audio_Names;
        this.artists = artists;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        this.durations = durations;
        this.album_Art = album_Art;
        this.mediaPlayer = mediaPlayer;
        checked_Position = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_audio_album_art_and_name, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Clears a selection that a recycled holder may still carry from a previously tapped row.
        holder.audio_Name.setSelected(false);
        holder.artist.setText(artists.get(position));
        holder.album_Art_Icon.setImageBitmap(album_Art.get(position));
        MyMethods.ChangeTextViewFont(context, holder.audio_Name, 3);
        MyMethods.ChangeTextViewFont(context, holder.artist, 4);
        // Each branch sets the checkbox explicitly, so a recycled view never keeps the old row's
        // tick.
        if(search_String == null) {
            holder.audio_Name.setText(audio_Names.get(position));
            if (selected_All) {
                holder.checkBox.setChecked(true);
            } else {
                if (checked_Position.contains(position)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } else {
            holder.audio_Name.setText(highlightText(search_String, audio_Names.get(position)));
            // Example: if search row 0 is track 5 of the full list, the box shows whether 5 is in
            // checked_Position.
            int search_index = search_Indexes.get(position);
            if (checked_Position.contains(search_index)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return audio_Names == null ? 0 : audio_Names.size();
    }

    /**
     * reset returns the player to its idle state, so a new source can be set even in the middle of
     * playback.
     */
    private void playSong(String path){
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            // prepare blocks until the file is ready; an IOException from this call or from
            // setDataSource is printed, and nothing plays.
            mediaPlayer.prepare();
            // Play music
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void Check_All() {
        selected_All = true;
        notifyDataSetChanged();
        // The count uses the size of the list currently shown and is sent before checked_Position
        // is refilled.
        Intent intent = new Intent("update_count_of_checked_items");
        Bundle bundle = new Bundle();
        bundle.putString("number_of_checked_items", "" + audio_Names.size());
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);
        // Rebuilt from scratch, so with 4 rows it ends as exactly 0, 1, 2, 3.
        checked_Position.clear();
        for (int i=0; i<audio_Names.size(); i++) {
            checked_Position.add(i);
        }
    }

    /**
     * Unlike Check_All, this sends no count broadcast.
     */
    public void Un_Check_All() {
        selected_All = false;
        checked_Position.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<Integer> checked_Audio_Indexes() {
        return checked_Position;
    }

    public void updateDataSet(ArrayList<String> audio_Names, ArrayList<String> artists,
                              ArrayList<String> sizes, ArrayList<String> file_Paths,
                              ArrayList<Bitmap> album_Art, ArrayList<String> durations,
                              MediaPlayer mediaPlayer) {
        // Leaves search mode; checked indexes stay as they were.
        search_String = null;
        this.audio_Names = audio_Names;
        this.artists = artists;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        this.durations = durations;
        this.album_Art = album_Art;
        // The player can be swapped here, and later previews use the new one.
        this.mediaPlayer = mediaPlayer;
        notifyDataSetChanged();
    }

    /**
     * The argument order differs from updateDataSet: durations come before album art here.
     * search_Indexes gives each row's unfiltered index.
     */
    public void updateSearchDataSet(String search_String, ArrayList<Integer> search_Indexes,
                                    ArrayList<String> audio_Names_Search,
                                    ArrayList<String> artists_Search, ArrayList<String> sizes_Search,
                                    ArrayList<String> file_Paths_Search,
                                    ArrayList<String> durations_Search,
                                    ArrayList<Bitmap> album_Art_Search) {
        this.search_String = search_String;
        this.audio_Names = audio_Names_Search;
        this.artists = artists_Search;
        this.sizes = sizes_Search;
        this.file_Paths = file_Paths_Search;
        this.durations = durations_Search;
        this.album_Art = album_Art_Search;
        this.search_Indexes = search_Indexes;
        notifyDataSetChanged();
    }

    public Spannable highlightText(String searchStr, String entireText) {
        Spannable spannable = null;
        // Case is ignored by lowercasing both strings in the default locale; only the first match
        // is marked.
        int startPos = entireText.toLowerCase(Locale.getDefault()).indexOf(searchStr.toLowerCase(Locale.getDefault()));
        // Example: "rock" in "Hard Rock" gives startPos 5 and endPos 9, so "Rock" is coloured.
        int endPos = startPos + searchStr.length();
        // With no match the method returns null.
        if (startPos != -1) {
            spannable = new SpannableString(entireText);
            // A single empty state set matches every state, so the text is yellow whatever the
            // view's state.
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.YELLOW});
            // A null family and size -1 keep the row's own typeface and size; only the colour
            // changes.
            TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, colorStateList, null);
            spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView album_Art_Icon;
        TextView audio_Name, artist;
        CheckBox checkBox;
        LinearLayout inner_Layout;

        public MyViewHolder(View itemView) {
            super(itemView);

            album_Art_Icon = (ImageView) itemView.findViewById(R.id.document_icon);
            audio_Name = (TextView) itemView.findViewById(R.id.audio_Name);
            artist = (TextView) itemView.findViewById(R.id.artist);
            inner_Layout = (LinearLayout) itemView.findViewById(R.id.inner_Layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual click ends select-all mode, so binding uses checked_Position, which
                    // Check_All has already filled.
                    selected_All = false;
                    // This is the row as shown; in search mode it is mapped through search_Indexes
                    // below.
                    int index = getLayoutPosition();
                    if (checkBox.isChecked()) {
                        if (search_String == null) {
                            checked_Position.add(index);
                        } else {
                            int search_index = search_Indexes.get(index);
                            checked_Position.add(search_index);
                        }
                    } else {
                        if (search_String == null) {
                            // Integer.valueOf makes this remove(Object), which drops the value; a
                            // plain int would remove by list position.
                            checked_Position.remove(Integer.valueOf(index));
                        } else {
                            int search_index = search_Indexes.get(index);
                            checked_Position.remove(Integer.valueOf(search_index));
                        }
                        // This extra broadcast is sent only on uncheck and carries the reduced
                        // count.
                        Intent intent = new Intent("uncheck_select_all_check_box");
                        Bundle bundle = new Bundle();
                        bundle.putString("number_of_checked_items", "" + checked_Position.size());
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    // Sent on every click with the count after the change.
                    Intent intent = new Intent("update_count_of_checked_items");
                    Bundle bundle = new Bundle();
                    bundle.putString("number_of_checked_items", "" + checked_Position.size());
                    intent.putExtras(bundle);
                    localBroadcastManager.sendBroadcast(intent);
                }
            });

            // A tap only marks the title as selected and starts no playback.
            inner_Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audio_Name.setSelected(true);
                }
            });

            inner_Layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // file_Paths is indexed by shown row, so in search mode this plays the entry
                    // from the filtered list.
                    int index = getLayoutPosition();
                    String audio_Path = file_Paths.get(index);
                    playSong(audio_Path);
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });

            inner_Layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every finger lift, or a gesture cancelled by a scroll, stops playback, so a
                    // track plays only while the row is held. Touches that never started playback
                    // land in the catch when stop() is not allowed in the player's state.
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        try{
                            mediaPlayer.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning false lets the view's click and long-click handling still receive
                    // the gesture.
                    return false;
                }
            });
        }
    }
}
