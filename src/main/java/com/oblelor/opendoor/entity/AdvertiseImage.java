/*
 * Holds one advertisement entry (type, banner, link, creation time and start image, all strings)
 * and turns a JSON response into a list of such entries.
 */
package com.oblelor.opendoor.entity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiseImage {

    String ad_type;
    String banner;
    String curl;
    String create_time;
    String startimgae;
    public String getStartimgae() {
        return startimgae;
    }

    public void setStartimgae(String startimgae) {
        this.startimgae = startimgae;
    }

    public String getAd_type() {
        return ad_type;
    }

    public void setAd_type(String ad_type) {
        this.ad_type = ad_type;
    }

    public String getBanner() {
        return banner;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getCurl() {
        return curl;
    }

    public void setCurl(String curl) {
        this.curl = curl;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    /**
     * 将Json字符串解析成List<AdvertiseImage>
     *
     * @param jsonStr
     * @return
     */
    public List<AdvertiseImage> toParseList(String jsonStr) {
        List<AdvertiseImage> collections = new ArrayList<AdvertiseImage>();
        try {
            // The text is parsed, its "data" array taken, and each element bound by fastjson to a
            // new AdvertiseImage by matching keys to property names; for
            // {"data":[{"banner":"a"},{"banner":"b"}]} the result holds two entries with banners a
            // and b. The method reads no fields, so any instance can run it.
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray collecsArrays = jsonObj.getJSONArray("data");
            //进行判断
            if (collecsArrays != null && !collecsArrays.equals("") && !collecsArrays.equals("null") && collecsArrays.length() > 0) {
                for (int i = 0; i < collecsArrays.length(); i++) {
                    JSONObject jsonObject = collecsArrays.getJSONObject(i);
                    collections.add(JSON.parseObject(jsonObject.toString(), AdvertiseImage.class));
                }
            }
        } catch (JSONException e) {
            // Text that is not JSON, or that lacks a "data" array, gives null instead of an empty
            // list, while an empty array gives an empty list, so callers must handle both.
            collections = null;
        }
        return collections;
    }


   }
