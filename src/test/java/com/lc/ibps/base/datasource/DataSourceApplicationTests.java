/*
 * Boots the whole application with MockMvc and checks the dynamic data source end to end. It
 * covers the two Druid pools from the xml, lookups and filtered search on their definitions,
 * per-thread switching, adding and removing pools at runtime, how the default is resolved,
 * actuator health details and helpers that read the URL. Which database a call reaches is read
 * from the JDBC URL of a connection taken through the routing data source.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 默认（Druid）配置下启动应用，数据源为 conf/dataSource.xml 中的 platform（默认）与 business
 */
@SpringBootTest(properties = "management.endpoint.health.show-details=always")
@AutoConfigureMockMvc
class DataSourceApplicationTests {

	@Autowired
	private IDataSource iDataSource;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private MockMvc mockMvc;

	@AfterEach
	void reset() {
		// All tests share the JUnit thread, so without this a switch made in one test would change
		// where later tests connect.
		DbContextHolder.setDefaultDataSource();
	}

	private String url() throws Exception {
		// Opens and closes a real connection, so the URL shows whichever pool the router picks for
		// this thread at this moment.
		try (Connection connection = dataSource.getConnection()) {
			return connection.getMetaData().getURL();
		}
	}

	private List<String> aliases(List<DataSourceVo> vos) {
		return vos.stream().map(DataSourceVo::getAlias).collect(Collectors.toList());
	}

	private List<String> find(String name, String alias, String status) {
		Map<String, Object> params = new HashMap<>();
		params.put("NAME", name);
		params.put("ALIAS", alias);
		params.put("STATUS", status);
		// The keys are upper-case NAME, ALIAS and STATUS. A lambda is enough because the filter
		// exposes only its parameter map.
		QueryFilter filter = () -> params;
		return aliases(iDataSource.findDataSources(filter));
	}

	@Test
	void startsWithDruidPoolsAndDefaultTarget() throws Exception {
		assertThat(dataSource).isInstanceOf(DynamicDataSource.class);
		// Each pool is also registered in the Spring context under its alias.
		assertThat(AppUtil.getBean("platform")).isInstanceOf(DruidDataSource.class);
		assertThat(AppUtil.getBean("business")).isInstanceOf(DruidDataSource.class);
		assertThat(DataSourceUtil.getDataSources()).containsOnlyKeys("platform", "business");
		// With no thread switch, the connection goes to the default pool.
		assertThat(url()).contains("mem:platform");
	}

	@Test
	void lookups() {
		assertThat(iDataSource.getDefaultDataSourceVo().getAlias()).isEqualTo("platform");
		assertThat(iDataSource.getDataSourceVo("business").getName()).isEqualTo("业务库");
		// A null alias resolves to the default definition.
		assertThat(iDataSource.getDataSourceVo(null).getAlias()).isEqualTo("platform");
		assertThat(aliases(iDataSource.getAllDataSourceVo())).containsExactly("platform", "business");
		assertThat(iDataSource.getAllDataSourceMap()).containsOnlyKeys("platform", "business");
		assertThat(iDataSource.getAllDataSource()).hasSize(2).allMatch(ds -> ds instanceof DruidDataSource);
		assertThat(aliases(iDataSource.findDataSourceVos("h2"))).containsExactly("platform", "business");
		assertThat(iDataSource.findDataSourceVos("mysql")).isEmpty();
		assertThat(iDataSource.getDbType("business")).isEqualTo("h2");
		// An unknown alias gives null, not an exception.
		assertThat(iDataSource.getDbType("nothing")).isNull();
	}

	@Test
	void findDataSourcesByNameAliasAndStatus() {
		// % works as a wildcard, and an empty string and null both mean no condition.
		assertThat(find("%业务%", null, null)).containsExactly("business");
		assertThat(find("", "%plat%", "")).containsExactly("platform");
		assertThat(find(null, null, "actived")).containsExactly("platform", "business");
		// 每个条件分别追加匹配项
		assertThat(find("平台", "platform", null)).containsExactly("platform", "platform");
		// A filter with an empty map returns every definition in file order.
		assertThat(aliases(iDataSource.findDataSources(HashMap::new))).containsExactly("platform", "business");
	}

	@Test
	void reloadReadsTheFilesAgain() {
		// The returned definition is changed in place, and reload must discard that change by
		// reading the files again.
		iDataSource.getDataSourceVo("business").setName("changed");
		iDataSource.reload();
		assertThat(iDataSource.getDataSourceVo("business").getName()).isEqualTo("业务库");
		assertThat(iDataSource.getDefaultDataSourceVo().getAlias()).isEqualTo("platform");
	}

	@Test
	void setDataSourceSwitchesTheThread() throws Exception {
		iDataSource.setDataSource("business");
		assertThat(DbContextHolder.getDataSource()).isEqualTo("business");
		// The thread's database type follows the switch too.
		assertThat(DbUtil.getCurDBtype()).isEqualTo("h2");
		assertThat(url()).contains("mem:business");
		DbContextHolder.setDefaultDataSource();
		assertThat(url()).contains("mem:platform");
	}

