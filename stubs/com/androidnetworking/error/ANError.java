package com.androidnetworking.error;

/**
 * Part of the small stand-in for Fast Android Networking (com.androidnetworking), which no registry
 * serves: the failure a request reports. The app reads only getMessage().
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }
}
