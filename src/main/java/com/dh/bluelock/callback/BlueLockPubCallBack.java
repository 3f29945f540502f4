package com.dh.bluelock.callback;

import com.dh.bluelock.object.LEDevice;

public interface BlueLockPubCallBack {

	/**
	 * 初始化蓝牙
	 * @param bleState : 0:没有蓝牙<br>
	 * 					 1:蓝牙已经开启<br>
	 * 					 2:蓝牙已开始搜索<br>
	 * 					 3:获取蓝牙设备知道名称<br>
	 */
	public abstract void onBleInit(int bleState);

	/**
	 * 扫描设备回调
	 * @param device 扫描到的设备
	 * @param bleState : 0:有新设备出现<br>
	 * 					 1:已经存在设备更新信息<br>
	 * 					 
	 * @param rssi 蓝牙信号的强度 
	 */
	public abstract void scanDeviceCallBack(LEDevice device, int bleState,int rssi);

	/**
	 * 扫描设备结束回调
	 * @param bleState : 0:扫描结束<br>
	 */
	public abstract void scanDeviceEndCallBack(int bleState);

	/**
	 * 连接设备的过程中回调
	 * @param bleState : 0:蓝牙硬件连状态正在努力校验中<br>
	 */
	public abstract void connectingDeviceCallBack(int bleState);

	/**
	 * 连接设备
	 * @param bleState : 0：连接成功<br>
	 * 					 3：连接超时退出<br>
	 * 
	 * @param reason ：<br>//传false输0<br>
	 * 					0:校验中<br>
	 * 					1:密码不正确<br>
	 *  				2:蓝牙硬件故障<br>
	 *  				4:注册设备时操作超时<br>
	 *  				5:连接成功(已注册的设备连接成功)<br>
	 *  				6:完全未连接<br>
	 *  				7:连接成功(未注册的设备连接成功)<br>
	 *  				8:密码不正确（注册时发现）<br>
	 */
	public abstract void connectDeviceCallBack(int bleState, int reason);

	/**
	 * 断开连接设备
	 * @param errCode : 0：设备断开<br>
	 * 					1：设备断开时一直无法得到回调函数导致连接超时退出<br>
	 * @param errReason : 0：此代理类内部原因<br>
	 * 					  1：蓝牙硬件故障<br>
	 */
	public abstract void disconnectDeviceCallBack(int errCode, int errReason);

	/**
	 * 开关门
	 * @param errCode : 0:发送开关门指令后已经返回正确的结果<br>
	 * 					1:未接收到返回结果或者返回的结果不正确<br>
	 * 					2:发送开关门指令的过程中出错<br>
	 * @param errReason : 0:开关门指令里的“起始符”、“结束符”和“数据负载的长度”以及“命令类型不合法”等<br>
	 * 					  1:等待超时<br>
	 * 					  2:手机端与蓝牙硬件断开<br>
	 */
	public abstract void openCloseDeviceCallBack(int errCode, int errReason);

	/**
	 * 设备注册
	 * @param state : 0:注册成功<br>
	 * 				  1:注册失败<br>
	 */
	public abstract void registeDeviceCallBack(int state);

	/**
	 * 设备注销
	 * @param state : 0:注销成功<br>
	 * 				  1:注销失败<br>
	 */
	public abstract void resetDeviceCallBack(int state);

	/**
	 * 搜索设备包含的服务时的回调函数
	 * @param foundState : 0:服务或特征值搜索成功<br>
	 * 					   1:服务或特征值搜索未找到<br>
	 * @param foundStateDetail :<br>
	 *  					  当foundState=0有下列情况<br>
	 *  					  0:发现服务<br>
	 *  					  1:发现写数据的特征值<br>
	 *  					  2:发现关闭设备的特征值<br>
	 *  					  当foundState=1有下列情况<br>
	 *   				      3:未发现服务<br>
	 *   				      4:未发现写数据的特征值<br>
	 *   				      5:未发现读数据的特征值<br>
	 *   				      6:未发现关闭设备的特征值<br>
	 *   				      7:未发现开关门动作的特征值<br>
	 *   				      8:未发现读配置的特征值<br>
	 *   				      9:未发现写配置的特征值<br>
	 *   				      10:未发现校验密码的特征值<br>
	 */
	public abstract void servicefoundCallBack(int foundState, int foundStateDetail);
	
	/**
	 * 读设备信息（固件版本号，硬件版本号，PCB版本号，设备类型）
	 * @param state : 0:成功<br>
	 * 				  1:等待超时<br>
	 * 				  2:写出错<br>
	 * 				  3:连接断开<br>
	 * 				  4:返回状态错误<br>
	 * @param infoType : 0：固件版本号
	 * 					 1：硬件版本号 
	 * 					 2：PCB版本号 
	 * 					 3：设备型号 
	 * @param value : 0~99版本号；1000+控制器型号
	 */
	public abstract void readDeviceInfoCallBack(int state, String infoType, int value);
	
	/**
	 * 修改设备口令
	 * @param state : 0:成功<br>
	 * 				  1:等待超时<br>
				      2:写出错<br>
				      3:连接断开<br>
				      4:返回状态错误<br>
	 */
	public abstract void modifyDevicePasswordCallBack(int state);
	
	/**
	 * 修改设备名称
	 * @param state : 0:成功<br>
	 * 				  1:等待超时<br>
				      2:写出错<br>
				      3:连接断开<br>
				      4:返回状态错误<br>
	 */
	public abstract void modifyDeviceNamCallBack(int state);
	
	/**
	 * 设置设备配置
	 * @param state : 0:成功<br>
	 * 				  1:等待超时<br>
				      2:写出错<br>
				      3:连接断开<br>
				      4:返回状态错误<br>
	 */
	public abstract void setDeviceConfigCallBack(int state);
	
	/**
	 * 读取设备配置
	 * @param state : 0:成功<br>
	 *				 1:等待超时<br>
				     2:写出错<br>
				     3:连接断开<br>
				     4:返回状态错误<br>
	 * @param inputMode 0：常开<br>
	 * 					1：常闭<br>
	 * 					2：脉冲常开<br>
	 * 					3：脉冲常闭<br>
	 * @param outputWay 0：无输出<br>
	 * 					1：韦根26<br>
	 * 					2：韦根34<br>
	 * 					3：韦根66<br>
	 * 					4：韦根66/34/26自适应<br>
	 * @param outputWiegandCode 0:ID卡号<br>
	 * 					1:IC卡号<br>
	 */
	public abstract void readDeviceConfigCallBack(int state, int inputDelayTime, int inputMode, int outputWay,
			int outputWiegandCode);

	/**
	 * 读设备模拟输入状态
	 * @param state : 0:设备不在线<br>
	 *				  1:预留<br>
				      2:预留<br>
				      3:预留<br>
				      4:预留<br>
	 * @param status : 0:模拟状态异常<br>
	 * 				   1:模拟状态正常<br>
	 */
	public abstract void readInputStatusCallBack(int state, int status);
	
}
