/*
 * Converts JSON text into an instance of cls through fastjson's parseObject.
 */
package com.oblelor.opendoor.utils;

import com.alibaba.fastjson.JSON;

/**
 * 把 JSON 绑定到实体类的公有字段
 */
public class JsonUtil {

	public static <T> T parseJsonToBean(String json, Class<T> cls) {
		return JSON.parseObject(json, cls);
	}
}
