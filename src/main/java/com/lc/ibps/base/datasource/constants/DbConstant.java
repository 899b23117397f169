/*
 * Holds the connection-pool names, database-type keys, property keys, validation queries and SQL
 * script directory templates that the datasource code shares. All fields are implicitly public
 * static final because this is an interface. The static helpers turn a database-type key into a
 * validation query or a script directory path. Every type match uses exact, case-sensitive equals,
 * so a key such as "MySQL" does not match DB_MYSQL. DB_SQLSERVER and DB_MSSQL hold the same
 * string, so either constant reaches the same branch in getValidationQuerySQL.
 */
package com.lc.ibps.base.datasource.constants;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * <pre>
 * Description: 数据库相关常量
 */
public interface DbConstant {
	/**
	 * Druid连接池
	 */
	String CP_DRUID = "druid";

	/**
	 * Hikari连接池
	 */
	String CP_HIKARI = "hikari";
	
    /**
     * Oracle
     */
    public static final String DB_ORACLE = "oracle";
    /**
     * MySQL
     */
    public static final String DB_MYSQL = "mysql";
    /**
     * SQL Server
     */
    public static final String DB_SQLSERVER = "mssql";
    /**
     * SQL Server 缩写
     */
    public static final String DB_MSSQL = "mssql";
    
    /**
     * microsoft sql server
     */
    public static final String DB_MSSQL_1 = "microsoft sql server";

    /**
     * DB2
     */
    public static final String DB_DB2 = "db2";
    /***
     * derby
     */
    public static final String DB_DERBY = "derby";
    /**
     * HBASE
     */
    public static final String DB_HBASE = "hbase";
    /**
     * HIVE
     */
    public static final String DB_HIVE = "hive";
    /**
     * H2
     */
    public static final String DB_H2 = "h2";
    /**
     * JTDS
     */
    public static final String DB_JTDS = "jtds";
    /**
     * MOCK
     */
    public static final String DB_MOCK = "mock";
    /**
     * HSQL
     */
    public static final String DB_HSQL = "hsql";
    /**
     * PostgreSQL 数据库
     */
    public static final String DB_POSTGRESQL = "postgres";
    /**
     * Sybase 数据库
     */
    public static final String DB_SYBASE = "sybase";
    /**
     * SQLite 数据库
     */
    public static final String DB_SQLITE = "sqlite";
    /**
     * Mckoi 数据库
     */
    public static final String DB_MCKOI = "mckoi";
    /**
     * Cloudscape 数据库
     */
    public static final String DB_CLOUDSCAPE = "cloudscape";
    /**
     * Informix 数据库
     */
    public static final String DB_INFORMIX = "informix";
    /**
     * TimesTen 数据库
     */
    public static final String DB_TIMESTEN = "timesten";
    /**
     * as400 数据库
     */
    public static final String DB_AS400 = "as400";
    /**
     * sapdb 数据库
     */
    public static final String DB_SAPDB = "sapdb";
    /**
     * JSQLConnect 数据库
     */
    public static final String DB_JSQLCONNECT = "JSQLConnect";
    /**
     * JTurbo 数据库
     */
    public static final String DB_JTURBO = "JTurbo";
    /**
     * firebirdsql 数据库
     */
    public static final String DB_FIREBIRDSQL = "firebirdsql";
    /**
     * InterBase 数据库
     */
    public static final String DB_INTERBASE = "interbase";
    /**
     * pointbase 数据库
     */
    public static final String DB_POINTBASE = "pointbase";
    /**
     * edbc 数据库
     */
    public static final String DB_EDBC = "edbc";
    /**
     * Mimer SQL 数据库
     */
    public static final String DB_MIMER = "mimer";
    /**
     * DM 数据库
     */
    String DB_DM = "dm";
    /**
     * Ingres 数据库
     */
    String DB_INGRES = "ingres";
    
    /**
     * mongodb 数据库
     */
    String DB_MONGODB = "mongodb";
    
    /**
     * 人大金仓数据库
     */
   public static final String DB_KINGBASE = "kingbase";
   /**
    * Key for the Oscar database, which getValidationQuerySQL maps to the same DUAL query that
    * Oracle uses.
    */
   public static final String DB_OSCAR = "oscar";
    /**
     * 数据库参数名[配置其值用于和数据库无关的SQL语法处理]
     */
    public static final String PROPERTY_DBTYPE = "db.dbType";

    /**
     * 校验查询
     */
    String PROPERTY_VALIDATION_QUERY = "validationQuery";

