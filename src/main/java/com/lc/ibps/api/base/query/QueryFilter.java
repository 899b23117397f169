package com.lc.ibps.api.base.query;

import java.util.Map;

/**
 * <pre>
 * 描述：查询过滤器，由调用方提供
 * </pre>
 */
public interface QueryFilter {
	/**
	 * 查询参数
	 */
	Map<String, Object> getParams();
}
