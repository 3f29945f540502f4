/*
 * Turns a timestamp string into relative Chinese text based on the whole minutes elapsed, using
 * truncating division at each tier.
 */
package com.oblelor.opendoor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示的工具
 */
public class DateUtils {

	/**
	 * 以友好的方式显示时间，如"刚刚"、"5分钟前"、"3小时前"、"2天前"，
	 * 超过10天显示日期；不是"yyyy-MM-dd HH:mm:ss"格式的（如"未知"）原样返回
	 */
	public static String friendly_time(String sdate) {
		if (sdate == null) {
			return "";
		}
		Date time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(sdate);
		} catch (ParseException e) {
			return sdate;
		}
		// 90 minutes gives 1 hour and 30 hours gives 1 day; a time in the future gives negative
		// minutes and falls into the first branch.
		long minutes = (System.currentTimeMillis() - time.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 10 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(time);
	}
}
