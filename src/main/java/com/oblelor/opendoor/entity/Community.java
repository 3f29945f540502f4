/*
 * Holds a community's name and distance as strings and parses a JSON response into a list of them
 * for CommunityAdapter to show.
 */
package com.oblelor.opendoor.entity;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Community implements Comparable<Community> {

	String name;
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	String distance;
		
		/**
		 * 将Json字符串解析成List<Community>
		 * @param jsonStr
		 * @return
		 */
		public List<Community> toParseList(String jsonStr){
			List<Community> collections=new ArrayList<Community>();
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				JSONArray collecsArrays = jsonObj.getJSONArray("data");
				// Logs the raw array under the tag code1 before each element is bound with
				// fastjson.
				Log.i("code1", collecsArrays.toString());
				//进行判断
				if(collecsArrays!=null&&!collecsArrays.equals("")&&!collecsArrays.equals("null") && collecsArrays.length()>0){
					for (int i = 0; i < collecsArrays.length(); i++) {
						JSONObject jsonObject = collecsArrays.getJSONObject(i);
						collections.add(JSON.parseObject(jsonObject.toString(),Community.class));
					}
				}
			} catch (JSONException e) {
				// Text that is not JSON or lacks a "data" array gives null, not an empty list.
				collections=null;
			}
			return collections;

		}



	@Override
	public int compareTo(Community another) {
		// Every pair compares equal, so a stable sort such as Collections.sort leaves the list
		// order unchanged.
		return 0;
	}

}
