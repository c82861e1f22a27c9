/*
 * Shows the items picked for sharing, with an icon chosen from each item's type string. A long
 * press lets the user drop that item, or every item, from the selection. The four lists passed in
 * are stored as given and edited in place by the dialog and by remove_Item, so whoever passed them
 * sees the removals. Every edit removes the same index from all four lists, or clears all four,
 * and then redraws the whole list.
 */
package com.dratevia.projectblu.RecyclerAdapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratevia.projectblu.MyMethods;
import com.dratevia.projectblu.R;

import java.util.ArrayList;

public class Show_Items_To_Be_Shared extends RecyclerView.Adapter<Show_Items_To_Be_Shared.MyViewHolder> {

    Context context;
    /**
     * These are parallel lists: index i in each describes the same item. They must stay the same
     * length, since removals go index by index across all four.
     */
    public ArrayList<String> item_Names, item_Paths, item_Sizes, item_Types;
    /**
     * For vibrate(pattern, -1), the values are wait 0 ms, vibrate 100 ms, then pause 1000 ms,
     * played once.
     */
    long[] pattern = {0, 100, 1000};
    Vibrator vibrator;


    public Show_Items_To_Be_Shared(Context context, ArrayList<String> item_Names, ArrayList<String> item_Paths, ArrayList<String> item_Sizes, ArrayList<String> item_Types) {
        this.context = context;
        this.item_Names = item_Names;
        this.item_Paths = item_Paths;
        this.item_Sizes = item_Sizes;
        this.item_Types = item_Types;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_items_to_be_shared, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Rows are recycled and a tap sets the name selected, so each bind starts unselected.
        holder.item_Name.setSelected(false);
        String item_Name = item_Names.get(position);
        String item_Type = item_Types.get(position);

        // Types are matched exactly and case-sensitively. Any other string falls through to the
        // generic file icon.
        switch (item_Type) {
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

            case "apk":
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.android));
                break;
            default:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.file));
                break;

        }


        holder.item_Name.setText(item_Name);
        MyMethods.ChangeTextViewFont(context, holder.item_Name, 3);

    }

    @Override
    public int getItemCount() {
        return item_Names == null ? 0 : item_Names.size();
    }

    /**
     * If index is out of range, the first remove throws before any list changes, and the exception
     * is printed and swallowed. If the lists differ in length, a later remove can fail after
     * earlier ones have already succeeded.
     */
    public void remove_Item(int index) {
        try {
            item_Names.remove(index);
            item_Types.remove(index);
            item_Sizes.remove(index);
            item_Paths.remove(index);

            notifyDataSetChanged();
        }

        catch (Exception e){
            e.printStackTrace();
        }

    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView item_Name;
        LinearLayout inner_Layout;

        public MyViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.document_icon);
            item_Name = (TextView) itemView.findViewById(R.id.document_name);
            inner_Layout = (LinearLayout) itemView.findViewById(R.id.inner_Layout);


            // Vibrates, then opens a dialog asking whether to remove this item, with a "Remove
            // all" checkbox for clearing the whole selection.
            inner_Layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(pattern, -1);
                    }

                    // The row index is taken now and used later when "Yes" is pressed. It is final
                    // so the inner listener can read it.
                    final int index = getLayoutPosition();
                    String item_Name = item_Names.get(index);

                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(MyMethods.CustomStringFont(context, "Remove from selection?", 2));
                    alertDialog.setMessage(MyMethods.CustomStringFont(context, item_Name, 2));

                    final CheckBox checkBox = new CheckBox(context);
                    checkBox.setText(MyMethods.CustomStringFont(context, "Remove all", 3));
                    alertDialog.setView(checkBox);

                    checkBox.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                    // Both entries use the same colour, so the box tint does not change between
                    // checked and unchecked.
                    int[] colors = new int[]{
                            context.getResources().getColor(R.color.colorPrimaryDark),
                            context.getResources().getColor(R.color.colorPrimaryDark)
                    };

                    // A ColorStateList uses the first state set that matches. The empty set
                    // matches every state, so it must come after the checked entry.
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    };

                    CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));

                    // This text-and-listener form sets the positive button. A ticked "Remove all"
                    // clears all four lists; otherwise only the captured index is removed from
                    // each.
                    alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkBox.isChecked()) {
                                item_Names.clear();
                                item_Types.clear();
                                item_Sizes.clear();
                                item_Paths.clear();
                                notifyDataSetChanged();
                            } else {
                                item_Names.remove(index);
                                item_Types.remove(index);
                                item_Sizes.remove(index);
                                item_Paths.remove(index);
                                notifyDataSetChanged();
                            }
                        }
                    });

                    // The dialog's buttons exist only once it is shown, so the positive button is
                    // styled in the show listener.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (b != null) {
                                MyMethods.ChangeButtonViewFont(context, b, 1);
                                b.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            }
                        }
                    });

                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                    // The window background and the title and message lookups run after show(),
                    // when the dialog's views have been built.
                    Drawable d = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));
                    alertDialog.getWindow().setBackgroundDrawable(d);

                    // Title and message are found by their framework ids so their text colour can
                    // be set.
                    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                    int messageViewId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);

                    TextView messageView = (TextView) alertDialog.findViewById(messageViewId);
                    messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            inner_Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item_Name here is the holder's TextView field, not the String of the same
                    // name used in the long-press listener.
                    item_Name.setSelected(true);
                }
            });

        }
    }
}
