/*
 * Binds properties under com.lc.db.datasources into a Spring bean: three switches for the xml
 * override and the choice of pool, plus a list of connection settings, one per node. Spring Boot's
 * relaxed binding fills the list from indexed keys such as node[0].driver-url, and the position in
 * the list is what pairs a node with a data source. Pool sizes are kept as text here, not as
 * numbers.
 */
package com.lc.ibps.base.datasource.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * 描述：数据源动态配置（com.lc.db.datasources.*）
 * </pre>
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.datasources")
public class DataSourceConfig {
	// 是否启用节点配置覆盖xml
	private boolean enabled = false;
	// 使用druid连接池
	private boolean druidEnabled = true;
	// 使用hikari连接池
	private boolean hikariEnabled = false;
	// 节点配置，按顺序对应xml中的数据源
	private List<Node> node;

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Stays false when the property is absent, so the xml definitions are used as they are.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDruidEnabled() {
		return druidEnabled;
	}

	public void setDruidEnabled(boolean druidEnabled) {
		this.druidEnabled = druidEnabled;
	}

	public boolean isHikariEnabled() {
		return hikariEnabled;
	}

	public void setHikariEnabled(boolean hikariEnabled) {
		this.hikariEnabled = hikariEnabled;
	}

	public List<Node> getNode() {
		return node;
	}

	/**
	 * Stays null, not an empty list, when no node keys are configured, so code that reads it must
	 * check for null before iterating.
	 */
	public void setNode(List<Node> node) {
		this.node = node;
	}

	/**
	 * Connection settings for one node. Every field is text and stays null when its key is absent.
	 */
	public static class Node {
		private String dbType;
		private String driver;
		private String driverUrl;
		private String user;
		private String password;
		/**
		 * Kept as text, like minIdle and initialSize; this class does no parsing or range
		 * checking.
		 */
		private String maxActive;
		private String minIdle;
		private String initialSize;

		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public String getDriver() {
			return driver;
		}

		public void setDriver(String driver) {
			this.driver = driver;
		}

		public String getDriverUrl() {
			return driverUrl;
		}

		public void setDriverUrl(String driverUrl) {
			this.driverUrl = driverUrl;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getMaxActive() {
			return maxActive;
		}

		public void setMaxActive(String maxActive) {
			this.maxActive = maxActive;
		}

		public String getMinIdle() {
			return minIdle;
		}

		public void setMinIdle(String minIdle) {
			this.minIdle = minIdle;
		}

		public String getInitialSize() {
			return initialSize;
		}

		public void setInitialSize(String initialSize) {
			this.initialSize = initialSize;
		}
	}
}
