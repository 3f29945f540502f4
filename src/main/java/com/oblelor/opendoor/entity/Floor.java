/*
 * Turns a JSON response into Floor objects, one for each object in its "datas" array. org.json
 * locates each element, and fastjson maps the element's text onto a new Floor.
 */
package com.oblelor.opendoor.entity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Floor {
	String floor;
	public String getFloor() {
		return floor;
	}
	public void setFloor(String floor) {
		this.floor = floor;
	}
	/**
	 * Returns an empty list when "datas" is empty. Returns null when the text is not valid JSON,
	 * has no "datas" key, or an element is not an object. The receiver's own floor value is not
	 * used.
	 */
	public List<Floor> toParseList(String jsonStr){
		List<Floor> collections = new ArrayList<Floor>();
		try {
			JSONObject object = new JSONObject(jsonStr);
			JSONArray collecsArrays = object.getJSONArray("datas");
			if(collecsArrays != null && !collecsArrays.equals("") && !collecsArrays.equals("null") && collecsArrays.length() > 0){
				for(int i = 0; i < collecsArrays.length(); i++){
					JSONObject jsonObject = collecsArrays.getJSONObject(i);
					collections.add(JSON.parseObject(jsonObject.toString(), Floor.class));
				}
			}
		} catch (JSONException e) {
			collections = null;
		}
		return collections;
	}
}
