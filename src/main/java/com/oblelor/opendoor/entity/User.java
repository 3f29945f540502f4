/*
 * Set once through the constructor, with no setters; only the name has a getter.
 */
package com.oblelor.opendoor.entity;

import java.io.Serializable;

/**
 * 友邻圈里的用户：发帖人、点赞人或评论人。
 */
public class User implements Serializable {
	private String id;
	private String name;
	private String headUrl;

	public User(String id, String name, String headUrl) {
		this.id = id;
		this.name = name;
		this.headUrl = headUrl;
	}

	public String getName() {
		return name;
	}
}
