/*
 * Lists document names, each with a checkbox, and tracks which ones are checked. It can switch
 * between the full list and a filtered search list. In search mode, updateDataSetSearch swaps in
 * the filtered lists plus search_Indexes, which maps each shown row back to its index in the full
 * list. Checks are always stored as full-list indexes, so binding and the checkbox listener both
 * translate a row through search_Indexes while search_String is non-null. Each change to the
 * checked set is announced with local broadcasts that carry the checked count as a string.
 */
package com.dratevia.projectblu.RecyclerAdapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class Show_All_Documents_Adapter extends RecyclerView.Adapter<Show_All_Documents_Adapter.MyViewHolder> {

    Context context;
    ArrayList<String>  document_Names, sizes, file_Paths;

    /**
     * checked_Position holds full-list indexes, so a check survives moving into and out of search.
     * search_Indexes is parallel to the shown list: if it is [2,5], shown row 1 is full-list item
     * 5.
     */
    ArrayList<Integer> checked_Position, search_Indexes;
    LocalBroadcastManager localBroadcastManager;
    /**
     * While true outside search mode, every row binds as checked whatever checked_Position holds.
     * Any checkbox tap sets it back to false.
     */
    boolean selected_All = false;

    /**
     * Null means normal mode. Non-null selects search mode in onBindViewHolder and in the checkbox
     * listener, and is the text that gets highlighted.
     */
    String search_String = null;

    public Show_All_Documents_Adapter(Context context, ArrayList<String> document_Names, ArrayList<String> sizes, ArrayList<String> file_Paths) {
        this.context = context;
        this.document_Names = document_Names;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        checked_Position = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

    }


    @Override
    public Show_All_Documents_Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_document_names, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Holders are reused and tapping a row marks its name selected, so the flag is reset on
        // each bind.
        holder.document_Name.setSelected(false);
        holder.document_Icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.document));
        MyMethods.ChangeTextViewFont(context, holder.document_Name, 3);

        if (search_String == null) {
            holder.document_Name.setText(document_Names.get(position));
            if (selected_All) {
                holder.checkBox.setChecked(true);
            } else {
                if (checked_Position.contains(position)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }

        }
        else {
            // In search mode selected_All is not consulted; only checked_Position, reached through
            // search_Indexes, decides the box state.
            holder.document_Name.setText(highlightText(search_String, document_Names.get(position)));

            // checked positions are kept as indexes into the full (unfiltered) list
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
        return document_Names == null ? 0 : document_Names.size();
    }

    /**
     * Broadcasts a count equal to the current list size, then rebuilds checked_Position as
     * 0..size-1. For example, three names give [0,1,2]. The clear stops earlier checks from
     * appearing twice.
     */
    public void Check_All() {
        selected_All = true;
        notifyDataSetChanged();

        Intent intent = new Intent("update_count_of_checked_items");
        Bundle bundle = new Bundle();
        bundle.putString("number_of_checked_items", "" + document_Names.size());
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);

        checked_Position.clear();
        for (int i = 0; i < document_Names.size(); i++) {
            checked_Position.add(i);
        }

    }

    /**
     * Unlike Check_All and the checkbox listener, this sends no count broadcast.
     */
    public void Un_Check_All() {
        selected_All = false;
        checked_Position.clear();
        notifyDataSetChanged();


    }

    /**
     * Returns the adapter's own list, not a copy, so later taps, Check_All and Un_Check_All change
     * what the caller holds.
     */
    public ArrayList<Integer> checked_Apps_Indexes() {
        return checked_Position;
    }

    /**
     * Clearing search_String sends binding back to direct positions. search_Indexes keeps its old
     * value but is not read while search_String is null.
     */
    public void updateDataSet(ArrayList<String> document_Names, ArrayList<String> sizes, ArrayList<String> file_Paths) {
        search_String = null;
        this.document_Names = document_Names;
        this.sizes = sizes;
        this.file_Paths = file_Paths;
        notifyDataSetChanged();
    }

    /**
     * search_Indexes must have one entry per element of document_Names_Search, in the same order,
     * or binding and taps index past its end. checked_Position is left as is, so earlier checks
     * still show on the matching filtered rows.
     */
    public void updateDataSetSearch(String search_String, ArrayList<Integer> search_Indexes, ArrayList<String> document_Names_Search, ArrayList<String> sizes_Search, ArrayList<String> file_Paths_Search) {

        document_Names = document_Names_Search;
        sizes = sizes_Search;
        file_Paths = file_Paths_Search;
        this.search_Indexes = search_Indexes;
        this.search_String = search_String;
        notifyDataSetChanged();
    }

    public Spannable highlightText(String searchStr, String entireText) {
        Spannable spannable = null;

        // The match ignores case in the default locale, and only the first match is highlighted.
        // For example, "doc" in "My Doc.pdf" gives startPos 3 and endPos 6. Returns null when there
        // is no match.
        int startPos = entireText.toLowerCase(Locale.getDefault()).indexOf(searchStr.toLowerCase(Locale.getDefault()));
        int endPos = startPos + searchStr.length();

        if (startPos != -1) {
            spannable = new SpannableString(entireText);
            // The single empty state set matches every view state, so the highlight colour is
            // always yellow. The -1 size in the span leaves the text size unchanged.
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.YELLOW});
            TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, colorStateList, null);
            // SPAN_EXCLUSIVE_EXCLUSIVE: text inserted at either edge is not highlighted.
            spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView document_Icon;
        TextView document_Name;
        LinearLayout inner_Layout;
        CheckBox checkBox;

        public MyViewHolder(View itemView) {
            super(itemView);
            document_Icon = (ImageView) itemView.findViewById(R.id.document_icon);
            document_Name = (TextView) itemView.findViewById(R.id.document_name);
            inner_Layout = (LinearLayout) itemView.findViewById(R.id.inner_Layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);


            checkBox.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    selected_All = false;
                    // This is the row in the list currently shown. In search mode it is a filtered
                    // row and must be mapped before being stored.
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
                            // Integer.valueOf makes remove delete by value instead of by position.
                            // For [1,4] with index 1 this gives [4], where remove(1) would have
                            // given [1].
                            checked_Position.remove(Integer.valueOf(index));
                        } else {

                            int search_index = search_Indexes.get(index);
                            checked_Position.remove(Integer.valueOf(search_index));
                        }

                        // Only sent on uncheck, so listeners can clear a select-all box. It
                        // carries the same count as the broadcast below.
                        Intent intent = new Intent("uncheck_select_all_check_box");
                        Bundle bundle = new Bundle();
                        bundle.putString("number_of_checked_items", "" + checked_Position.size());
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                    }

                    // Sent on both check and uncheck, with the size of checked_Position as a
                    // decimal string.
                    Intent intent = new Intent("update_count_of_checked_items");
                    Bundle bundle = new Bundle();
                    bundle.putString("number_of_checked_items", "" + checked_Position.size());
                    intent.putExtras(bundle);
                    localBroadcastManager.sendBroadcast(intent);

                }
            });


            inner_Layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {


                    document_Name.setSelected(true);
                }
            });


        }
    }
}
