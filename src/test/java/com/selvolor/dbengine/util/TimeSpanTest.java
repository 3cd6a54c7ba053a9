/*
 * Checks that TimeSpan.subtract counts only whole months: a month counts once its day of month is
 * reached, so 15 Jan to 14 Mar is one month and to 15 Mar is two.
 */
package com.selvolor.dbengine.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TimeSpanTest {

	private static Date getDate(int nYear, int nMonth, int nDay) {
		Calendar cl = Calendar.getInstance();
		// Clearing first leaves no leftover milliseconds, so each date is reproducible; nMonth is
		// 1-based here and shifted to Calendar's 0-based months.
		cl.clear();
		cl.set(nYear, nMonth - 1, nDay, 12, 0, 0);
		return cl.getTime();
	}

	@Test
	public void countsWholeMonths() {
		assertEquals(2, TimeSpan.subtract(getDate(2024, 3, 15), getDate(2024, 1, 15)).getMonths());
		assertEquals(1, TimeSpan.subtract(getDate(2024, 3, 14), getDate(2024, 1, 15)).getMonths());
		assertEquals(13, TimeSpan.subtract(getDate(2025, 2, 20), getDate(2024, 1, 15)).getMonths());
		assertEquals(0, TimeSpan.subtract(getDate(2024, 1, 20), getDate(2024, 1, 15)).getMonths());
	}
}
