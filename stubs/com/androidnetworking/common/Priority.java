package com.androidnetworking.common;

/**
 * Part of the small stand-in for Fast Android Networking (com.androidnetworking), which no registry
 * serves: the one request priority this app names. Requests run at once whatever it is.
 */
public enum Priority {
    IMMEDIATE
}
