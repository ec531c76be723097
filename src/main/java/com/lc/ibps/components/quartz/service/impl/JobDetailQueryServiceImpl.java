/*
 * Answers whether a job exists by asking the shared scheduler about its JobKey. It calls verify
 * first, so a missing scheduler surfaces as a SchedulerException.
 */
package com.lc.ibps.components.quartz.service.impl;

import com.lc.ibps.components.quartz.service.AbstractService;
import com.lc.ibps.components.quartz.service.IJobDetailQueryService;

import org.quartz.JobKey;
import org.quartz.SchedulerException;

/**
 * 任务查询服务实现类
 *
 */
public class JobDetailQueryServiceImpl extends AbstractService implements IJobDetailQueryService {

	@Override
	public boolean isExists(String jobName, String schedGroup) throws SchedulerException {
		// Without this, a service with no setScheduler call would fail with a
		// NullPointerException.
		verify();
		return scheduler.checkExists(new JobKey(jobName, schedGroup));
	}
}
