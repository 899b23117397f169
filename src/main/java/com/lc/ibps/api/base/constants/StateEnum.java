/*
 * Pairs each numeric status code with a message template that has one %s for the caller to fill,
 * e.g. ERROR_DATA_DATASOURCE_NOT_FOUND with alias x reads 数据源【x】不存在！.
 */
package com.lc.ibps.api.base.constants;

/**
 * <pre>
 * 描述：状态码及提示信息，提示信息为含一个 %s 的格式串
 * </pre>
 */
public enum StateEnum {
	ERROR_EXIST_DATASOURCE_XML(6100001, "数据源配置文件【%s】不存在！"),
	ERROR_SQL_NO_SUPPORTED_DATABASE_TYPE(6100002, "不支持的数据库类型【%s】！"),
	ERROR_DATA_DATASOURCE_NOT_FOUND(6100003, "数据源【%s】不存在！");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
