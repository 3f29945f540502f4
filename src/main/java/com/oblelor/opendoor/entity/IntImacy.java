package com.oblelor.opendoor.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relation to another user, read from the "aff_list" JSON array.
 */
public class IntImacy{
	String d_user_id;

	public String getD_user_id() {
		return d_user_id;
	}

	public void setD_user_id(String d_user_id) {
		this.d_user_id = d_user_id;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	String relation;
	private ArrayList<IntImacy> intimacies;
	public IntImacy() {
		super();
	}
	/**
	 * 解析json中的aff_list列表
	 * @param jsonStr
	 * @return 
	 */
	public ArrayList<IntImacy> toParseList(String jsonStr) throws JSONException{
		// A parse error goes to the caller, which reports the failed request.
		try {
			JSONObject object=new JSONObject(jsonStr);
			JSONArray jsonArray=object.getJSONArray("aff_list");
			System.out.println(jsonArray);
			// A fresh list is made on each successful parse, so earlier results are not appended
			// to.
			intimacies = new ArrayList<IntImacy>();
			if(jsonArray!=null&&jsonArray.length()>0){
				for (int j = 0; j < jsonArray.length(); j++) {
					IntImacy intImacy=new IntImacy();
					JSONObject jsonObject2=jsonArray.getJSONObject(j);
					// getString throws when a key is missing, and that ends the parse.
					intImacy.d_user_id =jsonObject2.getString("d_user_id");
					intImacy.relation = jsonObject2.getString("relation");
					intimacies.add(intImacy);
				}
			}
		} catch (JSONException e) {
			throw e;
		}

		return intimacies;
					
				
	}
	
}
