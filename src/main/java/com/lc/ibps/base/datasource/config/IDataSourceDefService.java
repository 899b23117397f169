package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.Map;

import javax.sql.DataSource;

/**
 * <pre>
 * 描述：连接池定义，按数据源配置创建连接池
 * </pre>
 */
public interface IDataSourceDefService {
	/**
	 * 创建数据源
	 */
	DataSource createDataSource(DataSourceVo dataSourceVo);

	/**
	 * 可设置的连接池属性：属性名 -> 类型名
	 */
	Map<String, String> getFilterField();
}
