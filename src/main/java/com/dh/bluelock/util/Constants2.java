/*
 * Holds the UUID strings for the serial service, its characteristic and the notification
 * descriptor, and maps the serial service UUID to a readable name.
 */
package com.dh.bluelock.util;

/**
 * HM-10 串口模块的UUID
 */
public final class Constants2 {
	// 串口服务
	public static final String SERIAL_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
	// 串口读写特征
	public static final String SERIAL_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
	// 心率特征(未使用的标准UUID)
	public static final String HEART_RATE_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
	// 客户端特征配置描述符
	public static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * 根据UUID查找服务名称, 未知时返回def
	 */
	public static String valueOrDefault(String uuid, String def) {
		// The compare ignores case, so upper-case UUID strings still match; a null uuid returns
		// def.
		if (SERIAL_SERVICE_UUID.equalsIgnoreCase(uuid)) {
			return "HM 10 Serial";
		}
		return def;
	}
}
