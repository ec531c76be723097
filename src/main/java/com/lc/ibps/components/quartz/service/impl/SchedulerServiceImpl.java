package com.lc.ibps.components.quartz.service.impl;

import com.lc.ibps.components.quartz.service.AbstractService;

/**
 * 调度器服务实现类，持有 QuartzConfigure 创建的调度器。
 *
 */
public class SchedulerServiceImpl extends AbstractService {
}
