package com.dh.bluelock.callback;

public interface ServiceDataReadCallBack {

	/**
	 * Service回调：收到设备返回来的数据
	 * @param dataType ：数据类型
	 * @param data ：数据内容
	 */
	public abstract void onDataArrived(String dataType, String data);

	/**
	 * 设备连接状态改变时 onDeviceConnStatus 回调
	 * @param state ：0：连接成功<br>
	 * 				  1：连接超时<br>
	 *                2：连接中断<br>
	 */
	public abstract void onDeviceConnStatus(int state);

}
