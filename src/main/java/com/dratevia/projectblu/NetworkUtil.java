package com.dratevia.projectblu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * "Wifi enabled", "Mobile data enabled" or "Not connected to Internet", from the active network.
     * MyMethods.Wi_Fi_Is_On and Data_Is_On compare with the first two texts exactly.
     */
    public static String getConnectivityStatusString(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        String status = "Not connected to Internet";

        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                status = "Wifi enabled";
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                status = "Mobile data enabled";
        }

        return status;
    }
}
