/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext,
 * so static code can look up beans, register singletons and read environment properties. Most of
 * the static methods read that field, so they work only after the context has created this
 * component.
 */
package com.lc.ibps.base.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * 描述：保存 ApplicationContext，供静态方法取 Bean 与配置
 * </pre>
 */
@Component("appUtil")
public class AppUtil implements ApplicationContextAware {
	private static final Logger logger = LoggerFactory.getLogger(AppUtil.class);
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	/**
	 * 按类型取 Bean，没有或尚不能取得时返回 null
	 */
	public static <T> T getBean(Class<T> cls) {
		// A missing bean or several matching beans raise BeansException subtypes, and these become
		// null here, so callers must check the result for null.
		try {
			return context.getBean(cls);
		} catch (BeansException e) {
			return null;
		}
	}

	/**
	 * 按名称取 Bean，没有或尚不能取得（如正在创建）时返回 null
	 */
	public static Object getBean(String name) {
		try {
			return context.getBean(name);
		} catch (BeansException e) {
			return null;
		}
	}

	/**
	 * 注册单例 Bean
	 */
	public static void registerBean(String name, Object bean) {
		((ConfigurableApplicationContext) context).getBeanFactory().registerSingleton(name, bean);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	/**
	 * 本机地址
	 */
	public static String getApplicationClientIp() {
		try {
			// Falls back to the loopback address when the local host name cannot be resolved, so
			// the result is never null.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logger.warn(e.getMessage());
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String getServerPort() {
		// The port comes from server.port and is the text 8080 when that property is absent.
		return getProperty("server.port", "8080");
	}
}
