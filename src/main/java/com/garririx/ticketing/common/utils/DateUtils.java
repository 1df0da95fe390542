/*
 * Static date helpers built on Calendar and SimpleDateFormat, using the device's default time zone
 * and locale. They cover formatting and parsing, same-day checks, shifting a date by a calendar
 * field, truncating to midnight and a today/tomorrow label.
 */
package com.garririx.ticketing.common.utils;

import android.content.Context;

import com.garririx.ticketing.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期相关的工具方法。
 */
public class DateUtils {

	/** 按格式把日期转为字符串 */
	public static String dateToStr(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new formatter is created per call, so no formatter state is shared between calls.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 按格式解析日期，失败时返回null */
	public static Date strToDate(String str, String pattern) {
		if (str == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/** 是否为同一天，有一个为null时返回false */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return false;
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		// Compares the year and the day of the year, so 23:59 on one day and 00:01 on the next
		// count as different days.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	/** n小时之后 */
	public static Date getAfterHour(Date date, int hours) {
		return add(date, Calendar.HOUR_OF_DAY, hours);
	}

	/** n天之后 */
	public static Date getAfterDate(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	/** n分钟之后 */
	public static Date getAfterMinutes(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	/** n天之前 */
	public static Date getBeforeDate(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, -days);
	}

	/** n个月之前 */
	public static Date getBeforeMonth(Date date, int months) {
		return add(date, Calendar.MONTH, -months);
	}

	/**
	 * Calendar.add carries into larger fields: Jan 31 plus one day gives Feb 1, and Mar 31 minus
	 * one month gives the last day of February.
	 */
	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	/** 当天的零点 */
	public static Date getZeroHourDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** 去掉时间部分的日期 */
	public static Date getShortDate(Date date) {
		return getZeroHourDate(date);
	}

	/** 日期的显示文字：今天、明天、后天，其他日期显示 yyyy-MM-dd */
	public static String getDateLabel(Context context, Date date) {
		// "Today" here is the device clock, not the server time kept in AccessInfo.
		Date today = new Date();
		if (isSameDay(date, today)) {
			return context.getString(R.string.today);
		} else if (isSameDay(date, getAfterDate(today, 1))) {
			return context.getString(R.string.tomorrow);
		} else if (isSameDay(date, getAfterDate(today, 2))) {
			return context.getString(R.string.ntomorrow);
		}
		return dateToStr(date, "yyyy-MM-dd");
	}

	/** date1 比 date2 晚的秒数 */
	public static int getDiffSeccond(Date date1, Date date2) {
		// The millisecond difference is divided by 1000 and truncated toward zero, so 90500 ms
		// gives 90 and -1500 ms gives -1. The result is negative when date1 is earlier.
		return (int) ((date1.getTime() - date2.getTime()) / 1000);
	}
}
