/*
 * Drives the job and trigger services against the scheduler of the running application. Jobs use
 * RecordingJob, which writes into the static FIRED map. clean empties the test group before and
 * after every test, so no test sees another's jobs. Most tests call a service and then check the
 * outcome directly on the Scheduler; the last one waits for real firings.
 */
package com.lc.ibps.components.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.Application;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.components.quartz.service.ITriggerService;
import com.lc.ibps.components.quartz.service.impl.JobDetailServiceImpl;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.CalendarIntervalTrigger;
import org.quartz.CronTrigger;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;

/**
 * The jobs of the Quartz component on MariaDB, through the service beans of the program's own context.
 */
@SpringBootTest(classes = Application.class)
class QuartzServiceTest {

	static final String GROUP = "test";
	/**
	 * A cron plan whose only firing is at midnight on 1 January 2099, so triggers built from it
	 * never fire during a test.
	 */
	static final String NEVER = "{\"type\":6,\"timeInterval\":\"0 0 0 1 1 ? 2099\"}";
	/**
	 * Concurrent because Quartz worker threads write to it while the test thread polls it.
	 */
	static final Map<String, JobDataMap> FIRED = new ConcurrentHashMap<>();

	/** Records the job data of each job that fires, by job name. */
	public static class RecordingJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			// Stores the merged map, which combines the job's data with the data of the trigger
			// that fired it.
			FIRED.put(context.getJobDetail().getKey().getName(), context.getMergedJobDataMap());
		}
	}

	@Autowired
	Scheduler scheduler;
	@Autowired
	JobDetailServiceImpl jobDetailService;
	@Autowired
	ITriggerService triggerService;

	@BeforeEach
	@AfterEach
	void clean() throws SchedulerException {
		// Deleting a job also removes its triggers, so this clears both. The key set is copied
		// because deleteJobs takes a List.
		scheduler.deleteJobs(new ArrayList<>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP))));
	}

	/**
	 * Every job carries its name and count in its data, so the firing tests can check what reached
	 * the job.
	 */
	void addJob(String name, int count, String description) throws SchedulerException {
		jobDetailService.addJob(name, RecordingJob.class.getName(), GROUP, Map.of("name", name, "count", count), description);
	}

	@Test
	void addJobStoresOrReplacesDurableJob() throws Exception {
		addJob("job", 3, "first");
		// A second add under the same name replaces the job instead of failing, so the second
		// description and count win.
		addJob("job", 4, "second");
		JobDetail job = scheduler.getJobDetail(new JobKey("job", GROUP));
		// Durable, so the job stays stored while it has no trigger.
		assertTrue(job.isDurable());
		assertEquals("second", job.getDescription());
		assertEquals(4, job.getJobDataMap().get("count"));
		// An unknown class name fails, and the message starts with that class name followed by a
		// comma.
		SchedulerException e = assertThrows(SchedulerException.class, () -> jobDetailService.addJob("job", "no.such.Job", GROUP, null, null));
		assertTrue(e.getMessage().startsWith("no.such.Job,"));
	}

	@Test
	void databaseInitializableKeepsStoredJobs(@Autowired DataSource dataSource, @Autowired Environment env) throws Exception {
		addJob("job", 3, null);
		// QRTZ_LOCKS already exists here, so the initializer is disabled. Running it must leave
		// the stored job in place and not recreate the tables.
		new Application().databaseInitializable(dataSource, env).afterPropertiesSet();
		assertTrue(scheduler.checkExists(new JobKey("job", GROUP)));
	}

	@Test
	void addTriggerFromPlan() throws Exception {
		addJob("job", 3, null);
		// Each row holds the plan type, the timeInterval, the expected description, and the
		// expected cron expression. The cron expression is null where the trigger is not a
		// CronTrigger.
		String[][] plans = {
				{ "1", "2030-01-02 03:04:05", "执行一次,执行时间:2030-01-02 03:04:05", null },
				{ "2", "30", "每:30分钟执行!", null },
				{ "3", "8:30", "每天：8:30执行!", "0 30 8 ? * *" },
				{ "4", "MON,WED|9:15", "每周：星期一,星期三,9:15执行!", "0 15 9 ? * MON,WED" },
				{ "5", "L|23:00", "每月:最后一天,23:00执行!", "0 00 23 L * ?" },
				{ "6", "0 0/5 * * * ?", "CronTrigger表达式:0 0/5 * * * ?", "0 0/5 * * * ?" } };
		for (String[] plan : plans) {
			// Builds plan JSON such as {"type":2,"timeInterval":"30"} and names each trigger after
			// its type, from t1 to t6.
			triggerService.addTrigger("job", "t" + plan[0], "{\"type\":" + plan[0] + ",\"timeInterval\":\"" + plan[1] + "\"}", GROUP);
			Trigger trigger = scheduler.getTrigger(new TriggerKey("t" + plan[0], GROUP));
			assertEquals(plan[2], trigger.getDescription());
			if (plan[3] != null) {
				// Types 3 to 6 are cron. For example, "MON,WED|9:15" splits at the bar into the
				// days and 9:15, giving 0 15 9 ? * MON,WED. "L|23:00" keeps the minute text 00 and
				// puts L in the day-of-month field.
				assertEquals(plan[3], ((CronTrigger) trigger).getCronExpression());
			}
		}
		// Type 1 starts exactly at the parsed time.
		assertEquals(DateFormatUtil.parseDateTime("2030-01-02 03:04:05"), scheduler.getTrigger(new TriggerKey("t1", GROUP)).getStartTime());
		CalendarIntervalTrigger every = (CalendarIntervalTrigger) scheduler.getTrigger(new TriggerKey("t2", GROUP));
		// Type 2 repeats on a calendar interval of 30 minutes.
		assertEquals(30, every.getRepeatInterval());
		assertEquals(IntervalUnit.MINUTE, every.getRepeatIntervalUnit());
		// A second trigger named t6 in the group is refused with this message.
		SchedulerException e = assertThrows(SchedulerException.class, () -> triggerService.addTrigger("job", "t6", NEVER, GROUP));
		assertEquals("定时计划已存在!", e.getMessage());
	}

	@Test
	void addStoredTriggerToAnotherJob() throws Exception {
		addJob("a", 3, null);
		addJob("b", 3, null);
		triggerService.addTrigger("a", "t", NEVER, GROUP);
		// The form without a plan takes the stored trigger t and rebinds it to job b. It keeps the
		// cron expression and description taken from NEVER.
		triggerService.addTrigger("b", "t", GROUP);
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(new TriggerKey("t", GROUP));
		assertEquals(new JobKey("b", GROUP), trigger.getJobKey());
		assertEquals("0 0 0 1 1 ? 2099", trigger.getCronExpression());
		assertEquals("CronTrigger表达式:0 0 0 1 1 ? 2099", trigger.getDescription());
		// Rebinding to a job that does not exist fails and leaves t on job b.
		assertThrows(SchedulerException.class, () -> triggerService.addTrigger("none", "t", GROUP));
		assertEquals(new JobKey("b", GROUP), scheduler.getTrigger(new TriggerKey("t", GROUP)).getJobKey());
	}

	@Test
	void runAndStopTriggersAndJobs() throws Exception {
		addJob("job", 3, null);
		triggerService.addTrigger("job", "t1", NEVER, GROUP);
		triggerService.addTrigger("job", "t2", NEVER, GROUP);
		TriggerKey t1 = new TriggerKey("t1", GROUP);
		TriggerKey t2 = new TriggerKey("t2", GROUP);
		assertTrue(triggerService.stop("t1", GROUP));
		// Pausing an already paused trigger still returns true; resuming twice does too.
		assertTrue(triggerService.stop("t1", GROUP));
		assertEquals(TriggerState.PAUSED, scheduler.getTriggerState(t1));
		assertTrue(triggerService.run("t1", GROUP));
		assertTrue(triggerService.run("t1", GROUP));
		assertEquals(TriggerState.NORMAL, scheduler.getTriggerState(t1));
		// Unknown triggers give false instead of an exception.
		assertFalse(triggerService.run("none", GROUP));
		assertFalse(triggerService.stop("none", GROUP));

		// Stopping the job pauses every trigger it has, and run resumes all of them.
		assertTrue(jobDetailService.stop("job", GROUP));
		assertEquals(TriggerState.PAUSED, scheduler.getTriggerState(t1));
		assertEquals(TriggerState.PAUSED, scheduler.getTriggerState(t2));
		assertTrue(jobDetailService.run("job", GROUP));
		assertEquals(TriggerState.NORMAL, scheduler.getTriggerState(t1));
		assertEquals(TriggerState.NORMAL, scheduler.getTriggerState(t2));
	}

	@Test
	void delTriggerAndJob() throws Exception {
		addJob("job", 3, null);
		triggerService.addTrigger("job", "t1", NEVER, GROUP);
		triggerService.addTrigger("job", "t2", NEVER, GROUP);
		// Deleting one trigger leaves the job's other trigger in place.
		triggerService.delTrigger("t1", GROUP);
		assertFalse(scheduler.checkExists(new TriggerKey("t1", GROUP)));
		assertTrue(scheduler.checkExists(new TriggerKey("t2", GROUP)));
		// Deleting the job removes its remaining trigger t2 as well.
		jobDetailService.delJob("job", GROUP);
		assertFalse(scheduler.checkExists(new JobKey("job", GROUP)));
		assertFalse(scheduler.checkExists(new TriggerKey("t2", GROUP)));
	}

	@Test
	void startedSchedulerFiresStoredAndExecutedJobs() throws Exception {
		addJob("stored", 3, null);
		// Type 2 with interval 1 fires once a minute.
		triggerService.addTrigger("stored", "t", "{\"type\":2,\"timeInterval\":\"1\"}", GROUP);
		addJob("now", 5, null);
		// The scheduler starts 60 s after the context.
		awaitFired("stored", 100);
		// execute fires the stored job at once, even though "now" has no trigger of its own.
		jobDetailService.execute("now", GROUP);
		awaitFired("now", 30);
		// Proves that count 5, stored with addJob, reached the job through its merged data map.
		assertEquals(5, FIRED.get("now").get("count"));
	}

	static void awaitFired(String jobName, int seconds) throws InterruptedException {
		// The deadline is in milliseconds. The long literal makes the multiplication long, so it
		// cannot overflow an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Polls every 200 ms until the job has fired or the deadline has passed.
		while (!FIRED.containsKey(jobName) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// Fails with the job name when the deadline passed without a firing.
		assertTrue(FIRED.containsKey(jobName), jobName + " did not fire");
	}
}
