/*
 * Models one news item with a title, title image, two content images, content and date, and turns
 * a JSON response into a list of them. org.json locates each array element, and fastjson maps it
 * onto a new News.
 */
package com.oblelor.opendoor.entity;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News implements Serializable{
	String title;
	String title_image;
	String content_image1;
	String content_image2;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent_image1() {
		return content_image1;
	}
	public void setContent_image1(String content_image1) {
		this.content_image1 = content_image1;
	}
	public String getContent_image2() {
		return content_image2;
	}
	public void setContent_image2(String content_image2) {
		this.content_image2 = content_image2;
	}
	String content;
	String date;
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTitle_image() {
		return title_image;
	}
	public void setTitle_image(String title_image) {
		this.title_image = title_image;
	}
	/**
	 * Reads one of two layouts. When "admin_datas" is non-empty, its items come first, followed by
	 * all of "user_datas"; otherwise the items come from "content". For example, admin_datas [a,
	 * b] with user_datas [c] gives [a, b, c]. Any JSONException returns null and drops the items
	 * already added.
	 */
	public List<News> toParseList(String jsonStr){
		List<News> collections = new ArrayList<News>();
		try {
			JSONObject object = new JSONObject(jsonStr);
			// getJSONArray throws when the key is absent, so the "content" branch runs only when
			// "admin_datas" exists but is empty.
			JSONArray admin_datas = object.getJSONArray("admin_datas");
			if(admin_datas != null && !admin_datas.equals("") && !admin_datas.equals("null") && admin_datas.length() > 0){
				for(int i = 0; i < admin_datas.length(); i++){
					JSONObject adminObject = admin_datas.getJSONObject(i);
					collections.add(JSON.parseObject(adminObject.toString(), News.class));
				}
				// Once admin items exist, "user_datas" must also be present, or the whole call
				// returns null.
				JSONArray collecsArrays = object.getJSONArray("user_datas");
				if(collecsArrays != null && !collecsArrays.equals("") && !collecsArrays.equals("null") && collecsArrays.length() > 0){
					for(int i = 0; i < collecsArrays.length(); i++){
						JSONObject jsonObject = collecsArrays.getJSONObject(i);
						collections.add(JSON.parseObject(jsonObject.toString(), News.class));
					}
				}
			}else{
				JSONArray collecsArrays = object.getJSONArray("content");
				if(collecsArrays != null && !collecsArrays.equals("") && !collecsArrays.equals("null") && collecsArrays.length() > 0){
					for(int i = 0; i < collecsArrays.length(); i++){
						JSONObject jsonObject = collecsArrays.getJSONObject(i);
						collections.add(JSON.parseObject(jsonObject.toString(), News.class));
					}
				}
			}
		} catch (JSONException e) {
			return null;
		}
		System.out.println(collections.size());
		return collections;
	}
}
