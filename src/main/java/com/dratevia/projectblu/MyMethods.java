/*
 * Static helpers for an Android app: byte-count formatting, loading bundled Kabel font assets onto
 * views and spannable text, QR bitmaps built from JSON, sending a JSON message over TCP, styled
 * alert dialogs, storage and destination-path lookups, permission checks and screen metrics. The
 * class keeps no state of its own; shared values are read from or written to static fields of
 * AndroidApplication (connecting, os_Name, screen sizes, scale). The dialog helpers reuse
 * CustomStringFont and ChangeButtonViewFont, QrCodeImage runs its JSON through escapeJSON, and
 * Path_Converter2 undoes that escaping with unEscapeJSON. Network failures in SendResponse are not
 * thrown to the caller but turned into local "error" broadcasts.
 */
package com.dratevia.projectblu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.QRCode.QRCodeEncoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class MyMethods {

    /**
     * The exponent is floor(log base unit of bytes) and picks the prefix letter at index exp-1,
     * with binary units adding "i". Example: 1536 with si=false gives exp=1, "Ki" and 1536/1024 =
     * 1.5, so "1.5 KiB"; with si=true it gives "1.5 kB". Values below the unit, including 0 and
     * negatives, take the plain "B" branch. Even Long.MAX_VALUE gives exp 6, so the index stays
     * within the six prefix letters. String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        String result;

        if (bytes < unit) result = bytes + " B"; else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
            result =  String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }

        return result;

    }


/**
 * Boldness 1 to 4 picks a font file under the assets "fonts/" folder; any other value falls back
 * to the same Book font as 4. A new Typeface is loaded from assets on every call. The three
 * methods below use the same mapping for other view types.
 */
public static void ChangeTextViewFont(Context context,TextView textView, int boldness){

    Typeface typeface;

    switch (boldness) {

        case 1:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelBdNormal.otf");
            break;

        case 2:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Demi.otf");
            break;

        case 3:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Medium.otf");
            break;

        case 4:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

        default:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

    }

    textView.setTypeface(typeface);

}

/**
 * Same boldness-to-font mapping as ChangeTextViewFont, applied to a Button; the dialog helpers
 * call it with 1 for their positive button.
 */
public static void ChangeButtonViewFont(Context context,Button button, int boldness){

    Typeface typeface;

    switch (boldness) {

        case 1:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelBdNormal.otf");
            break;

        case 2:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Demi.otf");
            break;

        case 3:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Medium.otf");
            break;

        case 4:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

        default:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

    }

    button.setTypeface(typeface);

}

/**
 * Same boldness-to-font mapping, applied to an EditText.
 */
public static void ChangeEditTextFont(Context context,EditText editText, int boldness){

    Typeface typeface;

    switch (boldness) {

        case 1:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelBdNormal.otf");
            break;

        case 2:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Demi.otf");
            break;

        case 3:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Medium.otf");
            break;

        case 4:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

        default:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

    }

    editText.setTypeface(typeface);

}

/**
 * Same boldness-to-font mapping, applied through TextInputLayout.setTypeface.
 */
public static void ChangeTextInputLayout(Context context,TextInputLayout textInputLayout, int boldness){

    Typeface typeface;

    switch (boldness) {

        case 1:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelBdNormal.otf");
            break;

        case 2:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Demi.otf");
            break;

        case 3:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Medium.otf");
            break;

        case 4:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

        default:
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KabelITCbyBT-Book.otf");
            break;

    }

    textInputLayout.setTypeface(typeface);

}

/**
 * Unlike the Change* methods, only the bare file name is chosen here; it is handed to this
 * package's TypefaceSpan together with the context. The span covers the whole string from 0 to its
 * length, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside it. An
 * empty string gets a zero-length span.
 */
public static SpannableString CustomStringFont(Context context, String string_to_make_font, int boldness){

    SpannableString spannableString = new SpannableString(string_to_make_font);

    String font;

    switch (boldness){

        case 1:
            font = "KabelBdNormal.otf";
            break;

        case 2:
            font = "KabelITCbyBT-Demi.otf";
            break;

        case 3:
            font = "KabelITCbyBT-Medium.otf";
            break;

        case 4:
            font = "KabelITCbyBT-Book.otf";
            break;

        default:
            font = "KabelITCbyBT-Book.otf";
            break;

    }

    spannableString.setSpan(new TypefaceSpan(context,font),0,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    return spannableString;

}

/**
 * The JSON is serialized, then escaped by escapeJSON before encoding, so a reader of the code has
 * to apply unEscapeJSON to restore it. If encoding throws a WriterException, only the stack trace
 * is printed and null is returned, so callers must handle a null bitmap.
 */
public static Bitmap QrCodeImage(JSONObject jsonObject,int qr_code_dimensions){

    String json_Escaped_String = escapeJSON(jsonObject.toJSONString());

    Bitmap bitmap = null;

    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(json_Escaped_String,null, "TEXT_TYPE",
            BarcodeFormat.QR_CODE.toString(),qr_code_dimensions);

    try {

        bitmap = qrCodeEncoder.encodeAsBitmap();

    } catch (WriterException e) {
        e.printStackTrace();
    }

    return bitmap;

}

/**
 * Doubles every forward slash, then every backslash. Example: a/b\c becomes a//b\\c. Because each
 * replacement only doubles its own character, unEscapeJSON can halve them back.
 */
public static String escapeJSON(String string_to_escape) {

    String escaped_String = StringUtils.replace(StringUtils.replace(string_to_escape, "/", "//"), "\\", "\\\\");

    return escaped_String;

}

/**
 * Reverses escapeJSON by collapsing doubled slashes and doubled backslashes, replacing
 * non-overlapping pairs from the left. Example: a//b\\c becomes a/b\c, and ////// becomes ///.
 */
public static String unEscapeJSON(String string_to_unEscape) {

    String unescaped_String = StringUtils.replace(StringUtils.replace(string_to_unEscape, "//", "/"), "\\\\", "\\");

    return unescaped_String;

}

/**
 * Opens a fresh socket per call, connects with a 10 second timeout, writes the message map as
 * UTF-8 JSON and closes the socket in finally. Only the raw JSON bytes are sent, with no length
 * prefix or delimiter. Nothing is read back. Failures are never rethrown: each handler switches on
 * the message's "command" value and broadcasts an Intent with action "error" carrying title,
 * message1 and message2 extras, and a command other than the listed ones sends no broadcast. Being
 * blocking network I/O, it must run off the main thread, where Android would otherwise throw
 * NetworkOnMainThreadException into the generic Exception handler.
 */
public static void SendResponse(String IP_address,int port,HashMap<String,Object> message,LocalBroadcastManager localBroadcastManager){

    String command = (String) message.get("command");

    Socket socket = new Socket();
    try{
    InetAddress destinationIpAddress = InetAddress.getByName(IP_address);
    SocketAddress remoteAddress = new InetSocketAddress(destinationIpAddress,port);
        // A connect that takes longer than 10000 ms throws SocketTimeoutException, handled further
        // down.
        socket.connect(remoteAddress,10000);

    DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());

    // Convert message to JSON String object
    JSONObject jsonObject = new JSONObject(message);

    // Get JSON String
    String json_String = jsonObject.toJSONString();

    // Convert JSON String to byte array
        byte[] json_bytes = json_String.getBytes("UTF-8");

    // Assign byte array a buffer
        byte[] json_buffer = json_bytes;

    // Write buffer to output stream.. 0 is the offset and array.length is the length of the byte array
        dataOutputStream.write(json_buffer, 0, json_buffer.length);

    // Flush all output buffers
        dataOutputStream.flush();

} catch (UnknownHostException e) {
        // The handlers are ordered from most to least specific: all five socket exceptions here
        // are IOException subclasses, so each must come before the IOException catch or Java
        // rejects the code as unreachable.
        e.printStackTrace();

    switch (command){

        case "Initiate_Connection":

            // Only the Initiate_Connection case, in this and every later handler, resets the
            // shared AndroidApplication.connecting flag; the other commands leave it unchanged.
            AndroidApplication.connecting = false;

            Intent message_intent = new Intent("error");

            Bundle bundle = new Bundle();

            bundle.putString("title", "Unable to connect!");

            bundle.putString("message1", "Error connecting!");

            bundle.putString("message2", "The device to connect may have closed the session or may not be on the same network.");

            message_intent.putExtras(bundle);

            localBroadcastManager.sendBroadcast(message_intent);

            break;

        case "Connection_Initiation_Response":

            Intent message_intent1 = new Intent("error");

            Bundle bundle1 = new Bundle();

            bundle1.putString("title", "Unable to connect to recipient!");

            bundle1.putString("message1", "Error connecting!");

            bundle1.putString("message2", "The recipient may have closed the session or may not be on the same network.");

            message_intent1.putExtras(bundle1);

            localBroadcastManager.sendBroadcast(message_intent1);

            break;

        case "Confirm_File":

            Intent message_intent2 = new Intent("error");

            Bundle bundle2 = new Bundle();

            bundle2.putString("title", "Error!");

            bundle2.putString("message1", "Error!");

            // For Confirm_File the body text is the exception's own message rather than fixed
            // text.
            bundle2.putString("message2", e.getMessage());

            message_intent2.putExtras(bundle2);

            localBroadcastManager.sendBroadcast(message_intent2);

            break;
    }

    } catch (NoRouteToHostException e){
            e.printStackTrace();

        // Raised when the host address is valid but unreachable; the texts match those of the
        // unknown-host case.
        switch (command){

            case "Initiate_Connection":

                AndroidApplication.connecting = false;

                Intent message_intent = new Intent("error");

                Bundle bundle = new Bundle();

                bundle.putString("title", "Unable to connect!");

                bundle.putString("message1", "Error connecting!");

                bundle.putString("message2", "The device to connect may have closed the session or may not be on the same network.");

                message_intent.putExtras(bundle);

                localBroadcastManager.sendBroadcast(message_intent);

                break;

            case "Connection_Initiation_Response":

                Intent message_intent1 = new Intent("error");

                Bundle bundle1 = new Bundle();

                bundle1.putString("title", "Unable to connect to recipient!");

                bundle1.putString("message1", "Error connecting!");

                bundle1.putString("message2", "The recipient may have closed the session or may not be on the same network.");

                message_intent1.putExtras(bundle1);

                localBroadcastManager.sendBroadcast(message_intent1);

                break;

            case "Confirm_File":

                Intent message_intent2 = new Intent("error");

                Bundle bundle2 = new Bundle();

                bundle2.putString("title", "Error!");

                bundle2.putString("message1", "Error!");

                bundle2.putString("message2", e.getMessage());

                message_intent2.putExtras(bundle2);

                localBroadcastManager.sendBroadcast(message_intent2);

                break;
        }


    } catch (ConnectException e) {
            e.printStackTrace();

        // ConnectException usually means nothing accepted the connection on that port, so the
        // texts ask the user to check the entered details.
        switch (command){

            case "Initiate_Connection":

                AndroidApplication.connecting = false;

                Intent message_intent = new Intent("error");

                Bundle bundle = new Bundle();

                bundle.putString("title", "Error connecting!");

                bundle.putString("message1", "Verify credentials and try again.");

                bundle.putString("message2", "The device to connect may have closed the session or may not be on the same network.\nVerify credentials and try again.");

                message_intent.putExtras(bundle);

                localBroadcastManager.sendBroadcast(message_intent);

                break;

            case "Connection_Initiation_Response":

                Intent message_intent1 = new Intent("error");

                Bundle bundle1 = new Bundle();

                bundle1.putString("title", "Error connecting!");

                bundle1.putString("message1", "Unable to connect to recipient.");

                bundle1.putString("message2", "The device to connect may have closed the session or may not be on the same network.\nVerify credentials and try again.");

                message_intent1.putExtras(bundle1);

                localBroadcastManager.sendBroadcast(message_intent1);

                break;

            case "Confirm_File":

                Intent message_intent2 = new Intent("error");

                Bundle bundle2 = new Bundle();

                bundle2.putString("title", "Error!");

                bundle2.putString("message1", "Error!");

                bundle2.putString("message2", e.getMessage());

                message_intent2.putExtras(bundle2);

                localBroadcastManager.sendBroadcast(message_intent2);

                break;
        }

    } catch (SocketTimeoutException e) {
            e.printStackTrace();

        // Reached from the 10 second connect timeout above.
        switch (command){

            case "Initiate_Connection":

                AndroidApplication.connecting = false;

                Intent message_intent = new Intent("error");

                Bundle bundle = new Bundle();

                bundle.putString("title", "Timeout problem!");

                bundle.putString("message1", "The attempt to connect has taken longer than expected.");

                bundle.putString("message2", "The attempt to connect has taken longer than expected.\nThe attempt to connect has taken longer than expected.");

                message_intent.putExtras(bundle);

                localBroadcastManager.sendBroadcast(message_intent);

            break;

            case "Connection_Initiation_Response":

                Intent message_intent1 = new Intent("error");

                Bundle bundle1 = new Bundle();

                bundle1.putString("title", "Timeout problem!");

                bundle1.putString("message1", "Please try again");

                bundle1.putString("message2", "The attempt to connect to recipient has taken longer than expected.");

                message_intent1.putExtras(bundle1);

                localBroadcastManager.sendBroadcast(message_intent1);

            break;

            case "Confirm_File":

                Intent message_intent2 = new Intent("error");

                Bundle bundle2 = new Bundle();

                bundle2.putString("title", "Error!");

                bundle2.putString("message1", "Error");

                bundle2.putString("message2", e.getMessage());

                message_intent2.putExtras(bundle2);

                localBroadcastManager.sendBroadcast(message_intent2);

            break;
        }

    } catch (IOException e) {
            e.printStackTrace();

        // Any other I/O failure, including errors while writing or flushing; the exception message
        // is appended to the fixed text.
        switch (command){

            case "Initiate_Connection":

                AndroidApplication.connecting = false;

                Intent message_intent = new Intent("error");

                Bundle bundle = new Bundle();

                bundle.putString("title", "Error connecting!");

                bundle.putString("message1", "Unable to connect to device");

                bundle.putString("message2", "Unable to connect to device\n" + e.getMessage());

                message_intent.putExtras(bundle);

                localBroadcastManager.sendBroadcast(message_intent);

            break;

            case "Connection_Initiation_Response":

                Intent message_intent1 = new Intent("error");

                Bundle bundle1 = new Bundle();

                bundle1.putString("title", "Error connecting!");

                bundle1.putString("message1", "Unable to connect to recipient");

                bundle1.putString("message2", "Unable to connect to recipient.\n" + e.getMessage());

                message_intent1.putExtras(bundle1);

                localBroadcastManager.sendBroadcast(message_intent1);

                break;

            case "Confirm_File":

                Intent message_intent2 = new Intent("error");

                Bundle bundle2 = new Bundle();

                bundle2.putString("title", "Error!");

                bundle2.putString("message1", "Error");

                bundle2.putString("message2", e.getMessage());

                message_intent2.putExtras(bundle2);

                localBroadcastManager.sendBroadcast(message_intent2);

                break;
        }


    } catch (IllegalArgumentException e) {
            e.printStackTrace();

        // InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535. Only
        // Initiate_Connection is reported here, so other commands fail silently in this case.
        switch (command){

            case "Initiate_Connection":

                AndroidApplication.connecting = false;

                Intent message_intent = new Intent("error");

                Bundle bundle = new Bundle();

                bundle.putString("title", "Port number!");

                bundle.putString("message1", "Unable to connect to device");

                bundle.putString("message2", "Ensure that you entered the correct port number");

                message_intent.putExtras(bundle);

                localBroadcastManager.sendBroadcast(message_intent);

            break;
        }

    } catch (Exception e) {
            e.printStackTrace();

        // Catches any remaining exception, including runtime errors, with the same three cases as
        // the IOException handler.
        switch (command){

            case "Initiate_Connection":

                AndroidApplication.connecting = false;

                Intent message_intent = new Intent("error");

                Bundle bundle = new Bundle();

                bundle.putString("title", "Error connecting!");

                bundle.putString("message1", "Unable to connect to device.");

                bundle.putString("message2", "Unable to connect to device.\n" + e.getMessage());

                message_intent.putExtras(bundle);

                localBroadcastManager.sendBroadcast(message_intent);

                break;

            case "Connection_Initiation_Response":

                Intent message_intent1 = new Intent("error");

                Bundle bundle1 = new Bundle();

                bundle1.putString("title", "Error connecting!");

                bundle1.putString("message1", "Unable to connect to recipient.");

                bundle1.putString("message2", "Unable to connect to recipient.\n" + e.getMessage());

                message_intent1.putExtras(bundle1);

                localBroadcastManager.sendBroadcast(message_intent1);

                break;

            case "Confirm_File":

                Intent message_intent2 = new Intent("error");

                Bundle bundle2 = new Bundle();

                bundle2.putString("title", "Error!");

                bundle2.putString("message1", "Error!");

                bundle2.putString("message2", e.getMessage());

                message_intent2.putExtras(bundle2);

                localBroadcastManager.sendBroadcast(message_intent2);

                break;
        }


    } finally {

        // Close the socket, also when connecting or writing failed
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}

/**
 * Returns the device's API level as an int, e.g. 23 on Android 6.0.
 */
public static int getSdkVersion(){

    return Build.VERSION.SDK_INT;

}

/**
 * This reads the MediaStore DATA column from the first row of the query, or gives null when the
 * query has no cursor or no row. The cursor is closed in the finally block even when a lookup throws.
 */
public static String getRealPathFromURI(Context context, Uri contentUri) {
    Cursor cursor = null;
    try {
        String[] proj = { MediaStore.Images.Media.DATA };
        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no DATA
        // column; the finally block still closes the cursor.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.getString(column_index);
    } finally {
        if (cursor != null) {
            cursor.close();
        }
    }
}

/**
 * Each line loses its terminator and is lowercased with the default locale before being stored, in
 * file order. An empty asset yields an empty list; a missing asset makes open throw an IOException
 * to the caller. The reader uses the platform default charset.
 */
public static ArrayList<String> linesFromAssetFile(Context context, String file_Name) throws IOException{

    ArrayList<String> content_lines = new ArrayList<String>();

    BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file_Name)));
    String buffer = reader.readLine();
    while (buffer != null) {
        content_lines.add(StringUtils.lowerCase(buffer));
        buffer = reader.readLine();
    }

    reader.close();

    return content_lines;
}

