package com.oblelor.opendoor.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Receives location fixes, provider status changes and GPS on/off changes.
 */
public interface GPSLocationListener {


    /**
     *获取系统返回的Location
     * @param location
     */
    public void UpdateLocation(Location location);

    /**
     * 获取状态变化
     * @param provider
     * @param status
     * @param extras
     */
    public void UpdateStatus(String provider, int status, Bundle extras);



    /**
     * GPS开关状态
     * @param status
     */
    public void UpdateGPSProviderStatus(int status);
}
