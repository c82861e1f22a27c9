/*
 * Shows a checkable list of apps, each row an icon and a name, and records checked rows as integer
 * indexes in checked_Position. Data arrives as parallel lists through the constructor,
 * updateDataSet or updateSearchDataSet. While a search is active, search_Indexes maps each shown
 * row back to its index in the unfiltered list, so checks made while filtering are stored against
 * that index. Each checkbox click and each Check_All sends the new checked count as a local
 * broadcast. The caller reads the result with checked_Apps_Indexes.
 */
package com.dratevia.projectblu.RecyclerAdapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class Show_All_Apps_Adapter extends RecyclerView.Adapter<Show_All_Apps_Adapter.MyViewHolder> {

    Context context;
    /**
     * When true, rows outside search mode bind as checked no matter what checked_Position holds;
     * any checkbox click sets it back to false.
     */
    boolean selected_All = false;
    /**
     * Null means the full list is shown; non-null switches binding and clicks to search mode and
     * is the text highlighted in each name.
     */
    String search_String = null;
    /**
     * Search row i maps to unfiltered index search_Indexes.get(i); this is read only while
     * search_String is non-null.
     */
    ArrayList<Integer> search_Indexes;
    ArrayList<String> app_Names;
    ArrayList<String> package_Names;
    ArrayList<Drawable> icons;
    ArrayList<String> sizes;
    ArrayList<String> file_Paths;
    /**
     * Clicks in search mode store the unfiltered index taken from search_Indexes; clicks in the
     * full view store the row position.
     */
    ArrayList<Integer> checked_Position;
    LocalBroadcastManager localBroadcastManager;

    /**
     * The five lists are parallel, so one index describes one app in each; the row count comes
     * from app_Names.
     */
    public Show_All_Apps_Adapter(Context context, ArrayList<String> app_Names, ArrayList<String> package_Names,
                                 ArrayList<Drawable> icons, ArrayList<String> sizes, ArrayList<String> file_Paths) {
        this.context = context;
        this.app_Names = app_Names;
        this.package_Names = package_Names;
        this.icons = icons;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        checked_Position = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_app_icon_and_name, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Every branch below sets the checkbox explicitly, since a recycled holder still shows the
        // previous row's state.
        holder.app_Icon.setImageDrawable(icons.get(position));
        MyMethods.ChangeTextViewFont(context, holder.app_Name, 3);
        if (search_String == null) {
            holder.app_Name.setText(app_Names.get(position));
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
            holder.app_Name.setText(highlightText(search_String, app_Names.get(position)));
            // Example: if search row 1 is app 7 of the full list, the box shows whether 7 is in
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
        return app_Names == null ? 0 : app_Names.size();
    }

    public void Check_All() {
        selected_All = true;
        notifyDataSetChanged();
        // The count uses the size of the list currently shown and is sent before checked_Position
        // is refilled.
        Intent intent = new Intent("update_count_of_checked_items");
        Bundle bundle = new Bundle();
        bundle.putString("number_of_checked_items", "" + app_Names.size());
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);
        // Refilled from scratch, so with 3 rows it ends as exactly 0, 1, 2.
        checked_Position.clear();
        for (int i=0; i<app_Names.size(); i++) {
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
     * Returns the adapter's own list rather than a copy, so later clicks and Un_Check_All change
     * what the caller holds.
     */
    public ArrayList<Integer> checked_Apps_Indexes() {
        return checked_Position;
    }

    public void updateDataSet(ArrayList<String> app_Names, ArrayList<String> package_Names,
                              ArrayList<Drawable> icons, ArrayList<String> sizes,
                              ArrayList<String> file_Paths) {
        // Clearing search_String leaves search mode; checked indexes are kept.
        search_String = null;
        this.app_Names = app_Names;
        this.package_Names = package_Names;
        this.icons = icons;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        notifyDataSetChanged();
    }

    /**
     * All six lists line up by row, and search_Indexes gives each row's unfiltered index.
     */
    public void updateSearchDataSet(String search_String, ArrayList<Integer> search_Indexes,
                                    ArrayList<String> app_Names_Search,
                                    ArrayList<String> package_Names_Search,
                                    ArrayList<Drawable> icons_Search, ArrayList<String> sizes_Search,
                                    ArrayList<String> file_Paths_Search) {
        this.search_String = search_String;
        this.app_Names = app_Names_Search;
        this.package_Names = package_Names_Search;
        this.icons = icons_Search;
        this.sizes = sizes_Search;
        this.file_Paths = file_Paths_Search;
        this.search_Indexes = search_Indexes;
        notifyDataSetChanged();
    }

    public Spannable highlightText(String searchStr, String entireText) {
        Spannable spannable = null;
        // Both strings are lowercased in the default locale, so the match ignores case; only the
        // first occurrence is marked.
        int startPos = entireText.toLowerCase(Locale.getDefault()).indexOf(searchStr.toLowerCase(Locale.getDefault()));
        // Example: "cam" in "Camera" gives startPos 0 and endPos 3, so "Cam" turns yellow.
        int endPos = startPos + searchStr.length();
        // With no match the method returns null.
        if (startPos != -1) {
            spannable = new SpannableString(entireText);
            // A single empty state set matches every view state, so the colour stays yellow.
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.YELLOW});
            // A null family and size -1 keep the row's own typeface and size; only the colour
            // changes.
            TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, colorStateList, null);
            spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView app_Icon;
        TextView app_Name;
        CheckBox checkBox;
        LinearLayout inner_Layout;

        public MyViewHolder(View itemView) {
            super(itemView);

            app_Icon = (ImageView) itemView.findViewById(R.id.document_icon);
            app_Name = (TextView) itemView.findViewById(R.id.document_name);
            inner_Layout = (LinearLayout) itemView.findViewById(R.id.inner_Layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual click ends select-all mode, so binding falls back to
                    // checked_Position, which Check_All has already filled.
                    selected_All = false;
                    // This is the row as shown, which is a search position in search mode; that is
                    // why it is mapped below.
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
                            // bare int would remove by list position instead.
                            checked_Position.remove(Integer.valueOf(index));
                        } else {
                            int search_index = search_Indexes.get(index);
                            checked_Position.remove(Integer.valueOf(search_index));
                        }
                        // This extra broadcast is sent only on uncheck and carries the already
                        // reduced count.
                        Intent intent = new Intent("uncheck_select_all_check_box");
                        Bundle bundle = new Bundle();
                        bundle.putString("number_of_checked_items", "" + checked_Position.size());
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    // Sent after every click, checked or not, with the count after the change.
                    Intent intent = new Intent("update_count_of_checked_items");
                    Bundle bundle = new Bundle();
                    bundle.putString("number_of_checked_items", "" + checked_Position.size());
                    intent.putExtras(bundle);
                    localBroadcastManager.sendBroadcast(intent);
                }
            });
        }
    }
}
