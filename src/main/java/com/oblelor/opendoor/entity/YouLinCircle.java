/*
 * Groups a user's name and icon with that user's posts, and parses the "data" array of a JSON
 * response into such groups. fastjson maps each element into a YouLinCircle. When the element has
 * a "youlin" array, that array is mapped into SmallData objects and set as the group's posts.
 */
package com.oblelor.opendoor.entity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouLinCircle {
	String username;
	String uicon;
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUicon() {
		return uicon;
	}
	public void setUicon(String uicon) {
		this.uicon = uicon;
	}
	/**
	 * This starts as an empty list, and toParseList replaces it only for entries that have
	 * "youlin".
	 */
	List<SmallData> smallDatas = new ArrayList<SmallData>();

	public List<SmallData> getSmallDatas() {
		return smallDatas;
	}

	public void setSmallDatas(List<SmallData> smallDatas) {
		this.smallDatas = smallDatas;
	}
	/**
	 * An empty "data" array gives an empty list. Any JSONException, including a "youlin" value
	 * that is not an array, makes the whole call return null.
	 */
	public List<YouLinCircle> toParseList(String jsonStr){
		List<YouLinCircle> circles = new ArrayList<YouLinCircle>();
		try {
			JSONObject object = new JSONObject(jsonStr);
			JSONArray circleArrays = object.getJSONArray("data");
			if(circleArrays != null && !circleArrays.equals("") && !circleArrays.equals("null") && circleArrays.length() > 0){
				for(int i = 0; i < circleArrays.length(); i++){
					JSONObject jsonObject = circleArrays.getJSONObject(i);
					YouLinCircle circle = JSON.parseObject(jsonObject.toString(), YouLinCircle.class);
					if(jsonObject.has("youlin")){
						JSONArray youlinArray = jsonObject.getJSONArray("youlin");
						List<SmallData> posts = JSON.parseArray(youlinArray.toString(), SmallData.class);
						circle.setSmallDatas(posts);
					}
					circles.add(circle);
				}
			}
		} catch (JSONException e) {
			circles = null;
		}
		return circles;
	}
}
