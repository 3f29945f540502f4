package com.oblelor.opendoor.friendcircle;

import android.view.View;

import com.oblelor.opendoor.adapter.CircleAdapter;
import com.oblelor.opendoor.entity.CircleItem;
import com.oblelor.opendoor.entity.CommentConfig;

/**
 * Routes friend-circle actions to CircleModel and pushes the result to the view once the model
 * reports success.
 */
public class CirclePresenter {

    private ICircleView mCircleView;
    private CircleModel mCircleModel;
    private CircleAdapter mCircleAdapter;

    public CirclePresenter(ICircleView view) {
        this.mCircleView = view;
        mCircleModel = new CircleModel();
    }

    /**
     * Called by CircleAdapter.setCirclePresenter: likes and comments are sent through the
     * adapter's rows and its CallBean.
     */
    public void setCircleAdapter(CircleAdapter circleAdapter) {
        this.mCircleAdapter = circleAdapter;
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
     * Sends the like through the CallBean (/like/); on success the view fetches the list again.
     */
    public void addFavort(int circlePosition) {
        CircleItem item = mCircleAdapter.getDatas().get(circlePosition);
        mCircleAdapter.getOnCallBack().onCallBeanThumbs(item.getId(), "0",
                mCircleAdapter.getLikeState(item));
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
     * Sends the comment through the CallBean (/put/comment/); the view has stored content before
     * this call and fetches the list again on success. A null config (the bar was not opened
     * from a row) sends nothing.
     */
    public void addComment(String content, CommentConfig commentConfig) {
        if (commentConfig == null) {
            return;
        }
        CircleItem item = mCircleAdapter.getDatas().get(commentConfig.circlePosition);
        String replyName = "";
        if (commentConfig.commentType == CommentConfig.Type.REPLY) {
            replyName = item.getComments().get(commentConfig.commentPosition).getComment_name();
        }
        mCircleAdapter.getOnCallBack().OnCallBeanComment(item.getId(), replyName, item.getId());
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
