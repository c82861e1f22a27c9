/*
 * Drives MainActivity's receive tab through a connection handshake with a sending device that the
 * test plays on the loopback interface. Setup opens the tab with Sender.receiveTab and teardown
 * leaves it with Sender.leave. submit fills the address and port fields, clicks the submit button
 * and returns the dialog shown as the progress dialog. Sender listens on an ephemeral loopback
 * port: read accepts one connection and parses the JSON sent on it, and reply answers on a fresh
 * connection to the port the app named. Each test then waits, through PickItemsTest.waitFor, for
 * the outcome on the activity: a started ConfirmSelection, an alert dialog or a toast.
 */
package com.dratevia.projectblu;

import static com.dratevia.projectblu.PickItemsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TabHost;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The "Recieve" tab connects to a sending device that the test plays on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveConnectTest {

    /**
     * Owns the activity's lifecycle for one test; leave runs pause, stop and destroy on it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openReceiveTab() throws Exception {
        // AndroidApplication.info is static and outlives a test, so it is cleared before the tab
        // opens; otherwise an earlier run's sender info would be seen here.
        AndroidApplication.info = null;
        controller = Sender.receiveTab();
        activity = controller.get();
    }

    @After
    public void leaveReceiveTab() {
        // Switching back to tab 0 first tears down the receive state. The first test shows this:
        // serverSocket becomes null and info is emptied.
        Sender.leave(controller);
    }

    @Test
    public void submitSendsInitiateConnectionAndTheSendersInfoOpensConfirmSelection() throws Exception {
        // The receive tab has opened the app's listening socket. Its port is what the app reports
        // as "port" in its first message.
        assertNotNull(MainActivity.serverSocket);
        // Closing the Sender frees its port even if an assertion fails.
        try (Sender sender = new Sender()) {
            ProgressDialog connecting = submit("127.0.0.1", sender.port());
            assertTrue(connecting.isShowing());
            assertEquals("Connecting...", shadowOf(connecting).getMessage().toString());

            // Blocks for up to 15 s, set by the Sender's accept timeout, until the app connects
            // and sends its command.
            JSONObject init = sender.read();
            assertEquals("Initiate_Connection", init.get("command"));
            assertEquals(AddressUtils.getIPAddress(true), init.get("ip_Address"));
            assertEquals(AddressUtils.getMACAddress("wlan0"), init.get("mac_Address"));
            // The port is sent as a string, so it is compared with the decimal text of the
            // socket's port.
            assertEquals("" + MainActivity.serverSocket.getLocalPort(), init.get("port"));

            // The reply's info mirrors the map the app keeps in AndroidApplication.info. All
            // values are strings, except the per-folder content_size_for_folder, which is a long.
            HashMap<String, Object> info = new HashMap<>();
            info.put("root_Selection_File_Paths", Arrays.asList("/storage/a.mp3", "/storage/d"));
            info.put("root_Selection_File_Names", Arrays.asList("a.mp3", "d"));
            info.put("root_Selection_Icon_Types", Arrays.asList("audio", "folder"));
            info.put("root_Selection_File_Sizes", Arrays.asList("3", "2"));
            info.put("all_File_Paths", Arrays.asList("/storage/a.mp3", "/storage/d/b.txt"));
            info.put("all_File_Names", Arrays.asList("a.mp3", "b.txt"));
            info.put("all_Icon_Types", Arrays.asList("audio", "file"));
            info.put("all_File_Sizes", Arrays.asList("3", "2"));
            HashMap<String, Object> folder = new HashMap<>();
            folder.put("file_names_list", Arrays.asList("b.txt"));
            folder.put("file_sizes_list", Arrays.asList("2"));
            folder.put("file_paths_list", Arrays.asList("/storage/d/b.txt"));
            folder.put("file_types_list", Arrays.asList("file"));
            folder.put("content_size_for_folder", 4L);
            info.put("folders_Info", new HashMap<>(Map.of("/storage/d", folder)));
            info.put("content_Size_For_Everything", "5");
            info.put("total_Number_Of_Items", "2");
            info.put("os_Name", "Android");
            // The reply goes to the app's own listening port taken from init, not to the port the
            // app dialled.
            Sender.reply(init, Map.of("command", "Connection_Initiation_Response", "mac_Address", "02:00:00:00:00:01", "info", info));

            // peek does not consume the started intent, so getNextStartedActivity below still
            // returns it.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(ConfirmSelection.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(connecting.isShowing());
            assertEquals("02:00:00:00:00:01", AndroidApplication.server_Mac_Address);
            assertEquals(Arrays.asList("a.mp3", "d"), AndroidApplication.info.get("root_Selection_File_Names"));
            assertEquals("5", AndroidApplication.info.get("content_Size_For_Everything"));
            assertEquals(Arrays.asList("b.txt"), ((Map<?, ?>) ((Map<?, ?>) AndroidApplication.info.get("folders_Info")).get("/storage/d")).get("file_names_list"));
        }

        ((TabHost) activity.findViewById(R.id.tab_Host)).setCurrentTab(0);
        // Leaving the receive tab closes and drops the static socket and empties the stored sender
        // info.
        assertNull(MainActivity.serverSocket);
        assertTrue(AndroidApplication.info.isEmpty());
    }

    @Test
    public void fieldsAreCheckedAsTypedAndAnInvalidFormIsNotSubmitted() {
        TextInputLayout address = (TextInputLayout) activity.findViewById(R.id.text_input_layout_1);
        TextInputLayout port = (TextInputLayout) activity.findViewById(R.id.text_input_layout_2);
        EditText addressField = (EditText) activity.findViewById(R.id.editText);
        EditText portField = (EditText) activity.findViewById(R.id.editText2);

        // Each setText runs the field's validation at once, without idling the looper. "1.2.3" has
        // only three parts, so it is marked "Improperly typed.".
        addressField.setText("1.2.3");
        assertEquals("Improperly typed.", address.getError().toString());
        addressField.setText("");
        assertEquals("Please provide an ip address.", address.getError().toString());
        // "80a" holds a non-digit, so it fails the port check.
        portField.setText("80a");
        assertEquals("Improperly typed.", port.getError().toString());
        portField.setText("");
        assertEquals("Please provide a port number.", port.getError().toString());

        // The address is now valid but the port is still empty, so the click is refused with a
        // toast. No progress dialog appears, so the latest dialog stays null.
        addressField.setText("127.0.0.1");
        activity.findViewById(R.id.button2).performClick();
        // Runs the work the click posted so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Credentials not valid!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRefusalShowsItsMessage() throws Exception {
        try (Sender sender = new Sender()) {
            ProgressDialog connecting = submit("127.0.0.1", sender.port());
            // A refusal carries success "no" and a message and no info. The app shows the message
            // and starts no activity.
            Sender.reply(sender.read(), Map.of("command", "Connection_Initiation_Response", "success", "no", "message", "Server is still busy."));

            // Waits until a dialog other than the progress dialog is the latest one shown.
            AlertDialog dialog = Sender.awaitDialogAfter(connecting);
            assertEquals("Connection not successful", shadowOf(dialog).getTitle().toString());
            assertEquals("Server is still busy.", shadowOf(dialog).getMessage().toString());
            assertFalse(connecting.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void nobodyListeningShowsErrorConnecting() throws Exception {
        // Binds a free port and closes it again, so nothing is listening there when the app
        // connects.
        int closedPort;
        try (ServerSocket nobody = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = nobody.getLocalPort();
        }
        ProgressDialog connecting = submit("127.0.0.1", closedPort);

        AlertDialog dialog = Sender.awaitDialogAfter(connecting);
        assertEquals("Error connecting!", shadowOf(dialog).getTitle().toString());
        assertFalse(connecting.isShowing());
    }

    /**
     * Returns the latest dialog as the progress dialog. If the click showed no dialog, the result
     * is null.
     */
    private ProgressDialog submit(String address, int port) {
        ((EditText) activity.findViewById(R.id.editText)).setText(address);
        ((EditText) activity.findViewById(R.id.editText2)).setText("" + port);
        activity.findViewById(R.id.button2).performClick();
        return (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Plays the sending device: one JSON object a connection, on 127.0.0.1 only. */
    static class Sender implements Closeable {
        /**
         * Port 0 lets the system pick a free port. Binding to loopback keeps the fake sender off
         * other interfaces, and the backlog of 50 queues the app's connections.
         */
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        Sender() throws IOException {
            // accept gives up with SocketTimeoutException after 15 s, so a test fails instead of
            // hanging.
            server.setSoTimeout(15000);
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * Reads until the app closes its side, so each connection carries exactly one JSON object.
         * Input that is not an object fails the cast.
         */
        JSONObject read() throws Exception {
            try (Socket socket = server.accept()) {
                return (JSONObject) new JSONParser().parse(IOUtils.toString(socket.getInputStream(), "UTF-8"));
            }
        }

        /** Answers at the port the app gave, always on 127.0.0.1 whatever address it reported. */
        static void reply(JSONObject received, Map<String, Object> message) throws IOException {
            // A message without "port" makes parseInt throw. The connection closes right after the
            // write, which marks the end of the JSON for the app.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt((String) received.get("port")))) {
                socket.getOutputStream().write(new JSONObject(message).toJSONString().getBytes("UTF-8"));
            }
        }

        public void close() throws IOException {
            server.close();
        }

        /** MainActivity on the "Recieve" tab. */
        static ActivityController<MainActivity> receiveTab() throws Exception {
            // setup carries the activity through create, start, resume and visible.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ((TabHost) controller.get().findViewById(R.id.tab_Host)).setCurrentTab(1);
            // Idles the main looper so the work posted by the tab change, such as opening the
            // server socket, has run before the test starts.
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        }

        static void leave(ActivityController<MainActivity> controller) {
            ((TabHost) controller.get().findViewById(R.id.tab_Host)).setCurrentTab(0);
            controller.pause().stop().destroy();
        }

        static AlertDialog awaitDialogAfter(AlertDialog previous) {
            // Compares by identity, so the same progress dialog shown again does not count as a
            // new dialog.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
            return ShadowAlertDialog.getLatestAlertDialog();
        }

    }
}
