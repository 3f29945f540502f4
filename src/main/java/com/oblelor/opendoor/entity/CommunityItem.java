/*
 * Pairs a user_device list of address entries with an auth list of device authorizations.
 */
package com.oblelor.opendoor.entity;

import java.util.List;

public class CommunityItem {
    public List<CommunityDetail> user_device;



    public List<AuthDetail> auth;
}
