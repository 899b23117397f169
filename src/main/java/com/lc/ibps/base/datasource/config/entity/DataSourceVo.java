/*
 * Mutable, serializable record of one data source definition. Its field names match the xml node
 * names, and it adds a map of extra pool settings. The status is plain text compared against
 * STATUS_ACTIVED, and the variables map is created on first access, so callers can add to it
 * without a null check.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 描述：数据源配置，xml 节点名即字段名
 * </pre>
 */
public class DataSourceVo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * isActived compares against this value case-sensitively.
	 */
	public static final String STATUS_ACTIVED = "actived";

	private String alias;
	private String name;
	private String dbType;
	private String driver;
	private String driverUrl;
	private String user;
	private String password;
	private String params;
	private String status;
	/**
	 * Read through two getters, getIsDefault and isDefault, and written through one setter,
	 * setIsDefault, so both accessor styles see the same flag.
	 */
	private boolean isDefault;
	private boolean auth;
	// 连接池的其它属性
	private Map<String, String> variables;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public boolean isActived() {
		// A null status gives false instead of throwing, because the constant is the receiver of
		// equals.
		return STATUS_ACTIVED.equals(status);
	}

	public Map<String, String> getVariables() {
		// Because the map is created lazily, setVariables(null) is undone on the next read, which
		// returns a new empty HashMap.
		if (variables == null) {
			variables = new HashMap<>();
		}
		return variables;
	}

	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	public void addVariable(String key, String value) {
		// Goes through getVariables, so it works before any map has been set. A repeated key
		// replaces the earlier value.
		getVariables().put(key, value);
	}
}
