/*
 * Unchecked exception that carries a numeric status code beside its message, and handlers read
 * that code through getCode.
 */
package com.lc.ibps.base.core.exception;

/**
 * <pre>
 * 描述：带状态码的运行时异常，args 为提示信息的参数
 * </pre>
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public BaseException(int code, String message, Object... args) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