    /**
     * 连接池测试查询统一化
     */
    String PROPERTY_CONNECTION_TEST_QUERY = "connectionTestQuery";

    /**
     * oracle校验sql
     */
    public static final String VALIDATION_QUERY_ORACLE = "SELECT 1 FROM DUAL";
    /**
     * MySQL校验sql
     */
    public static final String VALIDATION_QUERY_MYSQL = "SELECT 'x'";
    /**
     * MS SQL校验sql
     */
    public static final String VALIDATION_QUERY_MSSQL = "SELECT 'x'";
    /**
     * PG校验sql
     */
    public static final String VALIDATION_QUERY_POSTGRESQL = "SELECT 'x'";
    
    /**
     * KingBase校验sql
     */
    public static final String VALIDATION_QUERY_KINGBASE = "SELECT 'x'";
    
    /**
     * Oscar校验sql
     */
    public static final String VALIDATION_QUERY_OSCAR = "SELECT 1 FROM DUAL";
    
    /**
     * 得到校验Sql
     * @param dbType
     * @param validationQuerySQL
     * @return
     */
	static String getValidationQuerySQL(String dbType, String validationQuerySQL) {
		// DM shares the Oracle branch, so both get "SELECT 1 FROM DUAL".
		if (DB_ORACLE.equals(dbType) || DB_DM.equals(dbType)) {
			return VALIDATION_QUERY_ORACLE;
		} else if (DB_MYSQL.equals(dbType)) {
			// MySQL, SQL Server, PostgreSQL and KingBase each have their own constant, but all
			// four currently hold the same query text.
			return VALIDATION_QUERY_MYSQL;
		} else if (DB_SQLSERVER.equals(dbType)) {
			return VALIDATION_QUERY_MSSQL;
		} else if (DB_POSTGRESQL.equals(dbType)) {
			return VALIDATION_QUERY_POSTGRESQL;
		} else if (DB_KINGBASE.equals(dbType)) {
			return VALIDATION_QUERY_KINGBASE;
		} else if (DB_OSCAR.equals(dbType)) {
			return VALIDATION_QUERY_OSCAR;
		} else {
			// For any type not listed above, the caller-supplied query is used when it is
			// non-blank. For example, dbType "db2" with a blank validationQuerySQL reaches the
			// throw, while the same type with a query given returns that query.
			if (StringUtil.isNotBlank(validationQuerySQL)) {
				return validationQuerySQL;
			}
        	// dbType is both formatted into the message text and passed as the exception argument.
        	throw new BaseException(StateEnum.ERROR_SQL_NO_SUPPORTED_DATABASE_TYPE.getCode(), 
        			String.format(StateEnum.ERROR_SQL_NO_SUPPORTED_DATABASE_TYPE.getText(),dbType),dbType);
        }
    }

    /**
     * 得出系统自动创建表位置
     *
     * @param dbType
     * @return
     */
    static String getDirAutoDDLSQL(String dbType) {
        // The template is filled with the type key, for example "mysql" gives "sql/mysql/ddl". The
        // constants are declared lower in the interface, which is fine because they are
        // initialized before any static method can run.
        return String.format(DIR_AUTO_DDM_SQL, dbType);
    }

    static String getDirAutoDMLSQL(String dbType) {
        // For example, "oracle" gives "sql/oracle/dml".
        return String.format(DIR_AUTO_DML_SQL, dbType);
    }

    static String getDirAutoUpgradeDDLSQL(String dbType) {
        // Upgrade scripts sit under an extra "upgrade" level, for example "h2" gives
        // "sql/upgrade/h2/ddl".
        return String.format(DIR_AUTO_UPGRADE_DDM_SQL, dbType);
    }

    static String getDirAutoUpgradeDMLSQL(String dbType) {
        // For example, "mysql" gives "sql/upgrade/mysql/dml".
        return String.format(DIR_AUTO_UPGRADE_DML_SQL, dbType);
    }

    /**
     * 自动创建表位置
     */
    String DIR_AUTO_DDM_SQL = "sql/%s/ddl";

    /**
     * DML scripts sit beside the DDL directory for the same type.
     */
    String DIR_AUTO_DML_SQL = "sql/%s/dml";
    /**
     * 升级存放表位置
     */
    String DIR_AUTO_UPGRADE_DDM_SQL = "sql/upgrade/%s/ddl";
    /**
     * Upgrade DML sits beside the upgrade DDL directory for the same type.
     */
    String DIR_AUTO_UPGRADE_DML_SQL = "sql/upgrade/%s/dml";

}
