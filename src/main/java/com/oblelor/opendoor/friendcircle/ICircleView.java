package com.oblelor.opendoor.friendcircle;

import com.oblelor.opendoor.entity.CommentConfig;
import com.oblelor.opendoor.entity.CommentItem;
import com.oblelor.opendoor.entity.FavortItem;

/**
 * Callbacks the presenter uses to refresh the list after a change; positions are indexes into the
 * circle list.
 */
public interface ICircleView {
    /**
     * 删除一条朋友圈
     * @param circleId 朋友圈的ID
     */
    void update2DeleteCircle(String circleId);

    /**
     * 增加一个赞
     * @param circlePosition 朋友圈的位置
     * @param addItem 赞的内容
     */
    void update2AddFavorite(int circlePosition,FavortItem addItem);

    /**
     * 删除一个赞
     * @param circlePosition 朋友圈的位置
     * @param favortId 点赞的ID
     */
    void update2DeleteFavort(int circlePosition,String favortId);

    /**
     * 增加一个评论
     * @param circlePosition 朋友圈的位置
     * @param addItem 评论的内容
     */
    void update2AddComment(int circlePosition,CommentItem addItem);

    /**
     * 删除一个评论
     * @param circlePosition 朋友圈的位置
     * @param commentId 评论的ID
     */
    void update2DeleteComment(int circlePosition,String commentId);

    /**
     * Shows or hides the comment input; visibility uses View constants and commentConfig describes
     * the comment target.
     */
    void updateEditTextBodyVisible(int visibility,CommentConfig commentConfig);
}
