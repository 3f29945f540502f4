/*
 * Holds one address entry as strings: community name plus floor, room, storey and unit numbers.
 * The fields are public and also have accessors, so either can be used; CommunityItem keeps a list
 * of these in user_device.
 */
package com.oblelor.opendoor.entity;

public class CommunityDetail {


    public String community_name;
    public String floor_num;
    public String room_num;
    public String storey_num;
    public String unit_num;


    public String getCommunity_name() {
        return community_name;
    }

    public void setCommunity_name(String community_name) {
        this.community_name = community_name;
    }

    public String getRoom_num() {
        return room_num;
    }

    public void setRoom_num(String room_num) {
        this.room_num = room_num;
    }

    public String getStorey_num() {
        return storey_num;
    }

    public String getUnit_num() {
        return unit_num;
    }

    public void setUnit_num(String unit_num) {
        this.unit_num = unit_num;
    }

    public void setStorey_num(String storey_num) {
        this.storey_num = storey_num;
    }

    public String getFloor_num() {
        return floor_num;
    }

    public void setFloor_num(String floor_num) {
        this.floor_num = floor_num;
    }
}
