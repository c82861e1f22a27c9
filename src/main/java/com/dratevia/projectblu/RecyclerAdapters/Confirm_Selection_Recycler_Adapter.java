package com.dratevia.projectblu.RecyclerAdapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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

/**
 * Lists the files picked for confirmation, one check box per row. It keeps the checked row indexes
 * and a running total of their sizes, and reports every change to the fragment through local
 * broadcasts.
 */
public class Confirm_Selection_Recycler_Adapter extends RecyclerView.Adapter<Confirm_Selection_Recycler_Adapter.MyViewHolder>
{
    Context context;
    /**
     * These four lists run in parallel: index i in each describes the same file. Sizes are decimal
     * strings that are parsed as long.
     */
    ArrayList<String> all_File_Names_Media, all_File_Paths_Media, all_Icon_Types_Media, all_File_Sizes_Media;
    ArrayList<Integer> checked_Position;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Sum of the parsed sizes of the checked rows. Each click adds or subtracts one item's size.
     * Check_All and Un_Check_All reset it.
     */
    long size_Of_Selected_Items;
    /**
     * While true, every row binds as checked no matter what checked_Position holds.
     */
    boolean selected_All = false;

    //region Constructor
    public Confirm_Selection_Recycler_Adapter(Context context, ArrayList<String> all_File_Paths_Media, ArrayList<String> all_File_Names_Media,
                                              ArrayList<String> all_Icon_Types_Media, ArrayList<String> all_File_Sizes_Media)
    {
        this.context= context;
        this.all_File_Names_Media = all_File_Names_Media;
        this.all_File_Paths_Media = all_File_Paths_Media;
        this.all_Icon_Types_Media = all_Icon_Types_Media;
        this.all_File_Sizes_Media = all_File_Sizes_Media;

        checked_Position = new ArrayList<>();

        localBroadcastManager = LocalBroadcastManager.getInstance(context);    //LocalBroadcastManager is used here to update details to fragment
    }
    //endregion

