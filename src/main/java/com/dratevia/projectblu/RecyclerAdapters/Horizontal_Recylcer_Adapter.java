/*
 * Shows folder names in a scrolling row and, when a row is tapped, sends that folder's path as a
 * local broadcast with the action "show_directory_content" so a registered receiver can display
 * its contents. The row count and labels come from folder_Names, while the tap handler reads
 * folder_Paths at the same position, so the two lists must stay aligned. updateDataSet swaps both
 * lists together and redraws every row.
 */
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

import com.dratevia.projectblu.R;

import java.util.ArrayList;

public class Horizontal_Recylcer_Adapter extends RecyclerView.Adapter<Horizontal_Recylcer_Adapter.MyViewHolder>
{
    Context context;
    /**
     * Parallel lists: the path at index i belongs to the name at index i, and folder_Paths needs
     * at least as many entries as folder_Names.
     */
    ArrayList<String> folder_Names, folder_Paths;
    LocalBroadcastManager localBroadcastManager;

    //region Constructor
    public Horizontal_Recylcer_Adapter(Context context, ArrayList<String> folder_Names, ArrayList<String> folder_Paths)
    {
        this.context= context;
        this.folder_Names = folder_Names;
        this.folder_Paths = folder_Paths;

        localBroadcastManager = LocalBroadcastManager.getInstance(context);    //LocalBroadcastManager is used here to update details to fragment
    }
    //endregion

    //region Methods
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing the parent gives the row its layout params, and attachToRoot is false because
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_horizontal_scroll, parent, false);

        MyViewHolder myViewHolder = new MyViewHolder(view);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        // Resets the selected state so a recycled view does not carry it into a new position.
        holder.app_Name.setSelected(false);
        holder.app_Name.setText(folder_Names.get(position));
    }

    @Override
    public int getItemCount()
    {
        // A null name list gives zero rows instead of a crash.
        return (folder_Names == null) ? 0 : folder_Names.size();
    }
    //endregion

    //region ViewHolder Class
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView app_Name;
        ImageView app_Icon;
        LinearLayout inner_Layout;
        CheckBox checkBox;

        public MyViewHolder(View itemView)
        {
            super(itemView);

            //Initialization
            app_Icon = (ImageView) itemView.findViewById(R.id.document_icon);
            app_Name = (TextView) itemView.findViewById(R.id.document_name);
            inner_Layout = (LinearLayout) itemView.findViewById(R.id.inner_Layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            //Request showing the content of the clicked folder
            inner_Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // For example, tapping the row at position 2 sends folder_Paths.get(2).
                    int index = getLayoutPosition();  //Get position of selected index

                    //Get path of selected item
                    String path = folder_Paths.get(index);

                    // A receiver must register for this exact action string to get the path.
                    Intent intent = new Intent("show_directory_content");
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    intent.putExtras(bundle);

                    //Return information is sent to its intended target
                    localBroadcastManager.sendBroadcast(intent);
                }
            });
        }
    }
    //endregion

    //region updateDataSet method to update new list to other activity
    public void updateDataSet(ArrayList<String> folder_Names, ArrayList<String> folder_Paths)
    {
        // The lists are kept by reference, so later changes made by the caller show up after the
        // next refresh.
        this.folder_Names = folder_Names;
        this.folder_Paths = folder_Paths;

        this.notifyDataSetChanged();
    }
    //endregion
}
