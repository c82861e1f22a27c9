/*
 * Drives each of the Send tab's pick buttons from MainActivity and builds the screen each one
 * starts. There the test acts as a user: it searches, ticks rows or selects all, then presses
 * next. Each test ends by checking the four parallel lists MainActivity keeps (names, paths,
 * sizes, types), which the pick screens fill when they finish. The device's contents are faked.
 * Apps go through the shadow package manager with APK files under external storage, photos, video
 * and music through the Media provider, and plain files are written under the external storage
 * directory. The screens load in background tasks, so each step goes through waitFor, which pumps
 * the main looper until a condition holds. rows and waitFor are also used by the other test
 * classes.
 */
package com.dratevia.projectblu;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.erikagtierrez.multiple_media_picker.Gallery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The Send tab's five pick buttons, their screens, and what lands in MainActivity's list. */
@RunWith(RobolectricTestRunner.class)
public class PickItemsTest {

    ActivityController<MainActivity> controller;
    MainActivity main;
    List<ActivityController<?>> screens = new ArrayList<>();
    File ext;

    @Before
    public void startMain() {
        // Media rows are static and would leak between tests. The save folder is reset because one
        // test sets it.
        Media.rows.clear();
        AndroidApplication.save_Directory = null;
        // The mounted state lets the screens read and list external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ext = Environment.getExternalStorageDirectory();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stopAll() {
        // Pick screens are destroyed before the main screen that started them.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void appsCheckedJoinTheListAsApk() throws IOException {
        // Zeta's APK holds five bytes, which becomes its reported size.
        File zeta = app("Zeta", "12345");
        app("Alpha", "1");
        ShowAllApps apps = open(R.id.button_Apps, ShowAllApps.class);
        assertEquals("Select apps", apps.getTitle().toString());
        // The heading must not carry the documents screen's wording.
        assertFalse(((TextView) apps.findViewById(R.id.textView2)).getText().toString().contains("DOCUMENT"));
        RecyclerView list = apps.findViewById(R.id.recycler_View);
        // Three rows sorted by label: the two installed here and the app's own package, which
        // Robolectric also installs.
        assertEquals(asList("Alpha", "Project Blu", "Zeta"), names(rows(list, 3), R.id.document_name));

        // Matches "Zeta" regardless of case.
        search(apps, "zet");
        View hit = rows(list, 1).get(0);
        Spanned name = (Spanned) ((TextView) hit.findViewById(R.id.document_name)).getText();
        // The matched part of the name is marked with exactly one span.
        assertEquals(1, name.getSpans(0, name.length(), TextAppearanceSpan.class).length);
        hit.findViewById(R.id.checkBox).performClick();
        waitForCount(apps, "1");
        search(apps, "");
        // With the filter cleared, Zeta, the third row, is still ticked: the tick belongs to the
        // item, not to its row in the filtered list.
        assertTrue(((CheckBox) rows(list, 3).get(2).findViewById(R.id.checkBox)).isChecked());

        // Select all ticks three; unticking Alpha, the first row, leaves two.
        apps.findViewById(R.id.checkBox2).performClick();
        waitForCount(apps, "3");
        rows(list, 3).get(0).findViewById(R.id.checkBox).performClick();
        waitForCount(apps, "2");
        next(apps);
        // Checked items keep the list's order. Zeta's path is its APK file, and its size "5" is
        // that file's length.
        assertEquals(asList("Project Blu", "Zeta"), main.item_Names);
        assertEquals(zeta.getPath(), main.item_Paths.get(1));
        assertEquals("5", main.item_Sizes.get(1));
        assertEquals(asList("apk", "apk"), main.item_Types);
    }

