/*
 * Does two jobs: it lists the DruidDataSource properties a caller may set through the variables
 * map, and it builds a pool that applies the core connection settings first and the variables
 * afterwards. Most names in FILTER_FIELD are ones the builder sets directly, so they stay off the
 * list.
 */
package com.lc.ibps.base.datasource.ext.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Druid pools from a DataSourceVo and reports which DruidDataSource properties can be set
 * through its variables map.
 */
public class DruidDataSourceDefExt implements IDataSourceDefService {
	protected static final Logger logger = LoggerFactory.getLogger(DruidDataSourceDefExt.class);
	/** 过滤字段 **/
	private static final List<String> FILTER_FIELD = Arrays.asList("name", "driverClassName", "url", "username", "password", "logWriter");

	public DruidDataSourceDefExt() {
		if (logger.isInfoEnabled()) {
			logger.info("{} initial...", getClass().getSimpleName());
		}
	}

	@Override
	public Map<String, String> getFilterField() {
		Map<String, String> map = new HashMap<>();
		Method[] methods = DruidDataSource.class.getMethods();
		// 本类及父类中有 setter 的字段
		for (Class<?> cls = DruidDataSource.class; cls != null; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				String name = field.getName();
				if (!FILTER_FIELD.contains(name) && Arrays.stream(methods).anyMatch(m -> m.getName().equalsIgnoreCase("set" + name))) {
					// A superclass field with the same name is visited later and replaces the
					// subclass entry.
					map.put(name, field.getType().getName());
				}
			}
		}
		return map;
	}

	@Override
	public DataSource createDataSource(DataSourceVo dataSourceVo) {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setName(dataSourceVo.getAlias());
		dataSource.setDriverClassName(dataSourceVo.getDriver());
		dataSource.setUrl(dataSourceVo.getDriverUrl());
		dataSource.setUsername(dataSourceVo.getUser());
		dataSource.setPassword(dataSourceVo.getPassword());

		// 其它属性，空值保留连接池默认值
		for (Map.Entry<String, String> entry : dataSourceVo.getVariables().entrySet()) {
			if (StringUtil.isBlank(entry.getValue())) continue;
			// Text values are converted to the setter's type, e.g. maxActive "20" calls
			// setMaxActive(20). Because the variables are applied after the lines above, a key
			// such as url would replace the value set there.
			BeanUtils.setProperty(dataSource, entry.getKey(), entry.getValue());
		}
		return dataSource;
	}

}
