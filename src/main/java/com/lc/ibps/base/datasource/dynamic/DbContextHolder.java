/*
 * Holds the current thread's data source alias and database type in two ThreadLocals. The methods
 * here always set and clear them together.
 */
package com.lc.ibps.base.datasource.dynamic;

/**
 * <pre>
 * 描述：当前线程的数据源别名与数据库类型
 * </pre>
 */
public class DbContextHolder {
	private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<>();

	private DbContextHolder() {
	}

	public static void setDataSource(String alias, String dbType) {
		DATA_SOURCE.set(alias);
		DB_TYPE.set(dbType);
	}

	public static String getDataSource() {
		return DATA_SOURCE.get();
	}

	public static String getDbType() {
		return DB_TYPE.get();
	}

	/**
	 * 清除当前线程的设置，回到默认数据源
	 */
	public static void setDefaultDataSource() {
		// Pooled threads keep their values until they are removed. Call this when the work ends,
		// or later tasks on the same thread inherit the switch.
		DATA_SOURCE.remove();
		DB_TYPE.remove();
	}
}
