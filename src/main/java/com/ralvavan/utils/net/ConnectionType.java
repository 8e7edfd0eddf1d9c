/*
 * Kinds of connected network that NetworkUtils sorts device networks into.
 */
package com.ralvavan.utils.net;

public enum ConnectionType {
    WIFI, MOBILE, ETHERNET, WIMAX
}
