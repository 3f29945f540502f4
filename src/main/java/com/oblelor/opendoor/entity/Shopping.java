/*
 * Holds one shop URL string with a plain getter and setter.
 */
package com.oblelor.opendoor.entity;

public class Shopping {
	String shop_url;

	public String getshop_url() {
		return shop_url;
	}

	public void setshop_url(String shop_url) {
		this.shop_url = shop_url;
	}
	
}