    @Test
    public void photosAndVideosJoinTypedByExtension() throws IOException {
        // Registers Media under the authority that MediaStore content URIs use, so the screens'
        // queries reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        // Without read permission, the first press only asks for it; Robolectric shows the request
        // as a started activity.
        main.findViewById(R.id.button_Photos).performClick();
        waitFor(() -> !MainActivity.isAnimating);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Sizes of 3, 1 and 2 bytes, with three kinds of extension.
        String photo = file("DCIM/Beach.JPG", "abc"), raw = file("DCIM/raw.dng", "a"), clip = file("Movies/clip.mp4", "ab");
        Media.add("images", MediaStore.MediaColumns.DATA, photo);
        Media.add("images", MediaStore.MediaColumns.DATA, raw);
        Media.add("video", MediaStore.MediaColumns.DATA, clip);

        // The fab reopens the row of pick buttons before the second press.
        main.findViewById(R.id.fabtoolbar_fab).performClick();
        main.findViewById(R.id.button_Photos).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is built from the request, so its result can be fed back.
        Gallery gallery = build(Gallery.class, request);
        // Inside the picker's content, the first child is the list of media and the second is the
        // button that returns the choice.
        ViewGroup content = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ListView grid = (ListView) content.getChildAt(0);
        // Two images and one video.
        waitFor(() -> grid.getChildCount() == 3);
        for (int i = 0; i < 3; i++)
            grid.performItemClick(grid.getChildAt(i), i, i);
        content.getChildAt(1).performClick();

        // The result is delivered twice; the lists below still hold each path once, so a repeat
        // adds nothing.
        for (int twice = 0; twice < 2; twice++)
            shadowOf(main).receiveResult(request, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(asList(photo, raw, clip), main.item_Paths);
        // Types follow the extension regardless of case: JPG gives image, mp4 gives video, and dng
        // ends up as a plain file.
        assertEquals(asList("image", "file", "video"), main.item_Types);
        assertEquals(asList("Beach.JPG", "raw.dng", "clip.mp4"), main.item_Names);
        assertEquals(asList("3", "1", "2"), main.item_Sizes);
    }

    @Test
    public void photosAskAgainAfterARefusalAndOpenThePickerWhenAllowed() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        // First the request is refused, then granted.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            main.findViewById(R.id.button_Photos).performClick();
            waitFor(() -> !MainActivity.isAnimating);
            Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
            // Feeds the answer back as the platform's permission screen would.
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{read})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
            // After a refusal the platform reports that a rationale should be shown, so the second
            // press brings up the explanation dialog checked below.
            shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(read, true); // as after a refusal
        }
        assertEquals("Storage permission required!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The granted answer opens the picker.
        assertEquals(Gallery.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void musicListsMediaStoreAudioByName() {
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Added out of name order, with sizes taken from the SIZE column rather than from files.
        Media.add("audio", MediaStore.Audio.Media.DISPLAY_NAME, "b.ogg", MediaStore.Audio.Media.DATA, "/music/b.ogg",
                MediaStore.Audio.Media.SIZE, "7", MediaStore.Audio.Media.ARTIST, "B", MediaStore.Audio.Media.ALBUM_ID, "1");
        Media.add("audio", MediaStore.Audio.Media.DISPLAY_NAME, "a.mp3", MediaStore.Audio.Media.DATA, "/music/a.mp3",
                MediaStore.Audio.Media.SIZE, "3", MediaStore.Audio.Media.ARTIST, "A", MediaStore.Audio.Media.ALBUM_ID, "2");
        // An array, so that the anonymous stream can record its close.
        boolean[] closed = {false};
        // Album art for album 2, the one a.mp3 belongs to, is an empty stream; the test checks
        // that the screen closes it.
        shadowOf(main.getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/albumart/2"),
                new ByteArrayInputStream(new byte[0]) { @Override public void close() { closed[0] = true; } });
        ShowAllAudio audio = open(R.id.button_Music, ShowAllAudio.class);
        RecyclerView list = audio.findViewById(R.id.recycler_View);
        // Rows come sorted by display name.
        assertEquals(asList("a.mp3", "b.ogg"), names(rows(list, 2), R.id.audio_Name));
        assertTrue("album art stream closed", closed[0]);
        // Matches b.ogg regardless of case.
        search(audio, "B.o");
        assertEquals(asList("b.ogg"), names(rows(list, 1), R.id.audio_Name));
        search(audio, "");
        rows(list, 2);

        audio.findViewById(R.id.checkBox2).performClick();
        waitForCount(audio, "2");
        next(audio);
        assertEquals(asList("a.mp3", "b.ogg"), main.item_Names);
        assertEquals(asList("/music/a.mp3", "/music/b.ogg"), main.item_Paths);
        // Sizes are the values of the SIZE column.
        assertEquals(asList("3", "7"), main.item_Sizes);
        assertEquals(asList("audio", "audio"), main.item_Types);
    }

    @Test
    public void documentsAreFoundUnderExternalStorage() throws IOException {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A pdf at the top, a docx two folders down with an upper-case extension, and an mp3 that
        // must not be listed.
        file("Notes.pdf", "1");
        String plan = file("work/deep/Plan.DOCX", "22");
        file("song.mp3", "1");
        ShowAllDocuments documents = open(R.id.button_Documents, ShowAllDocuments.class);
        RecyclerView list = documents.findViewById(R.id.recycler_View);
        assertEquals(asList("Notes.pdf", "Plan.DOCX"), names(rows(list, 2), R.id.document_name));
        search(documents, "plan");
        rows(list, 1).get(0).findViewById(R.id.checkBox).performClick();
        waitForCount(documents, "1");
        next(documents);
        assertEquals(asList("Plan.DOCX"), main.item_Names);
        assertEquals(asList(plan), main.item_Paths);
        // The size is the file's length, two bytes.
        assertEquals(asList("2"), main.item_Sizes);
        assertEquals(asList("document"), main.item_Types);
    }

    @Test
    public void documentsAndMusicCloseEmptyAfterStorageIsRefused() {
        // Both screens get the same refusal: request code 200, with both permissions denied.
        for (Activity screen : asList(open(R.id.button_Documents, ShowAllDocuments.class), open(R.id.button_Music, ShowAllAudio.class))) {
            screen.onRequestPermissionsResult(200, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            // Back is pressed on the dialog that follows the refusal.
            ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
            assertFalse(screen.isFinishing()); // back keeps the screen open
            // Next still closes the screen and adds nothing.
            next(screen);
        }
        assertTrue(main.item_Names.isEmpty());
    }

    @Test
    public void anythingOpensFoldersAndAddsFilesAndFolders() throws IOException {
        // The per-volume mounted state makes ShowAll list external storage as its single root.
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        // The box folder, which is the parent of pics, the folder that holds x.png.
        String folder = new File(file("box/pics/x.png", "1")).getParentFile().getParent();
        file("box/song.MP3", "12");
        file("box/clip.mp4", "1");
        file("box/z.bin", "1");
        ShowAll all = open(R.id.button_All_Files, ShowAll.class);
        RecyclerView list = all.findViewById(R.id.recycler_View), crumbs = all.findViewById(R.id.horizontal_recycler);
        assertEquals(asList("SD card"), names(rows(list, 1), R.id.document_name));

        showFolder(folder); // what a root row does when tapped
        // Folders and files sort together by name.
        assertEquals(asList("clip.mp4", "pics", "song.MP3", "z.bin"), names(rows(list, 4), R.id.document_name));
        // Tapping pics opens it; the breadcrumb bar then has two entries.
        rows(list, 4).get(1).performClick();
        assertEquals(asList("x.png"), names(rows(list, 1), R.id.document_name));
        // Tapping the first crumb goes back to box, leaving one crumb and its four rows.
        rows(crumbs, 2).get(0).performClick();
        rows(crumbs, 1);
        rows(list, 4);
        search(all, "son");
        assertEquals(asList("song.MP3"), names(rows(list, 1), R.id.document_name));
        search(all, "");
        rows(list, 4);

        // Select all ticks every row, the folder included.
        all.findViewById(R.id.checkBox2).performClick();
        waitForCount(all, "4");
        next(all);
        assertEquals(asList("clip.mp4", "pics", "song.MP3", "z.bin"), main.item_Names);
        // A folder joins with its own path and the type folder; song.MP3's size is two bytes.
        assertEquals(folder + "/pics", main.item_Paths.get(1));
        assertEquals("2", main.item_Sizes.get(2));
        // Types follow the extension regardless of case: mp4 gives video, MP3 gives audio, and bin
        // gives a plain file.
        assertEquals(asList("video", "folder", "audio", "file"), main.item_Types);
    }

    @Test
    public void anythingShowsAFolderThatCannotBeReadAsEmpty() {
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShowAll all = open(R.id.button_All_Files, ShowAll.class);
        RecyclerView list = all.findViewById(R.id.recycler_View);
        rows(list, 1);
        showFolder(new File(ext, "gone").getPath()); // listFiles() gives null, as for an unreadable folder
        // The select-all box appears once loading has ended.
        waitFor(() -> all.findViewById(R.id.checkBox2).getVisibility() == View.VISIBLE);
        rows(list, 0);
    }

    @Test
    public void anythingListsRootsWhenAVolumeIsUnavailable() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // getExternalFilesDirs then holds null
        ShowAll all = open(R.id.button_All_Files, ShowAll.class);
        rows(all.findViewById(R.id.recycler_View), 0);
    }

    @Test
    public void choosingWhereToSaveListsFoldersAndStoresTheOpenOne() throws IOException {
        String folder = new File(file("box/pics/x.png", "1")).getParentFile().getParent();
        file("box/a.txt", "1");
        // The save extra, even when empty, puts ShowAll in folder-choosing mode.
        ShowAll save = build(ShowAll.class, new Intent(main, ShowAll.class).putExtra("save", ""));
        showFolder(folder);
        RecyclerView list = save.findViewById(R.id.recycler_View);
        // Only folders are listed, so a.txt is hidden.
        assertEquals(asList("pics"), names(rows(list, 1), R.id.document_name));
        rows(list, 1).get(0).performClick();
        rows(save.findViewById(R.id.horizontal_recycler), 2);
        // pics holds only x.png, so its list is empty.
        rows(list, 0);
        next(save);
        // Next stores the open folder as the save folder, not a row.
        assertEquals(folder + "/pics", AndroidApplication.save_Directory);
    }

    // --- the device's part and the user's hands

    /** MediaStore for authority "media": rows per kind ("images", "video", "audio"). */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; startMain clears it.
         */
        static final Map<String, List<Map<String, String>>> rows = new HashMap<>();

        /**
         * Arguments come in column, value pairs; an odd count throws.
         */
        static void add(String kind, String... columnsAndValues) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < columnsAndValues.length; i += 2)
                row.put(columnsAndValues[i], columnsAndValues[i + 1]);
            rows.computeIfAbsent(kind, k -> new ArrayList<>()).add(row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, String> row : rows.getOrDefault(uri.getPathSegments().get(1), new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * The write operations change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Installs a package named after the lowercased label. Its source directory is an APK file
     * with the given content under external storage.
     */
    File app(String label, String apkBytes) throws IOException {
        File apk = new File(file("apps/" + label + ".apk", apkBytes));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example." + label.toLowerCase();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(main.getPackageManager()).installPackage(info);
        return apk;
    }

    String file(String relative, String content) throws IOException {
        File file = new File(ext, relative);
        // Parent folders are created as needed.
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file.getPath();
    }

    <T extends Activity> T open(int button, Class<T> screen) {
        // The fab shows the pick buttons first.
        main.findViewById(R.id.fabtoolbar_fab).performClick();
        main.findViewById(button).performClick();
        // Peeked, so the wait does not consume the intent read on the next line.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return build(screen, intent);
    }

    <T extends Activity> T build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Kept in screens so that stopAll destroys it.
        screens.add(controller);
        return controller.get();
    }

    void showFolder(String path) {
        // Sent as a tapped folder row would send it; the screens listening for it open the path.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("show_directory_content").putExtra("path", path));
    }

    static void search(Activity screen, String query) {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The menu is built after setup, so the search item may not exist yet.
        waitFor(() -> bar.getMenu().findItem(R.id.action_search) != null);
        ((SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search))).setQuery(query, false);
    }

    static void next(Activity screen) {
        // Next finishes the screen; one more pass lets what it sends reach MainActivity.
        screen.findViewById(R.id.next_layout).performClick();
        waitFor(screen::isFinishing);
        waitFor(() -> true);
    }

    static void waitForCount(Activity screen, String count) {
        // R.id.textView shows how many items are ticked.
        waitFor(() -> count.equals(((TextView) screen.findViewById(R.id.textView)).getText().toString()));
    }

    /** Waits until the list shows exactly n rows and returns them. */
    static List<View> rows(RecyclerView list, int n) {
        // Adapter count, child count and the absence of a pending layout must all agree, so the
        // children are laid-out rows of the new data.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n && list.getChildCount() == n && !list.isLayoutRequested());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < n; i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> names(List<View> rows, int id) {
        List<String> names = new ArrayList<>();
        for (View row : rows)
            names.add(((TextView) row.findViewById(id)).getText().toString());
        return names;
    }

    /** Runs the main looper (clock included) until done holds; background tasks run meanwhile. */
    static void waitFor(BooleanSupplier done) {
        // Fifteen seconds of real time before the wait fails.
        long deadline = System.currentTimeMillis() + 15000;
        do {
            // Checked before each pass. The body runs once before done is tested, so waitFor(() ->
            // true) is a single pump.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Advances the looper's clock by 50 ms, running the tasks and animations that come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A short real pause gives background threads time to post their results.
            LockSupport.parkNanos(2_000_000);
        } while (!done.getAsBoolean());
    }
}
