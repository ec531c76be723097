package com.lc.ibps;

import com.lc.ibps.base.core.util.EnvUtil;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 后端启动类。Spring Boot 自带的 Quartz 配置被排除，调度器只由 QuartzConfigure 创建。
 *
 */
@SpringBootApplication(exclude = QuartzAutoConfiguration.class)
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	/**
	 * Creates the QRTZ_ tables with the script that Quartz ships for db.dbType, only while they are
	 * missing: the scripts begin by dropping the tables, so stored jobs would be lost.
	 */
	@Bean
	public DataSourceInitializer databaseInitializable(DataSource dataSource, Environment env) {
		String dbType = EnvUtil.getProperty(env, "db.dbType", String.class, "mysql");
		// Maps db.dbType to the Quartz script suffix. dm shares the oracle script, and any
		// unlisted type, mysql included, falls back to mysql_innodb; for example, mssql gives
		// tables_sqlServer.sql.
		String script = Map.of("postgres", "postgres", "oracle", "oracle", "dm", "oracle", "mssql", "sqlServer").getOrDefault(dbType, "mysql_innodb");
		ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("org/quartz/impl/jdbcjobstore/tables_" + script + ".sql"));
		// Lines starting with # are skipped as comments, as well as lines starting with --.
		populator.setCommentPrefixes("--", "#");
		// The oracle script deletes from and drops tables that are not there yet.
		populator.setContinueOnError(true);
		DataSourceInitializer initializer = new DataSourceInitializer();
		initializer.setDataSource(dataSource);
		initializer.setDatabasePopulator(populator);
		try {
			// If QRTZ_LOCKS can be read, the tables exist and the script that drops them is
			// switched off. Any DataAccessException, not only a missing table, leaves it enabled.
			new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM QRTZ_LOCKS", Integer.class);
			initializer.setEnabled(false);
		} catch (DataAccessException e) {
			// 表不存在，创建
		}
		return initializer;
	}
}
