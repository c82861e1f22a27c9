/*
 * Activity for the about screen: it locks the orientation to sensor-driven portrait, inflates its
 * layout, then passes its title and both version text views through MyMethods font helpers.
 */
package com.dratevia.projectblu;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class About extends AppCompatActivity{
    Context context;
    TextView appName,appVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_about);

        // Kept only so the MyMethods calls below can receive this activity as their context.
        context=this;
        appName=(TextView)findViewById(R.id.appName);
        appVersion=(TextView)findViewById(R.id.appVersion);

        setTitle(MyMethods.CustomStringFont(context,"About",1));
        MyMethods.ChangeTextViewFont(context,appName,2);
        MyMethods.ChangeTextViewFont(context,appVersion,2);
    }
}
