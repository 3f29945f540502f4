/*
 * Carries one comment: its content, comment_id and comment_name, the d_comment and m_comment
 * fields, m_post_id, and two User references. Being serializable, it can travel in a Bundle or
 * Intent extra, which needs each User set on it to be serializable too.
 */
package com.oblelor.opendoor.entity;

import java.io.Serializable;

public class CommentItem implements Serializable {
	public String comment_content;
	public String comment_id;
	public String comment_name;
	public String d_comment_id;
	public String d_comment_name;
	public String m_comment_id;
	public String m_post_id;
	private User user;
	private User toReplyUser;
	

	public String getComment_content() {
		return comment_content;
	}
	public void setComment_content(String comment_content) {
		this.comment_content = comment_content;
	}
	public String getComment_id() {
		return comment_id;
	}
	public void setComment_id(String comment_id) {
		this.comment_id = comment_id;
	}
	public String getComment_name() {
		return comment_name;
	}
	public void setComment_name(String comment_name) {
		this.comment_name = comment_name;
	}
	public String getD_comment_id() {
		return d_comment_id;
	}
	public void setD_comment_id(String d_comment_id) {
		this.d_comment_id = d_comment_id;
	}
	public String getD_comment_name() {
		return d_comment_name;
	}
	public void setD_comment_name(String d_comment_name) {
		this.d_comment_name = d_comment_name;
	}

	public String getM_comment_id() {
		return m_comment_id;
	}
	public void setM_comment_id(String m_comment_id) {
		this.m_comment_id = m_comment_id;
	}
	public String getM_post_id() {
		return m_post_id;
	}
	public void setM_post_id(String m_post_id) {
		this.m_post_id = m_post_id;
	}
	/**
	 * The reply target is reachable through this pair of accessors, while the user field has none.
	 */
	public User getToReplyUser() {
		return toReplyUser;
	}
	public void setToReplyUser(User toReplyUser) {
		this.toReplyUser = toReplyUser;
	}
	
}
