/*
 * Thin static wrappers over Apache Commons and Spring helpers; the two property methods turn
 * checked reflection exceptions into IllegalArgumentException.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.util.SerializationUtils;

/**
 * <pre>
 * 描述：Bean 工具类
 * </pre>
 */
public class BeanUtils {

	private BeanUtils() {
	}

	/**
	 * null、空字符串、空集合、空 Map、空数组均为空
	 */
	public static boolean isEmpty(Object obj) {
		// Whitespace counts as content, so " " is not empty, while "" and an empty list are.
		return ObjectUtils.isEmpty(obj);
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/**
	 * 将 orig 的同名属性复制到 dest
	 */
	public static void copyProperties(Object dest, Object orig) throws IllegalAccessException {
		try {
			// The argument order follows Commons PropertyUtils: dest is written and orig is read.
			// Values are copied as they are, without type conversion.
			PropertyUtils.copyProperties(dest, orig);
		} catch (InvocationTargetException | NoSuchMethodException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * 设置属性，按属性类型转换值（如 "20" 转为 int），未知属性略过
	 */
	public static void setProperty(Object bean, String name, Object value) {
		try {
			// Unlike copyProperties, this call converts the value through the Commons BeanUtils
			// converters before calling the setter.
			org.apache.commons.beanutils.BeanUtils.setProperty(bean, name, value);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot set property " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * 深拷贝（序列化），null 返回 null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T obj) {
		// Every object in the graph must be Serializable, otherwise serialization fails.
		return (T) SerializationUtils.deserialize(SerializationUtils.serialize(obj));
	}
}
