/*
 * Covers how XmlDataSource picks its conf/dataSource XML file. The private loadXml is called by
 * reflection with a pool name, database type and active profile. The most specific matching file
 * wins, with conf/dataSource.xml as the fallback. The tests also check that a malformed file stops
 * application start and that having no file at all raises BaseException.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.Application;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.config.impl.XmlDataSource;
import com.lc.ibps.base.datasource.exception.DataSourceException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * conf/dataSource*.xml 的查找顺序
 */
class XmlDataSourceLoadXmlTest {

	private static String loadXml(String cp, String dbType, String active) {
		// Reflection is needed because loadXml is private; an empty pool name stands for Druid.
		return ReflectionTestUtils.invokeMethod(new XmlDataSource(), "loadXml", cp, dbType, active);
	}

	@Test
	void mostSpecificFileFirstThenDataSourceXml() {
		assertThat(loadXml("hikari", "h2", "enc")).contains("enc_main");
		// druid（无连接池名）不读 hikari 文件，最后读 conf/dataSource.xml
		assertThat(loadXml("", "h2", "enc")).contains("mem:platform");
		// No file matches hikari with mysql and dev, so the fallback file is read.
		assertThat(loadXml("hikari", "mysql", "dev")).contains("mem:platform");
	}

	@Test
	void failedLoadStopsTheStart() {
		// conf/dataSource-broken.xml 不是完整的 XML
		SpringApplicationBuilder app = new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE)
				.properties("db.dbType=broken");
		// The failure surfaces during startup, so only the stack trace is checked for
		// DataSourceException.
		assertThatThrownBy(() -> app.run()).hasStackTraceContaining(DataSourceException.class.getName());
	}

	@Test
	void noFileAtAllRaisesError() {
		Thread thread = Thread.currentThread();
		ClassLoader classLoader = thread.getContextClassLoader();
		// 看不到任何 conf/ 文件的类加载器
		thread.setContextClassLoader(new ClassLoader(null) {
		});
		try {
			assertThatThrownBy(() -> loadXml("", "h2", "dev"))
					.isInstanceOfSatisfying(BaseException.class, e -> assertThat(e.getCode()).isEqualTo(StateEnum.ERROR_EXIST_DATASOURCE_XML.getCode()))
					.hasMessageContaining("conf/dataSource.xml");
		} finally {
			// Restoring the loader in finally keeps later tests on this thread able to find conf
			// resources even when the assertion fails.
			thread.setContextClassLoader(classLoader);
		}
	}
}
