/*
 * Boots the whole application against a local PostgreSQL database. With db.dbType=postgres, the
 * initializer picks the postgres Quartz script. The test then stores a job with data and a trigger
 * through the services and reads both back straight from the scheduler.
 */
package com.lc.ibps.components.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.Application;
import com.lc.ibps.components.quartz.service.ITriggerService;
import com.lc.ibps.components.quartz.service.impl.JobDetailServiceImpl;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The back end on PostgreSQL, in a JVM of its own (Surefire's reuseForks=false).
 */
@SpringBootTest(classes = Application.class, properties = { "db.dbType=postgres", "spring.datasource.url=jdbc:postgresql://localhost:5432/ibps" })
class PostgresQuartzTest {

	@Autowired
	Scheduler scheduler;
	@Autowired
	JobDetailServiceImpl jobDetailService;
	@Autowired
	ITriggerService triggerService;

	@Test
	void storesJobWithDataAndTrigger() throws Exception {
		// Removes a job of this name left in the database by an earlier run, so addJob starts from
		// an empty slot.
		jobDetailService.delJob("job", "test");
		jobDetailService.addJob("job", QuartzServiceTest.RecordingJob.class.getName(), "test", Map.of("count", 3), "pg");
		triggerService.addTrigger("job", "t", QuartzServiceTest.NEVER, "test");
		// The integer 3 must come back unchanged after being written to and read from the
		// PostgreSQL job store.
		assertEquals(3, scheduler.getJobDetail(new JobKey("job", "test")).getJobDataMap().get("count"));
		assertTrue(scheduler.checkExists(new TriggerKey("t", "test")));
	}
}