    //region Methods
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_confirm_selection, parent, false);

        MyViewHolder myViewHolder = new MyViewHolder(view);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        // Holders are recycled, so clear any selection left over from an earlier row. A row click
        // sets it again.
        holder.item_Name.setSelected(false);

        //Trigger appointment of check box, set "Selected All" and other check boxes accordingly
        if(selected_All)
        {
            holder.checkBox.setChecked(true);
        }
        else
        {
            // Set the box in both branches, because a recycled holder keeps the checked state of
            // the row it showed before.
            if(checked_Position.contains(position))
            {
                holder.checkBox.setChecked(true);
            }
            else
            {
                holder.checkBox.setChecked(false);
            }
        }

        //Obtain file name and file type
        String item_Name = all_File_Names_Media.get(position);
        String item_Type = all_Icon_Types_Media.get(position);

        //Prepare and set icon for file, folder or other
        switch (item_Type)
        {
            // Types are matched exactly and case-sensitively. Any other string gets the generic
            // file icon, and a null type throws NullPointerException in the switch.
            case "apk":
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.android));
                break;

            case "folder":
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.folder));
                break;

            case "image":
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.photos));
                break;

            case "audio":
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.music));
                break;

            case "video":
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.video));
                break;

            default:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.file));
                break;
        }

        //Set file names and apply normal font to it
        holder.item_Name.setText(item_Name);

        MyMethods.ChangeTextViewFont(context, holder.item_Name, 3);  //parameter is 'normal' font type
    }

    @Override
    public int getItemCount()
    {
        // A null list gives zero rows. The name, type and size lists must be at least as long as
        // the path list.
        return (all_File_Paths_Media == null) ? 0 : all_File_Paths_Media.size();
    }
    //endregion

    //region ViewHolder Class
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView item_Name;
        ImageView icon;
        LinearLayout inner_Layout;
        CheckBox checkBox;

        public MyViewHolder(View itemView)
        {
            super(itemView);

            //Initialization
            icon = (ImageView) itemView.findViewById(R.id.item_icon);
            item_Name = (TextView) itemView.findViewById(R.id.item_name);
            inner_Layout = (LinearLayout) itemView.findViewById(R.id.inner_Layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            //Prepare check box
            //Perform tasks if check box is triggered
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Leaving select-all mode keeps the other rows checked, because Check_All
                    // already put every index into checked_Position. The size string is parsed
                    // before any state changes, so a non-numeric size throws NumberFormatException
                    // and changes nothing.
                    selected_All = false;

                    //Obtain index of selected item
                    int index = getLayoutPosition();

                    //Get size of the checked item
                    long item_Size = Long.parseLong(all_File_Sizes_Media.get(index));

                    //If checked, add selected index to list
                    if(checkBox.isChecked())
                    {
                        checked_Position.add(index);
                        size_Of_Selected_Items = size_Of_Selected_Items + item_Size;
                    }

                    //If not checked, remove file index from selected file list
                    else
                    {
                        checked_Position.remove(new Integer(index));    //checked_Position is ArrayList<Integer> so use new Integer(index) instead of just index

                        size_Of_Selected_Items = size_Of_Selected_Items - item_Size;

                        //Get fragment to update that Select All check box is not ticked
                        Intent intent = new Intent("uncheck_select_all_check_box");
                        Bundle bundle = new Bundle();
                        // This broadcast carries the size as a string, while
                        // "update_count_of_checked_items" carries it as a long. Receivers must
                        // read each with the matching getter, e.g. "2048" here and 2048L there.
                        bundle.putString("number_of_checked_items", ""+checked_Position.size());
                        bundle.putString("size_Of_Selected_Items", ""+size_Of_Selected_Items);
                        intent.putExtras(bundle);

                        localBroadcastManager.sendBroadcast(intent);
                    }

                    //Update fragment to show number of checked items
                    Intent intent = new Intent("update_count_of_checked_items");    //identification name of LocalBroadcast
                    // Sent after both branches, so unchecking a row sends two broadcasts: the
                    // uncheck notice first, then the count update.
                    Bundle bundle = new Bundle();
                    bundle.putString("number_of_checked_items", ""+checked_Position.size());
                    bundle.putLong("size_Of_Selected_Items", size_Of_Selected_Items);
                    intent.putExtras(bundle); //Add information to be returned to fragment

                    //Return information is sent to its intended target
                    localBroadcastManager.sendBroadcast(intent);
                }
            });

            //Select the item name when the row is clicked
            inner_Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    item_Name.setSelected(true);
                }
            });
        }
    }
    //endregion

    //region Returns Lists
    public ArrayList<Integer> checked_Apps_Indexes()
    {
        // Returns the adapter's own list, so changes made by the caller change which rows bind as
        // checked.
        return checked_Position;
    }
    //endregion

    //region Method to check all
    public void Check_All()
    {
        //Flag the "Selected All" value to true
        selected_All = true;

        //Refresh adapter from first position to last position
        notifyDataSetChanged();

        //Assign all apps to checked_position
        checked_Position.clear();

        //Clear value before start checking to avoid same value from being checked
        size_Of_Selected_Items = 0;

        // Worked example: sizes "100" and "250" give checked_Position [0, 1] and a total of 350.
        // The size list must be at least as long as the name list.
        for (int i=0; i < all_File_Names_Media.size(); i++)
        {
            checked_Position.add(i);

            long item_Size = Long.parseLong(all_File_Sizes_Media.get(i));
            size_Of_Selected_Items += item_Size;
        }

        //Send information back to fragment
        Intent intent = new Intent("update_count_of_checked_items");
        Bundle bundle = new Bundle();
        // Equals checked_Position.size() once the loop has finished.
        bundle.putString("number_of_checked_items", ""+all_File_Names_Media.size());
        bundle.putLong("size_Of_Selected_Items", size_Of_Selected_Items);
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region Method to un-check all
    //Method to uncheck item_Names
    public void Un_Check_All()
    {
        // Sends no broadcast, unlike Check_All.
        selected_All = false;

        checked_Position.clear();

        //Reset selected items size
        size_Of_Selected_Items = 0;

        notifyDataSetChanged();
    }
    //endregion

    //region updateDataSet method to update new list to other activity
    public void updateDataSet(ArrayList<String> all_File_Paths_Media, ArrayList<String> all_File_Names_Media,
                              ArrayList<String> all_Icon_Types_Media, ArrayList<String> all_File_Sizes_Media)
    {
        // checked_Position and size_Of_Selected_Items are kept, so stored indexes now refer to
        // rows of the new lists.
        this.all_File_Names_Media = all_File_Names_Media;
        this.all_File_Paths_Media = all_File_Paths_Media;
        this.all_Icon_Types_Media = all_Icon_Types_Media;
        this.all_File_Sizes_Media = all_File_Sizes_Media;

        this.notifyDataSetChanged();
    }
    //endregion
}
