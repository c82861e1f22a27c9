package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Part of the small stand-in for Fast Android Networking (com.androidnetworking), which no registry
 * serves: the callback of getAsString, called on the main thread.
 */
public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
