/*
 * Records one praise on a circle post as two strings, the praising user's id and name, with plain
 * getters and setters.
 */
package com.oblelor.opendoor.entity;

public class CirclePraise {
	String praise_user_id;
	String praise_user_name;
	public String getPraise_user_id() {
		return praise_user_id;
	}
	public void setPraise_user_id(String praise_user_id) {
		this.praise_user_id = praise_user_id;
	}
	public String getPraise_user_name() {
		return praise_user_name;
	}
	public void setPraise_user_name(String praise_user_name) {
		this.praise_user_name = praise_user_name;
	}
	
}
