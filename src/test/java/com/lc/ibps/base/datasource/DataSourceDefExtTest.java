/*
 * Checks that the Druid and Hikari definition extensions turn a DataSourceVo into a working pool
 * on an in-memory H2 database. The vo's alias becomes the pool name and its variables become typed
 * pool settings. Each test adds pool-specific variables, creates and connects the pool, and closes
 * it. It then checks that getFilterField maps setting names to type names and leaves out password.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourceDefExt;
import com.lc.ibps.base.datasource.ext.hikari.HikariDataSourceDefExt;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DataSourceDefExtTest {

	/**
	 * The alias also names the H2 in-memory database, so each test gets its own database. The
	 * blank initialSize is expected to leave Druid's initial size at zero, as asserted below.
	 */
	private static DataSourceVo vo(String alias) {
		DataSourceVo vo = new DataSourceVo();
		vo.setAlias(alias);
		vo.setDriver("org.h2.Driver");
		vo.setDriverUrl("jdbc:h2:mem:" + alias);
		vo.setUser("sa");
		vo.setPassword("");
		vo.addVariable("initialSize", "");
		return vo;
	}

	/**
	 * Try-with-resources returns the connection to the pool before the test closes the pool.
	 */
	private static void connect(DataSource dataSource) throws Exception {
		try (Connection connection = dataSource.getConnection()) {
			assertThat(connection.isValid(1)).isTrue();
		}
	}

	@Test
	void druidPoolFromDefinition() throws Exception {
		DataSourceVo vo = vo("druid");
		vo.addVariable("maxActive", "7");
		vo.addVariable("validationQuery", "SELECT 1");
		DruidDataSource dataSource = (DruidDataSource) new DruidDataSourceDefExt().createDataSource(vo);
		try {
			assertThat(dataSource.getName()).isEqualTo("druid");
			assertThat(dataSource.getMaxActive()).isEqualTo(7);
			assertThat(dataSource.getValidationQuery()).isEqualTo("SELECT 1");
			assertThat(dataSource.getInitialSize()).isZero();
			connect(dataSource);
		} finally {
			dataSource.close();
		}
		// Called on a fresh instance, so the field map does not depend on any pool having been
		// created.
		assertThat(new DruidDataSourceDefExt().getFilterField()).containsEntry("maxActive", "int").doesNotContainKey("password");
	}

	@Test
	void hikariPoolFromDefinition() throws Exception {
		DataSourceVo vo = vo("hikari");
		vo.addVariable("maximumPoolSize", "4");
		vo.addVariable("connectionTestQuery", "SELECT 1");
		try (HikariDataSource dataSource = (HikariDataSource) new HikariDataSourceDefExt().createDataSource(vo)) {
			assertThat(dataSource.getPoolName()).isEqualTo("hikari");
			assertThat(dataSource.getMaximumPoolSize()).isEqualTo(4);
			assertThat(dataSource.getConnectionTestQuery()).isEqualTo("SELECT 1");
			connect(dataSource);
		}
		assertThat(new HikariDataSourceDefExt().getFilterField()).containsEntry("connectionTimeout", "long").doesNotContainKey("password");
	}
}
