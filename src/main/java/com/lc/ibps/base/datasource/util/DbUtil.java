/*
 * Maps JDBC URLs and driver class names to short database type codes, finds the type and schema of
 * a configured data source by alias, and picks the letter case used for business table field
 * names. Alias lookups scan the list from the IDataSource bean obtained through AppUtil, and the
 * current type and data source come from DbContextHolder. The case helpers chain together. An
 * alias or the current context gives a type, getBusinessTableUpperOrLower turns that type into
 * def, upper or lower, and fieldNameUpperOrLowerCase applies that code to a name.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

import java.util.List;

public class DbUtil {
	/**
	 * Case codes returned by getBusinessTableUpperOrLower and read by fieldNameUpperOrLowerCase;
	 * def keeps names as given.
	 */
	public final static String BUSINESS_DEF = "def";
	public final static String BUSINESS_UPPER = "upper";
	public final static String BUSINESS_LOWER = "lower";

	private DbUtil() {

	}

	/**
	 * 根据jdbc连接地址获取数据库类型
	 * @param url jdbc:postgresql://ip.local:5432/platform?currentSchema=public
	 *                 jdbc:postgresql://ip.local:5432/platform?searchpath=public
	 * @return dm 达梦数据库
	 * 		kingbase 人大金仓数据库
	 */
	public static String getDbTypeByUrl(String url) {
		// Null or empty input returns null, as does any URL matching no prefix below.
		if(StringUtil.isEmpty(url)) {
			return null;
		}
		if (url.startsWith("jdbc:derby:")) {
			return "derby";
		} else if (url.startsWith("jdbc:mysql:")) {
			return "mysql";
		} else if (url.startsWith("jdbc:oracle:")) {
			return "oracle";
		} else if (url.startsWith("jdbc:microsoft:")||url.startsWith("jdbc:sqlserver:")) {
			return "mssql";
		} else if (url.startsWith("jdbc:sybase:Tds:")) {
			return "sybase";
		} else if (url.startsWith("jdbc:jtds:")) {
			return "jtds";
		} else if (url.startsWith("jdbc:fake:")||url.startsWith("jdbc:mock:")) {
			return "mock";
		} else if (url.startsWith("jdbc:postgresql:")) {
			return "postgres";
		} else if (url.startsWith("jdbc:hsqldb:")) {
			return "hsql";
		} else if (url.startsWith("jdbc:db2:")) {
			return "db2";
		} else if (url.startsWith("jdbc:sqlite:")) {
			return "sqlite";
		} else if (url.startsWith("jdbc:ingres:")) {
			return "ingres";
		} else if (url.startsWith("jdbc:h2:")) {
			return "h2";
		} else if (url.startsWith("jdbc:mckoi:")) {
			return "mckoi";
		} else if (url.startsWith("jdbc:cloudscape:")) {
			return "cloudscape";
		} else if (url.startsWith("jdbc:informix-sqli:")) {
			return "informix";
		} else if (url.startsWith("jdbc:timesten:")) {
			return "timesten";
		} else if (url.startsWith("jdbc:as400:")) {
			return "as400";
		} else if (url.startsWith("jdbc:sapdb:")) {
			return "sapdb";
		} else if (url.startsWith("jdbc:JSQLConnect:")) {
			return "JSQLConnect";
		} else if (url.startsWith("jdbc:JTurbo:")) {
			return "JTurbo";
		} else if (url.startsWith("jdbc:firebirdsql:")) {
			return "firebirdsql";
		} else if (url.startsWith("jdbc:interbase:")) {
			return "interbase";
		} else if (url.startsWith("jdbc:pointbase:")) {
			return "pointbase";
		} else if (url.startsWith("jdbc:edbc:")) {
			return "edbc";
		} else if (url.startsWith("jdbc:mimer:multi1:")) {
			// Only the multi1 form of the Mimer prefix is recognised.
			return "mimer";
		} else if (url.startsWith("jdbc:dm:")) {
			return "dm";
		} else if (url.startsWith("jdbc:kingbase8:")) {
			return "kingbase";
		} else if (url.startsWith("jdbc:oscar:")) {
			return "oscar";
		} else {
			return null;
		}
	}
	/**
	 * 根据数据库驱动类型获取数据库类型
	 * @param driver
	 * @return
	 */
	public static String getDbTypeByDriver(String driver) {
		if (StringUtil.isEmpty(driver)) {
			return null;
		}
		// Each test is a case-sensitive substring check taken in this order, so the first hit
		// decides; "org.h2.Driver" fails the oracle, SQLServer, db2 and mysql tests and yields
		// "h2".
		if(driver.contains("oracle")) {
			return "oracle";
		} else if(driver.contains("SQLServer")) {
			return "mssql";
		} else if(driver.contains("db2")) {
			return "db2";
		} else if(driver.contains("mysql")) {
			return "mysql";
		} else if(driver.contains("h2")) {
			return "h2";
		} else if(driver.contains("dm")) {
			return "dm";
		} else if(driver.contains("postgres")) {
			return "postgres";
		} else if(driver.contains("kingbase")) {
			return "kingbase";
		} else if(driver.contains("oscar")) {
			return "oscar";
		} else {
			return null;
		}
	}

	/**
	 * 根据数据库连接地址 获取 PostgreSQL数据库的schema
	 * @param url jdbc:postgresql:ip1.local.:port/platform?currentSchema=xxx
	 *                 jdbc:postgresql: ip1.local.:port//platform?searchpath=xxx
	 * @return xxx
	 */
	private static String postgreSQLSchema(String url) {
		// Example: "...?currentSchema=biz&ssl=true" gives the query "currentSchema=biz&ssl=true".
		// It has no searchpath, so it is split on "&", and "currentSchema=biz" becomes "biz". A
		// URL with no "?" yields "public".
		String[] urlArray = url.split("\\?");
		if(urlArray.length==1) {
			return "public";
		}
		String urlParam = urlArray[1];
		// searchpath is checked first, so when both keys appear its value wins; key names match
		// case-sensitively.
		if(urlParam.contains("searchpath=")) {
			// Parameters may be separated by an HTML-escaped "&amp;", for example when the URL was
			// read from XML, or by a plain "&".
			if(urlParam.contains("&amp;")) {
				String[] urlParamArray = urlParam.split("&amp;");
				for(String urlParamItem:urlParamArray) {
					if(urlParamItem.contains("searchpath=")) {
						return urlParamItem.replaceAll("searchpath=", "");
					}
				}
			}else {
				String[] urlParamArray = urlParam.split("&");
				for(String urlParamItem:urlParamArray) {
					if(urlParamItem.contains("searchpath=")) {
						return urlParamItem.replaceAll("searchpath=", "");
					}
				}
			}
		}else {
			if(urlParam.contains("currentSchema=")) {
				if(urlParam.contains("&amp;")) {
					String[] urlParamArray = urlParam.split("&amp;");
					for(String urlParamItem:urlParamArray) {
						if(urlParamItem.contains("currentSchema=")) {
							return urlParamItem.replaceAll("currentSchema=", "");
						}
					}
				}else {
					String[] urlParamArray = urlParam.split("&");
					for(String urlParamItem:urlParamArray) {
						if(urlParamItem.contains("currentSchema=")) {
							return urlParamItem.replaceAll("currentSchema=", "");
						}
					}
				}
			}
		}
		// A query with neither key also gives "public".
		return "public";
	}

	/**
	 * 获取上下文中数据库类型
	 * @return
	 */
	public static String getCurDBtype(){
		return DbContextHolder.getDbType();
	}
	public static String getDBtypeByAliases(String aliases) {
		IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
		List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
		// An alias with no matching data source yields "", which getBusinessTableUpperOrLower maps
		// to def.
		String dbtype="";
		for(DataSourceVo vo:allDataSourceVo) {
			if(vo.getAlias().equals(aliases)) {
				dbtype = vo.getDbType();
				break;
			}
		}
		return dbtype;
	}

	/**
	 * 根据数据库别名 获取数据库schema
	 * @param alias
	 * @return
	 */
	public static String getDBSchemaByAlias(String alias) {
		// A blank alias falls back to the data source bound to the current context.
		if(StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String schema = "public";
		IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
		List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
		for(DataSourceVo vo:allDataSourceVo) {
			if(vo.getAlias().equals(alias)) {
				String driverUrl = vo.getDriverUrl();
				// The URL is parsed the same way whatever the database type, so a non-PostgreSQL
				// URL without either key yields "public".
				return postgreSQLSchema(driverUrl);
			}
		}
		// No data source with this alias also gives "public".
		return schema;
	}


	/**
	 * 定义业务表 根据当前数据库类型定义表名字段大小写
	 * oracle,dm,postgresql,kingbase 字段默认大写
	 * mysql 字段默认小写
	 * @return upper lower
	 */
	public static String getBusinessTableUpperOrLower() {
		// Uses the database type stored in DbContextHolder for the current context.
		return getBusinessTableUpperOrLower(getCurDBtype());
	}
	/**
	 * 定义业务表 根据当前数据库类型定义表名字段大小写
	 * oracle,dm,postgresql,kingbase 字段默认大写
	 * mysql 字段默认小写
	 * @return upper lower
	 */
	public static String getBusinessTableUpperOrLowerByAlias(String dbAlias) {
		if(StringUtil.isBlank(dbAlias)) {
			return getBusinessTableUpperOrLower();
		}
		return getBusinessTableUpperOrLower(getDBtypeByAliases(dbAlias));
	}

	/**
	 * 定义业务表 根据当前数据库类型定义表名字段大小写
	 * oracle,dm,postgresql,kingbase 字段默认大写
	 * mysql 字段默认小写
	 * @return def upper lower
	 */
	public static String getBusinessTableUpperOrLower(String dbType) {
		// Example: "mysql" gives lower, "postgres" gives upper; null, "" and unlisted types give
		// def.
		if("oracle".equals(dbType)) {
			return BUSINESS_UPPER;
		} else if("mssql".equals(dbType)) {
			return BUSINESS_DEF;
		} else if("db2".equals(dbType)) {
			return BUSINESS_DEF;
		} else if("mysql".equals(dbType)) {
			return BUSINESS_LOWER;
		} else if("h2".equals(dbType)) {
			return BUSINESS_DEF;
		} else if("dm".equals(dbType)) {
			return BUSINESS_UPPER;
		} else if("postgres".equals(dbType)) {
			return BUSINESS_UPPER;
		} else if("kingbase".equals(dbType)) {
			return BUSINESS_UPPER;
		} else if("oscar".equals(dbType)) {
			return BUSINESS_UPPER;
		} else {
			return BUSINESS_DEF;
		}
	}

	/**
	 * The code is compared ignoring case, so "UPPER" also upper-cases; any other code, including
	 * def, returns fieldName unchanged.
	 */
	public static String fieldNameUpperOrLowerCase(String upperlower,String fieldName) {
		if(BUSINESS_UPPER.equalsIgnoreCase(upperlower)) {
			return fieldName.toUpperCase();
		} else if(BUSINESS_LOWER.equalsIgnoreCase(upperlower)) {
			return fieldName.toLowerCase();
		}else {
			return fieldName;
		}
	}

}
