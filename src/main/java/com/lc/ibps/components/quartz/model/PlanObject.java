package com.lc.ibps.components.quartz.model;

/**
 * 定时计划对象，由定时计划JSON数据填充。
 *
 */
public class PlanObject {

	/**
	 * 1 执行一次，2 时间间隔(分钟)，3 每天，4 每周，5 每月，6 自定义表达式
	 */
	private int type;
	/**
	 * Its format depends on type.
	 */
	private String timeInterval;

	public int getType() {
		return type;
	}

	/**
	 * There is no range check, so values outside 1 to 6 are stored as given.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getTimeInterval() {
		return timeInterval;
	}

	/**
	 * This is null when the plan JSON has no timeInterval.
	 */
	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}
}
