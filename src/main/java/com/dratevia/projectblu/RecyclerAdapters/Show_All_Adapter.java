package com.dratevia.projectblu.RecyclerAdapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratevia.projectblu.MyMethods;
import com.dratevia.projectblu.R;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists files with icons, optional check boxes and search highlighting. In search mode, row
 * positions map to indexes in the full list through search_Indexes. Clicks in search mode store
 * those mapped indexes in checked_Position.
 */
public class Show_All_Adapter extends RecyclerView.Adapter<Show_All_Adapter.MyViewHolder>
{
    Context context;
    /**
     * Parallel lists: index i in each describes the same row.
     */
    ArrayList<String> file_Names, file_Types, file_Extensions, sizes, file_Paths;
    ArrayList<Drawable> icons;
    /**
     * search_Indexes.get(i) is the full-list index of search row i. It is read only while
     * search_String is non-null.
     */
    ArrayList<Integer> checked_Position, search_Indexes;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Null means the adapter is not in search mode.
     */
    String search_String = null;
    Vibrator vibrator;
    boolean show_Check_Boxes;
    boolean selected_All = false;
    /**
     * Vibrator patterns alternate off and on durations in milliseconds: start at once, vibrate 100
     * ms, then pause 1000 ms.
     */
    long[] pattern = { 0, 100, 1000};       //Set vibration pattern

