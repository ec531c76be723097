/*
 * Creates, removes, resumes and pauses Quartz triggers. addTrigger with a plan JSON builds a new
 * trigger through setTrigBuilder, which turns the plan type and timeInterval into a schedule and a
 * Chinese description; getWeek and getDay render the week-day and month-day parts of that
 * description. The second addTrigger rebinds an existing trigger to a job. run and stop return
 * false for any state other than PAUSED or NORMAL, which JobDetailServiceImpl uses to stop
 * iterating.
 */
package com.lc.ibps.components.quartz.service.impl;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.components.quartz.model.PlanObject;
import com.lc.ibps.components.quartz.service.AbstractService;
import com.lc.ibps.components.quartz.service.ITriggerQueryService;
import com.lc.ibps.components.quartz.service.ITriggerService;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import net.sf.json.JSONObject;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * 触发器服务实现类
 *
 */
public class TriggerServiceImpl extends AbstractService implements ITriggerService {

	private ITriggerQueryService triggerQueryService;
	/**
	 * Maps cron day-of-week abbreviations to Chinese names for descriptions; a code not in the
	 * table appends the text "null".
	 */
	private static HashMap<String, String> mapWeek = new HashMap<String, String>();
	static {
		mapWeek.put("MON", "星期一");
		mapWeek.put("TUE", "星期二");
		mapWeek.put("WED", "星期三");
		mapWeek.put("THU", "星期四");
		mapWeek.put("FRI", "星期五");
		mapWeek.put("SAT", "星期六");
		mapWeek.put("SUN", "星期日");
	}

	public void setTriggerQueryService(ITriggerQueryService triggerQueryService) {
		this.triggerQueryService = triggerQueryService;
	}

	/**
	 * Refuses an existing trigger key instead of replacing it. scheduleJob(trigger) requires the
	 * job to be stored already under jobName and schedGroup.
	 */
	@Override
	public void addTrigger(String jobName, String triggerName, String planJson, String schedGroup) throws SchedulerException, ParseException {
		verify();

		boolean isTriggerExist = triggerQueryService.isTriggerExists(triggerName, schedGroup);
		if (isTriggerExist){
			throw new SchedulerException("定时计划已存在!");
		}
		TriggerBuilder<Trigger> tb 	= TriggerBuilder.newTrigger();
		tb.withIdentity(triggerName, schedGroup);


		setTrigBuilder(planJson, tb);

		tb.forJob(jobName, schedGroup);
		Trigger trig = tb.build();
		//qrtz_triggers
		scheduler.scheduleJob(trig);
	}
	
	/**
	 * Copies the stored trigger through its builder, pointing it at jobName. With replace set to
	 * true, the copy overwrites the stored trigger with the same key, and the job detail is
	 * fetched by the copy's job key.
	 */
	@Override
	public void addTrigger(String jobName, String triggerName, String schedGroup) throws SchedulerException, ParseException {
		verify();
		Trigger trig = triggerQueryService.getTrigger(triggerName, schedGroup);
		
		trig = trig.getTriggerBuilder().forJob(jobName, schedGroup).build();
		scheduler.scheduleJob(scheduler.getJobDetail(trig.getJobKey()), Collections.singleton(trig), true);
	}

	/**
	 * Removes only the trigger; jobs stored durably by addJob remain.
	 */
	@Override
	public void delTrigger(String triggerName, String schedGroup) throws SchedulerException {
		verify();
		TriggerKey key = new TriggerKey(triggerName, schedGroup);
		scheduler.unscheduleJob(key);
	}

