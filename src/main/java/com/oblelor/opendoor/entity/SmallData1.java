/*
 * Holds the same post model as SmallData, parsed from a response whose top-level array is keyed
 * "data" rather than "datas". toParseList creates a new SmallData1 for each element and fills its
 * scalar fields, a PraiseData list and a PinLun list from nested arrays. The result list is kept
 * in smallDataList on the receiver.
 */
package com.oblelor.opendoor.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SmallData1 {
    String time;
    String uicon;
    private String uname;
    String ylcontent;
    int ylId;
    /**
     * This stays null until a parsed entry has at least one comment, and getcommect returns it as
     * is.
     */
    private List<PinLun> comment;

    /**
     * This is null unless the entry's praise array has items; it is never an empty list.
     */
    private List<PraiseData> praise;
    /**
     * Holds the raw images string from the response; it is not split here.
     */
    String ylimages;

    private JSONObject parseObject;

    public List<PinLun> getcommect() {
        return comment;
    }

    public void setComment(List<PinLun> comment) {
        this.comment = comment;
    }

    private PinLun pinLun;


    /**
     * Each non-empty parse assigns a new list, so lists returned earlier stay unchanged by later
     * calls.
     */
    private ArrayList<SmallData1> smallDataList;

    private SmallData smallData;
    private JSONArray jsonArray;


    public void setPraise(List<PraiseData> praise) {
        this.praise = praise;
    }

    public List<PraiseData> getPraise() {
        return praise;
    }
    public String getuicon() {
        return uicon;
    }

    public void setuicon(String uicon) {
        this.uicon = uicon;
    }

    public String getuname() {
        return uname;
    }

    public void setuname(String uname) {
        this.uname = uname;
    }

    public String gettime() {
        return time;
    }

    public void settime(String time) {
        this.time = time;
    }

    public int getylId() {
        return ylId;
    }

    public void setylId(int ylId) {
        this.ylId = ylId;
    }

    public String getylcontent() {
        return ylcontent;
    }

    public void setylcontent(String ylcontent) {
        this.ylcontent = ylcontent;
    }

    public String getylimages() {
        return ylimages;
    }

    public void setylimages(String ylimages) {
        this.ylimages = ylimages;
    }
    /**
     * Fills a fresh list from "data"; on an empty array it returns the earlier list or null. A
     * parse error goes to the caller.
     */
    public ArrayList<SmallData1> toParseList(String jsonStr) throws JSONException {
        try {
            org.json.JSONObject bigJSON = new org.json.JSONObject(jsonStr);
            JSONArray jsonArray = bigJSON.getJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                smallDataList = new ArrayList<SmallData1>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    // Each entry is built fresh, so nothing is shared with the receiver.
                    SmallData1 smallData = new SmallData1();
                    org.json.JSONObject smallJSON = jsonArray.getJSONObject(i);
                    // All six scalar keys are required, since getString and getInt throw when one
                    // is absent. For example, an entry with "ylId":7,
                    // "praise":[{"puser_name":"p"}] and "comment":[] gives ylId 7, a one-item
                    // praise list and a null comment list.
                    smallData.time = smallJSON.getString("time");
                    smallData.uicon = smallJSON.getString("uicon");
                    smallData.ylimages = smallJSON.getString("ylimages");
                    smallData.ylId = smallJSON.getInt("ylId");
                    smallData.uname = smallJSON.getString("uname");
                    smallData.ylcontent = smallJSON.getString("ylcontent");


                    // Each entry must have "praise" and "comment" arrays; a missing one stops
                    // parsing and reaches the caller.
                    JSONArray praiseArray = smallJSON.getJSONArray("praise");
                    ArrayList<PraiseData> praise = new ArrayList<PraiseData>();
                    if (praiseArray != null && praiseArray.length() > 0) {

                        for (int j = 0; j < praiseArray.length(); j++) {
                            PraiseData praiseData = new PraiseData();
                            org.json.JSONObject praiseObject = praiseArray.getJSONObject(j);
                            // Only "puser_name" is taken from each praise object, and it is stored
                            // through setcuser_name.
                            praiseData.setcuser_name(praiseObject.getString("puser_name"));
                            praise.add(praiseData);
                        }

                        smallData.setPraise(praise);
                    }

                    JSONArray commentJSON = smallJSON.getJSONArray("comment");
                    ArrayList<PinLun> pinluns = new ArrayList<PinLun>();
                    if (commentJSON != null && commentJSON.length() > 0) {

                        for (int j = 0; j < commentJSON.length(); j++) {
                            PinLun pinLun = new PinLun();
                            org.json.JSONObject pinlunJSON = commentJSON.getJSONObject(j);
                            // Every comment object must hold both "cuser_name" and
                            // "comment_content".
                            pinLun.setcuser_name(pinlunJSON.getString("cuser_name"));
                            pinLun.setment_content(pinlunJSON.getString("comment_content"));
                            pinluns.add(pinLun);
                        }
                        smallData.setComment(pinluns);

                    }
                    smallDataList.add(smallData);

                }
            }
        } catch (JSONException e) {
            // The caller reports the failed request instead of a partly filled list.
            throw e;

        }
        return smallDataList;
    }

    public class Praise {

    }
    public class Comment {

    }


}
