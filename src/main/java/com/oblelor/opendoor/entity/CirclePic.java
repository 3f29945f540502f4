/*
 * Wraps the single string of one picture in a circle post.
 */
package com.oblelor.opendoor.entity;

public class CirclePic {
	String circle_pic;

	public String getCircle_pic() {
		return circle_pic;
	}

	public void setCircle_pic(String circle_pic) {
		this.circle_pic = circle_pic;
	}

}
