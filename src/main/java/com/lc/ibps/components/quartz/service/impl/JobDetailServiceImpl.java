/*
 * Manages durable Quartz jobs through the inherited scheduler: it adds or replaces a job built
 * from a class name, deletes it, fires it once, and resumes or pauses all of its triggers. The
 * three setters must be called before use, as QuartzConfigure does. Every public method calls
 * verify() first. run and stop find the job's triggers through triggerQueryService and hand each
 * one to triggerService, returning false at the first trigger that cannot be handled.
 */
package com.lc.ibps.components.quartz.service.impl;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.quartz.service.AbstractService;
import com.lc.ibps.components.quartz.service.IJobDetailQueryService;
import com.lc.ibps.components.quartz.service.IJobDetailService;
import com.lc.ibps.components.quartz.service.ITriggerQueryService;
import com.lc.ibps.components.quartz.service.ITriggerService;

import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * 任务服务实现类
 *
 */
public class JobDetailServiceImpl extends AbstractService  implements IJobDetailService {

	private IJobDetailQueryService jobDetailQueryService;
	private ITriggerService triggerService;
	private ITriggerQueryService triggerQueryService;

	public void setJobDetailQueryService(IJobDetailQueryService jobDetailQueryService) {
		this.jobDetailQueryService = jobDetailQueryService;
	}

	public void setTriggerService(ITriggerService triggerService) {
		this.triggerService = triggerService;
	}

	public void setTriggerQueryService(ITriggerQueryService triggerQueryService) {
		this.triggerQueryService = triggerQueryService;
	}

	/**
	 * The existence check decides the replace flag: an existing job with the same name and group
	 * is overwritten, and otherwise a new one is stored.
	 */
	@Override
	public void addJob(String jobName, String className, String schedGroup, Map<String, Object> parameterMap, String description) throws SchedulerException {
		verify();
		try {
			boolean isJobExist = jobDetailQueryService.isExists(jobName, schedGroup);

			// The cast is unchecked. A class that does not implement Job is not caught here; its
			// failure reaches the generic catch and is wrapped in a SchedulerException.
			@SuppressWarnings("unchecked")
			Class<Job> clazz 	= (Class<Job>) Class.forName(className);

			JobBuilder jb 		= JobBuilder.newJob(clazz);
			jb.withIdentity(jobName, schedGroup);

			if (parameterMap != null) {
				JobDataMap map  = new JobDataMap();
				map.putAll(parameterMap);
				jb.usingJobData(map);
			}
			// Durable storage lets the job exist with no triggers; Quartz rejects adding a
			// non-durable job that has no trigger.
			jb.storeDurably();
			jb.withDescription(description);
			JobDetail jobDetail = jb.build();

			scheduler.addJob(jobDetail, isJobExist);
		} catch (ClassNotFoundException e) {
			throw new SchedulerException(StringUtil.build(className, ",指定的任务类不存在，或者没有实现BaseJob"));
		} catch (Exception e) {
			throw new SchedulerException(e);
		}
	}

	/**
	 * deleteJob also removes every trigger bound to the job.
	 */
	@Override
	public void delJob(String jobName, String schedGroup) throws SchedulerException {
		verify();
		JobKey key = new JobKey(jobName, schedGroup);
		scheduler.deleteJob(key);
	}

	/**
	 * Fires the job once, immediately, without changing its triggers or their states.
	 */
	@Override
	public void execute(String jobName, String schedGroup) throws SchedulerException {
		verify();
		JobKey key = new JobKey(jobName, schedGroup);
		scheduler.triggerJob(key);
	}

	/**
	 * Returns true when the job has no triggers. Trigger names are resumed under schedGroup, the
	 * job's group. Triggers handled before a false result stay resumed.
	 */
	@Override
	public boolean run(String jobName, String schedGroup) throws SchedulerException {
		verify();
		List<Trigger> triggersByJob = triggerQueryService.findTriggersByJob(jobName, schedGroup);
		for (Trigger trigger : triggersByJob) {
			boolean runTrigger = triggerService.run(trigger.getKey().getName(), schedGroup);
			if (!runTrigger) return false;
		}
		return true;
	}

	/**
	 * Mirrors run: pauses each trigger in turn, returns true for an empty list, and leaves earlier
	 * triggers paused if a later one reports false.
	 */
	@Override
	public boolean stop(String jobName, String schedGroup) throws SchedulerException {
		verify();
		List<Trigger> triggersByJob = triggerQueryService.findTriggersByJob(jobName, schedGroup);
		for (Trigger trigger : triggersByJob) {
			boolean stopTrigger = triggerService.stop(trigger.getKey().getName(), schedGroup);
			if (!stopTrigger) return false;
		}
		return true;
	}
}