	/**
	 * PAUSED is resumed and NORMAL is left as is, both giving true. Any other state, such as
	 * BLOCKED, ERROR, COMPLETE or NONE for an unknown key, gives false without any change.
	 */
	@Override
	public boolean run(String triggerName, String schedGroup) throws SchedulerException {
		verify();
		TriggerKey key = new TriggerKey(triggerName, schedGroup);
		TriggerState state = scheduler.getTriggerState(key);
		if (state == TriggerState.PAUSED){
			scheduler.resumeTrigger(key);
			return true;
		}else if (state == TriggerState.NORMAL){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * The inverse of run: NORMAL is paused, PAUSED is kept, and any other state gives false.
	 */
	@Override
	public boolean stop(String triggerName, String schedGroup) throws SchedulerException {
		verify();
		TriggerKey key = new TriggerKey(triggerName, schedGroup);
		TriggerState state = scheduler.getTriggerState(key);
		if(state == TriggerState.PAUSED){
			return true;
		}else if (state == TriggerState.NORMAL){
			scheduler.pauseTrigger(key);
			return true;
		}else {
			return false;
		}
	}

	/**
	 * 设置触发器配置
	 *
	 * @param planJson
	 *            定时计划JSON数据
	 * @throws ParseException
	 */
	@SuppressWarnings("unused")
	private void setTrigBuilder(String planJson, TriggerBuilder<Trigger> tb) throws ParseException {
		// The plan JSON goes through Jackson into a Map, then through json-lib into a PlanObject.
		// A type outside 1 to 6 matches no case, leaving the builder untouched, so Quartz's
		// default schedule fires once at build time.
		JSONObject jsonObject = JSONObject.fromObject(JacksonUtil.toMap(planJson));
		PlanObject	     planObject 	= (PlanObject)JSONObject.toBean(jsonObject, PlanObject.class);
		int					type 		= planObject.getType();
		String 				value 		= planObject.getTimeInterval();
		ScheduleBuilder<?> 	sb 			= null;

		switch (type) {
		case 1:// 执行一次
			// Only startAt is set, so the default simple schedule fires exactly once at the parsed
			// date-time.
			Date date = DateFormatUtil.parseDateTime(value);
			tb.startAt(date).withDescription(StringUtil.build("执行一次,执行时间:", DateFormatUtil.format(date)));
			break;
		case 2:// 执行某执行时间间隔
			// timeInterval holds minutes; for example, "30" fires every 30 calendar minutes from
			// now.
			int minute = Integer.parseInt(value);
			sb = CalendarIntervalScheduleBuilder.calendarIntervalSchedule().withIntervalInMinutes(minute);
			tb.startNow().withSchedule(sb).withDescription(StringUtil.build("每:", minute, "分钟执行!"));
			break;

		case 3:// 执行某一时间每天
			// For example, "08:30" gives h=8 and m=30 and a daily cron of "0 30 8 ? * *". The
			// description is built from the ints, so "08:05" shows as "8:5".
			String strTime[] = value.split(":");
			int h = Integer.parseInt(strTime[0]);
			int m = Integer.parseInt(strTime[1]);
			sb = CronScheduleBuilder.dailyAtHourAndMinute(h, m);
			tb.startNow().withSchedule(sb).withDescription(StringUtil.build("每天：", h, ":", m, "执行!"));
			break;
		case 4:// 执行某一周
			// "|" is escaped as a character class because it is regex alternation. For example,
			// "MON,FRI|09:15" gives cron "0 15 09 ? * MON,FRI" and the description 星期一,星期五.
			String aryExpression[] = value.split("[|]");
			String week = aryExpression[0];
			String[] aryTime = aryExpression[1].split(":");
			String h1 = aryTime[0];
			String m1 = aryTime[1];
			String cronExperssion = StringUtil.build("0 ", m1, " ", h1, " ? * ", week);
			sb = CronScheduleBuilder.cronSchedule(cronExperssion);
			tb.startNow().withSchedule(sb).withDescription(StringUtil.build("每周：", getWeek(week), ",", h1, ":", m1, "执行!"));
			break;
		case 5:// 执行某月
			// For example, "15|18:00" gives cron "0 00 18 15 * ?"; getDay renders the day part as
			// "15日".
			String aryExpression5[] = value.split("[|]");
			String day = aryExpression5[0];
			String[] aryTime1 = aryExpression5[1].split(":");
			String h2 = aryTime1[0];
			String m2 = aryTime1[1];
			String cronExperssion1 = StringUtil.build("0 ", m2, " ", h2, " ", day, " * ?");
			sb = CronScheduleBuilder.cronSchedule(cronExperssion1);
			tb.startNow().withSchedule(sb).withDescription(StringUtil.build("每月:", getDay(day), ",", h2, ":", m2, "执行!"));
			break;
		case 6:// 自定义表达式
			try {
				// timeInterval is a complete Quartz cron expression. An invalid one raises a
				// RuntimeException from cronSchedule that propagates unchanged, so the description
				// is set only after parsing succeeds.
				sb = CronScheduleBuilder.cronSchedule(value);
				tb.startNow().withSchedule(sb);
			} catch (RuntimeException e) {
				throw e;
			}
			tb.withDescription(StringUtil.build("CronTrigger表达式:", value));
			break;
		}
	}

	/**
	 * Joins the mapped names with commas; for example, "SAT,SUN" becomes 星期六,星期日.
	 */
	private String getWeek(String week) {
		String[] aryWeek = week.split(",");
		int len = aryWeek.length;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i < (len - 1)) {
				builder.append(mapWeek.get(aryWeek[i])).append(",");
			} else {
				builder.append(mapWeek.get(aryWeek[i]));
			}
		}
		return builder.toString();
	}

	/**
	 * "L" renders as 最后一天, and any other entry gets 日 appended; for example, "1,15,L" becomes
	 * 1日,15日,最后一天.
	 */
	private String getDay(String day) {
		String[] aryDay = day.split(",");
		int len = aryDay.length;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < len; i++) {
			String tmp = aryDay[i];
			tmp = tmp.equals("L") ? "最后一天" : StringUtil.build(tmp, "日");
			if (i < (len - 1)) {
				builder.append(tmp).append(",");
			} else {
				builder.append(tmp);
			}
		}
		return builder.toString();
	}
}
