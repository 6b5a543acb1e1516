/*
 * Lets the user pick a day for the digital edition: onCreate shows the yyyy-MM-dd "date" extra on
 * the CalendarView, and the first day tapped goes through getDateSuccess, which returns it in the
 * same extra with RESULT_OK and finishes the screen.
 */
package com.neusoft.app.bandao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.callback.ICalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 数字报日期选择：显示传入的日期，选中的日期以RESULT_OK返回
 */
public class CalendarActivity extends Activity implements ICalendar {

	/**
	 * Reads the incoming extra; it has to match the pattern written in onSelectedDayChange so a
	 * returned day can be passed back in later.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_main);
		CalendarView calendar = (CalendarView) findViewById(R.id.calendar_view);
		String date = getIntent().getStringExtra("date");
		try {
			if (date != null) {
				calendar.setDate(format.parse(date).getTime());
			}
		} catch (ParseException e) {
			// 无法解析时显示今天
		}
		// Attached only after setDate, so showing the initial day can never send a result.
		calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				// The month arrives zero-based, so January (0) is written as 01, and %04d and %02d
				// pad every part to a fixed width.
				getDateSuccess(String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
			}
		});
	}

	@Override
	public void getDateSuccess(String date) {
		Intent intent = new Intent();
		intent.putExtra("date", date);
		setResult(RESULT_OK, intent);
		finish();
	}
}
