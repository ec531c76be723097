package com.lc.ibps.components.quartz.connection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.quartz.utils.ConnectionProvider;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Quartz 连接提供者：Quartz 按类名创建它，连接取自交给 SchedulerFactoryBean 的 Spring 数据源。
 *
 */
public class CustomConnectionProvider implements ConnectionProvider {

	/**
	 * This is null until initialize runs; getConnection called before then throws
	 * NullPointerException.
	 */
	private DataSource dataSource;

	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/**
	 * The data source belongs to Spring, which closes it.
	 */
	@Override
	public void shutdown() throws SQLException {
	}

	/**
	 * Quartz calls this while the SchedulerFactoryBean creates the scheduler, the only time it
	 * holds the data source.
	 */
	@Override
	public void initialize() throws SQLException {
		// Read outside scheduler creation, this gives null, and every later getConnection fails.
		dataSource = SchedulerFactoryBean.getConfigTimeDataSource();
	}
}
