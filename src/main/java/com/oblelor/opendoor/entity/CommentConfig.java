/*
 * Mutable value handed to the presenter; commentPosition only matters for REPLY.
 */
package com.oblelor.opendoor.entity;

/**
 * 评论输入框对应的位置：第几条动态，回复时还有第几条评论。
 */
public class CommentConfig {
	public enum Type {
		PUBLIC, REPLY
	}

	public int circlePosition;
	public int commentPosition;
	public Type commentType;
}
