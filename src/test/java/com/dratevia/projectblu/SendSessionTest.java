/*
 * Tests the sending session, made of the PrepareFilesToShare screen and the OurService it starts
 * with "decision" set to "send". The test acts as the receiving device on 127.0.0.1. open packs
 * the picked files into the screen's bundle, shows the screen, then runs the recorded service
 * intent by hand, optionally with its own list of address lookup services. waitForPort polls the
 * screen until it shows a listening port different from the old one. On the receiving side, tell
 * sends one JSON command to that port, reply accepts the app's answer on the device socket, and
 * fetch opens a separate socket for Send_File and returns the bytes the app streams into it.
 * Teardown ends every screen, the service, the device socket and the optional HTTP server.
 */
package com.dratevia.projectblu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.dratevia.projectblu.PickItemsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The send session; the test plays the receiving device on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class SendSessionTest {

    /**
     * Files made through this rule are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    ServerSocket device;
    /**
     * Set by open and destroyed in tearDown when present.
     */
    ServiceController<OurService> service;
    /**
     * Every screen shown through show is kept here so tearDown can end its lifecycle.
     */
    List<ActivityController<PrepareFilesToShare>> screens = new ArrayList<>();
    /**
     * Created only by the mobile-data test, so tearDown stops it only when set.
     */
    HttpServer web;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The flag is static and would carry over from an earlier test, so it is cleared first.
        OurService.isRunning = false;
        // Every test starts on Wi-Fi; the mobile-data test switches the active network itself.
        network(ConnectivityManager.TYPE_WIFI);
        MyMethods.screen_dimensions_in_dp(app);
        // The device's listening socket on 127.0.0.1. tell sends its port with every command, and
        // the app sends its answers there.
        device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // reply's accept times out after 15 s instead of hanging the test.
        device.setSoTimeout(15000);
    }

    @After
    public void tearDown() throws IOException {
        // Ends each screen's lifecycle before the service is destroyed.
        for (ActivityController<PrepareFilesToShare> screen : screens)
            screen.pause().stop().destroy();
        if (service != null)
            service.destroy();
        device.close();
        if (web != null)
            web.stop(0);
    }

    @Test
    public void sessionAnswersReceivingDeviceAndStreamsFiles() throws Exception {
        // 700 bytes nested in pics/inner, an empty folder and a 300-byte file. The shared items
        // are three paths totalling 1000 bytes, as the item count and sizes below check.
        File folder = tmp.newFolder("pics");
        File nested = write(new File(folder, "inner/a.txt"), 700);
        new File(folder, "empty").mkdirs();
        File file = write(tmp.newFile("b.txt"), 300);
        PrepareFilesToShare screen = open(folder, file);
        // -1 never matches a real port, so this waits for the first port shown.
        int port = waitForPort(screen, -1);

        assertEquals("3", screen.item_Count_TextView.getText().toString());
        assertEquals(MyMethods.humanReadableByteCount(1000, true), screen.item_Size_TextView.getText().toString());
        assertEquals("waiting for recipient...", screen.main_Info.getText().toString());
        String address = AddressUtils.getIPAddress(true);
        assertEquals(address, screen.ip_Address_textView.getText().toString());
        assertEquals(View.VISIBLE, screen.refresh_Button.getVisibility());
        assertEquals(View.VISIBLE, screen.qr_Code.getVisibility());
        // The QR code holds JSON with the shown address and the port; the port is a number, so the
        // parser returns it as a Long.
        assertEquals(Map.of("ipAddress", address, "listening_Port", (long) port), new JSONParser().parse(decodeQr(screen)));

        tell(port, "command", "Initiate_Connection");
        JSONObject response = reply();
        assertEquals("Connection_Initiation_Response", response.get("command"));
        Map<?, ?> info = (Map<?, ?>) response.get("info");
        assertEquals("3", info.get("total_Number_Of_Items"));
        assertEquals("1000", info.get("content_Size_For_Everything"));
        // Root paths keep the picked order; all_File_Paths is compared as a set because its order
        // is not fixed.
        assertEquals(Arrays.asList(folder.getPath(), file.getPath()), info.get("root_Selection_File_Paths"));
        assertEquals(new HashSet<>(Arrays.asList(nested.getPath(), new File(folder, "empty").getPath(), file.getPath())),
                new HashSet<>((List<?>) info.get("all_File_Paths")));
        assertTrue(((Map<?, ?>) info.get("folders_Info")).containsKey(folder.getPath()));

        // A shared file is confirmed with its type and its size as a string, 300 bytes here.
        tell(port, "command", "Confirm_File", "file_Path", file.getPath());
        Map<?, ?> confirmed = (Map<?, ?>) reply().get("confirmed_File_Results");
        assertEquals("yes", confirmed.get("success"));
        assertEquals("file", confirmed.get("type_of_file_reported"));
        assertEquals("300", confirmed.get("file_size_reported"));

        // fetch announces 2 items of 1000 bytes in total. After the 300-byte file, progress is 300
        // / 1000 = 30 %.
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(port, file, 2, 1000));
        waitFor(() -> "30 %".equals(screen.percentage_textView.getText().toString()));
        assertEquals("sending...", screen.main_Info.getText().toString());
        assertEquals("2", screen.items_Requested_textView.getText().toString());
        assertEquals(MyMethods.humanReadableByteCount(1000, true), screen.size_Requested_textView.getText().toString());
        assertEquals(30, screen.progressBar.getProgress());

        // The 700 bytes of the second file complete the 1000 announced. The session then reopens
        // on a new port and reports that sending finished.
        assertArrayEquals(Files.readAllBytes(nested.toPath()), fetch(port, nested, 2, 1000));
        waitForPort(screen, port);
        assertEquals("Sending finished", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("waiting for recipient...", screen.main_Info.getText().toString());
    }

    @Test
    public void missingFileRefreshReopenAndLeavingWhenIdle() throws Exception {
        // A single 10-byte file, shown below as "10 B".
        PrepareFilesToShare screen = open(write(tmp.newFile("c.txt"), 10));
        int port = waitForPort(screen, -1);

        // gone.txt is never created, so confirmation fails with "file does not exist".
        tell(port, "command", "Confirm_File", "file_Path", new File(tmp.getRoot(), "gone.txt").getPath());
        Map<?, ?> confirmed = (Map<?, ?>) reply().get("confirmed_File_Results");
        assertEquals("no", confirmed.get("success"));
        assertEquals("file does not exist", confirmed.get("message"));

        // A file that exists but was not shared is neither confirmed nor sent.
        File other = write(tmp.newFile("other.txt"), 10);
        tell(port, "command", "Confirm_File", "file_Path", other.getPath());
        assertEquals("no", ((Map<?, ?>) reply().get("confirmed_File_Results")).get("success"));
        // The app is given one second to connect to this socket; the timeout shows it never tried.
        try (ServerSocket files = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            files.setSoTimeout(1000);
            tell(port, "command", "Send_File", "file_Path", other.getPath(), "port_For_File_Transmission", files.getLocalPort() + "");
            assertThrows(SocketTimeoutException.class, files::accept);
        }

        // Refresh restarts listening, so the screen's port must change.
        screen.refresh_Button.performClick();
        int newPort = waitForPort(screen, port);

        // Reopened as MainActivity.onResume does it: no bundle, the service still runs.
        PrepareFilesToShare reopened = show(new Intent(app, PrepareFilesToShare.class));
        waitFor(() -> reopened.port_textView.getText().toString().equals(newPort + ""));
        assertEquals("1", reopened.item_Count_TextView.getText().toString());
        assertEquals("10 B", reopened.item_Size_TextView.getText().toString());
        assertEquals(AddressUtils.getIPAddress(true), reopened.ip_Address_textView.getText().toString());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Back while no transfer runs finishes the screen at once and stops the service, with no
        // dialog.
        reopened.onBackPressed();
        assertTrue(reopened.isFinishing());
        assertEquals(OurService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backOrNextWhileSendingAsksToCancelSession() throws Exception {
        // 100 bytes are fetched out of 200 announced, so progress stops at 50 % and the session
        // counts as still sending.
        File file = write(tmp.newFile("d.txt"), 100);
        PrepareFilesToShare screen = open(file);
        int port = waitForPort(screen, -1);
        fetch(port, file, 2, 200);
        waitFor(() -> "50 %".equals(screen.percentage_textView.getText().toString()));

        screen.next_Layout.performClick();
        // Advances the main looper clock by 3 s so any delayed work from the click has run before
        // the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Cancel session?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissing the dialog keeps the session and the screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel session?", shadowOf(dialog).getTitle().toString());
        // Confirming the cancel finishes the screen and stops the service.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(OurService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mobileDataAsksWebServicesForPublicAddressThenFallsBack() throws Exception {
        // On mobile data the app asks web services for a public address instead of showing the
        // local one.
        network(ConnectivityManager.TYPE_MOBILE);
        web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        web.createContext("/ip", exchange -> answer(exchange, 200, "203.0.113.7\n"));
        web.createContext("/portal", exchange -> answer(exchange, 200, "<html>sign in</html>"));
        web.createContext("/down", exchange -> answer(exchange, 503, "down"));
        web.start();
        String url = "http://127.0.0.1:" + web.getAddress().getPort();

        // /down fails first, then /ip supplies 203.0.113.7. The screen shows it without the
        // trailing newline.
        PrepareFilesToShare screen = open(new String[]{url + "/down", url + "/ip"}, write(tmp.newFile("e.txt"), 5));
        waitFor(() -> screen.ip_Address_textView.getText().toString().equals("203.0.113.7"));
        assertEquals("waiting for recipient...", screen.main_Info.getText().toString());

        // Every service fails, the last with a body that is no address: it waits with the local one.
        service.get().web_services_to_get_ip = new String[]{url + "/down", url + "/portal"};
        screen.refresh_Button.performClick();
        waitFor(() -> screen.ip_Address_textView.getText().toString().equals(AddressUtils.getIPAddress(true)));
        assertEquals("waiting for recipient...", screen.main_Info.getText().toString());
    }

    // --- the app's side ---

    PrepareFilesToShare open(File... picked) {
        // Uses the service's own list of address lookup services.
        return open(null, picked);
    }

    /** Opens the send screen for the picked items and starts the service it asks for. */
    PrepareFilesToShare open(String[] webServices, File... picked) {
        // The four lists share one index per picked item.
        ArrayList<String> names = new ArrayList<>(), paths = new ArrayList<>(), sizes = new ArrayList<>(), types = new ArrayList<>();
        for (File f : picked) {
            names.add(f.getName());
            paths.add(f.getPath());
            // For a folder this records File.length of the folder entry itself, not the size of
            // its contents.
            sizes.add(f.length() + "");
            types.add(f.isDirectory() ? "folder" : "file");
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("item_Names", names);
        bundle.putStringArrayList("item_Paths", paths);
        bundle.putStringArrayList("item_Sizes", sizes);
        bundle.putStringArrayList("item_Types", types);
        // Showing the screen makes it request the service; Robolectric records that intent instead
        // of running the service.
        PrepareFilesToShare screen = show(new Intent(app, PrepareFilesToShare.class).putExtra("my_Bundle", bundle));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("send", started.getStringExtra("decision"));
        // Builds the service from the recorded intent, so its extras match what the screen sent.
        service = Robolectric.buildService(OurService.class, started);
        if (webServices != null)
            service.get().web_services_to_get_ip = webServices;
        // Runs onCreate and then onStartCommand with flags 0 and startId 1.
        service.create().startCommand(0, 1);
        return screen;
    }

    PrepareFilesToShare show(Intent intent) {
        ActivityController<PrepareFilesToShare> controller = Robolectric.buildActivity(PrepareFilesToShare.class, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    int waitForPort(PrepareFilesToShare screen, int oldPort) {
        // An empty port text means listening has not started yet; an unchanged text means the old
        // port is still shown.
        waitFor(() -> screen.port_textView.getText().length() > 0
                && !screen.port_textView.getText().toString().equals(oldPort + ""));
        return Integer.parseInt(screen.port_textView.getText().toString());
    }

    String decodeQr(PrepareFilesToShare screen) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) screen.qr_Code.getDrawable()).getBitmap();
        // Reads the ARGB pixels of the shown bitmap for ZXing.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells the reader the image holds only the code, without locating it in a
        // larger picture.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /**
     * Makes the connectivity shadow report a connected network of the given type as the active
     * one.
     */
    void network(int type) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // --- the receiving device's side, always on 127.0.0.1 ---

    /** Sends one command to the app, giving this device's address, mac and listening port. */
    @SuppressWarnings("unchecked")
    void tell(int port, String... keysAndValues) throws IOException {
        // Every command carries the device's address, MAC and listening port. Pairs given
        // afterwards can overwrite them.
        JSONObject message = new JSONObject();
        message.put("ip_Address", "127.0.0.1");
        message.put("mac_Address", "AA:BB:CC:DD:EE:FF");
        message.put("port", device.getLocalPort() + "");
        // Arguments are key-value pairs; an odd count makes the last read go past the end.
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.put(keysAndValues[i], keysAndValues[i + 1]);
        // Closing the socket after the write ends the stream, which marks where the app's JSON
        // message stops.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(message.toJSONString().getBytes(UTF_8));
        }
    }

    JSONObject reply() throws Exception {
        // One answer per accepted connection, read until the app closes it.
        try (Socket socket = device.accept()) {
            socket.setSoTimeout(15000);
            return (JSONObject) new JSONParser().parse(new String(socket.getInputStream().readAllBytes(), UTF_8));
        }
    }

    /** Asks for one file with Send_File on a port of its own and returns the bytes received. */
    byte[] fetch(int port, File file, long items, long size) throws Exception {
        try (ServerSocket files = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            files.setSoTimeout(15000);
            // items and size are the totals the app uses for progress: with 2 and 1000, a 300-byte
            // file gives 30 %.
            tell(port, "command", "Send_File", "file_Path", file.getPath(), "port_For_File_Transmission", files.getLocalPort() + "",
                    "number_Of_Items_Selected", items + "", "size_Of_Items_Selected", size + "");
            try (Socket socket = files.accept()) {
                socket.setSoTimeout(15000);
                // The file's content is whatever arrives before the app closes the connection.
                return socket.getInputStream().readAllBytes();
            }
        }
    }

    /**
     * Writes length bytes where byte i is i * 31 + length, cut to 8 bits. For length 10 this gives
     * 10, 41, 72, 103, then -122.
     */
    static File write(File file, int length) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (i * 31 + length);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Sends the status with the exact body length, then the body. Closing the stream ends the
     * exchange.
     */
    static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
