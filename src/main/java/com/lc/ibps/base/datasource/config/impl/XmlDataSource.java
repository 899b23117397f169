/*
 * Reads data source definitions from an XML file on the classpath, adapts and decrypts them,
 * builds one pool per alias and registers each pool on the routing DynamicDataSource. Loading is
 * lazy: getDataSourceVo and getDefaultDataSource run initMap when the definition map is empty, and
 * reload runs it again. initMap picks the file through loadXml, parses it into DataSourceVo
 * objects and fixes the default alias, after which reloadDynamicDS creates the pools. The
 * definition map, the pool map and the default alias are static, so every instance shares them.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class XmlDataSource implements IDataSource {
	protected static final Logger logger = LoggerFactory.getLogger(XmlDataSource.class);
	// 默认
	private static final String DEFAULT_XML_PATH = "conf/dataSource.xml";
	// 按环境
	private static final String XML_PATH = "conf/dataSource-%s.xml";
	// 按数据库与环境
	private static final String XML_TYPE_PATH = "conf/dataSource-%s-%s.xml";
	// 按连接池、数据库与环境
	private static final String XML_CP_TYPE_PATH = "conf/dataSource-%s-%s-%s.xml";
	// 数据源列表
	private static final Map<String, DataSourceVo> dataSourceVoMap = new LinkedHashMap<String, DataSourceVo>();
	/**
	 * Pools keyed by alias. Both maps are LinkedHashMaps, so lists built from them follow the
	 * order of entries in the XML file.
	 */
	private static final Map<String, DataSource> dataSourceMap = new LinkedHashMap<String, DataSource>();
	// 默认别名
	private static String defaultAlias;
	@Autowired
	private DataSourceConfig dataSourceConfig;
	/**
	 * Router that reloadDynamicDS registers pools on; it is set by
	 * getDefaultDataSource(DynamicDataSource).
	 */
	private DynamicDataSource dataSource;

	@Override
	public DataSourceVo getDefaultDataSourceVo() {
		// Before loading, defaultAlias is empty, so getDataSourceVo loads first and then, finding
		// the alias blank, falls back to the default it has just set.
		return getDataSourceVo(defaultAlias);
	}
	
	@Override
	public DataSourceVo getDataSourceVo(String alias) {
		// A loading failure is only logged, so the lookup then returns null.
		if (BeanUtils.isEmpty(dataSourceVoMap)) {
			try {
				initMap();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		if (StringUtil.isBlank(alias)) {
			alias = defaultAlias;
		}
		return dataSourceVoMap.get(alias);
	}

	@Override
	public List<DataSourceVo> getAllDataSourceVo() {
		return new ArrayList<>(dataSourceVoMap.values());
	}
	
	@Override
	public List<DataSource> getAllDataSource() {
		return new ArrayList<>(dataSourceMap.values());
	}
	
	@Override
	public Map<String, DataSource> getAllDataSourceMap() {
		// Returns the live static map, not a copy, so any change made by a caller is seen by every
		// instance.
		return dataSourceMap;
	}

	@Override
	public DataSource getDefaultDataSource() {
		if (BeanUtils.isEmpty(dataSourceVoMap)) {
			try {
				initMap();
			} catch (Exception e) {
				// 加载失败时不返回空的默认数据源，启动随之失败
				throw new DataSourceException(e.getMessage(), e);
			}
		}
		return dataSourceMap.get(defaultAlias);
	}

	@Override
	public DataSource getDefaultDataSource(DynamicDataSource dataSource) {
		// Stored before loading so that reloadDynamicDS, reached through initMap, registers every
		// pool on this router.
		this.dataSource = dataSource;
		return getDefaultDataSource();
	}

	@Override
	public List<DataSourceVo> findDataSourceVos(String dbType) {
		List<DataSourceVo> dataSourceVosByDbType = new ArrayList<>();
		List<DataSourceVo> all = getAllDataSourceVo();
		for (DataSourceVo dvo : all) {
			// dbType must not be null. Matching is exact and case-sensitive, and only definitions
			// already loaded are checked, because this method does not trigger loading.
			if (dbType.equals(dvo.getDbType())) {
				dataSourceVosByDbType.add(dvo);
			}
		}
		return dataSourceVosByDbType;
	}

	@Override
	public void reload() {
		defaultAlias = "";
		dataSourceVoMap.clear();
		try {
			// initMap clears the map again and rebuilds it, replacing entries in the pool map
			// alias by alias. A failure is only logged.
			initMap();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void reloadDynamicDS() throws IllegalAccessException, NoSuchFieldException {
		// 数据源配置如果为空不进行处理
		if (BeanUtils.isEmpty(dataSourceVoMap)) {
			// With no definitions loaded there are no pools to create.
			return;
		}
		Set<String> keySet = dataSourceVoMap.keySet();
		IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
		for (String key : keySet) {
			DataSourceVo dataSourceVo = dataSourceVoMap.get(key);
			// Each definition gets a new pool from the IDataSourceDefService bean. The keys are
			// aliases because initMap stores entries by alias.
			DataSource createDataSource = dataSourceDefService.createDataSource(dataSourceVo);
			dataSourceMap.put(dataSourceVo.getAlias(), createDataSource);
			DataSourceUtil.addDataSource(key, createDataSource, dataSource, true);
		}
	}

	/**
	 * Init map
	 *
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	private void initMap() throws IllegalAccessException, NoSuchFieldException {

		if (logger.isDebugEnabled()) {
			logger.debug("DataSource initialize by xml...");
		}
		// Clears first so that a reload does not merge with old entries, nor a retry after a failed
		// load see the old default alias.
		dataSourceVoMap.clear();
		defaultAlias = "";
		String xml = loadXml();
		List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml, dataSourceConfig);
		for (Object vo : dataSourceVos) {
			DataSourceVo dataSourceVo = new DataSourceVo();
			// Copies the parsed entry into a new DataSourceVo; the target comes first and the
			// source second.
			BeanUtils.copyProperties(dataSourceVo, vo);

			if (logger.isInfoEnabled()) {
				logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
			}

			if (dataSourceConfig.isDruidEnabled()) { // 使用druid
				// Druid reads the validation query from the variables, defaulting to SELECT 'x'.
				// getValidationQuerySQL adapts it to the database type before it is written back.
				String validationQuery = dataSourceVo.getVariables().getOrDefault(DbConstant.PROPERTY_VALIDATION_QUERY, "SELECT 'x'");
				validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
				dataSourceVo.getVariables().put(DbConstant.PROPERTY_VALIDATION_QUERY, validationQuery);
			} else if (dataSourceConfig.isHikariEnabled()) { // 使用hikari
				// Hikari reads "connectionTestQuery" with default "SELECT 'x'", adapted the same way.
				String validationQuery = dataSourceVo.getVariables().getOrDefault(DbConstant.PROPERTY_CONNECTION_TEST_QUERY, "SELECT 'x'");
				validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
				dataSourceVo.getVariables().put(DbConstant.PROPERTY_CONNECTION_TEST_QUERY, validationQuery);
			}

			// An explicitly flagged entry becomes the default; a second flagged entry in the same
			// file ends the process in setDefaultAlias.
			if (dataSourceVo.getIsDefault()) {
				setDefaultAlias(dataSourceVo);
			}

			// 密码解密
			String password = dataSourceVo.getPassword();
			// When db.encrypt is true, the stored password is decrypted before the pool is built.
			if (isEncrypt()) {
				password = EncryptUtil.decrypt(password);
			}
			dataSourceVo.setPassword(password);

			// A repeated alias replaces the earlier entry.
			dataSourceVoMap.put(dataSourceVo.getAlias(), dataSourceVo);
		}

		// Without a flagged entry, the first parsed entry becomes the default; an empty list makes
		// get(0) throw IndexOutOfBoundsException.
		if (StringUtil.isBlank(defaultAlias)) {
			setDefaultAlias(dataSourceVos);
		}

		// Pools are built only after the default alias is known.
		reloadDynamicDS();
	}
	
	/**
	 * Load xml file
	 */
	private String loadXml() {
		// dbType defaults to DbConstant.DB_MYSQL and the profile to dev. Only Hikari adds a pool
		// segment to the file names.
		String dbType = AppUtil.getProperty(DbConstant.PROPERTY_DBTYPE, DbConstant.DB_MYSQL);
		String active = AppUtil.getProperty("spring.profiles.active", "dev");
		String cp = "";
		if (dataSourceConfig.isHikariEnabled()) { // 使用hikari
			cp = DbConstant.CP_HIKARI;
		}
		return loadXml(cp, dbType, active);
	}
	
	// 按优先级依次查找数据源配置文件
	private String loadXml(String cp, String dbType, String active) {
		// Example with no pool segment, dbType oracle and profile prod: it tries
		// conf/dataSource-oracle-prod.xml, conf/dataSource-oracle.xml and
		// conf/dataSource-prod.xml, then conf/dataSource.xml. With a pool segment, it first tries
		// the pool-dbType-profile, pool-dbType and pool-profile files, and later tries the
		// pool-only file before the dbType-only one.
		String xml = null;
		if (StringUtil.isNotBlank(cp)) {
			xml = loadXml0(String.format(XML_CP_TYPE_PATH, cp, dbType, active), false);
		}
		if (StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_TYPE_PATH, cp, dbType), false);
		}
		if (StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_TYPE_PATH, cp, active), false);
		}
		if (StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_TYPE_PATH, dbType, active), false);
		}
		if (StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_PATH, cp), false);
        }
		if (StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_PATH, dbType), false);
        }
		if (StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_PATH, active), false);
        }
		// The plain default file is the last fallback for every pool, and its absence raises an
		// error.
		if (StringUtil.isBlank(xml)) {
			xml = loadXml0(DEFAULT_XML_PATH, true);
		}
		return xml;
	}

	private String loadXml0(String tpl, boolean isThrow) {

		String xml = null;
		try {
			// A read error counts as a missing file unless isThrow is set. The caller also treats
			// a blank file as missing.
			xml = FileUtil.readByClassPath(tpl);
		} catch (Exception e) {
			if(isThrow){
				throw new BaseException(StateEnum.ERROR_EXIST_DATASOURCE_XML.getCode(), String.format(StateEnum.ERROR_EXIST_DATASOURCE_XML.getText(), tpl),tpl);
			}
		}
		if (StringUtil.isNotBlank(xml)) {
			if (logger.isInfoEnabled()) {
				logger.info("Loading datasource xml from {}.", tpl);
			}
		}
		return xml;
	}

	private static void setDefaultAlias(List<DataSourceVo> dataSourceVos) {
		// 数据源的第一个别名为默认别名
		defaultAlias = dataSourceVos.get(0).getAlias();
	}

	private static void setDefaultAlias(DataSourceVo dataSourceVo) {
		if (StringUtil.isNotBlank(defaultAlias)) {
			logger.error("默认数据源有且只有一个，请检查数据源配置！");
			// initMap resets defaultAlias before parsing, so only a second flagged entry within
			// one file reaches this exit.
			System.exit(-1);
		}
		defaultAlias = dataSourceVo.getAlias();
	}

	private boolean isEncrypt() {
		// A missing property means false, and any letter case of true turns decryption on.
		String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
		return Boolean.valueOf(encrypt);
	}

	@Override
	public String getDbType(String alias) {
		DataSourceVo vo = null;
		// An alias equal to DataSourceUtil's default alias resolves to this class's configured
		// default entry. A null alias takes the other branch, where getDataSourceVo also falls
		// back to the default. When no entry matches, the result is null.
		if(DataSourceUtil.getDefaultDsAlias().equals(alias)){
			vo = getDefaultDataSourceVo();
		}else{
			vo = getDataSourceVo(alias);
		}
		if(BeanUtils.isNotEmpty(vo)){
			return DbUtil.getDbTypeByDriver(vo.getDriver());
		}
		return null;
	}

	@Override
	public void setDataSource(String alias) {
		DataSourceVo vo = getDataSourceVo(alias);
		// Switching to the default alias leaves the thread context unchanged; any other alias must
		// be configured.
		if(!DataSourceUtil.getDefaultDsAlias().equals(alias)){
			if (BeanUtils.isEmpty(vo)) {
				throw new BaseException(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getCode(), String.format(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getText(), alias), alias);
			}
			String dbType = DbUtil.getDbTypeByDriver(vo.getDriver());
			// Records the alias and the type derived from the driver for the current thread.
			DbContextHolder.setDataSource(alias, dbType);
		}
	}
	
	@Override
	public List<DataSourceVo> findDataSources(QueryFilter queryFilter) {
		// Reads the keys NAME, ALIAS and STATUS. Name and alias have '%' stripped from both ends
		// and match by substring, so %order% matches any name containing order. Status matches
		// exactly after trimming.
		Map<String, Object> params = queryFilter.getParams();
		List<DataSourceVo> vos = getAllDataSourceVo();
		List<DataSourceVo> resultList = new ArrayList<DataSourceVo>();
		if (BeanUtils.isNotEmpty(params)) {
			String nameTemp =(String) params.get("NAME");
			String aliasTemp = (String) params.get("ALIAS");
			String statusTemp = (String) params.get("STATUS");
			
			if(StringUtil.isNotEmpty(nameTemp)){
				String name = StringUtil.trimBoth(nameTemp, "%");
				for (DataSourceVo vo : vos) {
					String nameValue = vo.getName();
					if(!nameValue.contains(name)){
						continue;
					}
					resultList.add(vo);
				}
			}
			
			// Each filter scans all entries and appends its own matches, so an entry that matches
			// both NAME and ALIAS appears twice.
			if(StringUtil.isNotEmpty(aliasTemp)){
				String alias =  StringUtil.trimBoth(aliasTemp, "%");
				for (DataSourceVo vo : vos) {
					if(!vo.getAlias().contains(alias)){
						continue;
					}
					resultList.add(vo);
				}
					
			}
			
			if(StringUtil.isNotEmpty(statusTemp)){
				String status = StringUtil.trim(statusTemp);
				for (DataSourceVo vo : vos) {
					String statusValue = vo.getStatus();
					if(!statusValue.equals(status)){
						continue;
					}
					resultList.add(vo);
				}
					
			}
		}else{
			// With no parameters, every entry is returned, wrapped in a synchronized list.
			resultList = Collections.synchronizedList(vos);
		}
		return resultList;
	}
	
}
