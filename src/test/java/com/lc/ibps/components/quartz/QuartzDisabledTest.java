/*
 * Boots the application with com.lc.quartz.enabled set to false. It checks that the context then
 * holds no Scheduler bean at all, so that property controls whether a scheduler is created.
 */
package com.lc.ibps.components.quartz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.Application;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = Application.class, properties = "com.lc.quartz.enabled=false")
class QuartzDisabledTest {

	@Test
	void noScheduler(@Autowired ApplicationContext context) {
		assertTrue(context.getBeansOfType(Scheduler.class).isEmpty());
	}
}
