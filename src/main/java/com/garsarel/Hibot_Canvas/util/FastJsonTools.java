package com.garsarel.Hibot_Canvas.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON to bean and back over fastjson. Callers hand in server and socket text as it comes (null,
 * empty or cut short), so anything that does not parse gives null instead of an exception.
 */
public class FastJsonTools {

	public static <T> T createJsonBean(String jsonString, Class<T> cls) {
		// Checked first, so empty input gives null without parsing or a logged stack trace.
		if (jsonString == null || jsonString.length() == 0) {
			return null;
		}
		try {
			return JSON.parseObject(jsonString, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The list is an ArrayList, so it can be put into an Intent as Serializable.
	 */
	public static <T> List<T> createJsonToListBean(String jsonString, Class<T> cls) {
		if (jsonString == null || jsonString.length() == 0) {
			return null;
		}
		try {
			return JSON.parseArray(jsonString, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String createJsonString(Object object) {
		return JSON.toJSONString(object);
	}
}
