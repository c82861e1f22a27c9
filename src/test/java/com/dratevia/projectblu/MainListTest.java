/*
 * Feeds MainActivity's list of items to send by broadcasting update_items_selected, as the pick
 * screens do. It then checks the four parallel lists of names, paths, sizes and types that the
 * activity keeps. A fresh MainActivity is built before each test and destroyed after. Confirmation
 * dialogs are answered through yes, and every broadcast or click is followed by a pass of the main
 * looper, so the activity's handlers have run before anything is asserted.
 */
package com.dratevia.projectblu;

import static com.dratevia.projectblu.PickItemsTest.rows;
import static com.dratevia.projectblu.PickItemsTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's list of items to send: remove, delete from the device, go on to the send screen. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<MainActivity> controller;
    MainActivity main;
    RecyclerView list;
    File a, b, apk;

    @Before
    public void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.recycler_View);
    }

    /**
     * Three empty temp files, so every size is "0"; rows waits until the list shows all three.
     */
    void listThreeItems() throws IOException {
        a = tmp.newFile("a.txt");
        b = tmp.newFile("b.jpg");
        apk = tmp.newFile("app.apk");
        // Types come from the caller; "apk" marks the entry that delete leaves on disk.
        add(asList("a.txt", "app.apk", "b.jpg"), asList(a.getPath(), apk.getPath(), b.getPath()), asList("file", "apk", "image"));
        rows(list, 3);
    }

    @After
    public void stopMain() {
        controller.pause().stop().destroy();
    }

    @Test
    public void deleteRemovesTheListedFilesAndKeepsTheApk() throws IOException {
        listThreeItems();
        // Delete asks first; yes confirms, and deletion is over when the progress dialog closes.
        main.findViewById(R.id.delete_ImageView).performClick();
        yes();
        waitFor(() -> !main.progressDialog_Initiate_Connection.isShowing());

        assertFalse(a.exists());
        assertFalse(b.exists());
        // The apk file survives and is the only entry left in each list.
        assertTrue(apk.exists());
        assertEquals(asList("app.apk"), main.item_Names);
        assertEquals(asList(apk.getPath()), main.item_Paths);
        assertEquals(asList("apk"), main.item_Types);
        rows(list, 1);
    }

    @Test
    public void longPressRemovesOneRowOrAll() throws IOException {
        listThreeItems();
        add(asList("a.txt"), asList(a.getPath()), asList("file")); // already listed: skipped
        // Long-pressing the second row, app.apk, removes only that entry; the rest keep their
        // order.
        rows(list, 3).get(1).performLongClick();
        yes();
        assertEquals(asList("a.txt", "b.jpg"), main.item_Names);
        assertEquals(asList(a.getPath(), b.getPath()), main.item_Paths);
        assertEquals(asList("0", "0"), main.item_Sizes);

        // Long-pressing the first row and then ticking the dialog's check box widens the removal
        // to every row.
        rows(list, 2).get(0).performLongClick();
        ((CheckBox) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setChecked(true);
        yes();
        assertTrue(main.item_Names.isEmpty() && main.item_Paths.isEmpty() && main.item_Types.isEmpty());
        rows(list, 0);
    }

    @Test
    public void nextDoesNothingWhenEmptyAndOpensTheSendScreenWithTheList() throws IOException {
        // With nothing listed, next starts no screen; isAnimating is a static flag that is cleared
        // when the animation ends.
        main.findViewById(R.id.next_layout).performClick();
        waitFor(() -> !MainActivity.isAnimating);
        assertNull(shadowOf(main).peekNextStartedActivity());
        main.findViewById(R.id.button_Apps).performClick(); // the buttons still answer afterwards
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ShowAllApps.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        listThreeItems();
        main.findViewById(R.id.next_layout).performClick();
        waitFor(() -> !MainActivity.isAnimating);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(PrepareFilesToShare.class.getName(), send.getComponent().getClassName());
        // The four lists travel in one bundle, in list order.
        Bundle lists = send.getBundleExtra("my_Bundle");
        assertEquals(asList("a.txt", "app.apk", "b.jpg"), lists.getStringArrayList("item_Names"));
        assertEquals(asList(a.getPath(), apk.getPath(), b.getPath()), lists.getStringArrayList("item_Paths"));
        assertEquals(asList("0", "0", "0"), lists.getStringArrayList("item_Sizes"));
        assertEquals(asList("file", "apk", "image"), lists.getStringArrayList("item_Types"));
    }

    static void yes() {
        // Followed by one looper pass: waitFor runs its body once before checking, so the click's
        // work is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    void add(List<String> names, List<String> paths, List<String> types) {
        // Sizes are read from disk, so a path with no file gets "0".
        ArrayList<String> sizes = new ArrayList<>();
        for (String path : paths)
            sizes.add(new File(path).length() + "");
        Intent intent = new Intent("update_items_selected");
        intent.putStringArrayListExtra("item_Names", new ArrayList<>(names));
        intent.putStringArrayListExtra("item_Paths", new ArrayList<>(paths));
        intent.putStringArrayListExtra("item_Sizes", sizes);
        intent.putStringArrayListExtra("item_Types", new ArrayList<>(types));
        // Local broadcasts are delivered through the main looper, hence the pass that follows.
        LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
        waitFor(() -> true);
    }
}
