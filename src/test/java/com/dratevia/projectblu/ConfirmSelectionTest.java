/*
 * Robolectric tests of ConfirmSelection that seed the static AndroidApplication.info from compact
 * JSON before building the activity, then drive it through its toolbar menu and its select-all and
 * next views. open sets the storage state and permissions, builds the screen and waits through
 * loaded until its list is ready. Each reload after a menu action needs another loaded call.
 * tearDown runs the rest of the lifecycle.
 */
package com.dratevia.projectblu;

import static com.dratevia.projectblu.PickItemsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmSelectionTest {

    ActivityController<ConfirmSelection> controller;
    ConfirmSelection screen;
    Menu menu;

    /** The shared info as a sender sends it: single quotes stand for JSON's double quotes. */
    static HashMap<String, Object> info(String json) throws Exception {
        // json-simple's JSONObject is a HashMap, which makes the cast work. Example: {'a':['x']}
        // is parsed as {"a":["x"]}; an apostrophe inside a value would be turned into a quote as
        // well.
        return (HashMap<String, Object>) new JSONParser().parse(json.replace('\'', '"'));
    }

    void open(String json) throws Exception {
        // Storage state and permissions are set before setup so they are in place when the
        // activity is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndroidApplication.info = info(json);
        controller = Robolectric.buildActivity(ConfirmSelection.class).setup();
        screen = controller.get();
        menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        loaded();
    }

    void loaded() {
        // waitFor comes from PickItemsTest. The load counts as done once the adapter exists and
        // the progress dialog is hidden, and the idle then runs main-looper work queued within the
        // next half second.
        waitFor(() -> screen.confirm_selection_recycler_adapter != null && !screen.progressDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler_View);
        List<String> names = new ArrayList<>();
        // Only attached children are read, so rows returns the rows currently laid out, from top
        // to bottom.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        return names;
    }

    @After
    public void tearDown() {
        // controller stays null when open failed before the activity was built.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void listsRootOrAllFilesFiltersAtNextLoadAndExistsChoicesExcludeEachOther() throws Exception {
        // audio_Extensions is static and outlives each test, so mp3 is added only when it is
        // missing.
        if (!AndroidApplication.audio_Extensions.contains("mp3")) AndroidApplication.audio_Extensions.add("mp3");
        open("{'root_Selection_File_Paths':['/storage/a','/storage/song.mp3'],'root_Selection_File_Names':['a','song.mp3'],"
                + "'root_Selection_Icon_Types':['folder','file'],'root_Selection_File_Sizes':['3','5'],"
                + "'all_File_Paths':['/storage/a/x.txt','/storage/song.mp3'],'all_File_Names':['x.txt','song.mp3'],"
                + "'all_Icon_Types':['file','file'],'all_File_Sizes':['3','5'],'folders_Info':{},"
                + "'content_Size_For_Everything':'8','total_Number_Of_Items':'2','os_Name':'Linux'}");
        // The first load shows the root selection rows.
        assertEquals(Arrays.asList("a", "song.mp3"), rows());

        // list_folder_content switches to the all-files lists, which appear only after the reload.
        menu.performIdentifierAction(R.id.list_folder_content, 0);
        loaded();
        assertEquals(Arrays.asList("x.txt", "song.mp3"), rows());

        menu.performIdentifierAction(R.id.audio_files, 0);
        // Choosing the audio filter alone does not reload, so the rows are unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("x.txt", "song.mp3"), rows());
        menu.performIdentifierAction(R.id.list_folder_content, 0);
        loaded();
        // At the next reload the filter applies: x.txt drops out and song.mp3 stays, drawn with
        // the music icon.
        assertEquals(Arrays.asList("song.mp3"), rows());
        RecyclerView list = screen.findViewById(R.id.recycler_View);
        assertEquals(R.mipmap.music, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());

        // replace starts checked, and choosing any of replace, keep_both and skip unchecks the
        // others.
        assertTrue(menu.findItem(R.id.replace).isChecked());
        menu.performIdentifierAction(R.id.keep_both, 0);
        assertTrue(menu.findItem(R.id.keep_both).isChecked());
        assertFalse(menu.findItem(R.id.replace).isChecked());
        menu.performIdentifierAction(R.id.skip, 0);
        assertTrue(menu.findItem(R.id.skip).isChecked());
        assertFalse(menu.findItem(R.id.keep_both).isChecked() || menu.findItem(R.id.replace).isChecked());

        // A filter turned off without a reload: next still takes the rows shown.
        menu.performIdentifierAction(R.id.audio_files, 0);
        AndroidApplication.save_Directory = null;
        screen.findViewById(R.id.checkBox2).performClick();
        screen.findViewById(R.id.next_layout).performClick();
        waitFor(() -> screen.isFinishing());
        // Only the path of the row shown when next was pressed reaches info_2.
        assertEquals(Arrays.asList("/storage/song.mp3"), AndroidApplication.info_2.get("file_Paths"));
    }

    @Test
    public void selectionLargerThanFreeSpaceIsRefused() throws Exception {
        // 9000000000000000000 still fits in a long, whose maximum is 9223372036854775807, so the
        // size parses but is far above the free space.
        open("{'root_Selection_File_Paths':['/storage/huge.bin'],'root_Selection_File_Names':['huge.bin'],"
                + "'root_Selection_Icon_Types':['file'],'root_Selection_File_Sizes':['9000000000000000000'],"
                + "'all_File_Paths':['/storage/huge.bin'],'all_File_Names':['huge.bin'],'all_Icon_Types':['file'],"
                + "'all_File_Sizes':['9000000000000000000'],'folders_Info':{},"
                + "'content_Size_For_Everything':'9000000000000000000','total_Number_Of_Items':'1','os_Name':'Linux'}");
        screen.findViewById(R.id.checkBox2).performClick();
        screen.findViewById(R.id.next_layout).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait ends only when a different dialog
        // becomes the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != screen.progressDialog);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Space not enough.", shadowOf(dialog).getTitle().toString());
        // The refusal starts no next activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