/**
 * Writable means only MEDIA_MOUNTED; a read-only mount returns false.
 */
public static boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
        return true;
    }
    return false;
}


/**
 * Unlike the writable check, a read-only mount also counts as readable.
 */
public static boolean isExternalStorageReadable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        return true;
    }
    return false;
}

/**
 * Reads the EXTERNAL_STORAGE environment variable and returns an empty string rather than null
 * when it is unset.
 */
public static String externalStoragePath(){

    String primary_sd = System.getenv("EXTERNAL_STORAGE");
    return primary_sd != null ? primary_sd : "";

}

/**
 * Returns null unless external storage is both readable and writable, which in practice means
 * MEDIA_MOUNTED. On success the path ends in a slash, e.g. root "/storage/emulated/0" gives
 * "/storage/emulated/0/Project Blu Downloads/". The directory itself is not created here.
 */
public static String defaultSaveDirectory(){

    String default_save_directory = null;

    if(isExternalStorageReadable() && isExternalStorageWritable()){

        String root = Environment.getExternalStorageDirectory()
                .toString();

        default_save_directory = root + "/Project Blu Downloads/";

    }

    return default_save_directory;

}

public static boolean isValidIP (String ip_address) {

    // Each of the four numbers is one of 0 to 255.
    Pattern ptn = Pattern.compile("^((25[0-5]|2[0-4]\\d|[01]?\\d{1,2})\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d{1,2})$");

    Matcher mtch = ptn.matcher(ip_address);

    return mtch.find();

}

