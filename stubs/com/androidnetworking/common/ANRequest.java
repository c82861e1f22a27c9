/*
 * Each getAsString call starts a new thread for one GET, with 10-second connect and read timeouts,
 * so no request waits in a queue.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Part of the small stand-in for Fast Android Networking (com.androidnetworking), which no registry
 * serves, written from this app's calls. getAsString does an HTTP GET with HttpURLConnection on a
 * background thread and calls the listener back on the main thread: onResponse with the body
 * (UTF-8) on a 2xx status, otherwise onError with an ANError.
 */
public class ANRequest {

    String url;

    ANRequest(String url) {
        this.url = url;
    }

    public void getAsString(final StringRequestListener stringRequestListener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                String response = null;
                ANError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1)
                            body.write(buffer, 0, read);
                        inputStream.close();
                        response = body.toString("UTF-8");
                    } else {
                        error = new ANError("HTTP status " + status + " from " + url);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    error = new ANError(e.toString());
                }

                final String final_Response = response;
                final ANError final_Error = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (final_Error == null)
                            stringRequestListener.onResponse(final_Response);
                        else
                            stringRequestListener.onError(final_Error);
                    }
                });
            }
        }.start();
    }

    public static class GetRequestBuilder {

        String url;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        /**
         * The priority is ignored in this stub, unlike the library, which uses it to order pending
         * requests.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url);
        }
    }
}
