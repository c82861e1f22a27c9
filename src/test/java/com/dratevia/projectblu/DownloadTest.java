/*
 * Drives receiving files end to end. A Sender thread on a loopback socket plays the other device:
 * it answers each Confirm_File with a yes or no and a size, and streams the content on Send_File.
 * setUp points AndroidApplication's server address and port at that socket, so the app's requests
 * reach it. The helpers follow the user's path: confirm builds ConfirmSelection from a shared info
 * map, pickSaveFolder can choose a folder through ShowAll, and start selects all and brings up
 * DownloadFiles with OurService, which the test creates and starts itself. Each screen and service
 * built this way is listed, so tearDown can destroy it before closing the socket, which ends the
 * Sender loop.
 */
package com.dratevia.projectblu;

import static com.dratevia.projectblu.PickItemsTest.waitFor;
import static com.dratevia.projectblu.ConfirmSelectionTest.info;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Plays the sending device on 127.0.0.1: confirms the paths it holds and streams them on Send_File. */
    static class Sender extends Thread {
        /**
         * Bound to loopback on port 0, so the system picks a free port, which setUp then publishes
         * to the app. Because the socket is bound here, connections queue even before run reaches
         * accept.
         */
        final ServerSocket server;
        /**
         * Path to content as the sender holds it. A key mapped to null is confirmed as present
         * with an empty reported size, which the first test uses for a folder.
         */
        final Map<String, String> files = new HashMap<>();
        /**
         * One entry per request, as command and path, e.g. "Confirm_File /storage/b.bin". It is
         * synchronized because this thread appends while the test thread reads and clears it.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Paths whose file connection the receiver closed after the last byte.
         */
        final List<String> closedByReceiver = Collections.synchronizedList(new ArrayList<String>());
        /** When set, Send_File streams half of the bytes and waits until it is counted down. */
        CountDownLatch hold;

        Sender() throws Exception {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            // As a daemon, the thread cannot keep the JVM alive while it is still blocked in
            // accept.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Ends once tearDown closes the server: accept then throws, the catch swallows it, and
            // this check fails.
            while (!server.isClosed()) {
                try {
                    JSONObject message;
                    try (Socket socket = server.accept()) {
                        // Each request is one connection carrying one JSON object. toByteArray
                        // reads until the app closes its side, and any reply goes out on a new
                        // connection.
                        message = (JSONObject) new JSONParser().parse(new String(IOUtils.toByteArray(socket.getInputStream()), UTF_8));
                    }
                    String path = (String) message.get("file_Path");
                    heard.add(message.get("command") + " " + path);
                    if ("Confirm_File".equals(message.get("command"))) {
                        JSONObject results = new JSONObject();
                        // Both values are strings. Success is "yes" or "no", and the size is the
                        // content's character count, e.g. "new b" reports "5", or empty for a null
                        // entry.
                        results.put("success", files.containsKey(path) ? "yes" : "no");
                        results.put("file_size_reported", files.get(path) == null ? "" : files.get(path).length() + "");
                        JSONObject reply = new JSONObject();
                        reply.put("command", "Confirmed_File_Results");
                        reply.put("confirmed_File_Results", results);
                        // Answers on the port the request names, not on the socket the request
                        // came in on.
                        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt((String) message.get("port")))) {
                            socket.getOutputStream().write(reply.toJSONString().getBytes(UTF_8));
                        }
                    } else if ("Send_File".equals(message.get("command"))) {
                        byte[] bytes = files.get(path).getBytes(UTF_8);
                        // File bytes go to the separate port the request names for transmission.
                        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt((String) message.get("port_For_File_Transmission")))) {
                            OutputStream out = socket.getOutputStream();
                            // With hold set, only the first half is flushed, e.g. 12 of the 25
                            // bytes of "first file, held half way". The thread then blocks, so the
                            // app stays mid-download until the test counts the latch down.
                            if (hold != null) {
                                out.write(bytes, 0, bytes.length / 2);
                                out.flush();
                                hold.await();
                            } else out.write(bytes);
                            // The end of the bytes; then the receiver is to close the connection.
                            socket.shutdownOutput();
                            // If the receiver never closes, the read times out after five seconds,
                            // the exception is swallowed and the path is not recorded.
                            socket.setSoTimeout(5000);
                            // A read of -1 means the receiver closed its end after reading
                            // everything.
                            if (socket.getInputStream().read() == -1) closedByReceiver.add(path);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    Sender sender;
    /**
     * Controllers built during a test; closeScreens destroys and empties them.
     */
    List<ActivityController<?>> screens = new ArrayList<>();
    List<ServiceController<OurService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // External storage must read as mounted for the default save folder under it to be
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both storage permissions are granted up front, so no screen stops to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static flag; without this reset it would carry over from an earlier test in the same
        // JVM.
        OurService.isRunning = false;
        sender = new Sender();
        // The app reaches the sending device through these two statics; the port is kept as a
        // string.
        AndroidApplication.server_Ip_Address = "127.0.0.1";
        AndroidApplication.server_Port = sender.server.getLocalPort() + "";
    }

    @After
    public void tearDown() throws Exception {
        // Screens and service go first, while the Sender still answers; closing the server then
        // ends its loop.
        closeScreens();
        sender.server.close();
    }

    /** Destroys the screens and the service, as leaving a finished session does. */
    void closeScreens() {
        for (ServiceController<OurService> service : services) service.destroy();
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Emptied so that a second session within one test destroys only its own controllers, as
        // in the keep-both-then-skip test.
        services.clear();
        screens.clear();
    }

    /** The sender's offer of single files (path to content) as it lists them in the shared info. */
    HashMap<String, Object> offer(String... pathsAndContents) throws Exception {
        // Arguments come in path, content pairs, and an odd count throws on the missing content.
        // Each entry is typed "file", named by its last path part and sized by its content's
        // length.
        List<String> paths = new ArrayList<>(), names = new ArrayList<>(), types = new ArrayList<>(), sizes = new ArrayList<>();
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            paths.add(pathsAndContents[i]);
            names.add(new File(pathsAndContents[i]).getName());
            types.add("file");
            sizes.add(pathsAndContents[i + 1].length() + "");
        }
        // One template with three placeholders for the key names, filled twice so that the root
        // lists and the all lists are the same. offer("/storage/b.bin", "new b") gives
        // root_Selection_File_Names ['b.bin'] and root_Selection_File_Sizes ['5'], and the same
        // values under all_File_Names and all_File_Sizes.
        String lists = "['" + String.join("','", paths) + "'],'%s':['" + String.join("','", names) + "'],'%s':['"
                + String.join("','", types) + "'],'%s':['" + String.join("','", sizes) + "']";
        // folders_Info stays empty because every offered entry is a single file.
        return info("{'root_Selection_File_Paths':" + String.format(lists, "root_Selection_File_Names", "root_Selection_Icon_Types", "root_Selection_File_Sizes")
                + ",'all_File_Paths':" + String.format(lists, "all_File_Names", "all_Icon_Types", "all_File_Sizes")
                + ",'folders_Info':{},'content_Size_For_Everything':'0','total_Number_Of_Items':'0','os_Name':'Linux'}");
    }

    ConfirmSelection confirm(HashMap<String, Object> info) throws Exception {
        // Set before the activity is built, so its setup reads this offer.
        AndroidApplication.info = info;
        ActivityController<ConfirmSelection> controller = Robolectric.buildActivity(ConfirmSelection.class).setup();
        screens.add(controller);
        ConfirmSelection screen = controller.get();
        // Loading is done once the adapter exists and the progress dialog has closed.
        waitFor(() -> screen.confirm_selection_recycler_adapter != null && !screen.progressDialog.isShowing());
        return screen;
    }

    Menu menu(ConfirmSelection screen) {
        // The toolbar serves as the action bar, so its menu holds the screen's options.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** "Select save folder" opens ShowAll in save mode; there the folder is opened and next pressed. */
    void pickSaveFolder(ConfirmSelection confirm, File folder) throws Exception {
        menu(confirm).performIdentifierAction(R.id.select_save_directory, 0);
        // Consuming this intent leaves the download screen's intent next in line for start.
        Intent pick = shadowOf(confirm).getNextStartedActivity();
        // The save extra is what puts ShowAll in folder-choosing mode.
        assertTrue(pick.hasExtra("save"));
        ActivityController<ShowAll> picker = Robolectric.buildActivity(ShowAll.class, pick).setup();
        // The same local broadcast that a tapped folder row sends.
        LocalBroadcastManager.getInstance(picker.get()).sendBroadcast(new Intent("show_directory_content").putExtra("path", folder.getPath()));
        picker.get().findViewById(R.id.next_layout).performClick();
        // Next stores the folder and finishes the picker. The picker is destroyed here because it
        // is not kept in screens.
        waitFor(() -> picker.get().isFinishing());
        picker.pause().stop().destroy();
    }

    /** Select all, next, then the download screen opens and starts its service. */
    ActivityController<DownloadFiles> start(ConfirmSelection confirm) throws Exception {
        // The header check box selects every item.
        confirm.findViewById(R.id.checkBox2).performClick();
        confirm.findViewById(R.id.next_layout).performClick();
        // Peeked first, so the wait does not consume the intent taken on the next line.
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        ActivityController<DownloadFiles> controller = Robolectric.buildActivity(DownloadFiles.class, shadowOf(confirm).getNextStartedActivity()).setup();
        screens.add(controller);
        // Robolectric does not run a started service by itself. The start intent is therefore
        // taken from the application, and the service is created and given one start command with
        // id 1.
        services.add(Robolectric.buildService(OurService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1));
        return controller;
    }

    DownloadFiles download(ConfirmSelection confirm) throws Exception {
        DownloadFiles screen = start(confirm).get();
        // The end dialog appears when the service finishes in the background.
        waitFor(() -> "Finished".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        return screen;
    }

    static String title(AlertDialog dialog) {
        // Returns empty rather than failing when no dialog has been shown yet, so polling can
        // start early.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String text(DownloadFiles screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The service sends each update from a thread of its own, so one may land just after the end dialog. */
    static void assertShows(String expected, DownloadFiles screen, int id) throws InterruptedException {
        // Polls for up to five seconds, letting 100 ms of looper time pass per round so posted
        // updates run. The final assert then reports the last value seen.
        long deadline = System.currentTimeMillis() + 5000;
        while (!expected.equals(text(screen, id)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(expected, text(screen, id));
    }

    static void assertFile(String content, File file) throws Exception {
        // Compares raw bytes, with the file's path as the failure message.
        assertArrayEquals(file.toString(), content.getBytes(UTF_8), FileUtils.readFileToByteArray(file));
    }

    /**
     * b.bin already exists with "old" in the default save folder, and no conflict option is
     * chosen, so the download overwrites it.
     */
    @Test
    public void downloadsCheckedFolderAndFileIntoSaveFolder() throws Exception {
        sender.files.put("/storage/a/sub/x.txt", "nested bytes");
        // Null content: confirmed with an empty size, standing for the empty folder inside a.
        sender.files.put("/storage/a/empty", null);
        sender.files.put("/storage/b.bin", "new b");
        File save = new File(Environment.getExternalStorageDirectory(), "Project Blu Downloads");
        FileUtils.writeStringToFile(new File(save, "b.bin"), "old", UTF_8);
        // Two root items, folder a of 12 bytes and b.bin of 5, expand to three items in all.
        // folders_Info lists a's contents, and the totals are 17 = 12 + 5 bytes and 3 items.
        ConfirmSelection confirm = confirm(info("{'root_Selection_File_Paths':['/storage/a','/storage/b.bin'],'root_Selection_File_Names':['a','b.bin'],"
                + "'root_Selection_Icon_Types':['folder','file'],'root_Selection_File_Sizes':['12','5'],"
                + "'all_File_Paths':['/storage/a/sub/x.txt','/storage/a/empty','/storage/b.bin'],'all_File_Names':['x.txt','empty','b.bin'],"
                + "'all_Icon_Types':['file','folder','file'],'all_File_Sizes':['12','0','5'],"
                + "'folders_Info':{'/storage/a':{'file_names_list':['x.txt','empty'],'file_paths_list':['/storage/a/sub/x.txt','/storage/a/empty'],"
                + "'file_sizes_list':['12','0'],'file_types_list':['file','folder'],'content_size_for_folder':12}},"
                + "'content_Size_For_Everything':'17','total_Number_Of_Items':'3','os_Name':'Linux'}"));
        DownloadFiles screen = download(confirm);

        // The confirm screen counts the two root items and sums their sizes.
        assertEquals("2", ((TextView) confirm.findViewById(R.id.textView_Selection_Count)).getText().toString());
        assertEquals("17 B", ((TextView) confirm.findViewById(R.id.textView_Selection_Size)).getText().toString());
        // Folder contents land under the save folder with their path below the chosen root, so
        // /storage/a/sub/x.txt becomes a/sub/x.txt.
        assertFile("nested bytes", new File(save, "a/sub/x.txt"));
        assertTrue(new File(save, "a/empty").isDirectory());
        assertFile("new b", new File(save, "b.bin"));
        assertEquals("Downloading finished.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The session fields read three items, 17 B and 100 %. The per-file fields end on b.bin,
        // the last item, at 5 B and 100 %.
        assertShows("3", screen, R.id.textView4);
        assertShows("17 B", screen, R.id.textView6);
        assertShows("3", screen, R.id.textView9);
        assertShows("100 %", screen, R.id.percentage_textView2);
        assertShows("b.bin", screen, R.id.textView7);
        assertShows("5 B", screen, R.id.file_size);
        assertShows("100 %", screen, R.id.percentage_textView1);
        // Two files were streamed, x.txt and b.bin. The Sender records each close on its own
        // thread, so this waits for both.
        waitFor(() -> sender.closedByReceiver.size() == 2);
    }

    /**
     * gone.txt is offered but absent from the sender, so its confirmation comes back "no", while
     * b.bin still downloads.
     */
    @Test
    public void itemTheSenderReportsMissingCountsAsFailed() throws Exception {
        sender.files.put("/storage/b.bin", "new b");
        DownloadFiles screen = download(confirm(offer("/storage/gone.txt", "gone", "/storage/b.bin", "new b")));

        // One failure and one other count, and the end message turns into a warning.
        assertShows("1", screen, R.id.textView11);
        assertShows("1", screen, R.id.textView9);
        assertFile("new b", new File(Environment.getExternalStorageDirectory(), "Project Blu Downloads/b.bin"));
        assertEquals("Downloading may not have finished successfully!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The option chosen on the confirm menu decides what happens when the target name already
     * exists in the chosen folder.
     */
    @Test
    public void existingFileInChosenFolderIsKeptBesideOrSkipped() throws Exception {
        sender.files.put("/storage/b.bin", "new b");
        File chosen = temp.newFolder("chosen");
        FileUtils.writeStringToFile(new File(chosen, "b.bin"), "old", UTF_8);

        ConfirmSelection confirm = confirm(offer("/storage/b.bin", "new b"));
        // Keep both is set before the folder is chosen, so the new copy takes a new name.
        menu(confirm).performIdentifierAction(R.id.keep_both, 0);
        pickSaveFolder(confirm, chosen);
        download(confirm);

        assertFile("old", new File(chosen, "b.bin"));
        String[] names = chosen.list();
        // Sorted, "b.bin" comes before "b_<digits>.bin" because '.' precedes '_', so the second
        // name is the new copy.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[1], names[1].matches("b_\\d+\\.bin"));
        assertFile("new b", new File(chosen, names[1]));

        // Starts a second session in the same folder. Earlier controllers are destroyed and the
        // log is emptied, so only this session's requests are checked.
        closeScreens();
        sender.heard.clear();
        confirm = confirm(offer("/storage/b.bin", "new b"));
        menu(confirm).performIdentifierAction(R.id.skip, 0);
        pickSaveFolder(confirm, chosen);
        DownloadFiles screen = download(confirm);

        assertEquals(2, chosen.list().length);
        assertFile("old", new File(chosen, "b.bin"));
        // With skip, the item is confirmed but its bytes are never requested.
        assertEquals("[Confirm_File /storage/b.bin]", sender.heard.toString());
        assertShows("1", screen, R.id.textView9);
    }

    @Test
    public void backWhileDownloadingAsksToCancelAndYesEndsTheDownload() throws Exception {
        sender.files.put("/storage/c1.bin", "first file, held half way");
        sender.files.put("/storage/c2.bin", "second file");
        // Holds the first file half sent, so the download is still running when back is pressed.
        sender.hold = new CountDownLatch(1);
        DownloadFiles screen = start(confirm(offer("/storage/c1.bin", "first file, held half way", "/storage/c2.bin", "second file"))).get();
        // The flag turns true once the screen has the transfer under way.
        waitFor(() -> screen.downloading);

        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel session?", title(dialog));
        // The positive button is the yes answer to cancelling.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, so the screen finishes and the service is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Robolectric only records the stop. The test then destroys the service itself and drops
        // it from services, so tearDown does not destroy it again.
        assertEquals(OurService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        services.remove(0).destroy();
        // Releases the Sender, so the half-sent file completes and its thread returns to accept.
        sender.hold.countDown();
        // The download loop stops instead of waiting on for the next item's confirmation.
        waitFor(() -> "Finished".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
    }

    /**
     * The broadcast carries its own title, but the screen shows its own wording for this error.
     */
    @Test
    public void errorThatEndsTheSessionStaysShownUntilDismissed() throws Exception {
        sender.files.put("/storage/c1.bin", "first file, held half way");
        sender.hold = new CountDownLatch(1);
        DownloadFiles screen = start(confirm(offer("/storage/c1.bin", "first file, held half way"))).get();
        waitFor(() -> screen.downloading);

        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("error").putExtra("title", "Problem getting file confirmation")
                .putExtra("message1", "Device with the file failed to confirm.\nSession will close").putExtra("message2", ""));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't get file confirmation", title(dialog));
        // The session ends only when the dialog goes away, not when it appears.
        assertFalse(screen.isFinishing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Releases the Sender's held stream so its thread can go on.
        sender.hold.countDown();
    }
}
