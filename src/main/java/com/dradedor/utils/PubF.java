/*
 * Formats the current time in the default time zone as year-month-day hours:minutes:seconds.
 */
package com.dradedor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PubF {
	// 当前时间，用于列表的最后刷新时间
	public static String getTime1() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