/**
 * Builds, shows and returns an error-styled dialog. Title and message get font 2 through
 * CustomStringFont, and the single positive button has an empty listener, so clicking it only
 * dismisses the dialog. The button is styled in OnShowListener because it exists only once the
 * dialog is shown, and show() is called before the window background and the title and message
 * colors are set because those views are created on show.
 */
public static AlertDialog ErrorDialog(final Context context, String title, String message){

    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

    alertDialog.setTitle(CustomStringFont(context,title,2));

    alertDialog.setMessage(CustomStringFont(context,message,2));

    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {}});

    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {

        @Override

        public void onShow(DialogInterface arg0) {

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if(button != null){

                ChangeButtonViewFont(context,button,1);
                button.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

            }}});

    alertDialog.setCancelable(true);

    alertDialog.setCanceledOnTouchOutside(true);

    alertDialog.setIcon(R.mipmap.error);

    alertDialog.show();

    Drawable d = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_error));

    alertDialog.getWindow().setBackgroundDrawable(d);

    // The title and message TextViews are platform views, found by resolving their android:
    // resource names at runtime.
    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

    TextView tv = (TextView) alertDialog.findViewById(textViewId);

    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

    int messageId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);

    TextView messageView = (TextView)alertDialog.findViewById(messageId);

    messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_error));

    return alertDialog;

}

