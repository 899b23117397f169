/*
 * Boots the whole application with Hikari pools instead of Druid, the enc profile, encrypted
 * passwords, and a node override that sets max-active to 3. The first test checks that the vos
 * hold decrypted passwords, and checks the test query, the pool sizes and that each pool connects.
 * The second clears the Redis key the Hikari monitor uses, waits for its scheduled sample, and
 * reads the per-pool samples from the monitor and from the HTTP resource.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.ext.MeterRegistryDatabasePoolModel;
import com.lc.ibps.base.datasource.ext.hikari.HikariMeterRegistryMonitor;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Hikari 连接池、加密密码与节点覆盖下启动应用，数据源为 conf/dataSource-hikari-h2-enc.xml
 */
@SpringBootTest(properties = { "com.lc.db.datasources.druid-enabled=false", "com.lc.db.datasources.hikari-enabled=true",
		"db.dbType=h2", "spring.profiles.active=enc", "db.encrypt=true",
		"com.lc.db.datasources.enabled=true", "com.lc.db.datasources.node[0].max-active=3" })
@AutoConfigureMockMvc
class HikariApplicationTests {

	@Autowired
	private IDataSource iDataSource;
	@Autowired
	private HikariMeterRegistryMonitor monitor;
	@Autowired
	private StringRedisTemplate stringRedisTemplate;
	@Autowired
	private MockMvc mockMvc;

	// Looks up the pool bean registered under the data source alias.
	private void connect(String alias) throws Exception {
		try (Connection connection = ((DataSource) AppUtil.getBean(alias)).getConnection()) {
			assertThat(connection.isValid(1)).isTrue();
		}
	}

	@Test
	void startsWithHikariPoolsFromDecryptedPasswordsAndNodeOverrides() throws Exception {
		HikariDataSource main = (HikariDataSource) AppUtil.getBean("main");
		// IDataSource hands back plain passwords, so decryption happens before the vos are stored.
		assertThat(iDataSource.getDataSourceVo("main").getPassword()).isEqualTo("secret1");
		assertThat(iDataSource.getDataSourceVo("report").getPassword()).isEqualTo("secret2");
		assertThat(main.getConnectionTestQuery()).isEqualTo("SELECT 'x'");
		// node[0].max-active=3 becomes maximumPoolSize 3 on main, while report is not reached by
		// the single node entry and keeps 10.
		assertThat(main.getMaximumPoolSize()).isEqualTo(3);
		assertThat(((HikariDataSource) AppUtil.getBean("report")).getMaximumPoolSize()).isEqualTo(10);
		connect("main");
		connect("report");
	}

	@Test
	void monitorWritesEachPoolToRedisAndServesThem() throws Exception {
		// Clearing the key first keeps samples from an earlier run out of what monitor.get()
		// returns.
		stringRedisTemplate.delete("meter-registry:hikari");
		connect("main");
		connect("report");
		// 首次采集在启动 60 秒后
		for (int i = 0; i < 90 && monitor.get().size() < 2; i++) {
			Thread.sleep(1000);
		}
		Thread.sleep(2000);
		List<MeterRegistryDatabasePoolModel> models = monitor.get();
		assertThat(models).extracting(MeterRegistryDatabasePoolModel::getName).containsExactlyInAnyOrder("main", "report");
		MeterRegistryDatabasePoolModel main = models.stream().filter(m -> m.getName().equals("main")).findFirst().get();
		// Max is main's pool cap of 3 as a double. Active must hold values while pending is
		// expected to be null for Hikari.
		assertThat(main.getMax()).isEqualTo(3.0);
		assertThat(main.getTimeline().size()).isGreaterThan(1);
		assertThat(main.getActive()).isNotEmpty();
		assertThat(main.getPending()).isNull();

		// The same samples served as JSON, one entry per pool.
		mockMvc.perform(get("/hikari-monitor-resources"))
				.andExpect(jsonPath("$[*].name", containsInAnyOrder("main", "report")))
				.andExpect(jsonPath("$[0].idle").isNotEmpty());
	}
}
