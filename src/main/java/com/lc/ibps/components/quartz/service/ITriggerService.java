/*
 * Declares how triggers are built from a plan, moved to another job, removed, resumed and paused.
 */
package com.lc.ibps.components.quartz.service;

import java.text.ParseException;

import org.quartz.SchedulerException;

/**
 * 触发器服务接口
 *
 */
public interface ITriggerService {

	/**
	 * planJson carries a type and a timeInterval in the shape of PlanObject.
	 */
	void addTrigger(String jobName, String triggerName, String planJson, String schedGroup) throws SchedulerException, ParseException;

	/**
	 * With no plan, this takes the stored trigger triggerName and points it at jobName, as
	 * addStoredTriggerToAnotherJob shows.
	 */
	void addTrigger(String jobName, String triggerName, String schedGroup) throws SchedulerException, ParseException;

	void delTrigger(String triggerName, String schedGroup) throws SchedulerException;

	boolean run(String triggerName, String schedGroup) throws SchedulerException;

	boolean stop(String triggerName, String schedGroup) throws SchedulerException;
}
