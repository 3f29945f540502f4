/*
 * Holds a logged-in user's profile: names, phone, images, community, floor, unit, device fields
 * and several int states. One parser binds a login response straight to a new UserInfo; the other
 * does the same and then reads the device_list array, saving its device numbers and authorization
 * flags to the "device" preferences file. The collected lists are fields of the instance the
 * parser runs on, while the returned profile is a separate object.
 */
package com.oblelor.opendoor.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    public String device_list;
    public String community_name;
    public String name;
    public String phone;
    public String yl_bg_image;
    public String yl_icon;
    public String community;
    public String equipment;
    public String floor;
    public String unit;
    public String yl_name;
    public String yl_num;
    public String main_equips;
    public String car_equipment;
    public int eq_state;
    public int userid;
    public int user_state;
    public int car_state;
    /**
     * Set only by the three-argument parser, where it opens the preferences.
     */
    private Context context;

    /**
     * Gets device_num values in array order while qxlist gets the matching is_authorization
     * values, so equal indexes describe the same device.
     */
    List<String> devicelist=new ArrayList<>();
    List<String> qxlist=new ArrayList<>();

    public String getDevice_list() {
        return device_list;
    }

    public void setDevice_list(String device_list) {
        this.device_list = device_list;
    }

    public String getCommunity_name() {
        return community_name;
    }

    public void setCommunity_name(String community_name) {
        this.community_name = community_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getYl_bg_image() {
        return yl_bg_image;
    }

    public void setYl_bg_image(String yl_bg_image) {
        this.yl_bg_image = yl_bg_image;
    }

    public String getYl_icon() {
        return yl_icon;
    }

    public void setYl_icon(String yl_icon) {
        this.yl_icon = yl_icon;
    }

    public String getCommunity() {
        return community;
    }

    public String getEquipment() {
        return equipment;
    }

    public String getFloor() {
        return floor;
    }

    public String getUnit() {
        return unit;
    }

    public String getYl_name() {
        return yl_name;
    }

    public String getYl_num() {
        return yl_num;
    }

    public String getMain_equips() {
        return main_equips;
    }

    public String getCar_equipment() {
        return car_equipment;
    }

    public int getEq_state() {
        return eq_state;
    }

    public int getUserid() {
        return userid;
    }

    public int getUser_state() {
        return user_state;
    }

    public int getCar_state() {
        return car_state;
    }

    /** 绑定登录返回的用户信息 */
    public UserInfo toParseObject(String jsonStr) {
        // Returns a fresh object bound by fastjson and leaves this instance unchanged.
        return JSON.parseObject(jsonStr, UserInfo.class);
    }




    public UserInfo toParseObject(String jsonStr, Context context, String filename) {
        this.context=context;
        UserInfo allInfos = null;
        try {
            // If the text is not JSON this throws before binding, and the method returns null.
            JSONObject object = new JSONObject(jsonStr);
            allInfos = JSON.parseObject(object.toString(),UserInfo.class);
            // A missing "device_list" array or flag throws and ends the device lists; the profile
            // already bound is still returned.
            JSONArray jsonArray=object.getJSONArray("device_list");
            if(jsonArray.length()>0 && jsonArray !=null) {
                for (int i = 0; i <jsonArray.length(); i++) {
                    // Each element's JSON text overwrites this instance's device_list field, so
                    // after the loop it holds the last element; the returned object is not
                    // touched.
                    device_list=jsonArray.get(i).toString();
                    JSONObject js_dev=new JSONObject(device_list);
                     // A missing key throws here, leaving the lists partly filled and nothing
                     // written to preferences.
                     String device_num=js_dev.getString("device_num");
                     String is_authorization=js_dev.getString("is_authorization");
                    // The lists are not cleared in this method, so a second call on the same
                    // instance appends after the first call's entries.
                    devicelist.add(device_num);
                    qxlist.add(is_authorization);
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "device", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // ArrayList.toString gives bracketed, comma-separated text: devices a1 and b2 with
                // flags 1 and 0 are stored as "[a1, b2]" under device and "[1, 0]" under qx.
                editor.putString("device", devicelist.toString());
                editor.putString("qx", qxlist.toString());
                editor.commit();

            }

            
              
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allInfos;
    }
}
