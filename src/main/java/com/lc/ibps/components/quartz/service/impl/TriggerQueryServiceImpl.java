/*
 * Looks up triggers in the shared scheduler by their own TriggerKey, or by the JobKey of the job
 * they fire. Each method first calls verify, so an unset scheduler raises SchedulerException
 * instead of a NullPointerException.
 */
package com.lc.ibps.components.quartz.service.impl;

import com.lc.ibps.components.quartz.service.AbstractService;
import com.lc.ibps.components.quartz.service.ITriggerQueryService;

import java.util.ArrayList;
import java.util.List;

import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * 触发器查询服务实现类
 *
 */
public class TriggerQueryServiceImpl extends AbstractService implements ITriggerQueryService {

	@Override
	public boolean isTriggerExists(String triggerName, String schedGroup) throws SchedulerException {
		verify();
		// Checks only the trigger key. A job with the same name in the group does not count.
		return scheduler.checkExists(new TriggerKey(triggerName, schedGroup));
	}

	/**
	 * Returns null when the trigger does not exist.
	 */
	@Override
	public Trigger getTrigger(String triggerName, String schedGroup) throws SchedulerException {
		verify();
		return scheduler.getTrigger(new TriggerKey(triggerName, schedGroup));
	}

	@Override
	public List<Trigger> findTriggersByJob(String jobName, String schedGroup) throws SchedulerException {
		verify();
		// Copies the scheduler's result into a new ArrayList, so the caller gets a list it may
		// change.
		return new ArrayList<Trigger>(scheduler.getTriggersOfJob(new JobKey(jobName, schedGroup)));
	}
}
