/*
 * Holds a device number and its authorization flag as strings with accessors; the fields match
 * AuthDetail's but are public here.
 */
package com.oblelor.opendoor.entity;

public class DeviceDetail {

    public String device_num;
    public String is_authorization;


    public String getDevice_num() {
        return device_num;
    }

    public void setDevice_num(String device_num) {
        this.device_num = device_num;
    }

    public String getIs_authorization() {
        return is_authorization;
    }

    public void setIs_authorization(String is_authorization) {
        this.is_authorization = is_authorization;
    }
}
