/*
 * Holds the name of a user who gave a praise, and builds a list of such entries from a JSON
 * response's "datas" array. The list holds new objects; the receiver only serves to call
 * toParseList. SmallData and SmallData1 also fill instances through setcuser_name.
 */
package com.oblelor.opendoor.entity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 点赞实体
 */
public class PraiseData {
    String puser_name;

    public String getpuser_name() {
        return puser_name;
    }

    /**
     * Sets puser_name. The nested parsers in SmallData and SmallData1 call this with each praise's
     * "puser_name" value.
     */
    public void setcuser_name(String puser_name) {
        this.puser_name = puser_name;
    }

    /**
     * Each element is reparsed by fastjson from its text, and only "puser_name" is copied; other
     * keys are dropped. An empty "datas" gives an empty list. On a JSONException the stack trace
     * is printed and the method returns null.
     */
    public List<PraiseData> toParseList(String jsonStr) {
        List<PraiseData> praises = new ArrayList<PraiseData>();
        try {
            JSONObject object = new JSONObject(jsonStr);
            // Prints the full input to standard output, and inside the loop prints the array
            // length once per element.
            System.out.println("所有评论的内容"+jsonStr);
            JSONArray praiseArrays = object.getJSONArray("datas");
            if (praiseArrays != null && !praiseArrays.equals("")
                    && !praiseArrays.equals("null") && praiseArrays.length() > 0) {
                for (int i = 0; i < praiseArrays.length(); i++) {
                    System.out.println("点赞array的长度" + praiseArrays.length());
                    JSONObject jsonObject = praiseArrays.getJSONObject(i);
                    com.alibaba.fastjson.JSONObject parseObject = JSON.parseObject(jsonObject.toString());
                    PraiseData praiseData = new PraiseData();
                    praiseData.puser_name = parseObject.getString("puser_name");
                    praises.add(praiseData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                throw e;
            } catch (JSONException e1) {
                return null;
            }
        }
        return praises;
    }
}