/**
 * Same steps as ErrorDialog, with a "Yes" button, the default primary and accent colors, and no
 * icon.
 */
public static AlertDialog InfoDialog(final Context context, String title, String message){

    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

    alertDialog.setTitle(CustomStringFont(context,title,2));

    alertDialog.setMessage(CustomStringFont(context,message,2));

    alertDialog.setButton( "Yes",new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {}});

    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {

        @Override

        public void onShow(DialogInterface arg0) {

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if(button != null){

                ChangeButtonViewFont(context,button,1);
                button.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

            }}});

    alertDialog.setCancelable(true);

    alertDialog.setCanceledOnTouchOutside(true);

    alertDialog.show();

    Drawable d = new ColorDrawable(context.getResources().getColor(R.color.colorAccent));

    alertDialog.getWindow().setBackgroundDrawable(d);

    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

    TextView tv = (TextView) alertDialog.findViewById(textViewId);

    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

    int messageId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);

    TextView messageView = (TextView)alertDialog.findViewById(messageId);

    messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

    return alertDialog;

}

/**
 * Same steps as ErrorDialog, with an "Ok" button, the _ok colors and the success icon.
 */
public static AlertDialog OkDialog(final Context context, String title, String message){

    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

    alertDialog.setTitle(CustomStringFont(context,title,2));

    alertDialog.setMessage(CustomStringFont(context,message,2));

    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {}});

    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {

        @Override

        public void onShow(DialogInterface arg0) {

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if(button != null){

                ChangeButtonViewFont(context,button,1);
                button.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));

            }}});

    alertDialog.setCancelable(true);

    alertDialog.setCanceledOnTouchOutside(true);

    alertDialog.setIcon(R.mipmap.success);

    alertDialog.show();

    Drawable d = new ColorDrawable(context.getResources().getColor(R.color.colorAccent_ok));

    alertDialog.getWindow().setBackgroundDrawable(d);

    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

    TextView tv = (TextView) alertDialog.findViewById(textViewId);

    tv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));

    int messageId = alertDialog.getContext().getResources().getIdentifier("android:id/message", null, null);

    TextView messageView = (TextView)alertDialog.findViewById(messageId);

    messageView.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_ok));

    return alertDialog;

}

