/*
 * Declares the check for whether a job exists, found by its job name and group.
 */
package com.lc.ibps.components.quartz.service;

import org.quartz.SchedulerException;

/**
 * 任务查询服务接口
 *
 */
public interface IJobDetailQueryService {

	boolean isExists(String jobName, String schedGroup) throws SchedulerException;
}
