/*
 * Asks the system connectivity service for all the networks it knows and collects the kinds of the
 * connected ones into a set of ConnectionType values. Several platform types fold into one value,
 * and other types are left out.
 */
package com.ralvavan.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.EnumSet;

public class NetworkUtils {

    /**
     * Returns the types of the currently connected networks, as a new mutable set (empty when
     * there is none).
     */
    public static EnumSet<ConnectionType> getAvailableConnection(Context context) {
        EnumSet<ConnectionType> result = EnumSet.noneOf(ConnectionType.class);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no network list, the empty set is returned.
        if (cm == null) {
            return result;
        }
        Network[] networks = cm.getAllNetworks();
        if (networks == null) {
            return result;
        }
        for (Network network : networks) {
            NetworkInfo info = cm.getNetworkInfo(network);
            // Networks with missing info or not connected add nothing. Two connected networks of
            // one kind add it once, since the set holds no duplicates.
            if (info == null || !info.isConnected()) {
                continue;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    result.add(ConnectionType.WIFI);
                    break;
                // Every mobile subtype listed here counts as MOBILE.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    result.add(ConnectionType.MOBILE);
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    result.add(ConnectionType.ETHERNET);
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    result.add(ConnectionType.WIMAX);
                    break;
                default:
                    break;
            }
        }
        return result;
    }
}
