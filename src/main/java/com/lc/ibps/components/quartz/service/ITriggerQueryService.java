/*
 * Declares read-only lookups of triggers by name and group: whether one exists, the trigger
 * itself, and all triggers tied to a job.
 */
package com.lc.ibps.components.quartz.service;

import java.util.List;

import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * 触发器查询服务接口
 *
 */
public interface ITriggerQueryService {

	boolean isTriggerExists(String triggerName, String schedGroup) throws SchedulerException;

	Trigger getTrigger(String triggerName, String schedGroup) throws SchedulerException;

	List<Trigger> findTriggersByJob(String jobName, String schedGroup) throws SchedulerException;
}
