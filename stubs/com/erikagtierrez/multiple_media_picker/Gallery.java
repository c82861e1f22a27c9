package com.erikagtierrez.multiple_media_picker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A small stand-in for the multiple media picker library's Gallery activity
 * (com.erikagtierrez.multiple_media_picker), which no registry serves, written from this app's
 * calls. It lists the file paths of the MediaStore images and videos in a ListView with
 * checkboxes; the done button returns the checked paths as the String ArrayList extra "result"
 * with RESULT_OK. The extra "title", when given, becomes the activity title. The UI is built in
 * code.
 */
public class Gallery extends Activity {

    ListView listView;
    ArrayList<String> file_Paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);

        addPaths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        addPaths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, file_Paths));
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button done_Button = new Button(this);
        done_Button.setText("Done");
        done_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> result = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < file_Paths.size(); i++) {
                    if (checked.get(i))
                        result.add(file_Paths.get(i));
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("result", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        layout.addView(done_Button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    private void addPaths(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null)
            return;
        while (cursor.moveToNext())
            file_Paths.add(cursor.getString(0));
        cursor.close();
    }
}
