package com.lc.ibps.base.datasource.dynamic;

/**
 * 数据源上下文
 *
 */
public class DbContextHolder {

	public static final String DEFAULT_DATASOURCE = "dataSourceDefault";

	/**
	 * The name of the data source in use, which names Quartz's org.quartz.dataSource.* keys.
	 */
	public static String getDataSource() {
		// This always returns the default name, so the Quartz keys use dataSourceDefault.
		return DEFAULT_DATASOURCE;
	}
}
