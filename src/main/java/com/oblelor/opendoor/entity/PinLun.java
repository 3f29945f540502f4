/*
 * Holds a commenter name and comment text, with lower-case accessor names that match the field
 * names.
 */
package com.oblelor.opendoor.entity;

/**
 * 旧版友邻圈的一条评论：评论人和评论内容。
 */
public class PinLun {
	private String cuser_name;
	private String ment_content;

	public String getcuser_name() {
		return cuser_name;
	}

	public void setcuser_name(String cuser_name) {
		this.cuser_name = cuser_name;
	}

	public String getment_content() {
		return ment_content;
	}

	public void setment_content(String ment_content) {
		this.ment_content = ment_content;
	}
}
