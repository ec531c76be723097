/*
 * Builds a Quartz scheduler backed by a JDBC job store when com.lc.quartz.enabled is true or
 * missing, and wraps that scheduler in the scheduler, trigger and job service beans. getProperties
 * assembles the Quartz property set, reading most values from the Spring Environment with fallback
 * defaults, and getDriverDelegateClass picks the SQL delegate from db.dbType. Each service bean
 * receives factory.getObject(), so all of them share one Scheduler instance. @DependsOn orders
 * creation so that triggerService and jobDetailService are built after the query services they
 * call into.
 */
package com.lc.ibps.components.quartz.config;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.components.quartz.service.IJobDetailQueryService;
import com.lc.ibps.components.quartz.service.ITriggerQueryService;
import com.lc.ibps.components.quartz.service.ITriggerService;
import com.lc.ibps.components.quartz.service.impl.JobDetailQueryServiceImpl;
import com.lc.ibps.components.quartz.service.impl.JobDetailServiceImpl;
import com.lc.ibps.components.quartz.service.impl.SchedulerServiceImpl;
import com.lc.ibps.components.quartz.service.impl.TriggerQueryServiceImpl;
import com.lc.ibps.components.quartz.service.impl.TriggerServiceImpl;

import java.util.Properties;

import javax.sql.DataSource;

import org.quartz.simpl.SimpleJobFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Spring Quartz 相关配置。
 *
 */
@Configuration
@ConditionalOnProperty(prefix = "com.lc.quartz", name = "enabled", havingValue = "true", matchIfMissing = true)
public class QuartzConfigure {

	/**
	 * Read by getProperties and getDriverDelegateClass; each key they look up falls back to a
	 * hard-coded default when absent.
	 */
	@Autowired
	private Environment env;

	/**
	 * Driver delegate class names picked by getDriverDelegateClass. Each one must match the SQL dialect of
	 * the database that holds the QRTZ_ tables.
	 */
	public final String JDBCJOBSTORE_MYSQL = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
	public final String JDBCJOBSTORE_ORACLE = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
	public final String JDBCJOBSTORE_MSSQL = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
	public final String JDBCJOBSTORE_POSTGRESQL = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";

	/**
	 * Builds the Quartz configuration handed to SchedulerFactoryBean. Keys not looked up through
	 * EnvUtil are fixed and cannot be overridden from the environment.
	 */
	private Properties getProperties(DataSource dataSource)   {
	       Properties prop = new Properties();
	       //集群的Scheduler必须使用相同的名字。此设置在影响jobs(通过线程池)的剩余配置之中。
	       prop.put("org.quartz.jobStore.isClustered",EnvUtil.getProperty(env,"org.quartz.jobStore.isClustered",String.class,"true"));
	       //这是Quartz集群中一个节点(instance)与“集群中其它节点(instance)”进行状态交流(检查是否存货)的时间间隔(ms).
	       prop.put("org.quartz.jobStore.clusterCheckinInterval",EnvUtil.getProperty(env,"org.quartz.jobStore.clusterCheckinInterval",String.class,"10000"));
	       //如果你在同一个JVM中，不能用此配置多个(集群)Scheduler 实例，应使用系统属性来覆盖。
	       prop.put("org.quartz.scheduler.instanceName",EnvUtil.getProperty(env,"org.quartz.scheduler.instanceName",String.class,"IBPS-ClusteredScheduler"));
	       // "AUTO" lets Quartz generate a distinct id per node, which a cluster needs because all
	       // nodes share the same instanceName.
	       prop.put("org.quartz.scheduler.instanceId", EnvUtil.getProperty(env,"org.quartz.scheduler.instanceId",String.class,"AUTO"));//Solaris下设为SYS_TS
	       prop.put("org.quartz.scheduler.skipUpdateCheck", "true");

	       prop.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
	       // threadCount caps how many jobs this node runs at the same moment; with the default of
	       // 5, a sixth due job waits for a free thread.
	       prop.put("org.quartz.threadPool.threadCount", EnvUtil.getProperty(env,"org.quartz.threadPool.threadCount",String.class,"5"));
	       prop.put("org.quartz.threadPool.threadPriority", EnvUtil.getProperty(env,"org.quartz.threadPool.threadPriority",String.class,"5"));

	       // JobStoreTX commits its own JDBC transactions instead of joining a surrounding
	       // container transaction.
	       prop.put("org.quartz.jobStore.class", EnvUtil.getProperty(env,"org.quartz.jobStore.class",String.class,"org.quartz.impl.jdbcjobstore.JobStoreTX"));
	       prop.put("org.quartz.jobStore.driverDelegateClass", getDriverDelegateClass());
	       // A trigger that is more than this many milliseconds late (default 10000) counts as
	       // misfired and is handled by its misfire instruction.
	       prop.put("org.quartz.jobStore.misfireThreshold", EnvUtil.getProperty(env,"org.quartz.jobStore.misfireThreshold",String.class,"10000"));
	       // With false, JobDataMap values are stored serialized, so addJob may put non-String
	       // parameters into the map.
	       prop.put("org.quartz.jobStore.useProperties", "false");
	       // Must match the prefix of the Quartz tables that exist in the database.
	       prop.put("org.quartz.jobStore.tablePrefix", "QRTZ_");
	       // The job store's data source name and the connectionProvider key below both come from
	       // DbContextHolder.getDataSource(). For a returned name N, Quartz looks up
	       // org.quartz.dataSource.N.connectionProvider.class, so the two lines must use the same
	       // value.
	       prop.put("org.quartz.jobStore.dataSource", DbContextHolder.getDataSource());
	       prop.put(String.format("org.quartz.dataSource.%s.connectionProvider.class", DbContextHolder.getDataSource()), "com.lc.ibps.components.quartz.connection.CustomConnectionProvider");
		   prop.put("org.quartz.scheduler.classLoadHelper.class", EnvUtil.getProperty(env,"org.quartz.scheduler.classLoadHelper.class",String.class,"org.quartz.simpl.CascadingClassLoadHelper"));
		   // The lock handler serializes scheduling work across cluster nodes through rows in the
		   // QRTZ_ lock table.
		   prop.put("org.quartz.jobStore.lockHandler.class", EnvUtil.getProperty(env,"org.quartz.jobStore.lockHandler.class",String.class,"org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore"));

	      return prop;
	}