	@Test
	void addAndRemoveAtRuntime() throws Exception {
		// Adding the same alias twice closes the first pool and replaces it.
		DataSourceUtil.addDataSource("extra", "org.h2.Driver", "jdbc:h2:mem:old", "sa", "");
		BasicDataSource replaced = (BasicDataSource) DataSourceUtil.getDataSourceByAlias("extra");
		DataSourceUtil.addDataSource("extra", "org.h2.Driver", "jdbc:h2:mem:extra", "sa", "");
		assertThat(replaced.isClosed()).isTrue();
		BasicDataSource extra = (BasicDataSource) DataSourceUtil.getDataSourceByAlias("extra");
		// An empty alias resolves to the default pool.
		assertThat(DataSourceUtil.getDataSourceByAlias("")).isSameAs(DataSourceUtil.getDataSourceByAlias("platform"));
		DbContextHolder.setDataSource("extra", "h2");
		assertThat(url()).contains("mem:extra");

		// 不替换时保留原数据源
		DataSourceUtil.addDataSource("extra", new BasicDataSource(), false);
		// With replace set to false, the existing pool that points at mem:extra stays in place.
		assertThat(DataSourceUtil.getDataSourceByAlias("extra")).isInstanceOf(BasicDataSource.class);
		assertThat(((BasicDataSource) DataSourceUtil.getDataSourceByAlias("extra")).getUrl()).isEqualTo("jdbc:h2:mem:extra");

		DynamicDataSource dynamicDataSource = (DynamicDataSource) dataSource;
		// Adding straight to the router refuses an alias that is already present, unlike
		// DataSourceUtil.addDataSource.
		assertThatThrownBy(() -> dynamicDataSource.add("extra", new BasicDataSource())).isInstanceOf(DataSourceException.class);
		// Neither the default alias nor the router's own bean name can be removed.
		assertThatThrownBy(() -> DataSourceUtil.removeDataSource("platform")).isInstanceOf(DataSourceException.class);
		assertThatThrownBy(() -> DataSourceUtil.removeDataSource("dataSource")).isInstanceOf(DataSourceException.class);

		DataSourceUtil.removeDataSource("extra");
		assertThat(DataSourceUtil.getDataSourceByAlias("extra")).isNull();
		// 删除后不再路由到原数据源，其连接池已关闭
		assertThat(url()).contains("mem:platform");
		// The removed pool is closed, and only the two pools from the xml remain.
		assertThat(extra.isClosed()).isTrue();
		assertThat(DataSourceUtil.getDataSources()).containsOnlyKeys("platform", "business");
	}

	@Test
	void defaultSource() throws Exception {
		assertThat(DataSourceUtil.getDefaultDsAlias()).isEqualTo("platform");
		assertThat(DataSourceUtil.getDefaultDbType()).isEqualTo("h2");
		// This lookup ignores case, and an empty alias gives the default.
		assertThat(DataSourceUtil.getDataSourceVoByDsAlias("BUSINESS").getAlias()).isEqualTo("business");
		assertThat(DataSourceUtil.getDataSourceVoByDsAlias("").getAlias()).isEqualTo("platform");
		// An unknown alias raises BaseException whose code is the not-found state and whose
		// message names the alias.
		assertThatThrownBy(() -> DataSourceUtil.getDataSourceVoByDsAlias("nothing"))
				.isInstanceOfSatisfying(BaseException.class, e -> assertThat(e.getCode()).isEqualTo(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getCode()))
				.hasMessageContaining("nothing");
	}

	@Test
	void healthChecksEachDruidPoolWithItsValidationQuery() throws Exception {
		// Health details, including each pool's validation query, appear only because the test
		// properties set show-details to always.
		mockMvc.perform(get("/actuator/health"))
				.andExpect(jsonPath("$.components.db.components.platform.status").value("UP"))
				.andExpect(jsonPath("$.components.db.components.platform.details.validationQuery").value("SELECT 'x'"))
				.andExpect(jsonPath("$.components.db.components.business.details.validationQuery").value("SELECT 'x'"));
	}

	@Test
	void dbUtilByAliasAndThread() {
		DataSourceVo business = iDataSource.getDataSourceVo("business");
		String url = business.getDriverUrl();
		try {
			// The definition object is shared, so the URL is changed in place and restored in
			// finally. The schema comes from currentSchema even after an &amp; separator.
			business.setDriverUrl("jdbc:postgresql://db.local:5432/platform?ssl=false&amp;currentSchema=biz");
			assertThat(DbUtil.getDBSchemaByAlias("business")).isEqualTo("biz");
			business.setDriverUrl("jdbc:postgresql://db.local:5432/platform?searchpath=a,b&ssl=false");
			// Without currentSchema, the searchpath value is returned whole, commas included.
			assertThat(DbUtil.getDBSchemaByAlias("business")).isEqualTo("a,b");
			business.setDriverUrl("jdbc:postgresql://db.local:5432/platform");
			// With neither parameter present, the schema is public.
			assertThat(DbUtil.getDBSchemaByAlias("business")).isEqualTo("public");
		} finally {
			business.setDriverUrl(url);
		}
		assertThat(DbUtil.getDBtypeByAliases("business")).isEqualTo("h2");
		// An unknown alias gives an empty string, not null.
		assertThat(DbUtil.getDBtypeByAliases("nothing")).isEmpty();
		assertThat(DbUtil.getBusinessTableUpperOrLowerByAlias("business")).isEqualTo(DbUtil.BUSINESS_DEF);
		DbContextHolder.setDataSource("business", "oracle");
		// With a null alias the thread's database type decides, so oracle, set just above, gives
		// BUSINESS_UPPER, while the h2 alias gave BUSINESS_DEF.
		assertThat(DbUtil.getBusinessTableUpperOrLowerByAlias(null)).isEqualTo(DbUtil.BUSINESS_UPPER);
	}
}
