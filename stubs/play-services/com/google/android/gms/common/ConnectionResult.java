/*
 * Stand-in for Google Play Services' ConnectionResult (a device service, not served by the
 * registries reachable here): the result codes CloseTicketActivity compares.
 */
package com.google.android.gms.common;

/**
 * Only two of the library's many result codes exist in this stub, with the library's values.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
