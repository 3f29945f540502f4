/*
 * Turns a JSON response into Unit objects, one for each object in its "datas" array. fastjson maps
 * each element's text onto a new Unit.
 */
package com.oblelor.opendoor.entity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit {
	String unit;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	/**
	 * An empty "datas" gives an empty list. Invalid JSON, a missing "datas" key or a non-object
	 * element gives null. The receiver only serves to call the method.
	 */
	public List<Unit> toParseList(String jsonStr){
		List<Unit> collections = new ArrayList<Unit>();
		try {
			JSONObject object = new JSONObject(jsonStr);
			JSONArray collecsArrays = object.getJSONArray("datas");
			if(collecsArrays != null && !collecsArrays.equals("") && !collecsArrays.equals("null") && collecsArrays.length() > 0){
				for(int i = 0; i < collecsArrays.length(); i++){
					JSONObject jsonObject = collecsArrays.getJSONObject(i);
					collections.add(JSON.parseObject(jsonObject.toString(), Unit.class));
				}
			}
		} catch (JSONException e) {
			collections = null;
		}
		return collections;
	}
}
