/*
 * Holds one friend-circle post: id, type, text, creation time, author, likers, comments and photo
 * URLs. Lists are stored as given, not copied, and start as null, so CircleAdapter needs them set
 * before it renders the post. type has a setter but no getter here.
 */
package com.oblelor.opendoor.entity;

import java.util.List;

/**
 * 友邻圈的一条动态，由 FriendCircleActivity.setData 从列表接口解析而来。
 */
public class CircleItem {
	private String id;
	private String type;
	private String content;
	private String createTime;
	private User user;
	private List<FavortItem> favorters;
	private List<CommentItem> comments;
	/**
	 * May contain empty strings; CircleAdapter drops them before showing thumbnails.
	 */
	private List<String> photos;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<FavortItem> getFavorters() {
		return favorters;
	}

	public void setFavorters(List<FavortItem> favorters) {
		this.favorters = favorters;
	}

	public List<CommentItem> getComments() {
		return comments;
	}

	public void setComments(List<CommentItem> comments) {
		this.comments = comments;
	}

	public List<String> getPhotos() {
		return photos;
	}

	public void setPhotos(List<String> photos) {
		this.photos = photos;
	}
}
