/*
 * Registers the Spring beans that build the application's routing data source, but only while
 * com.lc.db.mybatis.enabled is true or absent. A pool-specific definition bean named dataSourceDef
 * comes first. It is the Druid one unless druid-enabled is false, and the Hikari one when
 * hikari-enabled is true. The @DependsOn chain then creates XmlDataSource and after it the
 * DynamicDataSource, which takes its default target from XmlDataSource. With Druid enabled, a pool
 * metadata provider is registered as well.
 */
package com.lc.ibps.base.datasource.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.base.datasource.config.impl.XmlDataSource;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourceDefExt;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourcePoolMetadata;
import com.lc.ibps.base.datasource.ext.hikari.HikariDataSourceDefExt;

import java.util.HashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.jdbc.DataSourceUnwrapper;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@ConditionalOnProperty(prefix = "com.lc.db.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DataSourceConfigure {

	@Bean
	@DependsOn("dataSourceDef")
	public XmlDataSource xmlDataSource() {
		return new XmlDataSource();
	}
	
	@Bean
	@DependsOn("xmlDataSource")
	public DynamicDataSource dataSource(IDataSource dataSource) {
		DynamicDataSource dynamicDataSource = new DynamicDataSource();
		dynamicDataSource.setTargetDataSources(new HashMap<Object, Object>());
		// The router starts with an empty target map. getDefaultDataSource hands it to
		// XmlDataSource, which registers every loaded pool on it, and returns the pool chosen as
		// default.
		dynamicDataSource.setDefaultTargetDataSource(dataSource.getDefaultDataSource(dynamicDataSource));
		return dynamicDataSource;
	}
	
	// druid
	/**
	 * 需首先进行依赖加载
	 */
	@Bean("dataSourceDef")
	@DependsOn("appUtil")
	@ConditionalOnProperty(prefix = "com.lc.db.datasources", name = "druid-enabled", havingValue = "true", matchIfMissing = true)
	public DruidDataSourceDefExt druidDataSourceDef() {
		return new DruidDataSourceDefExt();
	}

	@Bean
    @ConditionalOnProperty(prefix = "com.lc.db.datasources", name = "druid-enabled", havingValue = "true", matchIfMissing = true)
    public DataSourcePoolMetadataProvider druidPoolDataSourceMetadataProvider() {
        // Unwraps the given data source to a DruidDataSource and returns null for any pool that
        // does not unwrap to Druid.
        return (dataSource) -> {
            DruidDataSource ds = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
            if (ds != null) {
                return new DruidDataSourcePoolMetadata(ds);
            }
            return null;
        };
    }
	
	// hikari
	/**
	 * 需首先进行依赖加载
	 */
	@Bean("dataSourceDef")
	@DependsOn("appUtil")
	@ConditionalOnProperty(prefix = "com.lc.db.datasources", name = "hikari-enabled", havingValue = "true", matchIfMissing = false)
	public HikariDataSourceDefExt hikariDataSourceDef() {
		// Uses the same dataSourceDef bean name as the Druid method, so the @DependsOn in
		// xmlDataSource resolves to whichever pool definition is enabled.
		return new HikariDataSourceDefExt();
	}
	
}