    //region Constructor
    public Show_All_Adapter(Context context, ArrayList<String> file_Names, ArrayList<String> file_Types, ArrayList<String> file_Extensions,
                            ArrayList<String> sizes, ArrayList<String> file_Paths, ArrayList<Drawable> icons, boolean show_Check_Boxes)
    {
        this.context= context;
        this.file_Names = file_Names;
        this.file_Types = file_Types;
        this.file_Extensions = file_Extensions;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        this.icons = icons;
        this.show_Check_Boxes = show_Check_Boxes;

        checked_Position = new ArrayList<>();

        localBroadcastManager = LocalBroadcastManager.getInstance(context);    //LocalBroadcastManager is used here to update details to fragment

        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);    //Get vibrator reference from context
    }
    //endregion

    //region Methods
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_all, parent, false);

        MyViewHolder myViewHolder = new MyViewHolder(view);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        // Holders are recycled, so clear the selection set by an earlier row click.
        holder.file_Name.setSelected(false);

        //Set icon
        holder.app_Icon.setImageDrawable(icons.get(position));

        //Apply font style here to display the same style throughout the app
        MyMethods.ChangeTextViewFont(context, holder.file_Name, 3);     //parameter is 'normal' font type

        //Start preparing the check boxes
        if(show_Check_Boxes == false)
            holder.checkBox.setVisibility(View.GONE);
        else
            holder.checkBox.setVisibility(View.VISIBLE);

        /*If search_String is null, populate the adapter with results from file_Names
          else, highlight the search string and use search_Indexes for the check boxes */
        if(search_String == null)
        {
            //Set the app names
            holder.file_Name.setText(file_Names.get(position));

            //Trigger appointment of check box, set "Selected All" and other check boxes accordingly
            if(selected_All)
            {
                holder.checkBox.setChecked(true);
            }
            else
            {
                //Trigger appointment of check box, set "Selected All" and other check boxes accordingly
                if(checked_Position.contains(position))
                {
                    holder.checkBox.setChecked(true);
                }
                else
                {
                    holder.checkBox.setChecked(false);
                }
            }
        }
        else
        {
            //If requested by initial search, highlight file names
            holder.file_Name.setText(highlightText(search_String, file_Names.get(position)));

            //Perform a check to see if search_Indexes matches to checked_Position
            int search_index = search_Indexes.get(position);

            // selected_All is not consulted in search mode. Only checked_Position decides, looked
            // up by the row's full-list index.
            if(checked_Position.contains(search_index))
                holder.checkBox.setChecked(true);

            else
                holder.checkBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list gives zero rows. The other lists, and search_Indexes in search mode, must be
        // at least this long.
        return (file_Names == null) ? 0 : file_Names.size();
    }
    //endregion

    //region ViewHolder Class
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView file_Name;
        ImageView app_Icon;
        LinearLayout inner_Layout;
        CheckBox checkBox;

        public MyViewHolder(View itemView)
        {
            super(itemView);

            //Initialization
            app_Icon = (ImageView) itemView.findViewById(R.id.document_icon);
            file_Name = (TextView) itemView.findViewById(R.id.document_name);
            inner_Layout = (LinearLayout) itemView.findViewById(R.id.inner_Layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            //Prepare check box
            //Perform tasks if check box is triggered
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Clearing the flag makes rows bind from checked_Position again.
                    selected_All = false;

                    int index = getLayoutPosition();

                    //If checked, add selected index to list
                    if(checkBox.isChecked())
                    {
                        //Because search_String changes the index of its selected position to 0, the use of index will not work properly hence
                        //to fix the problem, use search_Indexes table instead
                        if(search_String == null)
                            checked_Position.add(index);    //Add selected index to list
                        else
                        {
                            // Example: search rows map to search_Indexes [4, 9]. Checking row 1
                            // stores 9, so the box stays checked when the full list returns.
                            int search_index = search_Indexes.get(index);
                            checked_Position.add(search_index);
                        }
                    }

                    //If not checked, remove file index from selected file list
                    else
                    {
                        //Run checks on item selected to obtain index of the item
                        if(search_String == null)
                            checked_Position.remove(new Integer(index));
                        else
                        {
                            int search_index = search_Indexes.get(index);
                            // Boxed, so this removes the value rather than the element at that
                            // position.
                            checked_Position.remove(new Integer(search_index));
                        }

                        //Get fragment to update that Select All check box is not ticked
                        Intent intent = new Intent("uncheck_select_all_check_box");
                        Bundle bundle = new Bundle();
                        // Unlike the count update, this notice carries no size.
                        bundle.putString("number_of_checked_items", ""+checked_Position.size());
                        intent.putExtras(bundle);

                        localBroadcastManager.sendBroadcast(intent);
                    }

                    //Update fragment to show number of checked items
                    Intent intent = new Intent("update_count_of_checked_items");    //identification name of LocalBroadcast
                    // Sent after both branches, so unchecking sends two broadcasts: the uncheck
                    // notice first, then this one.
                    Bundle bundle = new Bundle();
                    bundle.putString("number_of_checked_items", ""+checked_Position.size());
                    intent.putExtras(bundle); //Add information to be returned to fragment

                    //Return information is sent to its intended target
                    localBroadcastManager.sendBroadcast(intent);
                }
            });

            //Request showing the content of the clicked item if it is a folder
            inner_Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // onBindViewHolder clears this flag when the holder is rebound.
                    file_Name.setSelected(true);

                    int index = getLayoutPosition();  //Get position of selected index

                    // Indexes the current lists, which are the search lists while searching.
                    String item_Type = file_Types.get(index);

                    //Get path of selected item
                    String path = file_Paths.get(index);

                    try {
                        // Case-insensitive, so "Folder" also matches. A null type compares false.
                        // Types other than folder send nothing.
                        if(StringUtils.equalsIgnoreCase(item_Type, "folder"))
                        {
                            Intent intent = new Intent("show_directory_content");
                            Bundle bundle = new Bundle();
                            bundle.putString("path", path);
                            intent.putExtras(bundle);

                            //Return information is sent to its intended target
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    //endregion

    //region Method to check all
    public void Check_All()
    {
        //Flag the "Selected All" value to true
        selected_All = true;

        //Refresh adapter from first position to last position
        notifyDataSetChanged();

        //Update fragment to show number of checked items
        Intent intent = new Intent("update_count_of_checked_items");    //identification name of LocalBroadcast
        // Sent before checked_Position is filled. The count comes from file_Names.size(), which is
        // the size the list has once the loop below runs.
        Bundle bundle = new Bundle();
        bundle.putString("number_of_checked_items", ""+file_Names.size());
        intent.putExtras(bundle); //Add information to be returned to fragment

        //Return information is sent to its intended target
        localBroadcastManager.sendBroadcast(intent);

        //Assign all apps to checked_position
        checked_Position.clear();

        // Fills 0 to n-1, e.g. three rows give [0, 1, 2].
        for (int i=0; i < file_Names.size(); i++)
        {
            checked_Position.add(i);
        }
    }
    //endregion

    //region Method to un-check all
    //Method to uncheck item_Names
    public void Un_Check_All()
    {
        // Sends no broadcast, unlike Check_All.
        selected_All = false;

        checked_Position.clear();

        notifyDataSetChanged();
    }
    //endregion

    //region Returns Lists
    public ArrayList<Integer> checked_Apps_Indexes()
    {
        return checked_Position;
    }
    //endregion

    //region updateDataSet method to update new list to other activity
    public void updateDataSet(ArrayList<String> file_Names, ArrayList<String> file_Types, ArrayList<String> file_Extensions,
                              ArrayList<String> sizes, ArrayList<String> file_Paths, ArrayList<Drawable> icons, boolean show_Check_Boxes)
    {
        //Reset search_string to null
        search_String = null;

        //Assign new value
        this.file_Names = file_Names;
        // Search mode ended above, so rows bind by plain position again. checked_Position is kept
        // as is.
        this.file_Types = file_Types;
        this.file_Extensions = file_Extensions;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        this.icons = icons;
        this.show_Check_Boxes = show_Check_Boxes;

        //Refresh list with new tables
        this.notifyDataSetChanged();
    }
    //endregion

    //region updateDataSet for search that has string highlight feature
    public void updateDataSetSearch(String search_String, ArrayList<Integer> search_Indexes, ArrayList<String> file_Names_Search,
                                    ArrayList<String> file_Types_Search, ArrayList<String> file_Extensions_Search,
                                    ArrayList<Drawable> file_Icons_Search, ArrayList<String> file_Sizes_Search,
                                    ArrayList<String> file_Paths_Search)
    {
        //Update search string
        this.search_String = search_String;
        // Must be the same length as file_Names_Search, one full-list index per search row.
        this.search_Indexes = search_Indexes;

        //Set all inputs into local variable
        file_Names = file_Names_Search;
        // The search lists replace the full ones. Only updateDataSet puts full lists back.
        file_Types = file_Types_Search;
        file_Extensions = file_Extensions_Search;
        icons = file_Icons_Search;
        sizes = file_Sizes_Search;
        file_Paths = file_Paths_Search;

        //Refresh list with new tables
        this.notifyDataSetChanged();
    }
    //endregion

    //region Method to highlight string in App search feature
    //This method returns highlighted matches of search string
    public Spannable highlightText(String searchStr, String entireText)
    {
        // Returns null when searchStr does not occur in entireText.
        Spannable spannable = null; //Assign initial value    //Spannable is object that is used to highlight text
        // Case-insensitive in the default locale, first match only. Example: "MyPhoto.jpg" with
        // "photo" gives startPos 2 and endPos 7, so "Photo" is highlighted.
        int startPos = entireText.toLowerCase(Locale.getDefault()).indexOf(searchStr.toLowerCase(Locale.getDefault()));
        int endPos = startPos + searchStr.length();

        //If there is no index found, startPos is -1, otherwise, perform the spannable object
        if(startPos != -1)
        {
            spannable = new SpannableString(entireText);    //SpannableString is basic Spannable implementation

            // A single empty state set matches every state, so the color is yellow in all states.
            ColorStateList colorStateList = new ColorStateList(new int[][] { new int[0]} ,new int[] {Color.YELLOW});    //Sets highlight color

            // A null family, -1 size and null link color keep the TextView's own values. Only the
            // text color changes.
            TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, colorStateList, null);

            // EXCLUSIVE_EXCLUSIVE means text inserted at either edge of the match is not
            // highlighted.
            spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //Set font format as normal (not bold)
        }

        return spannable;
    }
    //endregion
}