/**
 * Builds the local target path for a file inside a shared folder: the unescaped destination
 * folder, then folder_Name, then the part of file_Path after folder_Path. The result must resolve
 * inside the destination folder or an IllegalArgumentException is thrown.
 */
public static String Path_Converter2(String operating_system_to_convert_from,String file_Path,String folder_Name,String folder_Path,String path_of_folder_to_paste_in){

    String path_to_paste_to;

    if(StringUtils.containsIgnoreCase(AndroidApplication.os_Name,"windows")) {

        // Current is Windows
        if(StringUtils.containsIgnoreCase(operating_system_to_convert_from,"windows")) {

            path_to_paste_to = unEscapeJSON(path_of_folder_to_paste_in);

        } else {

            path_to_paste_to = unEscapeJSON(path_of_folder_to_paste_in);

        }

    } else {

        // Current is Non-Windows

        if(StringUtils.containsIgnoreCase(operating_system_to_convert_from,"windows")) {


            path_to_paste_to = unEscapeJSON(path_of_folder_to_paste_in);

        } else {


            path_to_paste_to = unEscapeJSON(path_of_folder_to_paste_in);

        }

    }

    // The trailing separator is kept by normalize, so the later startsWith check cannot be passed
    // by a sibling folder that merely shares the prefix, e.g. "/sdcard/Blu2" against base
    // "/sdcard/Blu/".
    String base_folder = FilenameUtils.normalize(FilenameUtils.separatorsToSystem(path_to_paste_to + File.separator));

    // Example: destination "/sdcard/Blu", folder_Name "Docs", folder_Path "C:\Share\Docs",
    // file_Path "C:\Share\Docs\a\b.txt" gives "/sdcard/Blu/Docs\a\b.txt", which separatorsToSystem
    // turns into "/sdcard/Blu/Docs/a/b.txt" on Android. If folder_Path does not occur in
    // file_Path, substringAfter yields "" and only the folder itself is targeted.
    path_to_paste_to = FilenameUtils.separatorsToSystem(path_to_paste_to + File.separator + folder_Name + StringUtils.substringAfter(unEscapeJSON(file_Path),unEscapeJSON(folder_Path)));

    // normalize collapses "." and ".." segments and returns null when ".." would climb above the
    // root.
    String resolved_path = FilenameUtils.normalize(path_to_paste_to);

    // A folder_Name or file suffix containing "../" that resolves outside the base, e.g. to
    // "/sdcard/x", fails this check. The normalized path is used only for the check; the value
    // returned is the un-normalized path.
    if (base_folder == null || resolved_path == null || !resolved_path.startsWith(base_folder)) {
        throw new IllegalArgumentException("Path is outside of the destination folder: " + path_to_paste_to);
    }

    return path_to_paste_to;

}

