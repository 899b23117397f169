/*
 * Covers DataSourceXmlUtil's conversion between DataSourceVo lists and dataSources XML text, the
 * node overrides taken from DataSourceConfig while reading, and the stripping of connection
 * details. The tests write XML with toXml and read it back with toVos, so they depend on both
 * directions agreeing on element and property names.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataSourceXmlUtilTest {

	private static DataSourceVo vo(String alias) {
		DataSourceVo vo = new DataSourceVo();
		vo.setAlias(alias);
		vo.setDriver("org.h2.Driver");
		vo.setDriverUrl("jdbc:h2:mem:" + alias);
		vo.setUser("sa");
		vo.setPassword("pwd");
		vo.setStatus("actived");
		return vo;
	}

	/**
	 * The user is a single space, so the test below can show that a blank node value does not
	 * replace the vo's own user "sa".
	 */
	private static DataSourceConfig.Node node(String driverUrl, String maxActive) {
		DataSourceConfig.Node node = new DataSourceConfig.Node();
		node.setDriverUrl(driverUrl);
		node.setUser(" ");
		node.setMaxActive(maxActive);
		node.setMinIdle("1");
		return node;
	}

	@Test
	void toXmlAndToVosRoundTripVariables() {
		DataSourceVo a = vo("a");
		a.setIsDefault(true);
		a.addVariable("maxActive", "20");
		// Only a carries a variable; b is written with none and must read back with an empty map,
		// while alias order a, b is kept.
		String xml = DataSourceXmlUtil.toXml(new ArrayList<>(Arrays.asList(a, vo("b"))));
		assertThat(xml).startsWith("<?xml").contains("<dataSources>").contains("<property name=\"maxActive\" value=\"20\"/>");

		List<DataSourceVo> vos = DataSourceXmlUtil.toVos(xml, new DataSourceConfig());
		assertThat(vos).extracting(DataSourceVo::getAlias).containsExactly("a", "b");
		assertThat(vos.get(0).isDefault()).isTrue();
		assertThat(vos.get(0).getVariables()).containsOnlyKeys("maxActive").containsEntry("maxActive", "20");
		assertThat(vos.get(1).getVariables()).isEmpty();
	}

	@Test
	void nodesOverrideNonBlankValuesByPosition() {
		String xml = DataSourceXmlUtil.toXml(new ArrayList<>(Arrays.asList(vo("a"), vo("b"))));
		DataSourceConfig config = new DataSourceConfig();
		config.setEnabled(true);
		// A single node covers only the first vo by position; the second keeps its own URL
		// "jdbc:h2:mem:b".
		config.setNode(Arrays.asList(node("jdbc:h2:mem:node", "5")));

		List<DataSourceVo> vos = DataSourceXmlUtil.toVos(xml, config);
		assertThat(vos.get(0).getDriverUrl()).isEqualTo("jdbc:h2:mem:node");
		assertThat(vos.get(0).getUser()).isEqualTo("sa");
		// With Druid settings, node maxActive 5 and minIdle 1 land as variables under the same
		// names, and an initialSize key is added as well.
		assertThat(vos.get(0).getVariables()).containsEntry("maxActive", "5").containsEntry("minIdle", "1").containsKey("initialSize");
		assertThat(vos.get(1).getDriverUrl()).isEqualTo("jdbc:h2:mem:b");

		// Switching to Hikari renames the same node values, so maxActive 5 comes back as
		// maximumPoolSize 5 and minIdle as minimumIdle, with no other keys.
		config.setDruidEnabled(false);
		config.setHikariEnabled(true);
		vos = DataSourceXmlUtil.toVos(xml, config);
		assertThat(vos.get(0).getVariables()).containsOnlyKeys("maximumPoolSize", "minimumIdle").containsEntry("maximumPoolSize", "5");
	}

	@Test
	void removeSensitiveAttibutesBlanksACopy() {
		DataSourceVo a = vo("a");
		a.setParams("p");
		List<DataSourceVo> vos = new ArrayList<>(Arrays.asList(a));
		// The returned list holds copies: the copy keeps the alias but has driverUrl, params, user
		// and password set to null, while the original a keeps its password and URL.
		DataSourceVo copy = DataSourceXmlUtil.removeSensitiveAttibutes(vos).get(0);
		assertThat(copy.getAlias()).isEqualTo("a");
		assertThat(copy.getDriverUrl()).isNull();
		assertThat(copy.getParams()).isNull();
		assertThat(copy.getUser()).isNull();
		assertThat(copy.getPassword()).isNull();
		assertThat(a.getPassword()).isEqualTo("pwd");
		assertThat(a.getDriverUrl()).isEqualTo("jdbc:h2:mem:a");
	}
}
