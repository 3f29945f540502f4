/*
 * Represents one post: time, author icon and name, text, numeric id, an images string, and lists
 * of praises and comments. toParseList reads a response with org.json and builds a new SmallData
 * for each element of "datas", with PraiseData and PinLun lists taken from nested arrays.
 * YouLinCircle builds these objects through fastjson instead, from its "youlin" arrays.
 */
package com.oblelor.opendoor.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmallData {
    String time;
    String uicon;
    String uname;
    String ylcontent;
    int ylId;

    /**
     * This stays null unless a parsed entry has at least one comment, so getcommect can return
     * null and callers must check before iterating.
     */
    private List<PinLun> comment;

    /**
     * Like comment, this stays null when the entry's praise array is empty, rather than holding an
     * empty list.
     */
    private List<PraiseData> praise;
    /**
     * Kept as the raw string from the response; it is not split into separate images here.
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
     * Each non-empty parse assigns a fresh list, so lists returned earlier are not changed by
     * later calls.
     */
    private ArrayList<SmallData> smallDataList;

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
     * Parses the "datas" array into new objects; the result list is stored on this instance and
     * reused as the return value. A parse error goes to the caller.
     */
    public ArrayList<SmallData> toParseList(String jsonStr) throws JSONException {
        try {
            JSONObject bigJSON = new JSONObject(jsonStr);
            JSONArray jsonArray = bigJSON.getJSONArray("datas");
            // An empty "datas" skips all work and returns smallDataList as it stands, which is
            // null if no earlier call filled it.
            if (jsonArray != null && jsonArray.length() > 0) {
                smallDataList = new ArrayList<SmallData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                // A new object is made for each entry, so parsed posts share no state with the
                // receiver or with each other.
                SmallData smallData = new SmallData();
                JSONObject smallJSON = jsonArray.getJSONObject(i);

                    // All six scalar keys are required, because getString and getInt throw when a
                    // key is absent. For example, an entry with "ylId":5, "praise":[] and
                    // "comment":[{"cuser_name":"a","comment_content":"b"}] gives ylId 5, a null
                    // praise and a one-item comment list.
                    smallData.time = smallJSON.getString("time");
                    smallData.uicon = smallJSON.getString("uicon");
                    smallData.ylimages = smallJSON.getString("ylimages");
                    smallData.ylId = smallJSON.getInt("ylId");
                    smallData.uname = smallJSON.getString("uname");
                    smallData.ylcontent = smallJSON.getString("ylcontent");


                    // A missing "praise" or "comment" key in any entry throws, which ends parsing
                    // and reaches the caller.
                    JSONArray praiseArray = smallJSON.getJSONArray("praise");
                    ArrayList<PraiseData> praise = new ArrayList<PraiseData>();
                    if (praiseArray != null && praiseArray.length() > 0) {

                        for (int j = 0; j < praiseArray.length(); j++) {
                            PraiseData praiseData = new PraiseData();
                            JSONObject praiseObject = praiseArray.getJSONObject(j);
                            // Only "puser_name" is read from each praise object, and it must be
                            // present.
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
                            JSONObject pinlunJSON = commentJSON.getJSONObject(j);
                            // Every comment object must carry both "cuser_name" and
                            // "comment_content", which are copied into PinLun through its setters.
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
