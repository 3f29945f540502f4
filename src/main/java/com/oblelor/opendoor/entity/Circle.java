/*
 * Holds one circle post for display: the poster's head image, name, publish time, text and praised
 * flag as strings, plus lists of praises and pictures. Plain getters and setters expose each field
 * with no checks or conversion.
 */
package com.oblelor.opendoor.entity;

import java.util.ArrayList;
import java.util.List;

public class Circle {
	String circle_user_head;
	String circle_user_name;
	String circle_publish_time;
	String circle_content;
	/**
	 * This is kept as a string, so callers compare its text rather than test a boolean.
	 */
	String circle_is_praised;
	/**
	 * Both lists start empty, so getPraises and getPics return non-null lists until a setter
	 * replaces them. The setters store the given list itself.
	 */
	List<CirclePraise> praises = new ArrayList<CirclePraise>();
	List<CirclePic> pics = new ArrayList<CirclePic>();
	
	public List<CirclePic> getPics() {
		return pics;
	}

	public void setPics(List<CirclePic> pics) {
		this.pics = pics;
	}

	public String getCircle_user_head() {
		return circle_user_head;
	}

	public void setCircle_user_head(String circle_user_head) {
		this.circle_user_head = circle_user_head;
	}

	public String getCircle_user_name() {
		return circle_user_name;
	}

	public void setCircle_user_name(String circle_user_name) {
		this.circle_user_name = circle_user_name;
	}

	public String getCircle_publish_time() {
		return circle_publish_time;
	}

	public void setCircle_publish_time(String circle_publish_time) {
		this.circle_publish_time = circle_publish_time;
	}

	public String getCircle_content() {
		return circle_content;
	}

	public void setCircle_content(String circle_content) {
		this.circle_content = circle_content;
	}

	public String getCircle_is_praised() {
		return circle_is_praised;
	}

	public void setCircle_is_praised(String circle_is_praised) {
		this.circle_is_praised = circle_is_praised;
	}

	public List<CirclePraise> getPraises() {
		return praises;
	}

	public void setPraises(List<CirclePraise> praises) {
		this.praises = praises;
	}
	
}
