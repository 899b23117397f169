/*
 * Creates HikariCP pools from a DataSourceVo and reports which extra HikariDataSource properties a
 * data source may configure. getFilterField reflects over HikariDataSource and each superclass. It
 * keeps declared fields that are not in filterField and that have a matching public setter, and
 * maps each field name to its type name. createDataSource sets the pool name, driver, URL and
 * credentials directly, then applies each non-blank entry of the VO's variables map as a bean
 * property by name.
 */
package com.lc.ibps.base.datasource.ext.hikari;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikariDataSourceDefExt implements IDataSourceDefService {
	protected static final Logger logger = LoggerFactory.getLogger(HikariDataSourceDefExt.class);
	/** 过滤字段 **/
	private String[] filterField = new String[] {"name","driver","jdbcUrl","userName","password","logWriter"};

	public HikariDataSourceDefExt() {
		if (logger.isInfoEnabled()) {
			logger.info("{} initial...", getClass().getSimpleName());
		}
	}

	@Override
	public Map<String, String> getFilterField() {
		Map<String, String> map = new HashMap<>();
		// Keys are field names and values are fully qualified type names, for example
		// "connectionTimeout" -> "long".
		for (Field field : getHasSetterFields()) {
			map.put(field.getName(), field.getType().getName());
		}
		return map;
	}

	private List<Field> getHasSetterFields() {
		List<Field> fields = new ArrayList<>();
		try {
			Class<HikariDataSource> cls = HikariDataSource.class;
			// 本类及父类（HikariConfig）的字段
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					String name = field.getName();
					if (!containFilter(name) && checkHasSetter(cls, field)) {
						fields.add(field);
					}
				}
			}
		} catch (Exception e) {
			// On any reflection error the fields collected so far are still returned.
			HikariDataSourceDefExt.logger.error(e.getMessage(), e.getCause());
		}
		return fields;
	}

	private boolean containFilter(String name) {
		for (String filter : filterField) {
			if (filter.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkHasSetter(Class<?> cls, Field field) {
		boolean b = false;
		for (Method method : cls.getMethods()) {
			// The name comparison ignores case, so field "maximumPoolSize" matches
			// "setMaximumPoolSize"; the loop keeps scanning after a match but the result stays
			// true.
			if (method.getName().startsWith("set") && method.getName().replace("set", "").equalsIgnoreCase(field.getName())) {
				b = true;
			}
		}
		return b;
	}

	@Override
	public DataSource createDataSource(DataSourceVo dataSourceVo) {
		HikariDataSource dataSource = new HikariDataSource();
		dataSource.setPoolName(dataSourceVo.getAlias());
		dataSource.setDriverClassName(dataSourceVo.getDriver());
		dataSource.setJdbcUrl(dataSourceVo.getDriverUrl());
		dataSource.setUsername(dataSourceVo.getUser());
		dataSource.setPassword(dataSourceVo.getPassword());

		Map<String, String> variables = dataSourceVo.getVariables();
		if (BeanUtils.isNotEmpty(variables)) {
			for (Map.Entry<String, String> entry : variables.entrySet()) {
				// Blank values are skipped so the pool keeps whatever it already has for that
				// property; each remaining key is used as a property name on the HikariDataSource.
				if (StringUtil.isBlank(entry.getValue()))continue;
				BeanUtils.setProperty(dataSource, entry.getKey(), entry.getValue());
			}
		}

		return dataSource;
	}

}
