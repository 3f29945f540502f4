/*
 * Integer codes 0 to 4 for GPS provider states, kept as plain int constants rather than an enum.
 */
package com.oblelor.opendoor.location;

/**
 * gps provider状态常量
 *
 */

public  class GPSProviderStatus {

    public static final int GPS_ENABLED = 0;

    public static final int GPS_DISABLED = 1;

    public static final int GPS_OUT_OF_SERVICE = 2;

    public static final int GPS_TEMPORARILY_UNAVAILABLE = 3;

    public static final int GPS_AVAILABLE = 4;

}
