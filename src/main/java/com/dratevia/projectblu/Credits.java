/*
 * Activity for the credits screen: it locks sensor-driven portrait, inflates its layout, and
 * passes the title and its single text view through MyMethods font helpers.
 */
package com.dratevia.projectblu;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.TextView;

public class Credits extends AppCompatActivity{

    Context context;
    TextView textView20;
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_credits);

        // Kept only so the MyMethods calls below can receive this activity as their context.
        context=this;
        setTitle(MyMethods.CustomStringFont(context,"Credits",1));
        textView20=(TextView)findViewById(R.id.textView20);
        MyMethods.ChangeTextViewFont(context,textView20,2);
    }

}
