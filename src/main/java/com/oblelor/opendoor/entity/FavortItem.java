/*
 * Holds one like: the liker's id, display user and server state. CircleAdapter matches id against
 * the login name and reads like_state.
 */
package com.oblelor.opendoor.entity;

/**
 * 一个赞：id 是点赞人的手机号（like_personal_id），like_state 是服务器给的状态。
 */
public class FavortItem {
	private String id;
	private User user;
	private String like_state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getLike_state() {
		return like_state;
	}

	public void setLike_state(String like_state) {
		this.like_state = like_state;
	}
}
