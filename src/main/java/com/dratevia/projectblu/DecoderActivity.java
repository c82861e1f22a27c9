/*
 * Full-screen portrait activity that scans QR codes with the back camera and hands the first valid
 * result to the rest of the app. Each decoded text is parsed as a JSON object whose ipAddress and
 * listening_Port entries must both be present and non-empty. The pair then goes out in a local
 * "qr_code_results" broadcast and the activity finishes. onResume and onPause start and stop the
 * camera, so it runs only while the activity is in the foreground.
 */
package com.dratevia.projectblu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DecoderActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener{
    private QRCodeReaderView qrCodeReaderView;
    Context context;
    /**
     * True until the first valid scan is broadcast, then false, so reads arriving before finish
     * takes effect send nothing.
     */
    boolean send=true;
    LocalBroadcastManager localBroadcastManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_decoder);

        context=this;

        localBroadcastManager= LocalBroadcastManager.getInstance(context);

        qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setOnQRCodeReadListener(this);

        // Enable decoding
        qrCodeReaderView.setQRDecodingEnabled(true);

        // Autofocus interval in milliseconds
        qrCodeReaderView.setAutofocusInterval(2000L);

        // Enable the torch
        qrCodeReaderView.setTorchEnabled(true);

        // Use the back camera for the preview
        qrCodeReaderView.setBackCamera();
    }



    /**
     * Called by the reader view for each decoded code. Invalid JSON is only logged, and a parsed
     * value that is not an object throws ClassCastException, which the outer handler catches.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        try{
            JSONParser parser=new JSONParser();
            JSONObject jsonObject=null;
            String server_Ip_Address="",server_Port="";

            try {
                Object object=parser.parse(text);
                jsonObject = (JSONObject) object;
                server_Ip_Address=(String)jsonObject.get("ipAddress");
                server_Port=""+(Long)jsonObject.get("listening_Port");

                // On rejection the scanner keeps running, so the next read can try again.
                if(server_Ip_Address==null || server_Port==null || StringUtils.containsIgnoreCase(server_Ip_Address,"null") ||
                        StringUtils.isEmpty(server_Ip_Address.trim()) ||
                        StringUtils.containsIgnoreCase(server_Port,"null") || StringUtils.isEmpty(server_Port.trim())){
                    return;
                }

                Intent intent=new Intent("qr_code_results");
                Bundle b=new Bundle();
                b.putString("server_Ip_Address",server_Ip_Address);
                b.putString("server_Port",server_Port);
                intent.putExtras(b);

                // Only the first valid scan is broadcast
                if(send){
                    localBroadcastManager.sendBroadcast(intent);
                }
                send=false;
                finish();
            }
            catch (ParseException ex){
                ex.printStackTrace();
            }

            // jsonObject is null here only after a ParseException, since every other path has
            // already returned or finished.
            if(jsonObject==null){
                System.err.println("jsonObject null!");
                return;
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrCodeReaderView.stopCamera();
    }
}
