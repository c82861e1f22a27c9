/*
 * Builds the main screen and checks its two tabs and its title. It then uses the two menu items
 * that start the about and credits screens, building each screen to confirm it sets up.
 */
package com.dratevia.projectblu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTabsAndMenuOpensAboutAndCredits() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs work posted during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabHost tabHost = (TabHost) activity.findViewById(R.id.tab_Host);
        assertEquals(2, tabHost.getTabWidget().getChildCount());
        assertEquals("Send", ((TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Recieve", ((TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Project Blu", activity.getTitle().toString());

        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Acts as a tap on the item. Robolectric only records the started intent, which the test
        // then builds into the screen.
        menu.performIdentifierAction(R.id.about, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        About aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("Project Blu", ((TextView) aboutScreen.findViewById(R.id.appName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.appVersion)).getText().toString());

        menu.performIdentifierAction(R.id.credits, 0);
        Intent credits = shadowOf(activity).getNextStartedActivity();
        assertEquals(Credits.class.getName(), credits.getComponent().getClassName());
        // Credits is only built, which fails the test if its setup throws.
        Robolectric.buildActivity(Credits.class, credits).setup();
        controller.pause().stop().destroy();
    }
}
