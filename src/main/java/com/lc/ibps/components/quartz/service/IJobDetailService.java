/*
 * Declares how jobs are stored, removed, fired at once, resumed and paused, each found by its job
 * name and scheduler group.
 */
package com.lc.ibps.components.quartz.service;

import java.util.Map;

import org.quartz.SchedulerException;

/**
 * 任务服务接口
 *
 */
public interface IJobDetailService {

	/**
	 * className names the Job class. The tests show that an unknown class raises
	 * SchedulerException and that a repeated jobName replaces the job.
	 */
	void addJob(String jobName, String className, String schedGroup, Map<String, Object> parameterMap, String description) throws SchedulerException;

	void delJob(String jobName, String schedGroup) throws SchedulerException;

	void execute(String jobName, String schedGroup) throws SchedulerException;

	boolean run(String jobName, String schedGroup) throws SchedulerException;

	boolean stop(String jobName, String schedGroup) throws SchedulerException;
}
