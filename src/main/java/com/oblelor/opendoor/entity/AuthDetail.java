/*
 * Holds one device number and its authorization flag, both as strings, with a getter and setter
 * for each.
 */
package com.oblelor.opendoor.entity;

public class AuthDetail {

    String device_num;
    String is_authorization;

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