/**
 * True from API 23 onward, since LOLLIPOP_MR1 is API 22 and runtime permission requests exist only
 * from API 23.
 */
public static boolean shouldAskPermission(){

    return(android.os.Build.VERSION.SDK_INT> android.os.Build.VERSION_CODES.LOLLIPOP_MR1);

}

/**
 * Keeps the input order and any duplicates, and returns an empty array when every permission is
 * already granted, so callers can test length before requesting.
 */
public static String[] permissionsNotGranted(Context context, String[] wanted_permissions){

    ArrayList<String> permissions_to_request_for = new ArrayList<>();

    for(String permission_name : wanted_permissions){

        int permission = ActivityCompat.checkSelfPermission(context, permission_name);

        if(permission != PackageManager.PERMISSION_GRANTED){

            permissions_to_request_for.add(permission_name);

        }

    }

    // Convert an array list to a string array
    String[] permissions = permissions_to_request_for.toArray(new String[permissions_to_request_for.size()]);

    return permissions;

}

public static void screen_dimensions_in_dp(Context context){

    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    windowmanager.getDefaultDisplay().getMetrics(metrics);
    // dp is pixels divided by density, rounded; e.g. 1080 by 2340 px at density 3.0 gives 360 by
    // 780 dp. The results are written to AndroidApplication's static fields, so this must run
    // before code that reads them.
    AndroidApplication.screen_height_in_dp = Math.round(metrics.heightPixels / metrics.density);
    AndroidApplication.screen_width_in_dp  = Math.round(metrics.widthPixels / metrics.density);
    AndroidApplication.scale = context.getResources().getDisplayMetrics().density;

}

public static boolean Wi_Fi_Is_On(Context context){

    // Depends on NetworkUtil returning exactly "Wifi enabled"; any other status string, including
    // mobile data, gives false.
    return NetworkUtil.getConnectivityStatusString(context).equals("Wifi enabled");

}

public static boolean Data_Is_On(Context context){

    // Depends on NetworkUtil returning exactly "Mobile data enabled"; any other string gives
    // false.
    return NetworkUtil.getConnectivityStatusString(context).equals("Mobile data enabled");

}

}
