/*
 * Holds the one Scheduler that the service implementations share. It is set through the setter
 * after construction, and verify is the check each query runs before it uses the scheduler.
 */
package com.lc.ibps.components.quartz.service;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * 调度服务基类，持有调度器。
 *
 */
public abstract class AbstractService {

	protected Scheduler scheduler;

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Throws a SchedulerException when no scheduler is set.
	 */
	protected void verify() throws SchedulerException {
		if (scheduler == null) {
			throw new SchedulerException("没有设置调度器!");
		}
	}
}
