/*
 * Follows the QR path into the receive form. A click on the scan icon asks for CAMERA with request
 * code 200. A denial shows a dialog, while a grant starts DecoderActivity. The test builds
 * DecoderActivity from that started intent and feeds texts straight to onQRCodeRead. Texts that
 * are not JSON or lack a field are dropped, while a complete code is broadcast once on the local
 * "qr_code_results" action, finishes the decoder, fills both fields and sends Initiate_Connection
 * to a ReceiveConnectTest.Sender. Sender also supplies the tab setup and teardown.
 */
package com.dratevia.projectblu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.dratevia.projectblu.ReceiveConnectTest.Sender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The QR icon asks for the camera, and a code read fills the fields and connects. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveScanTest {

    private ActivityController<MainActivity> controller;

    @After
    public void leaveReceiveTab() {
        Sender.leave(controller);
    }

    @Test
    public void aScannedCodeIsBroadcastOnceFillsTheFieldsAndConnects() throws Exception {
        controller = Sender.receiveTab();
        MainActivity activity = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver count, since a captured local must be
        // effectively final.
        int[] broadcasts = {0};
        // Counts every local broadcast of "qr_code_results", so any duplicate delivery shows in
        // the count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("qr_code_results"));

        activity.findViewById(R.id.scan_qr_code).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The shadow records the permission request but does not answer it, so the test delivers
        // the results itself. A denial first, then a grant.
        activity.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission needed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The permission is granted in the shadow application before the granted result is
        // delivered.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(DecoderActivity.class.getName(), scanner.getComponent().getClassName());

        // Declares a camera feature before the scanner activity is set up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class, scanner).setup().get();
        try (Sender sender = new Sender()) {
            // None of these three is complete: one is not JSON, one lacks listening_Port and one
            // lacks ipAddress.
            for (String text : new String[]{"not json", "{\"ipAddress\":\"127.0.0.1\"}", "{\"listening_Port\":" + sender.port() + "}"}) {
                decoder.onQRCodeRead(text, null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A rejected text sends no broadcast, leaves the decoder open and leaves the address
            // field empty.
            assertEquals(0, broadcasts[0]);
            assertFalse(decoder.isFinishing());
            assertEquals("", ((EditText) activity.findViewById(R.id.editText)).getText().toString());

            String code = "{\"ipAddress\":\"127.0.0.1\",\"listening_Port\":" + sender.port() + "}";
            // The same code read twice in a row still gives one broadcast, as the count of 1 below
            // shows.
            decoder.onQRCodeRead(code, null);
            decoder.onQRCodeRead(code, null);
            shadowOf(Looper.getMainLooper()).idle();

            // Blocks until the app, having filled the form, connects to the Sender.
            assertEquals("Initiate_Connection", sender.read().get("command"));
            assertEquals(1, broadcasts[0]);
            assertTrue(decoder.isFinishing());
            assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
            assertEquals("" + sender.port(), ((EditText) activity.findViewById(R.id.editText2)).getText().toString());
        }
    }
}
