/*
 * Declares how data source settings are read, listed, searched and reloaded, and how the current
 * thread is switched to a data source by alias.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 
 * <pre>
 * 描述：数据源配置读取接口
 * </pre>
 */
public interface IDataSource {
	/**
	 * 获取默认数据源转对象。
	 */
	DataSourceVo getDefaultDataSourceVo();
	/**
	 * 获取数据源转对象。
	 */
	DataSourceVo getDataSourceVo(String alias);

	/**
	 * 获取所有数据源转对象。
	 */
	List<DataSourceVo> getAllDataSourceVo();
	
	/**
	 * 获取数据源DataSource。
	 */
	List<DataSource> getAllDataSource();

	/**
	 * Returns the pool registered for the default alias.
	 */
	DataSource getDefaultDataSource();

	/**
	 * Also takes the routing data source, so an implementation can register the loaded pools on it
	 * before returning the default.
	 */
	DataSource getDefaultDataSource(DynamicDataSource dataSource);

	/**
	 * Maps each alias to its pool.
	 */
	Map<String, DataSource> getAllDataSourceMap();

	/**
	 * 数据源查询
	 * @param queryFilter
	 */
	List<DataSourceVo> findDataSources(QueryFilter queryFilter);

	/**
	 * 获取数据源列表。
	 * 
	 * @param dbType
	 */
	List<DataSourceVo> findDataSourceVos(String dbType);

	/**
	 * 重新加载数据源。
	 */
	void reload();

	/**
	 * 获取数据源类型。
	 * 
	 * @param alias
	 */
	String getDbType(String alias);

	/**
	 * 将当前线程所用数据源切换为指定的数据源。
	 * 
	 * @param alias：数据源别名
	 */
	void setDataSource(String alias);

	
}
