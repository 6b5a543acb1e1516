/*
 * Callback that hands the implementer a date string once one is obtained.
 */
package com.neusoft.app.bandao.callback;

public interface ICalendar {
	void getDateSuccess(String date);
}
