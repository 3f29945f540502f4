/*
 * Declares the operations a Bluetooth lock client offers: register a BlueLockPubCallBack,
 * initialise with a Context, scan for devices, connect or disconnect, then send commands to an
 * LEDevice. The commands cover opening and closing, registering and resetting, reading device
 * info, changing the password or name, reading or writing config and reading input status. Every
 * method except getDeviceStatus returns nothing, and BlueLockPubCallBack has a matching method for
 * each command, such as connectDeviceCallBack for connectDevice, carrying its status codes.
 */
package com.dh.bluelock.imp;

import android.content.Context;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;

/**
 * getDeviceStatus is the only synchronous query. Its codes rise with progress, from 0 for no
 * device to 3 for a device that is registered and has the correct password.
 */
public interface BlueLockPubImp {

	/**
	 * 注冊接口回调对象
	 */
	public abstract void setResultCallBack(BlueLockPubCallBack bluelockPubCallBack) ;
	
	/**
	 * 初始化蓝牙
	 */
	public abstract void bleInit(Context ctx);
	
	/**
	 * 扫描可用设备
	 */
	public abstract void scanDevice(int scanTime);
	
	/**
	 * 连接设备
	 */
	public abstract void connectDevice(LEDevice device);

	/**
	 * 断开设备连接
	 */
	public abstract void disconnectDevice(LEDevice device);

	/**
	 * 开门
	 */
	public abstract void openDevice(LEDevice device, String cmdType, String value);

	/**
	 * 关门
	 */
	public abstract void closeDevice(LEDevice device, String cmdType, String value);

	/**
	 * 设备注册，（开关门UserId）
	 */
	public abstract void registeDevice(LEDevice device, String cmdType, String value, String value2);

	/**
	 * 设备注销
	 */
	public abstract void resetDevice(LEDevice device, String cmdType, String value);
	
	/**
	 * 读取设备信息（固件版本号，硬件版本号，PCB版本号，设备类型）
	 */
	public abstract void readDeviceInfo(LEDevice device,String infoType);
	
	/**
	 * 设置注册时蓝牙开关门密码
	 */
	public abstract void modifyDevicePassword(LEDevice ledevice, String cmdType,String value1,String value2);
	
	/**
	 * 修改设备名称
	 */
	public abstract void modifyDeviceName(LEDevice ledevice, String cmdType,String value1,String value2);
	
	/**
	 * 设置设备配置
	 */
	public abstract void setDeviceConfig(LEDevice loackDevice, String cmdType, String value, int InputDelayTime,int InputMode,int OutputWay,int OutputWiegandCode);
	
	/**
	 * 读取设备配置
	 */
	public abstract void readDeviceConfig(LEDevice loackDevice, String cmdType, String value);
	
	/**
	 * 连接后读取设备模拟状态
	 */
	public abstract void readInputStatus(LEDevice loackDevice, String cmdType, String value);

	/**
	 * 遥控器开闭门
	 */
	public abstract void openDeviceExt(LEDevice loackDevice, String cmdType,String value1, String value2);

	/**
	 * 遥控器开闭门<br>
	 * 开关门UserId
	 */
	public abstract void openDeviceUserId(LEDevice loackDevice, String cmdType, String value, String value2);

	/**
	 * 遥控器开闭门<br>
	 * 闭门UserId
	 */
	public abstract void closeDeviceUserId(LEDevice loackDevice, String cmdType, String value, String value2);

	/**
	 * 获取设备的当前状态
	 * @return 0:设备不存在<br>
	 * 		   1:设备已断开连接<br>
	 * 		   2:设备已连接并且密码正确<br>
	 * 		   3:设备已注册并且密码正确<br>
	 */
	public abstract int getDeviceStatus(LEDevice device);

}
