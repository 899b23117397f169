/*
 * Converts a list of DataSourceVo to XML and back with XStream, using the same aliases
 * ("dataSources" for the list root, "dataSource" for each entry) and the same MapPropertyConverter
 * in both directions, so what toXml writes is what toVos reads. toVos first checks each entry's
 * default, active and auth flags and ends the process on a conflict. When dynamic configuration is
 * enabled, it then copies non-blank node settings onto the parsed entries by position.
 * removeSensitiveAttibutes works on the list returned by BeanUtils.copy and clears connection
 * details for display.
 */
package com.lc.ibps.base.datasource.config.util;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.xstream.MapPropertyConverter;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.DefaultMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：DataSource 配置文件解析工具类
 * </pre>
 */
public class DataSourceXmlUtil {
	/**
	 * Prepended to the toXml result, since XStream.toXML writes only the element tree.
	 */
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceXmlUtil.class);

	private DataSourceXmlUtil() {
	}

	/**
	 * 转为xml字符串
	 * 
	 * @param dataSourceVos
	 * @return
	 */
	public static String toXml(List<DataSourceVo> dataSourceVos) {
		XStream xStream = new XStream(new DomDriver());
		// Security is set up, and then DataSourceVo is allowed in addition to the default types.
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypes(new Class[] { DataSourceVo.class });
		// These two aliases must stay identical to those in toVos, or XML written here cannot be
		// read back.
		xStream.alias("dataSources", List.class);
		xStream.alias("dataSource", DataSourceVo.class);

		ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
		// The converter is needed so that Map-typed properties of DataSourceVo are written and
		// read, not only Properties.
		xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));

		return XML_DECLARATION + xStream.toXML(dataSourceVos);
	}

	/**
	 * 转为对象
	 * 
	 * @param xml
	 * @param dataSourceConfig
	 * @return
	 */
    public static List<DataSourceVo> toVos(String xml, DataSourceConfig dataSourceConfig) {
        XStream xStream = new XStream(new PureJavaReflectionProvider());
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypes(new Class[]{DataSourceVo.class});
        xStream.alias("dataSources", List.class);
        xStream.alias("dataSource", DataSourceVo.class);

        ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
        // 使用自定义MapPropertyConverter，默认只识别Properties属性，自定义才能识别Map属性、Properties属性
        xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));
        // The cast assumes the root element maps to a list; any other root fails with a
        // ClassCastException.
        List<DataSourceVo> datasources = (List<DataSourceVo>) xStream.fromXML(xml);
        for (DataSourceVo vo : datasources) {
            // A default entry must be active, and a default entry may not also be an auth entry;
            // either conflict logs the alias and calls System.exit(-1), so callers get no
            // exception to catch.
            if (vo.isDefault() && !vo.isActived()) {
                LOGGER.error("DataSource[{}] default=true and must status=actived", vo.getAlias());
                System.exit(-1);
            }

            if (vo.isDefault() && vo.isAuth()) {
                LOGGER.error("DataSource[{}] cannot set 'default=true and auth=true', must set 'default=true and auth=false' or 'default=false and auth=true'", vo.getAlias());
                System.exit(-1);
            }
        }
        if (dataSourceConfig.isEnabled()) {// 动态配置
            List<DataSourceConfig.Node> nodes = dataSourceConfig.getNode();
            if (nodes != null) {// 节点动态配置
                // Nodes are matched to entries by list position, not by alias: with 3 nodes and 2
                // XML entries, only nodes 0 and 1 are applied, and with 1 node only the first
                // entry is changed.
                int len = Math.min(nodes.size(), datasources.size());
                for (int i = 0; i < len; i++) {
                    DataSourceVo vo = datasources.get(i);
                    DataSourceConfig.Node node = nodes.get(i);

                    // 配置覆盖xml原来配置
                    if (StringUtil.isNotBlank(node.getDbType())) {
                        vo.setDbType(node.getDbType());
                    }
                    if (StringUtil.isNotBlank(node.getDriver())) {
                        vo.setDriver(node.getDriver());
                    }
                    if (StringUtil.isNotBlank(node.getDriverUrl())) {
                        vo.setDriverUrl(node.getDriverUrl());
                    }
                    if (StringUtil.isNotBlank(node.getUser())) {
                        vo.setUser(node.getUser());
                    }
                    if (StringUtil.isNotBlank(node.getPassword())) {
                        vo.setPassword(node.getPassword());
                    }

                    // Druid wins when both pool flags are set, because the Hikari branch is only
                    // reached through else.
                    if (dataSourceConfig.isDruidEnabled()) {// druid配置
                        vo.addVariable("maxActive", node.getMaxActive());
                        vo.addVariable("minIdle", node.getMinIdle());
                        vo.addVariable("initialSize", node.getInitialSize());
                    } else if (dataSourceConfig.isHikariEnabled()) {// hikari配置
                        // Hikari uses its own key names, so the node's maxActive and minIdle are
                        // stored as maximumPoolSize and minimumIdle.
                        vo.addVariable("maximumPoolSize", node.getMaxActive());
                        vo.addVariable("minimumIdle", node.getMinIdle());
                        // hikari没有preparedStatementMaxOpen、initialSize概念
                    }
                }
            }
        }

        // The returned list holds the same objects that the overrides above changed.
        return datasources;
    }


	/**
	 * 脱敏处理：防止数据穿透
	 * @param dataSourceVos
	 * @return
	 */
	public static List<DataSourceVo> removeSensitiveAttibutes(List<DataSourceVo> dataSourceVos) {
		// The parameter is replaced by the result of BeanUtils.copy, or by an empty list when that
		// result is null, so the loop never sees null.
		dataSourceVos = Optional.ofNullable(BeanUtils.copy(dataSourceVos)).orElse(new ArrayList<>());
		for (DataSourceVo dataSourceVo : dataSourceVos) {
			// Only the URL, params, user and password are cleared; alias, dbType, driver and the
			// flags stay visible.
			dataSourceVo.setDriverUrl(null);
			dataSourceVo.setParams(null);
			dataSourceVo.setUser(null);
			dataSourceVo.setPassword(null);
		}
		return dataSourceVos;
	}

}
