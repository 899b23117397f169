/*
 * Static helpers that work on the DynamicDataSource bean registered as "dataSource" and on the
 * DataSourceVo list that the IDataSource bean supplies. The add, remove and list methods look up
 * the routing bean on every call and delegate to its add, remove and closeDataSource. The lookup
 * methods scan the configured DataSourceVo list to find the default alias, the default database
 * type, or an entry by alias. All methods fetch beans through AppUtil on each call, so they need
 * the application context to be ready.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceUtil {
    private static final Logger logger = LoggerFactory.getLogger(DataSourceUtil.class);
    /**
     * Bean name of the routing datasource; DynamicDataSource.remove also refuses to drop a key
     * with this name.
     */
    public static final String GLOBAL_DATASOURCE = "dataSource";
    /**
     * Name of the private field in AbstractRoutingDataSource that DynamicDataSource reads by
     * reflection.
     */
    public static final String TARGET_DATASOURCES = "targetDataSources";

    private DataSourceUtil() {
    }

    /**
     * <pre>
     * 描述：增加一个数据源
     * </pre>
     *
     * @param key
     * @param dataSource
     * @param replace
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public static void addDataSource(String key, DataSource dataSource, boolean replace) throws IllegalAccessException, NoSuchFieldException {
    	// The cast fails with ClassCastException if the "dataSource" bean is not a
    	// DynamicDataSource.
    	final DynamicDataSource dynamicDataSource =  (DynamicDataSource)AppUtil.getBean(GLOBAL_DATASOURCE) ;
        // If the key exists and replace is false, nothing changes and the given dataSource is
        // neither registered nor closed.
        if (dynamicDataSource.isExist(key) && replace == false) {
            return;
        } else if (dynamicDataSource.isExist(key) && replace == true) {
            // Passes throwException=false, so replacing also removes protected keys such as
            // "dataSource" or the default alias instead of throwing. The replaced pool is closed.
            Object replaced = dynamicDataSource.getByKey(key);
            dynamicDataSource.remove(key, !replace);
            dynamicDataSource.closeDataSource(replaced);
        }
        // add checks for duplicates again, so this point must only be reached after any existing
        // key was removed above.
        dynamicDataSource.add(key, dataSource);
    }
    
    /**
     * @param key
     * @param dataSource
     * @param globalDynamicDataSource
     * @param replace
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public static void addDataSource(String key, DataSource dataSource,DynamicDataSource globalDynamicDataSource,boolean replace) throws IllegalAccessException, NoSuchFieldException {
    	// If the bean lookup gives an empty result, the caller's instance is used instead.
    	DynamicDataSource dynamicDataSource =  (DynamicDataSource)AppUtil.getBean(GLOBAL_DATASOURCE) ;
        
        if(BeanUtils.isEmpty(dynamicDataSource)){
        	dynamicDataSource = globalDynamicDataSource;
        }
        
        boolean isExist = dynamicDataSource.isExist(key);
        if (isExist && replace == false) {
            return;
        } else if (isExist && replace == true) {
            // Unlike the three-argument overload, a replaced entry is removed here but its pool is
            // not closed.
            dynamicDataSource.remove(key, !replace);
        }
        dynamicDataSource.add(key, dataSource);
    }

    /**
     * <pre>
     * 描述：增加一个数据源
     * </pre>
     *
     * @param alias
     * @param driverClassName
     * @param url
     * @param username
     * @param password
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public static void addDataSource(String alias, String driverClassName, String url, String username, String password) throws IllegalAccessException, NoSuchFieldException {
        // 创建Bean
        BasicDataSource ds = createDataSource(driverClassName, url, username, password);
        // replace is true, so an existing alias is swapped for the new pool and the old pool is
        // closed.
        addDataSource(alias, ds, true);
    }

    /**
     * <pre>
     * 描述：删除一个数据源
     * </pre>
     *
     * @param key
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public static void removeDataSource(String key) throws IllegalAccessException, NoSuchFieldException {
    	final DynamicDataSource dynamicDataSource =  (DynamicDataSource)AppUtil.getBean(GLOBAL_DATASOURCE) ;
        // The one-argument remove throws for "dataSource" or the current default alias, and closes
        // the removed pool otherwise.
        dynamicDataSource.remove(key);
    }

    /**
     * <pre>
     * 描述：获取全部的数据源
     * </pre>
     *
     * @return
     */
    public static Map<Object, Object> getDataSources() {
    	final DynamicDataSource dynamicDataSource =  (DynamicDataSource)AppUtil.getBean(GLOBAL_DATASOURCE) ;
        // This is the routing bean's own target map, read by reflection; changes to it only take
        // effect for routing after the map is set again.
        return dynamicDataSource.get();
    }

	
    /**
     * <pre>
     * 描述：创建一个数据源
     * </pre>
     *
     * @param driverClassName
     * @param url
     * @param username
     * @param password
     * @return
     */
    public static BasicDataSource createDataSource(String driverClassName, String url, String username, String password) {
        if (logger.isInfoEnabled()) {
            // The URL is logged, but the user and password are not.
            logger.info("Creating DataSource of {}", url);
        }
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(driverClassName);
        dataSource.setUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        // 空闲时检测连接是否有效，无效的连接将不再放在连接池里面
        dataSource.setTestWhileIdle(true);
        return dataSource;
    }

    /**
     * <pre>
     * 描述：根据别名获取资源
     * </pre>
     *
     * @param alias
     * @return
     */
    public static DataSource getDataSourceByAlias(String alias) {
        // A blank alias means the default entry; if no entry is marked default, the lookup uses ""
        // as the key.
        if (StringUtil.isBlank(alias)) {
            alias = getDefaultDsAlias();
        }
        Map<Object, Object> map = getDataSources();
        return (DataSource) map.get(alias);
    }

    /**
     * <pre>
     * 描述：获取默认数据源别名
     * </pre>
     */
    public static String getDefaultDsAlias() {
        IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        String dsAlias = "";
        // Every entry is scanned, so if several are marked default the last one wins; with none,
        // "" is returned.
        for (DataSourceVo vo : allDataSourceVo) {
            if (vo.getIsDefault()) {
                dsAlias = vo.getAlias();
            }
        }
        return dsAlias;
    }

    /**
     * <pre>
     * 描述：获取默认数据源的数据库类型
     * </pre>
     */
    public static String getDefaultDbType() throws SQLException {
        IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        String dbType = "";
        for (DataSourceVo vo : allDataSourceVo) {
            // Same scan as getDefaultDsAlias: the last default entry's dbType wins, and "" is
            // returned when there is none.
            if (vo.getIsDefault()) {
                dbType = vo.getDbType();
            }
        }
        return dbType;
    }

    /**
     * <pre>
     * 描述：根据别名获取DataSourceVo
     * </pre>
     *
     * @param dsAlias
     */
    public static DataSourceVo getDataSourceVoByDsAlias(String dsAlias) {
        IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        for (DataSourceVo vo : allDataSourceVo) {
            // With a blank alias, the first entry marked default is returned. Otherwise aliases
            // are compared ignoring case, so "Main" finds "main".
            if (StringUtil.isBlank(dsAlias) && vo.getIsDefault()) {
                return vo;
            }
            if (vo.getAlias().equalsIgnoreCase(dsAlias)) {
                return vo;
            }
        }
        // Reached when no entry matched, including a blank alias when no entry is marked default.
        throw new BaseException(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getCode(),
        		String.format(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getText(),dsAlias),dsAlias);
    }

}
