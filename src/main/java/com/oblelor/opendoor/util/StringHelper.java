/*
 * Static checks on text and on the device's active network.
 */
package com.oblelor.opendoor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Pattern;

/**
 * 字符串与网络状态判断
 */
public class StringHelper {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 手机号：1 开头的 11 位数字 */
	public static boolean isPhoneNumberValid(String phone) {
		// The second digit must be 3 to 9, so 12345678901 fails; matches requires the whole string
		// to fit.
		return phone != null && Pattern.matches("^1[3-9]\\d{9}$", phone);
	}

	/** 推送的别名与标签：汉字、字母、数字、_@!#$&*+=.| */
	public static boolean isValidTagAndAlias(String s) {
		// The + rejects an empty string.
		return s != null && Pattern.matches("^[\u4E00-\u9FA50-9a-zA-Z_@!#$&*+=.|]+$", s);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no manager and having no active network both read as disconnected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
