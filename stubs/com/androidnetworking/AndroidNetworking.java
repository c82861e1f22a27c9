package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

/**
 * A small stand-in for Fast Android Networking (com.androidnetworking), which no registry serves,
 * written from this app's calls: initialize(Context) and get(url).setPriority(..).build()
 * .getAsString(listener), a plain HTTP GET.
 */
public class AndroidNetworking {

    /**
     * Nothing to set up: every request opens its own HttpURLConnection.
     */
    public static void initialize(Context context) {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