	/**
	 * Returns the driver delegate class name for db.dbType. Matching is exact and case-sensitive.
	 * "dm" shares the Oracle delegate, and any unmatched value falls back to StdJDBCDelegate.
	 */
	private String getDriverDelegateClass() {
		// Defaults to "mysql", so a missing key yields StdJDBCDelegate, the same as any
		// unrecognised value.
		String DB_DBTYPE = EnvUtil.getProperty(env,"db.dbType",String.class,"mysql");
		if(DB_DBTYPE.equals("mysql")) {
			return JDBCJOBSTORE_MYSQL;
		}else if(DB_DBTYPE.equals("oracle")||DB_DBTYPE.equals("dm")) {
			return JDBCJOBSTORE_ORACLE;
		}else if(DB_DBTYPE.equals("mssql")) {
			return JDBCJOBSTORE_MSSQL;
		}else if(DB_DBTYPE.equals("postgres")) {
			return JDBCJOBSTORE_POSTGRESQL;
		}
		return JDBCJOBSTORE_MYSQL;
	}

	/**
	 * Created only after the databaseInitializable bean, so the database is prepared before Quartz
	 * connects to it.
	 */
	@Bean
	@DependsOn("databaseInitializable")
	public SchedulerFactoryBean scheduler(DataSource dataSource) {
		SchedulerFactoryBean factory = new SchedulerFactoryBean();
		//Spring 会在初始化完成后，会马上启动任务,如果设定成false，会需要手工启动。
		factory.setAutoStartup(EnvUtil.getProperty(env, "quartz.auto.startup", Boolean.class, false));
		//该属性设置为true，用来指示Spring，在应用退出时，Quartz也需要更好的关闭。
		factory.setWaitForJobsToCompleteOnShutdown(true);
	    //使用数据源
		factory.setDataSource(dataSource);
		// Jobs and triggers registered on the factory replace stored ones with the same key
		// instead of failing; no jobs or triggers are registered on the factory here.
		factory.setOverwriteExistingJobs(true);
		//设置容器在初始化后启动的延期时间(秒)
		factory.setStartupDelay(60);
        //设置JobFactory，由Quartz直接实例化job
		factory.setJobFactory(new SimpleJobFactory());
		factory.setQuartzProperties(getProperties(dataSource));
		return factory;
	}

	/**
	 * With quartz.auto.startup left at false, the scheduler handed over here stays in standby
	 * until something starts it; the 60-second startup delay applies only to auto-start.
	 */
	@Bean
	@DependsOn({"scheduler"})
	public SchedulerServiceImpl schedulerServiceImpl(SchedulerFactoryBean factory){
		SchedulerServiceImpl schedulerServiceImpl=new SchedulerServiceImpl();
		schedulerServiceImpl.setScheduler(factory.getObject());
	    return schedulerServiceImpl;
	}

	@Bean
	@DependsOn({"scheduler"})
	public ITriggerQueryService triggerQueryService(SchedulerFactoryBean factory){
		TriggerQueryServiceImpl triggerQueryServiceImpl=new TriggerQueryServiceImpl();
		triggerQueryServiceImpl.setScheduler(factory.getObject());

		return triggerQueryServiceImpl;
	}

	/**
	 * Receives the same triggerQueryService bean, which addTrigger uses for its existence check
	 * and trigger lookup.
	 */
	@Bean
	@DependsOn({"scheduler","triggerQueryService"})
	public ITriggerService triggerService(SchedulerFactoryBean factory,ITriggerQueryService triggerQueryService){
		TriggerServiceImpl triggerServiceImpl =new TriggerServiceImpl();
		triggerServiceImpl.setScheduler(factory.getObject());
		triggerServiceImpl.setTriggerQueryService(triggerQueryService);
		return triggerServiceImpl;
	}

	@Bean
	@DependsOn({"scheduler"})
	public IJobDetailQueryService jobDetailQueryService(SchedulerFactoryBean factory){
		JobDetailQueryServiceImpl jobDetailQueryService =new JobDetailQueryServiceImpl();
		jobDetailQueryService.setScheduler(factory.getObject());
		return jobDetailQueryService;
	}

	/**
	 * Wired last because run and stop delegate each trigger to triggerService, and addJob checks
	 * for an existing job through jobDetailQueryService.
	 */
	@Bean
	@DependsOn({"scheduler","triggerQueryService","triggerService","jobDetailQueryService"})
	public JobDetailServiceImpl jobDetailService(SchedulerFactoryBean factory,ITriggerQueryService triggerQueryService,ITriggerService triggerService,IJobDetailQueryService jobDetailQueryService ){
		JobDetailServiceImpl jobDetailServiceImpl= new JobDetailServiceImpl();
		jobDetailServiceImpl.setScheduler(factory.getObject());
		jobDetailServiceImpl.setJobDetailQueryService(jobDetailQueryService);
		jobDetailServiceImpl.setTriggerQueryService(triggerQueryService);
		jobDetailServiceImpl.setTriggerService(triggerService);
		return jobDetailServiceImpl;
	}


}
