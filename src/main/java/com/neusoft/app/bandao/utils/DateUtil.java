/*
 * Formats today's date as yyyy-MM-dd with a new SimpleDateFormat on each call, so concurrent
 * callers share no formatter state.
 */
package com.neusoft.app.bandao.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {
	/**
	 * 当前日期，格式yyyy-MM-dd
	 */
	public static String getStringFormatCurrentShortTime() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(new Date());
	}
}
