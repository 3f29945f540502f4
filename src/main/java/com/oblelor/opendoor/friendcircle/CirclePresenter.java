package com.oblelor.opendoor.friendcircle;

import android.view.View;

import com.oblelor.opendoor.entity.CommentConfig;

/**
 * Routes friend-circle actions to CircleModel and pushes the result to the view once the model
 * reports success.
 */
public class CirclePresenter {

    private ICircleView mCircleView;
    private CircleModel mCircleModel;

    public CirclePresenter(ICircleView view) {
        this.mCircleView = view;
        mCircleModel = new CircleModel();
    }

    /**
     * 删除一条朋友圈
     *
     * @param circleId
     */
    public void deleteCircle(final String circleId) {
        // The model call receives no circle id; the id is captured only for the view update after
        // success.
        mCircleModel.deleteCircle(new IDataRequestListener() {
            @Override
            public void loadSuccess(Object object) {
                mCircleView.update2DeleteCircle(circleId);
            }
        });
    }

    /**
     * Does nothing, so the view is never told to add a like through this presenter.
     */
    public void addFavort(int circlePosition) {
    }

    /**
     * 取消一个赞
     *
     * @param circlePosition 朋友圈位置
     * @param favortId       点赞的ID
     */
    public void deleteFavort(final int circlePosition, final String favortId) {
        mCircleModel.deleteFavort(new IDataRequestListener() {
            @Override
            public void loadSuccess(Object object) {
                mCircleView.update2DeleteFavort(circlePosition, favortId);
            }
        });
    }

    /**
     * Does nothing, so no comment is added through this presenter.
     */
    public void addComment(String content, CommentConfig commentConfig) {
    }

    /**
     * 删除一条评论
     *
     * @param circlePosition 朋友圈位置
     * @param commentId      评论ID
     */
    public void deleteComment(final int circlePosition, final String commentId) {
        mCircleModel.deleteComment(new IDataRequestListener() {
            @Override
            public void loadSuccess(Object object) {
                mCircleView.update2DeleteComment(circlePosition, commentId);
            }
        });
    }

    /**
     * EditText的显示和隐藏
     *
     * @param commentConfig 相关配置信息
     */
    public void showEditTextBody(CommentConfig commentConfig) {
        // Always passes VISIBLE; hiding the input box has to be done by the view itself.
        mCircleView.updateEditTextBodyVisible(View.VISIBLE, commentConfig);
    }
}
