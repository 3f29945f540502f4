/*
 * Each delete method at once reports success with a null result on the caller's thread, with no
 * network request.
 */
package com.oblelor.opendoor.friendcircle;

/**
 * 友邻圈的数据层。删除动态、赞和评论在服务器上没有接口，所以直接回报成功，由界面更新本地列表。
 */
public class CircleModel {

    public void deleteCircle(IDataRequestListener listener) {
        listener.loadSuccess(null);
    }

    public void deleteFavort(IDataRequestListener listener) {
        listener.loadSuccess(null);
    }

    public void deleteComment(IDataRequestListener listener) {
        listener.loadSuccess(null);
    }
}
