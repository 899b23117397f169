/*
 * Adds two aliases on top of everything inherited from Commons StringUtils.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 描述：字符串工具类
 * </pre>
 */
public class StringUtil extends StringUtils {

	/**
	 * 去掉两端的指定字符
	 */
	public static String trimBoth(String str, String chars) {
		// trimBoth("/a/b/", "/") gives "a/b".
		return strip(str, chars);
	}

	/**
	 * 拼接字符串
	 */
	public static String build(Object... objs) {
		// Joins with no separator and turns null elements into empty text, so build("a", null,
		// "b") gives "ab".
		return join(objs);
	}
}
