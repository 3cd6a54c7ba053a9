package com.selvolor.dbengine.util;

import java.util.Calendar;
import java.util.Date;

/**
 * The span between two dates, counted in whole calendar months.
 */
public class TimeSpan {

	private int m_nMonths = 0;

	/**
	 * A month counts once the later date reaches the same day and time of month as the earlier
	 * one: Jan 15 to Mar 15 is 2 months, Jan 15 to Mar 14 is 1. A day past the end of a shorter
	 * month falls on its last day, as Calendar.add does, so Jan 31 to Feb 28 is 1 month. A null
	 * date, or a later date before the earlier one, gives 0.
	 */
	public static TimeSpan subtract(Date dtLater, Date dtEarlier) {
		TimeSpan ts = new TimeSpan();
		if (dtLater == null || dtEarlier == null || dtLater.before(dtEarlier)) {
			return ts;
		}
		
		Calendar clEarlier = Calendar.getInstance();
		clEarlier.setTime(dtEarlier);
		Calendar clLater = Calendar.getInstance();
		clLater.setTime(dtLater);
		
		int nMonths = (clLater.get(Calendar.YEAR) - clEarlier.get(Calendar.YEAR)) * 12
				+ clLater.get(Calendar.MONTH) - clEarlier.get(Calendar.MONTH);
		
		// The last month is not complete until the later date passes the earlier day and time.
		clEarlier.add(Calendar.MONTH, nMonths);
		if (clEarlier.after(clLater)) {
			-- nMonths;
		}
		
		ts.m_nMonths = nMonths;
		return ts;
	}

	public int getMonths() {
		return m_nMonths;
	}
}
