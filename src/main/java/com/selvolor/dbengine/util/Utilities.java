/*
 * Static helpers used across the engine, for several jobs. They parse strings into numbers and
 * dates with fallbacks, and format dates, durations, sizes and numbers as text. They build HTML
 * fragments, pagination bars and SQL condition strings, read and write files, run shell commands,
 * and copy values between HTTP requests, maps, query strings and plain objects through reflection
 * on public fields. Most date text goes through the shared formatter m_dateFormatter in the
 * "yyyy-MM-dd HH:mm:ss" shape, and many callers then keep its first ten characters as the date.
 * The reflection helpers all route through getFieldObjectValue and setFieldObjectValue, which
 * store an unset number as -1 (read back as null) and a blank numeric input as -9999, and several
 * bulk copies skip fields named ModifyDate, CreateDate or starting with m_. The report date
 * helpers advance a caller-supplied Calendar in place, so each call to getDateRange consumes part
 * of the start date.
 */
package com.selvolor.dbengine.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.server.UID;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import java.util.Base64;

public class Utilities {
	
	// SimpleDateFormat is not thread-safe, so the shared formatter formats one date at a time.
	public static SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
		// DateFormat.format(Date), the form every caller here uses, funnels into this
		// three-argument overload, so the synchronized override serializes all formatting done
		// through the shared instance. Its output always has the fixed "yyyy-MM-dd HH:mm:ss"
		// shape, which is why many methods below cut the first 10 characters to get the date
		// alone.
		public synchronized StringBuffer format(Date date, StringBuffer sbTo, FieldPosition fpPos) {
			return super.format(date, sbTo, fpPos);
		}
	};

	/**
	 * Prints to standard output with the current local time in the shared format, then "==>", then
	 * the message.
	 */
	public static void timeStampOutput(String sMsg) {
		System.out.println(getTodayDateTime() + "==>" + sMsg);
	}
	
    /**
     * Defaults to a case-insensitive replacement, so replaceContent("aXbxc", "x", "-") gives
     * "a-b-c".
     */
    public static String replaceContent( String originalString, String searchforText, String replacementText ){
        return replaceContent( originalString, searchforText, replacementText, false );
    }
    
    /**
     * Walks the string once. For each match it copies the text before the match plus the
     * replacement into a buffer, then cuts the consumed part off the front, so replacement text is
     * never searched again. A null original returns null, and an empty search text or no match
     * returns the original unchanged; searchforText itself must not be null. In case-insensitive
     * mode, positions found in the lower-cased copy are applied to the original string.
     */
    public static String replaceContent( String originalString, String searchforText, String replacementText, boolean casesensitive ) {
        if ( originalString == null ) {
            return null;
        }

        StringBuffer strBuf = new StringBuffer();
        int foundPosition;
        
        if (casesensitive) {
            foundPosition = originalString.indexOf( searchforText );
        } else {
            foundPosition = originalString.toLowerCase().indexOf( searchforText.toLowerCase() );
        }

        // This check must come before the loop, because indexOf of an empty string returns 0 and
        // the cut below would then never shorten the string, so the loop would repeat forever.
        if ( searchforText.length() == 0 ) {
            return originalString;
        }

        if ( foundPosition == -1 ) {
            return originalString;
        }

        // Each pass appends everything before the match plus the replacement; when no further
        // match exists the remaining tail is appended, so the buffer ends up holding the full
        // rebuilt string.
        while ( foundPosition != -1 ) {
            strBuf.append( originalString.substring( 0, foundPosition ) + replacementText );
            originalString = originalString.substring( foundPosition + searchforText.length(), originalString.length() );
            
            if (casesensitive) {
                foundPosition = originalString.indexOf(searchforText);
            } else {
                foundPosition = originalString.toLowerCase().indexOf(searchforText.toLowerCase());
            }
            
            if ( foundPosition == -1 ) {
                strBuf.append( originalString.substring( 0, originalString.length() ) );
            }
        }

        return strBuf.toString();
    }

    /**
     * With bHtml true, escapes angle brackets and turns newlines into <br>, tabs into four spaces
     * and every space into &nbsp;. The tab step must run before the space step so that a tab ends
     * up as four &nbsp;. Ampersands are left as they are. With bHtml false only &lt; and &gt; are
     * turned back into brackets, so the <br> and &nbsp; forms are not reversed. Null or empty
     * input is returned as given.
     */
    public static String convertHtml(String sSource, boolean bHtml) {
        if (sSource == null || sSource.length() == 0) {
            return sSource;
        }
        
        String sTarget;
        if (bHtml) {
            sTarget = replaceContent(sSource, "<", "&lt;", true);
            sTarget = replaceContent(sTarget, ">", "&gt;", true);
            sTarget = sTarget.replaceAll("\n", "<br>");
            sTarget = sTarget.replaceAll("\t", "    ");
            sTarget = sTarget.replaceAll(" ", "&nbsp;");
        } else {
            sTarget = replaceContent(sSource, "&lt;", "<", true);
            sTarget = replaceContent(sTarget, "&gt;", ">", true);
        }
        
        return sTarget;
    }

	/**
	 * Re-reads a string as bytes in one charset and decodes those bytes in another. For example,
	 * convertCharset(s, "ISO-8859-1", "UTF-8") takes each character as one byte and decodes the
	 * bytes as UTF-8. A null charset on either side uses the platform default for that step. An
	 * unknown charset name or a null source ends in the catch and yields null.
	 */
	public static String convertCharset(String sSource, String sFromSet, String sToSet) {
        try {
            if (sFromSet == null) {
                return new String(sSource.getBytes(), sToSet);
            }

            if (sToSet == null) {
                return new String(sSource.getBytes(sFromSet));
            }

            return new String(sSource.getBytes(sFromSet), sToSet);
        } catch(Exception e) {
            return null;
        }
	}

    /**
     * Parses without trimming, unlike getInt and the other parsers below, so " 7" falls back to
     * nDefault; null or unparseable text also returns nDefault.
     */
    public static short getShort(String sValue, short nDefault) {
        if (sValue != null) {
            try {
                return Short.parseShort(sValue);
            } catch (NumberFormatException ne) {
                return nDefault;
            }
        } else {
            return nDefault;
        }
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null, empty, out-of-range or non-numeric text
     * returns nDefault.
     */
    public static int getInt(String sValue, int nDefault) {
        if (sValue != null) {
            try {
                return Integer.parseInt(sValue.trim());
            } catch (NumberFormatException ne) {
                return nDefault;
            }
        } else {
            return nDefault;
        }
    }

    /**
     * Same rules as getInt for long values: the trimmed text is parsed, and anything unparseable,
     * including null, yields lDefault.
     */
    public static long getLong(String sValue, long lDefault) {
            if (sValue != null) {
                try {
                    return Long.parseLong(sValue.trim());
                } catch (NumberFormatException ne) {
                    return lDefault;
                }
            } else {
                return lDefault;
            }
        }

    /**
     * Float.parseFloat also accepts forms such as "1e3", "NaN" and "Infinity", so these parse
     * instead of falling back to fDefault.
     */
    public static float getFloat(String sValue, float fDefault) {
        if (sValue == null) {
            return fDefault;
        }
        try {
            return Float.parseFloat(sValue.trim());
        } catch (NumberFormatException ne) {
            return fDefault;
        }
    }

    /**
     * Returns dDefault for null or for text that Double.parseDouble rejects after trimming;
     * parseDouble also accepts a trailing type suffix, as in "2.5d".
     */
    public static double getDouble(String sValue, double dDefault) {
        if (sValue == null) {
            return dDefault;
        }
        try {
            return Double.parseDouble(sValue.trim());
        } catch (NumberFormatException ne) {
            return dDefault;
        }
    }

    /**
     * An instance method, unlike the rest of the class, so callers need a Utilities object. Types
     * F, L, M and S join the default-locale date and time formats of that style with a space. C
     * formats with the caller's SimpleDateFormat pattern, which must then be non-null. Any other
     * type, or null, falls back to Date.toString.
     */
    public String setDateTimeFormat(Date d, String strType, String strFormat) {
        DateFormat formatDateFull = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat formatDateLong = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat formatDateMedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat formatDateShort = DateFormat.getDateInstance(DateFormat.SHORT);

        DateFormat formatTimeFull = DateFormat.getTimeInstance(DateFormat.FULL);
        DateFormat formatTimeLong = DateFormat.getTimeInstance(DateFormat.LONG);
        DateFormat formatTimeMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        DateFormat formatTimeShort = DateFormat.getTimeInstance(DateFormat.SHORT);

        if (strType != null && strType.equals("F")) {
            return formatDateFull.format(d) + " " + formatTimeFull.format(d);
        } else if (strType != null && strType.equals("L")) {
            return formatDateLong.format(d) + " " + formatTimeLong.format(d);
        } else if (strType != null && strType.equals("M")) {
            return formatDateMedium.format(d) + " " + formatTimeMedium.format(d);
        } else if (strType != null && strType.equals("S")) {
            return formatDateShort.format(d) + " " + formatTimeShort.format(d);
        } else if (strType != null && strType.equals("C")) {
            SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
            return formatter.format(d);
        }
        else {
            return d.toString();
        }
    }
    
    /**
     * Parses sDateTime with the pattern sFormat and re-renders it in the shared "yyyy-MM-dd
     * HH:mm:ss" form. The input must match the pattern: parseDate returns null on failure, and
     * formatting a null date throws.
     */
    public static String convertDate(String sFormat, String sDateTime) {
        Date date = parseDate(sFormat, sDateTime);
        return m_dateFormatter.format(date);
    }
    
    /**
     * Like convertDate but with an output pattern the caller chooses, so
     * convertDate2("MM/dd/yyyy", "yyyy-MM-dd", s) reorders the fields of an MM/dd/yyyy string.
     */
    public static String convertDate2(String sOldFormat, String sNewFormat, String sDateTime) {
        Date date = parseDate(sOldFormat, sDateTime);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(sNewFormat);
        return dateFormatter.format(date);
    }
    
    /**
     * A new SimpleDateFormat per call keeps parsing free of shared state. DateFormat.parse(String)
     * reads from the start and ignores trailing text, and the default lenient mode accepts
     * out-of-range fields by rolling them over. Any failure prints a stack trace and returns null.
     */
    public static Date parseDate(String sFormat, String sDateTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
            return sdf.parse(sDateTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Convert the UTC time to GMT time string as "2008-04-18T15:59:07.000Z".
     * 
     * @return
     */
    public static String getTimeZoneDateTime() {
        // Uses the current moment.
        return getTimeZoneDateTime(Calendar.getInstance());
    }
        
    /**
     * The pattern writes a literal Z while the formatter's zone is forced to GMT, so the text is a
     * UTC timestamp whatever the default zone or the Calendar's own zone; only the Calendar's
     * instant is read.
     */
    public static String getTimeZoneDateTime(Calendar cl) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(cl.getTime());
    }
      
    /**
     * Takes milliseconds since the epoch and renders them in local time in the shared format.
     */
    public static String getDateTime(long lDateTime) {
        return getDateTime(new Date(lDateTime));
    }

    public static String getDateTime(Date dt) {
        return m_dateFormatter.format(dt);
    }

	/**
	 * Current local date and time in the shared "yyyy-MM-dd HH:mm:ss" form.
	 */
	public static String getTodayDateTime() {
		return m_dateFormatter.format(Calendar.getInstance().getTime());
	}

    /**
     * With bDateOnly only the first 10 characters, the yyyy-MM-dd part, are kept.
     */
    public static String getTodayDate(boolean bDateOnly) {
        if (bDateOnly) {
            return m_dateFormatter.format(Calendar.getInstance().getTime()).substring(0, 10);
        }
        
        return m_dateFormatter.format(Calendar.getInstance().getTime());
    }

	/**
	 * Goes back one day through getOldDate, which handles the step from the first day of a year
	 * into the previous year; the current time of day is kept.
	 */
	public static String getYesterdayDate(boolean bDateOnly) {
		String sYesterday = getOldDate(1);
       if (bDateOnly) {
            return sYesterday.substring(0, 10);
        }
        
        return sYesterday;
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so going back DAY_OF_WEEK - 1
	 * days lands on the Sunday of the current week. On a Wednesday (4) that is three days back; on
	 * a Sunday it is today.
	 */
	public static String getThisweekBeginDate(boolean bDateOnly) {
		Calendar cl = Calendar.getInstance();
		int nDayWeek = cl.get(Calendar.DAY_OF_WEEK);
		String sWeekDay = getOldDate(nDayWeek - 1);
       if (bDateOnly) {
            return sWeekDay.substring(0, 10);
        }
        
        return sWeekDay;
	}

	/**
	 * Parses fixed-position "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text by substring offsets, so
	 * the separator characters are not checked and anything after position 19 is ignored. Lengths
	 * 11 to 18, null and any non-numeric field return null.
	 */
	public static Date getDate(String sDateTime) {
		if (sDateTime == null || (sDateTime.length() != 10 && sDateTime.length() < 19)) {
			return null;
		} else {
			Calendar runDate = Calendar.getInstance();
			try {
				int nYear = Integer.parseInt(sDateTime.substring(0, 4));
				// Calendar months are zero-based, hence the minus one.
				int nMonth = Integer.parseInt(sDateTime.substring(5, 7)) - 1;
				int nDay = Integer.parseInt(sDateTime.substring(8, 10));
				// For a date-only value, set(year, month, day) leaves the hour, minute, second and
				// millisecond of the current time in place, so the result carries today's clock
				// time. The date-time branch still keeps the current milliseconds.
				if (sDateTime.length() == 10) {
					runDate.set(nYear, nMonth, nDay);
				} else {
					int nHour = Integer.parseInt(sDateTime.substring(11, 13));
					int nMinute = Integer.parseInt(sDateTime.substring(14, 16));
					int nSecond = Integer.parseInt(sDateTime.substring(17, 19));
					runDate.set(nYear, nMonth, nDay, nHour, nMinute, nSecond);
				}

				return runDate.getTime();
			} catch (Exception e) {
				return null;
			}
		}
	}

    /**
     * Get the year list from sLimitDate.
     *
     * @param sLimitDate
     * @param bUp is true to search upward which is from today to year top limit. 
     * Otherwise search downward which is from today to the lowest limit.
     * @return
     */
    public static List getYearList(String sLimitDate, boolean bUp) {
        // Lists years as strings. It starts at the current year and steps one year at a time
        // toward the year of sLimitDate, including that year, in the order visited. sLimitDate
        // must be in a form getDate accepts, because a null date cannot be set on the Calendar.
        Calendar clToday = Calendar.getInstance();
        
        Calendar clLimit = Calendar.getInstance();
        clLimit.setTime(getDate(sLimitDate));
        // The limit moves to the last second of its year when counting up, or to the first second
        // when counting down, so the limit year itself is included whatever day inside it was
        // given.
        if (bUp) {
            clLimit.set(clLimit.get(Calendar.YEAR), 11, 31, 23, 59, 59);
        } else {
            clLimit.set(clLimit.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        }

        List ltYear = new ArrayList();
        // The current year is added before the loop, so the list is never empty, even when the
        // limit lies in the other direction.
        ltYear.add("" + clToday.get(Calendar.YEAR));
        
        // Each pass moves one year and stops at the first year past the limit. With a limit two
        // years ahead, counting up gives the current year and the next two.
        while (true) {
            if (bUp) {
                clToday.roll(Calendar.YEAR, 1);
                if (clToday.getTime().getTime() > clLimit.getTime().getTime()) {
                    break;
                }
            } else {
                clToday.roll(Calendar.YEAR, -1);
                if (clToday.getTime().getTime() < clLimit.getTime().getTime()) {
                    break;
                }
            }

            ltYear.add("" + clToday.get(Calendar.YEAR));
        }
        
        return ltYear;
    }
    
    /**
     * Builds up to nMaxCount "from|to" ranges for the current and earlier years, months or weeks;
     * any nField other than YEAR or MONTH is treated as weeks. It steps back until the stepped
     * date falls before the start of the limit's year, month or day. The first entry always
     * describes the current unit, and sLimitDate must be parsable by getDate.
     */
    public static List getLastUnitList(String sLimitDate, int nField, int nMaxCount) {
        Calendar clToday = Calendar.getInstance();
        
        Calendar clLimit = Calendar.getInstance();
        clLimit.setTime(getDate(sLimitDate));
        // The limit moves to the start of its unit, so the comparison below accepts any stepped
        // date that lies inside the limit's own unit.
        if (nField == Calendar.YEAR) {
            clLimit.set(clLimit.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        } else if (nField == Calendar.MONTH) {
            clLimit.set(clLimit.get(Calendar.YEAR), clLimit.get(Calendar.MONTH), 1, 0, 0, 0);
        } else {
            clLimit.set(clLimit.get(Calendar.YEAR), clLimit.get(Calendar.MONTH), clLimit.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        }
        
        List ltArray = new ArrayList();
        ltArray.add(getRangeDate(clToday, nField));

        int nCount = 1;
        while (nCount < nMaxCount) {
            if (nField == Calendar.YEAR) {
                clToday.roll(Calendar.YEAR, -1);
            } else if (nField == Calendar.MONTH) {
                // Rolling MONTH alone would wrap January to December without changing the year. So
                // in January the year is rolled back first, and the month is then rolled forward
                // by eleven from January to December.
                if (clToday.get(Calendar.MONTH) > 0) {
                    clToday.roll(Calendar.MONTH, -1);
                } else {
                    clToday.roll(Calendar.YEAR, -1);
                    clToday.roll(Calendar.MONTH, 11);
                }
            } else {
                // For weeks, rolling DAY_OF_YEAR by -7 wraps within the same year. So when fewer
                // than 7 days of the year have passed, the year is rolled back too. On the 3rd day
                // of a year, the day roll lands in late December of the same year and the year
                // roll then moves it into the previous year.
                int nDaysLeft = clToday.get(Calendar.DAY_OF_YEAR);
                clToday.roll(Calendar.DAY_OF_YEAR, -7);
                if (nDaysLeft < 7) {
                    clToday.roll(Calendar.YEAR, -1);
                }
            }
            
            // The loop ends early once the stepped date passes the limit, so the list can be
            // shorter than nMaxCount.
            if (clToday.getTime().getTime() < clLimit.getTime().getTime()) {
                break;
            }

            ltArray.add(getRangeDate(clToday, nField));
            nCount++;
        }

        return ltArray;
    }

    /**
     * Returns "from|to", both cut to yyyy-MM-dd. "from" is the first day of the year, the first
     * day of the month, or (for any other field) the Sunday of the week containing clToday. "to"
     * is the current date, taken from a fresh Calendar.
     */
    public static String getRangeDate(Calendar clToday, int nField) {
        Calendar clFrom = Calendar.getInstance();
        Calendar clTo = Calendar.getInstance();
        if (nField == Calendar.YEAR) {
            clFrom.set(clToday.get(Calendar.YEAR), 0, 1);
        } else if (nField == Calendar.MONTH) {
            clFrom.set(clToday.get(Calendar.YEAR), clToday.get(Calendar.MONTH), 1);
        } else {
            int nDays = clToday.get(Calendar.DAY_OF_WEEK);
            clFrom.set(clToday.get(Calendar.YEAR), clToday.get(Calendar.MONTH), clToday.get(Calendar.DAY_OF_MONTH));
            // DAY_OF_WEEK is 1 for Sunday, so rolling by 1 - DAY_OF_WEEK steps back to that week's
            // Sunday: a Thursday (5) moves back four days.
            clFrom.roll(Calendar.DAY_OF_YEAR, 1 - nDays);
        }
        
        String sFrom = m_dateFormatter.format(clFrom.getTime());
        String sTo = m_dateFormatter.format(clTo.getTime());
        
        return sFrom.substring(0, 10) + '|' + sTo.substring(0, 10);
    }
    
    /**
     * Returns the first and last day of the current month as "yyyy-MM-dd|yyyy-MM-dd";
     * getActualMaximum(DATE) gives 28 to 31, depending on the month and on leap years.
     */
    public static String getMonthRangeDate() {
        Calendar clFrom = Calendar.getInstance();
        Calendar clTo = Calendar.getInstance();
        clFrom.set(clFrom.get(Calendar.YEAR), clFrom.get(Calendar.MONTH), 1);
        clTo.set(clTo.get(Calendar.YEAR), clTo.get(Calendar.MONTH), clTo.getActualMaximum(Calendar.DATE));
        String sFrom = m_dateFormatter.format(clFrom.getTime());
        String sTo = m_dateFormatter.format(clTo.getTime());
        
        return sFrom.substring(0, 10) + '|' + sTo.substring(0, 10);
    }
    
	/**
	 * Returns the current date and time minus nDaysBack days, in the shared format; zero or
	 * negative input returns now.
	 */
	public static String getOldDate(int nDaysBack) {
		Calendar clToday = Calendar.getInstance();
		if (nDaysBack <= 0) {
			return m_dateFormatter.format(clToday.getTime());
		}
		
		int nDaysLeft = clToday.get(Calendar.DAY_OF_YEAR);
		// A roll on DAY_OF_YEAR wraps inside the current year instead of changing it, so a plain
		// roll is used only when the target stays in this year. Otherwise, add first steps back to
		// the last day of the previous year and the remainder is rolled within that year. On day
		// 5, going back 10: add -5 reaches the last day of the prior year, and roll -5 lands five
		// days before it.
		if (nDaysLeft > nDaysBack) {
			clToday.roll(Calendar.DAY_OF_YEAR, -nDaysBack);
		} else {
			clToday.add(Calendar.DAY_OF_YEAR, -nDaysLeft);
			clToday.roll(Calendar.DAY_OF_YEAR, -(nDaysBack - nDaysLeft));
		}
		
		return m_dateFormatter.format(clToday.getTime());
	}
	
	/**
	 * Subtracts nHours in the hour field and steps the day back when the hour would drop below
	 * zero. At 02:00 going back 5, the day moves back one and the hour is rolled by 19, giving
	 * 21:00. Minutes and seconds are kept. The arithmetic covers crossing at most one midnight.
	 */
	public static Date backHours(Date date, int nHours) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		if (cl.get(Calendar.HOUR_OF_DAY) - nHours >= 0) {
			cl.roll(Calendar.HOUR_OF_DAY, -nHours);
		} else {
			cl.add(Calendar.DAY_OF_YEAR, -1);
			cl.roll(Calendar.HOUR_OF_DAY, 24 - nHours);
		}
		
		return cl.getTime();
	}
	
	/**
	 * Seconds per minute, hour and day; getDuration uses them to split a total into days, hours,
	 * minutes and seconds.
	 */
	private static int MINUTE = 60;
	private static int HOUR = 60*MINUTE;
	private static int DAY = 24*HOUR;
	/**
	 * Takes two epoch-millisecond values. The difference is converted to whole seconds, and any
	 * remainder below one second is dropped.
	 */
	public static String getDuration(long lStart, long lEnd) {
		return getDuration((lEnd - lStart)/1000);
	}
	
	/**
	 * Renders a count of seconds as "Ndays HH:MM:SS", with no space before "days" and the day part
	 * only when it is nonzero. 90061 seconds is 1 day, 1 hour, 1 minute and 1 second, written
	 * "1days 01:01:01". Zero or negative input returns an empty string.
	 */
	public static String getDuration(long lSeconds) {
		if (lSeconds <= 0) {
			return "";
		}
		
	    int nDays = (int) (lSeconds / DAY);
	    lSeconds %= DAY;
	    int nHours = (int) (lSeconds / HOUR);
	    lSeconds %= HOUR;
	    int nMinutes = (int) (lSeconds / MINUTE);
	    lSeconds %= MINUTE;
	 
	    StringBuffer sbDuration = new StringBuffer();
	    if (nDays > 0) {
	        sbDuration.append("" + nDays + "days ");
	    }
	    
	    if (nHours < 10) {
	        sbDuration.append("0" + nHours + ":");
	    } else {
	        sbDuration.append(nHours + ":");
	    }
	
	    if (nMinutes < 10) {
	        sbDuration.append("0" + nMinutes + ":");
	    } else {
	        sbDuration.append(nMinutes + ":");
	    }
	    
	    if (lSeconds < 10) {
	        sbDuration.append("0" + lSeconds);
	    } else {
	        sbDuration.append(lSeconds);
	    }
	    
	    return sbDuration.toString();
	}

	/**
	 * Formats a byte count with two decimals in KB or MB, using 1024-based units: 1536 gives "1.50
	 * KB". Counts under 1024 stay whole, as in "500 bytes". Zero or negative counts return an
	 * empty string.
	 */
	public static String convertFileSize(long size) {
		if (size <= 0) {
			return "";
		}
		
		int divisor = 1;
		String unit = "bytes";
		if (size >= 1048576) {
			divisor = 1048576;
			unit = "MB";
		} else if (size >= 1024) {
			divisor = 1024;
			unit = "KB";
		}
		
		if (divisor == 1) {
			return "" + (size / divisor) + " " + unit;
		}

		// The hundredths are truncated by integer division: for 1050 bytes, 100 * 26 / 1024 = 2,
		// padded to "02", giving "1.02 KB".
		String aftercomma = "" + (100 * (size % divisor) / divisor);
		if (aftercomma.length() == 1) {
			aftercomma = "0" + aftercomma;
		}
		
		return "" + (size / divisor) + "." + aftercomma + " " + unit;
	}

	/**
	 * Expects "MM/dd/yyyy" with exactly 10 characters and reads the month, day and year by
	 * position. Unparsable parts fall back to the current month, day 1 and the current year. A
	 * date counts as expired only once the current time is past 23:59:59 on that day, so today's
	 * date is not yet expired. Null or wrongly sized input returns false.
	 */
	public static boolean isExpiredDate(String sExpiredDate) {
	    if (sExpiredDate == null || sExpiredDate.length() != 10) {
	        return false;
	    }
	    
	    Calendar clToday = Calendar.getInstance();
	    Calendar clExpiredDate = Calendar.getInstance();
	    int nMonth = getInt(sExpiredDate.substring(0, 2), clToday.get(Calendar.MONTH) + 1) - 1;
	    int nDay = getInt(sExpiredDate.substring(3, 5), 1);
	    int nYear = getInt(sExpiredDate.substring(6), clToday.get(Calendar.YEAR));
	    clExpiredDate.set(nYear, nMonth, nDay, 23, 59, 59);

	    return clExpiredDate.getTime().before(clToday.getTime());
	}

	/**
	 * Takes a date in getDate form and moves it forward nAfterDays with rollDays. It returns the
	 * original text when that later day has already passed, otherwise null. The MM/dd/yyyy step
	 * through getNormalDate produces the form isExpiredDate reads.
	 */
	public static String isExpiredDate(String sDate, int nAfterDays) {
	    Calendar cl = Calendar.getInstance();
	    cl.setTime(Utilities.getDate(sDate));
	    rollDays(cl, nAfterDays);
	    if (isExpiredDate(getNormalDate(cl))) {
	        return sDate;
	    }
	    
	    return null;
	}
	
	/**
	 * Formats the Calendar's date as "MM/dd/yyyy" with a zero-padded month and day, the form
	 * isExpiredDate expects.
	 */
	public static String getNormalDate(Calendar cl) {
	    String sDay = "" + cl.get(Calendar.DAY_OF_MONTH);
	    if (sDay.length() < 2) {
	        sDay = '0' + sDay;
	    }
	    
	    String sMonth = "" + (cl.get(Calendar.MONTH) + 1);
        if (sMonth.length() < 2) {
            sMonth = '0' + sMonth;
        }

        return sMonth + '/' + sDay + '/' + cl.get(Calendar.YEAR);
	}
    
    /**
     * Returns "MM/01/yyyy" for the Calendar's month.
     */
    public static String getFirstDateOfMonth(Calendar cl) {
        String sDate;
        if (cl.get(Calendar.MONTH) + 1  < 10) {
            sDate = "0" + (cl.get(Calendar.MONTH) + 1) + '/';
        } else {
            sDate = "" + (cl.get(Calendar.MONTH) + 1) + '/';
        }

        sDate += "01/";
        sDate += cl.get(Calendar.YEAR);
        return sDate;
    }
    
    /**
     * Returns "MM/dd/yyyy" for the last day of the Calendar's month; that day is 28 to 31, so it
     * never needs padding.
     */
    public static String getLastDateOfMonth(Calendar cl) {
        String sDate;
        if (cl.get(Calendar.MONTH) + 1 < 10) {
            sDate = "0" + (cl.get(Calendar.MONTH) + 1) + '/';
        } else {
            sDate = "" + (cl.get(Calendar.MONTH) + 1) + '/';
        }

        sDate += "" + cl.getActualMaximum(Calendar.DATE) + '/';
        sDate += cl.get(Calendar.YEAR);
        return sDate;
    }

    /**
     * Takes a date in getDate form, shifts it by nDays (negative goes back) and returns it in the
     * shared format. Input that getDate cannot parse leaves a null date, which Calendar.setTime
     * rejects.
     */
    public static String rollDays(String sDate, int nDays) {
        Calendar cl = Calendar.getInstance();
        cl.setTime(Utilities.getDate(sDate));
        rollDays(cl, nDays);
        return m_dateFormatter.format(cl.getTime());
    }
    
    /**
     * Shifts a Calendar by days in place, keeping the time of day. Calendar.roll on DAY_OF_YEAR
     * wraps within the year, so a shift that stays inside the year is a plain roll. A shift across
     * a boundary moves to the adjacent year's first or last day and rolls the remainder. Forward:
     * day 360 of a 365-day year plus 10 advances the year, sets the first day and rolls by 360 +
     * 10 - 365 - 1 = 4, giving the fifth day. Backward: day 5 minus 10 moves to the previous
     * year's last day and rolls by -5.
     */
    public static void rollDays(Calendar cl, int nDays) {
        int nCurDay = cl.get(Calendar.DAY_OF_YEAR);
        if (nDays > 0) {
            int nDaysPerYear = cl.getActualMaximum(Calendar.DAY_OF_YEAR);
            if (nCurDay + nDays <= nDaysPerYear) {
                cl.roll(Calendar.DAY_OF_YEAR, nDays);
            } else {
                cl.roll(Calendar.YEAR, 1);
                cl.set(cl.get(Calendar.YEAR), 0, 1);
                cl.roll(Calendar.DAY_OF_YEAR, nCurDay + nDays - nDaysPerYear - 1);
            }
        } else if (nDays < 0) {
            if (nCurDay + nDays > 0) {
                cl.roll(Calendar.DAY_OF_YEAR, nDays);
            } else {
                cl.roll(Calendar.YEAR, -1);
                cl.set(cl.get(Calendar.YEAR), 11, 31);
                cl.roll(Calendar.DAY_OF_YEAR, nCurDay + nDays);
            }
        }
    }

	/**
	 * Returns today moved by nDays, in MM/dd/yyyy form.
	 */
	public static String getExpiredDateByDays(int nDays) {
	    Calendar cl = Calendar.getInstance();
	    rollDays(cl, nDays);
	    return getNormalDate(cl);
	}

	/**
	 * Rolls the year by nYears, then rolls the day of year back by one within that year, and
	 * returns the result as MM/dd/yyyy.
	 */
	public static String getExpiredDateByYear(int nYears) {
	    Calendar cl = Calendar.getInstance();
	    cl.roll(Calendar.YEAR, nYears);
	    cl.roll(Calendar.DAY_OF_YEAR, -1);
	    return getNormalDate(cl);
	}

	/**
	 * Calculate the total status record numbers between two report dates:
	 * sDateFrom and sDateTo using sum slice sPerUnit.
	 * 
	 * @param sDateFrom
	 * @param sDateTo
	 * @param sPerUnit
	 * @return
	 */
	public static int getTotalUnits(String sDateFrom, String sDateTo, String sPerUnit) {
	    // Counts ranges by calling getDateRange until it returns null. Each call advances clFrom;
	    // both Calendars are local, so the caller's values are untouched. With "day" from one date
	    // to the date two days later, the result is 3. Both texts must be in a form getDate
	    // accepts.
	    Calendar clFrom = Calendar.getInstance();
	    clFrom.setTime(Utilities.getDate(sDateFrom));
	    
	    Calendar clTo = Calendar.getInstance();
        clTo.setTime(Utilities.getDate(sDateTo));
        
        int nTotal = 0;
        while (getDateRange(clFrom, clTo, sPerUnit) != null) {
            ++nTotal;
        }
        
        return nTotal;
	}

	/**
	 * Build the list of date ranges between two dates. 
	 * The division is day, week, month or year according to sPerUnit.
	 * 
	 * @param clFrom
	 * @param clTo
	 * @return
	 */
	public static List getDateRangeList(Calendar clFrom, Calendar clTo, String sPerUnit,
	            int nStart, int nMaxRow, boolean bAsc) {
	    // Generates every range first. As a side effect this advances the caller's clFrom past
	    // clTo; the full list is then paged.
	    List ltAll = new ArrayList();
	    String sDates = null;
	    do {
	        sDates = getDateRange(clFrom, clTo, sPerUnit);
	        if (sDates != null) {
	            ltAll.add(sDates);
	        } else {
	            break;
	        }
	    } while (true);
	    
	    if (ltAll.size() == 0) {
	        return ltAll;
	    }
	    
	    List ltRange = new ArrayList();
	    // Ascending takes up to nMaxRow entries starting at index nStart; descending counts nStart
	    // from the end instead. With 10 ranges, nStart 2 and nMaxRow 3, ascending returns indexes
	    // 2, 3 and 4, and descending returns 7, 6 and 5. A start beyond the list yields an empty
	    // page.
	    if (bAsc) {
    	    while (ltRange.size() < nMaxRow && nStart < ltAll.size()) {
    	        ltRange.add(ltAll.get(nStart));
    	        ++nStart;
    	    }
	    } else {
	        int nEnd = ltAll.size() - nStart - 1;
    	    for (int nCount = 0; nEnd >= 0 && nCount < nMaxRow; nEnd --, nCount ++) {
                ltRange.add(ltAll.get(nEnd));
            }
	    }
	    
	    return ltRange;
	}

	/**
     * Calculate the next report date range between two dates and advance clFrom past it. 
     * The division is per day, week, month or year according to sPerUnit.
     * 
     * @param clFrom
     * @param clTo
     * @return the range as "from!to", or null when clFrom is after clTo.
     */
	public static String getDateRange(Calendar clFrom, Calendar clTo, String sPerUnit) {
	    // Once clFrom has passed clTo the ranges are used up; this null ends the loops in
	    // getTotalUnits and getDateRangeList.
	    if (clFrom.after(clTo)) {
	        return null;
	    }
	    
        int nDays = 1;
	    String sFrom = null;
	    String sTo = null;
	    // getDateTime gives "yyyy-MM-dd HH:mm:ss" and getDateValue keeps 10 characters, so range
	    // ends are plain yyyy-MM-dd strings that also compare correctly as text.
	    sFrom = Utilities.getDateValue(getDateTime(clFrom.getTime().getTime()), 10);
	    int nField;
	    if ("day".equalsIgnoreCase(sPerUnit)) {
	        nField = Calendar.DAY_OF_YEAR;
	        sTo = Utilities.getDateValue(getDateTime(clFrom.getTime().getTime()), 10);
	    } else if ("week".equalsIgnoreCase(sPerUnit)) {
	        nField = Calendar.DAY_OF_YEAR;
	        nDays = 1;
            
            int nCurDay = clFrom.get(Calendar.DAY_OF_MONTH);
            int nMoveDays = 7 - clFrom.get(Calendar.DAY_OF_WEEK);
	        if (nMoveDays > 0) {
	            if (clFrom.get(Calendar.MONTH) == 11 && nCurDay + nMoveDays > 31) {
	                clFrom.set(clFrom.get(Calendar.YEAR) + 1, 0, nCurDay + nMoveDays - 31);
	            } else {
	                clFrom.roll(Calendar.DAY_OF_YEAR, nMoveDays);
	            }
	        }
	        
	        sTo = Utilities.getDateValue(getDateTime(clFrom.getTime().getTime()), 10);
	    } else if ("month".equalsIgnoreCase(sPerUnit)) {
	        nField = Calendar.MONTH;
	        nDays = 31;

	        int nMonth = clFrom.get(Calendar.MONTH) + 1;
	        if (nMonth < 10) {
	            sTo = "" + clFrom.get(Calendar.YEAR) + "-0" + nMonth + '-' + clFrom.getActualMaximum(Calendar.DAY_OF_MONTH);
	        } else {
	            sTo = "" + clFrom.get(Calendar.YEAR) + '-' + nMonth + '-' + clFrom.getActualMaximum(Calendar.DAY_OF_MONTH);
	        }
	    } else {
            nField = Calendar.YEAR;
            sTo = "" + clFrom.get(Calendar.YEAR) + "-12-31";
	    }
	    
	    // The last range is cut short at clTo's date, so a month that runs past clTo ends at clTo.
	    if (sTo.compareTo(Utilities.getDateValue(getDateTime(clTo.getTime().getTime()), 10)) > 0) {
	        sTo = Utilities.getDateValue(getDateTime(clTo.getTime().getTime()), 10);
	    }
	    
	    // Advances clFrom to the start of the next range. Rolling wraps within the year, so a
	    // December step that would pass day 31 is set explicitly into January of the next year. On
	    // the last day of December with daily units, 31 + 1 = 32 exceeds 31, and clFrom becomes
	    // the first of January of the following year.
	    boolean bRoll = true;
	    if (nField != Calendar.YEAR && clFrom.get(Calendar.MONTH) == 11) {
	        int nCurDay = clFrom.get(Calendar.DAY_OF_MONTH);
	        if (nCurDay + nDays > 31) {
	            clFrom.set(clFrom.get(Calendar.YEAR) + 1, 0, nCurDay + nDays - 31);
	            bRoll = false;
	        }
	    }
	    
        if (bRoll) {
            clFrom.roll(nField, 1);
        }
	    
        // Monthly and yearly ranges restart on the first day of the next month or year, so a start
        // mid-month or mid-year only shortens the first range. A monthly start on day 15 yields
        // day 15 to the month's end, then whole months.
        if (nField == Calendar.MONTH) {
            if (clFrom.get(Calendar.DAY_OF_MONTH) != clFrom.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                clFrom.set(clFrom.get(Calendar.YEAR), clFrom.get(Calendar.MONTH), 1);
            }
        } else if (nField == Calendar.YEAR) {
            if (clFrom.get(Calendar.DAY_OF_YEAR) != clFrom.getActualMinimum(Calendar.DAY_OF_YEAR)) {
                clFrom.set(clFrom.get(Calendar.YEAR), Calendar.JANUARY, 1);
            }
        }
        
        // The two dates are joined with '!', as in "yyyy-MM-dd!yyyy-MM-dd".
        return sFrom + '!' + sTo;
	}

	/**
	 * Without a job folder, every command runs at once through runShellCmd, and the returned text
	 * is their combined output log. With a folder, the commands are written one per line into a
	 * new bash script, and only the script's path is returned; the script is not run. Elements of
	 * arCmd must be Strings.
	 */
	public static String doBatchJob(String sDomain, Object[] arCmd, String sJobFolder) {
	    StringBuffer sbContent = new StringBuffer();
	    if (sJobFolder == null) {
	        for (int i = 0; i < arCmd.length; i ++ ) {
	            Utilities.runShellCmd((String) arCmd[i], sbContent);
	        }

	        return sbContent.toString();
	    }

	    // The shebang line selects bash for the script; a blank line follows, then each command on
	    // its own line.
	    sbContent.append("#!/bin/bash\n");
	    sbContent.append('\n');
	    for (int i = 0; i < arCmd.length; i ++ ) {
	        sbContent.append((String) arCmd[i] + '\n');
	    }
	    
	    return doContentLogJob(sDomain, sbContent.toString(), sJobFolder);
	}
	
	/**
	 * Produces JavaScript source that declares a two-level array. Each list entry is split at the
	 * first sSeparator into a name and a value, giving lines like name[0]=new Array("a","b");.
	 * Every entry must contain sSeparator, because a missing separator makes the substring call
	 * throw. A null or empty list gives an empty string.
	 */
	public static String writeMenuVarArray(String sVerName, List ltArray, String sSeparator) {
	    if (ltArray == null || ltArray.size() == 0) {
	        return "";
	    }
	    
	    int nCount = 0;
        int nLen = sSeparator.length();
        StringBuffer sbArray = new StringBuffer("var " + sVerName + "=new Array();\n");
        for (int i = 0; i < ltArray.size(); i ++) {
            String sValueName = (String) ltArray.get(i);
            int nIndex = sValueName.indexOf(sSeparator);
            sbArray.append(sVerName + '[' + nCount + "]=new Array(\"" + sValueName.substring(0, nIndex) + "\",\"" + 
                    sValueName.substring(nIndex + nLen) + "\");\n");
            ++ nCount;
        }
        
        return sbArray.toString();
	}

    /**
     * Creates the folder if needed, ignoring failures, then stores sContent through storeTextFile
     * in a file named sJobFolder/sDomain-<16 digits>.sh, the digits coming from getUniqueId(16).
     * The path is returned whatever storeTextFile reports.
     */
    public static String doContentLogJob(String sDomain, String sContent, String sJobFolder) {
        File file = null;
        try {
            file = new File(sJobFolder);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
        }
        
        String sFilename = sJobFolder + '/' + sDomain + '-' + Utilities.getUniqueId(16) + ".sh";
        Utilities.storeTextFile(sFilename, sContent);
        return sFilename;
    }
    
	/**
	 * Run one shell command.
	 * 
	 * @param sCommand
	 * @param sbOutput
	 * @return exit value from exec.
	 */
    public static int runShellCmd(String sCommand, StringBuffer sbOutput) {
        // Runs the whole command string through /bin/sh -c, so shell syntax such as pipes,
        // redirection and variables works. Only standard output is read, 256 bytes at a time, and
        // decoded with the platform charset. When sbOutput is given, the output is appended
        // between a "Begin to exec '...' <" header and a "> End of exec = N" trailer; when it is
        // null, everything goes to System.out.
        try {
            String[] cmd = { "/bin/sh", "-c", "" };
            cmd[2] = sCommand;
            if (sbOutput != null) {
                sbOutput.append("Begin to exec '" + sCommand + "' <");
            } else {
                System.out.println("Begin to exec '" + sCommand + "' <");
            }
            
            Process proc = Runtime.getRuntime().exec(cmd);
            InputStream input = proc.getInputStream();
            byte[] buffer = new byte[256];
            int bytes;
            // All output is read before waitFor, which drains the pipe so the child process is not
            // left blocked writing to a full buffer.
            while ((bytes = input.read(buffer)) > 0) {
                if (sbOutput != null) {
                    sbOutput.append(new String(buffer, 0, bytes));
                } else {
                    System.out.write(buffer, 0, bytes);
                }
            }
            
            input.close();
            // waitFor blocks until the process exits and returns its exit code. Any exception,
            // such as a failed exec or an interruption, prints a stack trace and returns -1.
            int nRet = proc.waitFor();
            if (sbOutput != null) {
                sbOutput.append("> End of exec = " + nRet);
            } else {
                System.out.println("> End of exec = " + nRet);
            }
            
            return nRet; 
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the text between the first opening tag of node and the first closing tag. The
     * opening tag is matched case-insensitively, as <NODE> or as <NODE with attributes>. When no
     * opening tag is found, or the closing tag comes first, the whole content is returned
     * unchanged instead of null; only null content yields null.
     */
    public static String getNodeValue(String strContent, String node) {
        if (strContent == null)
            return null;

        String strFrontTag = "<" + node.toUpperCase() + ">";
        String strEndTag = "</" + node.toUpperCase() + ">";

        int index1 = strContent.toUpperCase().indexOf(strFrontTag);
        int nTagLen = strFrontTag.length();
        if (index1 == -1) {
            strFrontTag = "<" + node.toUpperCase() + " ";
            index1 = strContent.toUpperCase().indexOf(strFrontTag);
            // For a tag with attributes, nTagLen becomes the distance from the tag's start through
            // its closing '>'. In "<a x='1'>v</a>" the '>' is at 8, so nTagLen is 9 and the value
            // is "v".
            if (index1 != -1) {
                nTagLen = strContent.indexOf(">", index1 + node.length());
                if (nTagLen == -1) {
                    index1 = -1;
                } else {
                    nTagLen = nTagLen - index1 + 1;
                }
            }
        }
        
        int index2 = strContent.toUpperCase().indexOf(strEndTag);
        if (index1 >= 0 && index1 < index2) {
            return strContent.substring(index1 + nTagLen, index2);
        } else {
            return strContent;
        }
    }
    
    /**
     * Wraps the trimmed value in an element, escaping & before < and > so that the ampersands of
     * the inserted entities are not escaped again. A null value gives an empty element, and the
     * node name is written as given.
     */
    public static String getXmlLine(String sNodeName, String sValue) {
        return '<' + sNodeName + '>' + getValue(sValue).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + sNodeName + ">\n";
    }

    /**
     * Save the node value with XML CDATA format.
     * 
     * @param sNodeName
     * @param sValue
     * @return
     */
    public static String getXmlLine2(String sNodeName, String sValue) {
        // The value goes inside CDATA trimmed and unescaped; null becomes empty.
        return '<' + sNodeName + "><![CDATA[" + getValue(sValue) + "]]></" + sNodeName + ">\n";
    }
    
    /**
     * Returns true whenever no exception is thrown, whether or not mkdirs created the folder; an
     * existing folder is left alone.
     */
    public static boolean makeDirs(String sFolder) {
        try {
            File file = new File(sFolder);
            if (!file.exists()) {
                file.mkdirs();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * ISO-8859-1 maps each byte to one character, so loadTextFile and storeTextFile round-trip any
     * file byte for byte. A missing file or a read error returns null.
     */
    public static String loadTextFile(String strFileName) {
        File file = new File(strFileName);
        if (!file.exists()) {
            return null;
        }

        byte[] btContent = loadBinaryFile(strFileName);
        if (btContent != null) {
            try {
                return new String(btContent, "iso-8859-1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * Encodes each character as one ISO-8859-1 byte, matching loadTextFile; getBytes replaces
     * characters outside that charset with '?'. Null content writes nothing and returns false.
     */
    public static boolean storeTextFile(String strFileName, String sContent) {
        if (sContent != null) {
            try {
                return storeBinaryFile(strFileName, sContent.getBytes("iso-8859-1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return false;
    }
    
    /**
     * Copies the stream into a new or overwritten file and closes both streams, so the caller
     * hands over the input stream. Returns true only when the copy finished; a null stream returns
     * false without creating the file. The finally block repeats the closes, and closing an
     * already closed stream has no effect.
     */
    public static boolean storeBinaryFile(String strFileName, InputStream in) {
        OutputStream os = null;
        boolean bRet = false;
        if (in != null) {
            byte[] buf = new byte[1024];
            try {
                os = new FileOutputStream(strFileName);
                int bytes_read;
                while ((bytes_read = in.read(buf)) != -1) {
                    os.write(buf, 0, bytes_read);
                }
     
                os.close();
                in.close();
                bRet = true;
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ingore) {}
            }
        }
        
        return bRet;
    }
    
    /**
     * Writes the whole array to a new or overwritten file. Null data writes nothing and returns
     * false; an I/O error prints a stack trace and returns false.
     */
    public static boolean storeBinaryFile(String strFileName, byte[] btData) {
        OutputStream os = null;
        boolean bRet = false;
        if (btData != null) {
            try {
                os = new FileOutputStream(strFileName);
                os.write(btData);
                os.close();
                bRet = true;
            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception ingore) {}
            }
        }
        
        return bRet;
    }
    
    /**
     * Reads the entire file into memory in 1 KB chunks. A missing or unreadable file prints a
     * stack trace and returns null, and the stream is closed in every case.
     */
    public static byte[] loadBinaryFile(String strFileName) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(strFileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytes_read;
            while ((bytes_read = in.read(buf)) != -1) {
                out.write(buf, 0, bytes_read);
            }
 
            return out.toByteArray();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
        
        return null;
    }
    
    /**
     * The MIME decoder ignores line separators and other characters outside the Base64 alphabet,
     * so wrapped text from getBase64Content decodes directly. Malformed padding or null input
     * prints a stack trace and returns null.
     */
    public static byte[] getContentBytes(String sContentCode) {
        try {
            return Base64.getMimeDecoder().decode(sContentCode);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * The MIME encoder wraps its output into lines of 76 characters separated by CRLF; null input
     * prints a stack trace and returns null.
     */
    public static String getBase64Content(byte[] btContent) {
        try {
            return Base64.getMimeEncoder().encodeToString(btContent);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Deletes entries directly in the folder whose last-modified time is more than
     * nDaysInMMSeconds milliseconds in the past; the current time is read again for each entry.
     * The count includes every attempted delete, even a failed one such as a non-empty subfolder.
     * The folder must exist, since listFiles returns null otherwise.
     */
    public static int rmFiles(String strFilesDir, long nDaysInMMSeconds) {
        File dir = new File(strFilesDir);
        File[] files = dir.listFiles();
        int nCount = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].lastModified() < Calendar.getInstance().getTime().getTime() - nDaysInMMSeconds) {
                files[i].delete();
                ++ nCount;
            }
        }
        
        return nCount;
    }
    
    /**
     * The method is to remove files in a folder modified more than nDaysInMMSeconds 
     * milliseconds ago. If nPosition=1, remove those whose names start with sFilter. 
     * Otherwise remove those whose names end with sFilter.
     * 
     * @param strFilesDir
     * @param nDaysInMMSeconds
     * @param sFilter
     * @param nPosition
     * @return
     */
    public static int rmFiles(String strFilesDir, long nDaysInMMSeconds, String sFilter, int nPosition) {
        // Same age test as the two-argument version, with a case-sensitive name test added; unlike
        // FileFilter, names are not lower-cased here. The count includes attempted deletes.
        File dir = new File(strFilesDir);
        File[] files = dir.listFiles();
        int nCount = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].lastModified() < Calendar.getInstance().getTime().getTime() - nDaysInMMSeconds) {
                boolean bDelete = false;
                if (nPosition == 1) {
                    bDelete = files[i].getName().startsWith(sFilter);
                } else {
                    bDelete = files[i].getName().endsWith(sFilter);
                }

                if (bDelete) {
                    files[i].delete();
                    ++ nCount;
                }
            }
        }
        
        return nCount;
    }
 
    /**
     * Deletes every regular file directly inside the folder and leaves subfolders and their
     * contents in place; the count includes attempts that fail. The folder must exist.
     */
    public static int rmFiles(String strFilesDir, boolean bIncludeSubFolder) {
        File dir = new File(strFilesDir);
        File[] files = dir.listFiles();
        int nCount = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
                ++ nCount;
            }
        }
        
        return nCount;
    }
    
    /**
     * The method is to remove all files in a folder. 
     * If nPosition=1, sFilter is prefix of file names. 
     * Remove all the file names starting with the substring sFilter.
     * If nPosition=2, sFilter is extension name of file names. 
     * nPosition=2, remove all the file names ending with the substring sFilter.
     * If nPosition is not positive, sFilter is the name of the single file to remove.
     * 
     * @param strFilesDir
     * @param sFilter file name sub string. 
     * @param nPosition  1-matching head and 2-matching tail
     * @return
     */
    public static int rmFiles(String strFilesDir, String sFilter, int nPosition) {
        // A positive nPosition lists matching files through getFileArray, where FileFilter
        // compares lower-cased names, so sFilter should be lower case; 1 matches prefixes and any
        // other positive value matches suffixes. Only successful deletes are counted, and a folder
        // that cannot be listed gives 0.
        int nCount = 0;
        if (nPosition > 0) {
            String[] arFilename = getFileArray(strFilesDir, sFilter, nPosition);
            for (int i = 0; arFilename != null && i < arFilename.length; i ++) {
                File file = new File(strFilesDir + "/" + arFilename[i]);
                if (file.delete()) {
                    ++ nCount;
                }
            }
        } else {
            File file = new File(strFilesDir + "/" + sFilter);
            if (file.delete()) {
                ++ nCount;
            }
        }
        
        return nCount;
    }
    
    /**
     * Reads the stream to its end into memory and leaves it open for the caller to close; a read
     * error returns null.
     */
    public static byte[] getBinaryBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
               byte[] buf = new byte[1024];
               int bytes_read;
               while ((bytes_read = in.read(buf)) != -1) {
                out.write(buf, 0, bytes_read);
               }
 
              return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Copies until end of stream without flushing or closing either side. An I/O error stops the
     * copy silently, leaving partial output.
     */
    public static void writeOutput(InputStream ins, OutputStream sos) {
        try {
          byte[] buf = new byte[1024];
          int bytes_read;
          while ((bytes_read = ins.read(buf)) != -1) {
              sos.write(buf, 0, bytes_read);
          }
        } catch (IOException excep) {
      }
    }
    
   /**
    * Pauses the calling thread for the given number of milliseconds. An interruption ends the
    * pause early and is swallowed, and Thread.sleep clears the thread's interrupted status when it
    * throws.
    */
   public static void sleepWait(int nMiniSeconds) {
      try {
        Thread.currentThread().sleep(nMiniSeconds);
      } catch (InterruptedException ignored) {
        }
    }

   /**
    * Makes sure the folder exists, then returns sFolder/sPrefix-<8 digits>.sExt, leaving out the
    * prefix part when it is null. No file is created, and the name is not checked against existing
    * files.
    */
   public static String getUniqueFilename(String sFolder, String sPrefix, String sExt) {
	   try {
		   File file = new File(sFolder);
		   if (!file.exists()) {
			   file.mkdirs();
		   }
	   } catch (Exception e) {
	   }
	   
	   if (sPrefix != null) {
		   return sFolder +'/' + sPrefix + '-' + getUniqueId(8) + '.' + sExt;
	   } else {
		   return sFolder +'/' + getUniqueId(8) + '.' + sExt;
	   }
   }
   
   /**
    * Builds a digit string of exactly nLen characters from the absolute hash code of a new
    * java.rmi.server.UID. Longer values keep their last nLen digits, and shorter ones are
    * left-padded with zeros. With nLen 8, a hash of -12345 gives "00012345" and 1234567890 gives
    * "34567890".
    */
   public static String getUniqueId(int nLen) {
       try {
           int nHashCode = new UID().hashCode();
           String sSid = null;
           if (nHashCode > 0) {
               sSid = "" + nHashCode;
           } else {
               sSid = "" + (-nHashCode);
           }
           
           if (sSid.length() > nLen) {
               return sSid.substring(sSid.length() - nLen);
           } else if (sSid.length() >= nLen) {
               return sSid;
           } else {
               int nZeros = nLen - sSid.length();
               StringBuffer sbUid = new StringBuffer();
               for (int i = 0; i < nZeros; i ++) {
                   sbUid.append('0');
               }
               
               sbUid.append(sSid);
               return sbUid.toString();
           }
       } catch (Exception e) {
       }
       
       return null;
   }
   
   /**
    * White text at size 2 in arial.
    */
   public static String getWFont(String strSource) {
       return getFont(strSource, "#FFFFFF","2","arial");
   }

   /**
    * Black text at size 2 in arial.
    */
   public static String getBFont(String strSource) {
       return getFont(strSource, "#000000","2","arial");
   }
   
   public static String getFont(String strSource) {
       return getFont(strSource, null, "2", "arial");
   }

   public static String getFont(String strSource, String strColor) {
       return getFont(strSource, strColor, "2", "arial");
   }

   public static String getFont(String strSource, String strColor, String strSize) {
       return getFont(strSource, strColor, strSize, "arial");
   }

   /**
    * Builds a <FONT> element with an unquoted attribute for each non-null argument, in the order
    * color, size, face; getFont("x", "red", null, null) gives "<FONT color=red>x</FONT>".
    */
   public static String getFont(String strSource, String strColor, String strSize, String strFace) {
       String temp = "<FONT";
       if (strColor != null) {
           temp += " color=" + strColor;
       }
       
       if (strSize != null) {
           temp += " size=" + strSize;
       }
       
       if (strFace != null) {
           temp += " face=" + strFace;
       }
       
       return temp + ">" + strSource + "</FONT>";
   }

   public static String getHTML(String strSource, String strTag) {
       return getHTML(strSource, strTag, null);
   }

   /**
    * Wraps strSource in each comma-separated tag in turn, so the first tag ends up innermost. A
    * tag written "X|attributes" uses its first character as the element name and everything from
    * the third character on as attributes, so this form takes one-letter element names. Tags
    * starting with 'A' also get href='strHREF'. getHTML("x", "B,A|class=c", "u") gives "<A class=c
    * href='u'><B>x</B></A>".
    */
   public static String getHTML(String strSource, String strTag, String strHREF) {
       StringTokenizer sToken = new StringTokenizer(strTag, ",");
       while(sToken.hasMoreTokens()) {
           strTag = sToken.nextToken();
           if (strTag.charAt(0) == 'A') {
               if (strTag.indexOf("|") != -1) {
                   strSource = "<" + strTag.charAt(0)+ " " + strTag.substring(2, strTag.length()) + " href='" +
                               strHREF + "'>" + strSource+"</" + strTag.charAt(0) + ">";
               } else {
                   strSource = "<" + strTag + " href='" + strHREF + "'>" + strSource + "</" + strTag + ">";
            }
           } else {
               if (strTag.indexOf("|") != -1) {
                   strSource = "<" + strTag.charAt(0) + " "+strTag.substring(2,strTag.length()) + ">" + strSource +
                               "</" + strTag.charAt(0) + ">";
               } else {
                   strSource = "<" + strTag + ">" + strSource + "</" + strTag + ">";
            }
           }
       }
       
       return strSource;
   }

    public static String getPageDisplay(int iTotalRecord, int iRecordPerPage, String strURL, int iPageNo) {
        return getPageDisplay(iTotalRecord, iRecordPerPage, strURL, iPageNo, "");
    }
   
    /**
     * Builds a pagination bar with pages numbered from 1. It shows a "Records: from-to of total"
     * label, then links for the block of ten page numbers holding iPageNo, with the current page
     * shown in pink without a link. Previous and next links surround the block, followed by "of
     * N". With 95 records, 10 per page and page 3, the label reads "Records: 21-30 of 95", pages 1
     * to 10 are listed, [ < ] points to page 2 and [ > ] to page 4.
     */
    public static String getPageDisplay(int iTotalRecord, int iRecordPerPage, String strURL, int iPageNo, String strURLAtt) {
        if (iTotalRecord <= 0) {
            return "";
        }
        
        int istart = 0, iTotalPage = 0;
        // A page size below 1 falls back to 10, which also keeps the divisions below from dividing
        // by zero.
        if (iRecordPerPage < 1) {
            iRecordPerPage = 10;
        }
        
        // The total page count is the ceiling of records over page size: 95 records at 10 per page
        // gives 10 pages.
        if (iTotalRecord % iRecordPerPage == 0) {
            iTotalPage = iTotalRecord / iRecordPerPage;
        } else {
            iTotalPage = iTotalRecord / iRecordPerPage + 1;
        }
        
        // istart is the zero-based block of ten pages: pages 1 to 10 are block 0, and page 10
        // needs the else branch because 10 / 10 is 1. Page 11 gives block 1.
        if (iPageNo != iPageNo / 10 * 10) {
            istart = iPageNo / 10; 
        } else {
            istart = iPageNo / 10 - 1;
        }
        
        int nFrom = (iPageNo - 1) * iRecordPerPage + 1;
        int nTo = iPageNo * iRecordPerPage;
        if (nTo > iTotalRecord) {
            nTo = iTotalRecord;
        }
        
        String sRange = "Records: " + nFrom + '-' + nTo + " of " + iTotalRecord + "&nbsp;&nbsp;";
        // When everything fits on one page, only the record label is returned, with no page links.
        if (iRecordPerPage >= iTotalRecord) {
            return sRange;
        }
        
        // A leading '|' makes the attributes fit getHTML's "A|attributes" tag form.
        if (strURLAtt.length() > 0) {
            strURLAtt = '|' + strURLAtt;
        }
        
        String temp = "";
        String tempall = "";
        String strPrev = "";
        String strNext = "";
        for (int i = istart * 10; i < istart * 10 + 10; i ++) {
            // Page i + 1 is shown only if it holds at least one record, so the last block stops at
            // the last real page.
            if (iRecordPerPage * i < iTotalRecord) {
                if (iPageNo == (i + 1)) {
                    temp = temp + getFont(Integer.toString(i + 1),"pink","2") + "&nbsp;";
                    // The previous link targets page i, the one before page i + 1. The next link
                    // is added only when records remain after this page.
                    if (i > 0) {
                        strPrev = getHTML( "[ < ]", "A" + strURLAtt, getHrefLink(strURL, iRecordPerPage, i)) + "&nbsp;";
                    }

                    if (iPageNo * iRecordPerPage < iTotalRecord) {
                        strNext = getHTML("[ > ]", "A" + strURLAtt, getHrefLink(strURL, iRecordPerPage, i + 2));
                    }
                } else {
                    temp = temp + getHTML(Integer.toString(i + 1), "A" + strURLAtt, getHrefLink(strURL, iRecordPerPage, i + 1)) + "&nbsp;";
                }
            }
        }

        return sRange + "Pages: " + strPrev + temp + getBFont ("of " + iTotalPage) + "&nbsp;" + strNext;
    }
   
    /**
     * Ordinary URLs get &rpp= and &page= appended, so strURL is expected to carry a query string
     * already. For javascript: URLs, every occurrence of the words "rpp" and "page" is replaced by
     * the numbers instead. "javascript:go(rpp,page)" with 10 per page and page 3 becomes
     * "javascript:go(10,3)".
     */
    public static String getHrefLink(String strURL, int iRecordPerPage, int nPage) {
        if (!strURL.toLowerCase().startsWith("javascript:")) {
            return strURL + "&rpp=" + iRecordPerPage + "&page=" + nPage;
        }
        
        return strURL.replaceAll("rpp", "" + iRecordPerPage).replaceAll("page", "" + nPage);
    }
   
    public static String getRegularLink(String sDisplayText, String sLink) {
        return getRegularLink(sDisplayText, sLink, null, null, null);
    }
   
    public static String getRegularLink(String sDisplayText, String sLink, String sTitle, String sClassName) {
        return getRegularLink(sDisplayText, sLink, sTitle, sClassName, null);
    }
   
    /**
     * Builds an anchor with double-quoted attributes, adding title, class and target only when
     * they are non-null; all values are inserted as given.
     */
    public static String getRegularLink(String sDisplayText, String sLink, String sTitle, String sClassName, String sTarget) {
        StringBuffer sbDataLink = new StringBuffer();
        sbDataLink.append("<a href=\"" + sLink + '"');
        if (sTitle != null) {
            sbDataLink.append(" title=\"" + sTitle + '"');
        }
        
        if (sClassName != null) {
            sbDataLink.append(" class=\"" + sClassName + '"');
        }
        
        if (sTarget != null) {
            sbDataLink.append(" target=\"" + sTarget + '"');
        }
        
        sbDataLink.append('>' + sDisplayText + "</a>");
        return sbDataLink.toString();
    }

    /**
     * Pads sValue with spaces to nLen. nAlign -1 pads on the left (right-aligned); 0 splits the
     * padding equally and drops any odd space; other values pad on the right. "ab" centered in 7
     * gets 2 spaces each side, giving 6 characters. Longer values are returned whole, without
     * cutting, and null is padded like an empty value.
     */
    public static String getFixedLengthValue(String sValue, int nLen, int nAlign) {
        try {
            int nSpaceLen = nLen;
            StringBuffer sbText = new StringBuffer();
            if (sValue != null) {
                sbText.append(sValue);
                nSpaceLen = nLen - sValue.length();
            }

            if (nAlign == -1) {
                for (int i = 0; i < nSpaceLen; i ++) {
                    sbText.insert(0, ' ');
                }
            } else if (nAlign == 0) {
                for (int i = 0; i < (nSpaceLen / 2); i ++) {
                    sbText.insert(0, ' ');
                }

                for (int i = 0; i < (nSpaceLen / 2); i ++) {
                    sbText.append(' ');
                }
            } else {
                for (int i = 0; i < nSpaceLen; i ++) {
                    sbText.append(' ');
                }
            }

            return sbText.toString();
        } catch (Exception e) {
            return null;
        }
    }

   /**
    * Finds a field in query-string text case-insensitively: first as "&name=" anywhere, and
    * otherwise as "name=" only at the very start. This stops a field name from matching the tail
    * of another name. The value runs to the next '&', is trimmed and is not URL-decoded; an empty
    * value or a missing field returns null. For "a=1&b=2", field "b" gives "2" and field "a" gives
    * "1".
    */
   public static String getCGIFieldValue(String strCGI, String strField) {
       if (strCGI == null) {
           return null;
       }
       
       strField = '&' + strField + '=';
       int nIndex1 = strCGI.toUpperCase().indexOf(strField.toUpperCase());
       if (nIndex1 == -1) {
           nIndex1 = strCGI.toUpperCase().indexOf(strField.toUpperCase().substring(1));
           if (nIndex1 != 0) {
               nIndex1 = -1;
           } else {
               strField = strField.substring(1);
           }
       }
       
       if (nIndex1 == -1) {
           return null;
       }
       
       int nIndex2 = strCGI.toUpperCase().indexOf('&', (nIndex1 + strField.length()));
       String strTemp;
       if(nIndex2 == -1) {
           strTemp = strCGI.substring(nIndex1 + strField.length()).trim();
       } else {
           strTemp = strCGI.substring(nIndex1 + strField.length(), nIndex2).trim();
       }
       
       if (strTemp.length() > 0) {
           return strTemp;
       }
       
       return null;
    }
   
    /**
     * Splits on a literal separator, not a regular expression. Empty pieces between adjacent
     * separators are kept, but a trailing empty piece is dropped: "a,,b," with "," gives ["a", "",
     * "b"]. A null source returns null. The separator must be non-empty, because an empty one is
     * found again at nStart every time and the scan never advances.
     */
    public static String[] split(String sSource, String sSeparator) {
        if (sSource == null) {
            return null;
        }
        
        List ltTarget = new ArrayList();
        int nStart = 0;
        int nIndex = sSource.indexOf(sSeparator, nStart);
        while (nIndex != -1) {
            ltTarget.add(sSource.substring(nStart, nIndex));
            nStart = nIndex + sSeparator.length(); 
            if (nStart < sSource.length()) {
                nIndex = sSource.indexOf(sSeparator, nStart);
            } else {
                nIndex = -1;
            }
        }
        
        if (nStart < sSource.length()) {
            ltTarget.add(sSource.substring(nStart));
        }
        
        String[] arTarget = new String[ltTarget.size()];
        ltTarget.toArray(arTarget);
        return arTarget;
    }
    
    /**
     * Null becomes sDefault; any other value is trimmed.
     */
    public static String getValue(String sValue, String sDefault) {
        if (sValue == null) {
            return sDefault;
        }
        
        return sValue.trim();
    }
    
    /**
     * Null becomes an empty string and other values are trimmed, so callers can concatenate the
     * result directly.
     */
    public static String getValue(String sValue) {
        if (sValue == null) {
            return "";
        }
        
        return sValue.trim();
    }
    
    /**
     * -1 marks an unset number throughout this class, so it renders as an empty string.
     */
    public static String getValue(int nValue) {
        if (nValue == -1) {
            return "";
        }

        return "" + nValue;
    }
    
    /**
     * Same -1 convention for floats; other values use Java's float-to-string form, so 2 prints as
     * "2.0".
     */
    public static String getValue(float fValue) {
        if (fValue == -1) {
            return "";
        }

        return "" + fValue;
    }

    public static String getValue(double dValue) {
        if (dValue == -1) {
            return "";
        }

        return "" + dValue;
    }

    /**
     * Treats zero and negative values as unset, unlike getValue, which blanks only -1.
     */
    public static String getValue2(int nValue) {
        if (nValue <= 0) {
            return "";
        }

        return "" + nValue;
    }
    
    public static String getValue2(float fValue) {
        if (fValue <= 0) {
            return "";
        }

        return "" + fValue;
    }

    /**
     * Returns the prefix, the trimmed value and an HTML line break, or nothing for a null or blank
     * value.
     */
    public static String getLineValue(String sPrefix, String sValue) {
        if (sValue == null || sValue.trim().length() == 0) {
            return "";
        }

        return sPrefix + sValue.trim() + "<br>";
    }

    /**
     * Cuts a value to its first nLen characters; getDateValue(s, 10) keeps the yyyy-MM-dd part of
     * a date-time. Shorter values or a negative nLen return the value unchanged, and null becomes
     * empty.
     */
    public static String getDateValue(String sValue, int nLen) {
        if (sValue == null) {
            return "";
        }

        if (nLen < 0 || sValue.length() < nLen) {
            return sValue;
        }

        return sValue.substring(0, nLen);
    }

    /**
     * With bFlag, turns "MM/dd/yyyy" into "yyyy-MM-dd"; without it, turns "yyyy-MM-dd" into
     * "MM/dd/yyyy". Only fixed character positions are read, so the separators are not checked.
     * Values shorter than 10 characters give an empty string.
     */
    public static String convertDateValue(String sValue, boolean bFlag) {
        if (sValue == null || sValue.length() < 10) {
            return "";
        }
     
        if (bFlag) {
            return sValue.substring(6,10) + '-' + sValue.substring(0,2) + '-' + sValue.substring(3,5);
        } else {
            return sValue.substring(5,7) + '/' + sValue.substring(8,10) + '/' + sValue.substring(0,4);
        }
    }
    
    /**
     * Parses the text as a double first; null or non-numeric text returns null rather than an
     * empty string.
     */
    public static String getNumberFormat(String sData, char nType, int nDecimal) {
        try {
            Double dDecimal = new Double(sData);
            return getNumberFormat(dDecimal.doubleValue(), nType, nDecimal);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Formats a number by type code, each with at most nDecimal fraction digits. '$', '2' and 'Y'
     * use the US currency format; 'H' gives a plain number without grouping commas; 'p' gives a
     * percentage after multiplying by 100; any other code uses the default-locale number format.
     * The sign is removed first and written as a leading '-', so -1234.5 with '$' and 2 decimals
     * gives "-$1,234.50". -1 is treated as unset and gives an empty string.
     */
    public static String getNumberFormat(double dValue, char nType, int nDecimal) {
        if (dValue == -1) {
            return "";
        }

        String sSign = "";
        if (dValue < 0) {
            sSign = "-";
            dValue = -dValue;
        }
        
        NumberFormat nfFormat;
        if (nType == '$' || nType == '2' || nType == 'Y') {
            nfFormat = NumberFormat.getCurrencyInstance(Locale.US);
        } else {
            nfFormat = NumberFormat.getNumberInstance();
        }
        
        nfFormat.setMaximumFractionDigits(nDecimal);
        if (nType == 'H') {
            return sSign + nfFormat.format(dValue).replaceAll(",","");
        }
        
        if (nType != 'p') {
            return sSign + nfFormat.format(dValue);
        } else {
            return sSign + nfFormat.format(dValue * 100.0) + '%';
        }
    }
    
    /**
     * Same formatting as getNumberFormat, except that zero and every negative value give an empty
     * string.
     */
    public static String getNumberFormat2(double dValue, char nType, int nDecimal) {
        if (dValue <= 0) {
            return "";
        }

        String sSign = "";
        if (dValue < 0) {
            sSign = "-";
            dValue = -dValue;
        }
        
        NumberFormat nfFormat;
        if (nType == '$' || nType == '2' || nType == 'Y') {
            nfFormat = NumberFormat.getCurrencyInstance(Locale.US);
        } else {
            nfFormat = NumberFormat.getNumberInstance();
        }
        
        nfFormat.setMaximumFractionDigits(nDecimal);
        if (nType == 'H') {
            return sSign + nfFormat.format(dValue).replaceAll(",","");
        }
        
        if (nType != 'p') {
            return sSign + nfFormat.format(dValue);
        } else {
            return sSign + nfFormat.format(dValue * 100.0) + '%';
        }
    }

    /**
     * Returns "timer=" plus the current epoch milliseconds, so each call yields a different
     * parameter string.
     */
    public static String getTimerField() {
        return "timer=" + Calendar.getInstance().getTime().getTime();
    }

    /**
     * Format the time in format hh:mm:ss.
     * 
     * @param timeInSeconds
     * @return
     */
    public static String formatTime(double timeInSeconds) {
      // Splits a count of seconds into hours, minutes and seconds, dropping fractions. 3725.9
      // gives 3725 seconds, 62 minutes and 1 hour, written "01:02:05". Hours are not capped at two
      // digits, and zero-valued higher parts print as 00.
      long seconds = (long)Math.floor(timeInSeconds);
      long minutes = (long)Math.floor(timeInSeconds / 60);
      long hours = (long)Math.floor(minutes / 60.0);
     
      if(hours !=0)
         return getTwoDigits(hours) + ':' + getTwoDigits(minutes % 60) + ':' + getTwoDigits(seconds % 60);
      else if(minutes % 60 != 0)
         return "00:" + getTwoDigits(minutes % 60) + ':' + getTwoDigits(seconds % 60);
      else
         return "00:00:" + getTwoDigits(seconds % 60);
    }
    
    /**
     * Pads 0 to 9 with one leading zero.
     */
    public static String getTwoDigits(long nNum) {
        if (nNum < 10) {
            return "0" + nNum;
        } else {
            return "" + nNum;
        }
    }
    
   /**
    * Copies request values into obj's public fields, skipping ModifyDate, CreateDate and m_
    * fields. Each value is looked up by the lower-cased field name, as a parameter or, failing
    * that, as a request attribute. A missing value still writes: through setFieldObjectValue,
    * numeric fields become -1 and String fields null.
    */
   public static void fillObjectInfo(Object obj, HttpServletRequest request) {
      Field[] publicFields = obj.getClass().getFields();
      for (int i = 0; i < publicFields.length; i ++) {
         if (!"ModifyDate".equalsIgnoreCase(publicFields[i].getName()) && 
             !"CreateDate".equalsIgnoreCase(publicFields[i].getName()) && 
             !publicFields[i].getName().startsWith("m_")) {
            String sValue = getRequestValues(request, publicFields[i].getName().toLowerCase());
            setFieldObjectValue(publicFields[i], obj, sValue);
         }
      }
   }

   /**
    * Same as the request version, with values taken from a map keyed by lower-cased field name;
    * the map values must be Strings.
    */
   public static void fillObjectInfo(Object obj, Map hmParameter) {
      Field[] publicFields = obj.getClass().getFields();
      for (int i = 0; i < publicFields.length; i ++) {
         if (!"ModifyDate".equalsIgnoreCase(publicFields[i].getName()) && 
             !"CreateDate".equalsIgnoreCase(publicFields[i].getName()) && 
             !publicFields[i].getName().startsWith("m_")) {
            setFieldObjectValue(publicFields[i], obj, 
                  (String) hmParameter.get(publicFields[i].getName().toLowerCase()));
         }
      }
   }

   /**
    * Same as the request version, with values pulled from query-string text through
    * getCGIFieldValue, so missing or empty fields count as null.
    */
   public static void fillObjectInfo(Object obj, String sCGI) {
      Field[] publicFields = obj.getClass().getFields();
      for (int i = 0; i < publicFields.length; i ++) {
         if (!"ModifyDate".equalsIgnoreCase(publicFields[i].getName()) && 
             !"CreateDate".equalsIgnoreCase(publicFields[i].getName()) && 
             !publicFields[i].getName().startsWith("m_")) {
            setFieldObjectValue(publicFields[i], obj, 
                  getCGIFieldValue(sCGI, publicFields[i].getName().toLowerCase()));

         }
      }
   }

    /**
     * Get all the changed parameter values and fill in the obj1.
     * 
     * @param obj1
     * @param obj2
     * @param request
     * @return true when no field has changed.
     */
    public static boolean fillObjectChangedInfo(Object obj1, Object obj2, 
                                                HttpServletRequest request) {
        // Only fields whose parameter is present take part. Each trimmed request value is compared
        // as text with obj2's value and, when it differs, fillObject writes it into obj1. Fields
        // without a parameter keep whatever obj1 already held.
        boolean bAnyChange = false;
        Field[] publicFields1 = obj1.getClass().getFields();
        for (int i = 0; i < publicFields1.length; i ++) {
            if (!"ModifyDate".equalsIgnoreCase(publicFields1[i].getName()) && 
                    !"CreateDate".equalsIgnoreCase(publicFields1[i].getName()) && 
                    !publicFields1[i].getName().startsWith("m_")) {   
                String sValue1 = getRequestValues(request, publicFields1[i].getName().toLowerCase());
                if (sValue1 != null) {
                    sValue1 = sValue1.trim();
                    String sValue2 = getFieldData(publicFields1[i].getName(), obj2);
                    // |= records whether any field changed across the loop; the method returns the
                    // negation, so true means nothing changed.
                    bAnyChange |= fillObject(obj1, publicFields1[i], sValue1, sValue2, true);
                }
            }
        }

        return !bAnyChange;
    }

   /**
    * Without an original object, every field is filled from the request and the result is true;
    * otherwise only changed fields are filled, and the result comes from fillObjectChangedInfo.
    */
   public static boolean fillUpdateObjectInfo(Object obj1, Object obj2, HttpServletRequest request) {
      if (obj2 == null) {
         Utilities.fillObjectInfo(obj1, request);
         return true;
      } else {
         return Utilities.fillObjectChangedInfo(obj1, obj2, request);
      }
   }
   
   /**
    * A parameter sent more than once has its values joined with ';', so values a and b become
    * "a;b". When no parameter exists, the request attribute of the same name is used instead, and
    * it must then be a String.
    */
   public static String getRequestValues(HttpServletRequest request, String sName) {
       String sValue = request.getParameter(sName);
       if (sValue != null) {
           String[] arValue = request.getParameterValues(sName);
           for (int i = 1; i < arValue.length; i ++) {
               sValue = sValue + ';' + arValue[i];
           }
       }

       if (sValue == null) {
           sValue = (String) request.getAttribute(sName);
       }
       
       return sValue;
   }

    /**
     * Remove all unchanged fields.
     * 
     * @param obj1 object to be filled
     * @param obj2 original object
     * @return true when no field has changed.
     */
    public static boolean filterObjectChangedInfo(Object obj1, Object obj2) {
        // Compares each non-null field of obj1 with obj2 as text. Changed fields keep their
        // values, and unchanged ones are reset to null, which numeric fields store as -1. Fields
        // that already read as null in obj1, including numbers at -1, are skipped.
        boolean bAnyChange = false;
        Field[] publicFields1 = obj1.getClass().getFields();
        for (int i = 0; i < publicFields1.length; i ++) {
            if (!"ModifyDate".equalsIgnoreCase(publicFields1[i].getName()) && 
                    !"CreateDate".equalsIgnoreCase(publicFields1[i].getName()) && 
                    !publicFields1[i].getName().startsWith("m_")) {   
                String sValue1 = getFieldData(publicFields1[i].getName(), obj1);
                if (sValue1 != null) {
                    String sValue2 = getFieldData(publicFields1[i].getName(), obj2);
                    bAnyChange |= fillObject(obj1, publicFields1[i], sValue1, sValue2, false);
                }
            }
        }

        return !bAnyChange;
    }
    
    /**
     * Decides whether sValue1 counts as a change from the original sValue2, then acts on it. A
     * differing new value counts, except one starting with -9999 when the original is null: that
     * is the marker setFieldObjectValue writes for blank numeric input, so a blank entry over an
     * unset original is ignored. A null new value counts only when the original is non-blank. With
     * bFill, a change is written into obj1, a null becoming "" for Strings or "0" otherwise.
     * Without bFill, an unchanged field is cleared to null instead.
     */
    private static boolean fillObject(Object obj1, Field field1, String sValue1, 
                                      String sValue2, boolean bFill) {
        boolean bUpdate = false;
        if (sValue1 != null) {
            if (!sValue1.equals(sValue2)) {
                if (!sValue1.startsWith("-9999") || sValue2 != null) {
                    bUpdate = true;
                }
            }
        } else if (sValue2 != null && sValue2.trim().length() > 0 && !sValue2.equals(sValue1)) {
            bUpdate = true;
        }
        
        if (bUpdate) {
            if (bFill) {
                if (sValue1 == null) {
                    if (field1.getType().getName().endsWith("String")) {
                        sValue1 = "";
                    } else {
                        sValue1 = "0";
                    }
                }
                
                setFieldObjectValue(field1, obj1, sValue1);
            }
        } else if (!bFill) {
            setFieldObjectValue(field1, obj1, null);
        }
        
        return bUpdate;
    }

    /**
     * Set all the numeric fields value with -1.
     * 
     * @param obj
     */
    public static void initialObject(Object obj) {
        // Resets numeric fields to the -1 unset marker, skipping m_ fields. Boolean and other
        // non-numeric types are left as they are, because setFieldObjectValue has no branch for
        // them and returns false.
        if (obj == null) {
            return;
        }
        
        Field[] publicFields = obj.getClass().getFields();
        for (int i = 0; i < publicFields.length; i ++) {
            String fieldType = publicFields[i].getType().getName();
            if (!fieldType.endsWith("String") && !publicFields[i].getName().startsWith("m_")) {
                setFieldObjectValue(publicFields[i], obj, "-1");
            }
        }
    }
    
    /**
     * Set all the string fields value with "".
     * 
     * @param obj
     */
    public static void emptyObject(Object obj) {
        // Sets every public String field to an empty string, m_ fields included, replacing any
        // existing value.
        if (obj == null) {
            return;
        }
        
        Field[] publicFields = obj.getClass().getFields();
        for (int i = 0; i < publicFields.length; i ++) {
            String fieldType = publicFields[i].getType().getName();
            if (fieldType.endsWith("String")) {
                setFieldObjectValue(publicFields[i], obj, "");
            }
        }
    }
    
    /**
     * Set all the string fields value with "" when the value is null.
     * 
     * @param obj
     */
    public static void emptyObjectStringFields(Object obj) {
        // Fills only String fields that are currently null and keeps existing values; m_ fields
        // are included.
        if (obj == null) {
            return;
        }
        
        Field[] publicFields = obj.getClass().getFields();
        for (int i = 0; i < publicFields.length; i ++) {
            String fieldType = publicFields[i].getType().getName();
            if (fieldType.endsWith("String") && 
                getFieldData(publicFields[i].getName(), obj) == null) {
                setFieldObjectValue(publicFields[i], obj, "");
            }
        }
    }
    
    /**
     * Compares public fields by position, so obj1 and obj2 are expected to be of the same class,
     * with obj2 having at least as many fields. Values are compared as text ignoring case. Numbers
     * at -1 read as null, so two fields both at -1 count as equal. ModifyDate, CreateDate and m_
     * fields are ignored.
     */
    public static boolean twoObjectsEqual(Object obj1, Object obj2) {
        Field[] publicFields1 = obj1.getClass().getFields();
        Field[] publicFields2 = obj2.getClass().getFields();
        for (int i = 0; i < publicFields1.length; i ++) {
            if (!"ModifyDate".equalsIgnoreCase(publicFields1[i].getName()) && 
                    !"CreateDate".equalsIgnoreCase(publicFields1[i].getName()) && 
                    !publicFields1[i].getName().startsWith("m_")) {   
                String sValue1 = getFieldObjectValue(publicFields1[i], obj1);
                String sValue2 = getFieldObjectValue(publicFields2[i], obj2);
                if (sValue1 != null) {
                    if (!sValue1.equalsIgnoreCase(sValue2)) {
                        return false;
                    }
                } else if (sValue2 != null && !sValue2.equalsIgnoreCase(sValue1)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Copies every public field by position through its text form, m_ fields included. Numbers at
     * -1 read as null and are written back as -1. Boolean fields are read but cannot be set, so
     * they stay as they were.
     */
    public static void copyObject(Object obj1, Object obj2) {
        Field[] publicFields1 = obj1.getClass().getFields();
        Field[] publicFields2 = obj2.getClass().getFields();
        for (int i = 0; i < publicFields1.length; i ++) {
            String sValue1 = getFieldObjectValue(publicFields1[i], obj1);
            setFieldObjectValue(publicFields2[i], obj2, sValue1);
        }
    }
    
    /**
     * Prints the locales DateFormat supports, then all system properties, to standard output.
     */
    public static void dumpSystemInfo() {
        Locale[] list = DateFormat.getAvailableLocales();
        System.out.println("======System available locales:======== ");
        for (int i = 0; i < list.length; i ++) {
            System.out.println(list[i].toString() + '\t' +
                               list[i].getDisplayName());
        }
        
        System.out.println("======System property======== ");
        System.getProperties().list(System.out);
    }
    
    /**
     * Prints each public field as name=value, or name=? when the value reads as null, which
     * includes numbers at -1.
     */
    public static void dumpObject(Object obj) {
        if (obj == null) {
            System.out.println("The dumpping object is null.");
            return;
        }
        
        System.out.println("Begin to dump object of " + obj + ":");
        Field[] publicFields = obj.getClass().getFields();
       for (int i = 0; i < publicFields.length; i ++) {
           String sValue = getFieldObjectValue(publicFields[i], obj);
           if (sValue != null) {
               System.out.println(publicFields[i].getName() + '=' + sValue);
           } else {
               System.out.println(publicFields[i].getName() + "=?");
           }
       }
       
       System.out.println("Finish dump object of " + obj + '.');
    }
    
    /**
     * Prints only the first value of each request parameter.
     */
    public static void dumpAllParameters(HttpServletRequest request) {
        System.out.println("Beging to dump request object=" + request);
        Enumeration names = request.getParameterNames(); 
        while (names.hasMoreElements()) { 
            String sName = (String) names.nextElement();
            System.out.println(sName + " = " + request.getParameter(sName));
        } 
        
        System.out.println("Finish dump request object.");
    }
    
    /*
     * Get full contents of HttpRequest, HttpApplication, HttpSession
     * object for debugging purpose.
     */
    public static void showSessionInfo(HttpServletRequest request,
                                    ServletContext application, HttpSession session) {
        // Writes HTML-styled text to standard output, not to the response. It covers request
        // details, headers sorted by name, application attribute names without their values, and
        // cookies. A null application skips that block, and any exception prints a stack trace.
        try {
            PrintStream out = System.out;

            // Write out sever info
            out.println("<BLOCKQUOTE>");
            out.println("<P><U><B>Server Information:</B></U></P>");
            out.println("Request method = " + request.getMethod() + "<BR>");
            out.println("Request URI = " + request.getRequestURI() + "<BR>");
            out.println("Request protocol = " + request.getProtocol() + "<BR>");
            out.println("Servlet path = " + request.getServletPath() + "<BR>");
            out.println("Path info = " + request.getPathInfo() + "<BR>");
            out.println("Path translated = " +  request.getPathTranslated() + "<BR>");
            out.println("Query string = " + request.getQueryString() + "<BR>");
            out.println("Content length = " + request.getContentLength() + "<BR>");
            out.println("Content type = " + request.getContentType() + "<BR>");
            out.println("Server name = " + request.getServerName() + "<BR>");
            out.println("Server port = " + request.getServerPort() + "<BR>");
            out.println("Remote user = " + request.getRemoteUser() + "<BR>");
            out.println("Remote address = " + request.getRemoteAddr() + "<BR>");
            out.println("Remote host = " + request.getRemoteHost() + "<BR>");
            out.println("Scheme = " + request.getScheme() + "<BR>");
            out.println("Authorization scheme = " + request.getAuthType() + "<BR>");
            out.println("Request scheme = " + request.getScheme() + "<BR>");
            out.println("Request Locale = " + request.getLocale() + "<BR><BR>");

            // write out the header information

            out.println("<P><U><B>Header Information:</B></U></P>");

            // get a list of headers and put them in sorted order
            List headerList=new ArrayList();
            Enumeration headers=request.getHeaderNames();

            while (headers.hasMoreElements()) {
                headerList.add(headers.nextElement());
            }

            String[] arrayHeaders=new String[headerList.size()];

            headerList.toArray(arrayHeaders);
            Arrays.sort(arrayHeaders);

            for (int i=0; i<arrayHeaders.length; i++) {
                out.println(arrayHeaders[i] + " = " +  request.getHeader(arrayHeaders[i])+"<BR>");
            }

            // Now, write out the Application info
            if (application != null) {
                out.println("<P><U><B>Application Information:</B></U></P>");
                out.println("Root Path = " + application.getRealPath("/")+"<BR>");

                // get a list of names and put in them in sorted order
                List paramList = new ArrayList();
                Enumeration params = application.getAttributeNames();

                while(params.hasMoreElements()) {
                    paramList.add(params.nextElement());
                }

                String[] arrayParams=new String[paramList.size()];
                paramList.toArray(arrayParams);
                Arrays.sort(arrayParams);

                for (int i=0; i<arrayParams.length;i++){
                    out.println(arrayParams[i] + "<BR>");
                }
            }

            // Now, write out the Cookie info
            out.println("<P><U><B>Cookie Information:</B></U></P>");
            // getCookies returns null when the request carries no cookies, hence the null test in
            // the loop condition.
            Cookie[] reqck=request.getCookies();

            for (int i = 0; reqck != null && i < reqck.length; i ++) {
                Cookie ck = reqck[i];
                out.println( ck.getName() + '=' + ck.getValue() + "<BR>");
            }

            // write out the footer to complete the HTML code
            out.println("</BLOCKQUOTE>");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a Properties file and creates an instance of c through its accessible no-argument
     * constructor. Each non-m_ public field is set from the key with the exact field name. A
     * missing key still writes: numeric fields become -1 and String fields null. Any failure
     * prints a stack trace and returns null.
     */
    public static Object loadObjectFromFile(String sFilename, Class c) {
        Properties property = new Properties();
        try {
           property.load(new FileInputStream(sFilename));
           Object obj = c.newInstance();
           Field[] publicFields = obj.getClass().getFields();
           for (int i = 0; i < publicFields.length; i ++) {
              if (!publicFields[i].getName().startsWith("m_")) {
                 String sValue = (String) property.get(publicFields[i].getName());
                 String fieldType = publicFields[i].getType().getName();
                 if (sValue != null && fieldType.endsWith("String")) {
                     setFieldObjectValue(publicFields[i], obj, sValue);
                 } else {
                     setFieldObjectValue(publicFields[i], obj, sValue);
                 }
              }
           }

           return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
     }

   /**
    * Saves each non-m_ public field as a property named after the field, with the class name as
    * the header comment. Fields that read as null, including numbers at -1, are left out, so
    * loading the file back restores them as -1 or null.
    */
   public static boolean saveObjectToFile(String sFilename, Object obj) {
       Properties property = new Properties();
      Field[] publicFields = obj.getClass().getFields();
      for (int i = 0; i < publicFields.length; i ++) {
         if (!publicFields[i].getName().startsWith("m_")) {
            String sValue = getFieldObjectValue(publicFields[i], obj);
            if (sValue != null) {
                  property.put(publicFields[i].getName(), sValue);
            }
         }
      }

      try {
        property.store(new FileOutputStream(sFilename), obj.getClass().getName());
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
   }
   
   /**
    * Finds the first public field whose name matches ignoring case and returns its text form, or
    * null when obj, the name or the field is missing.
    */
   public static String getFieldData(String sFieldName, Object obj) {
       if (obj == null || sFieldName == null) {
           return null;
       }
       
       Field[] publicFields = obj.getClass().getFields();
       for (int i = 0; i < publicFields.length; i ++) {
           if (sFieldName.equalsIgnoreCase(publicFields[i].getName())) {
               return getFieldObjectValue(publicFields[i], obj);
           }
       }
       
       return null;
   }
   
   /**
    * Returns the field type's name, such as "int" or "java.lang.String", for the first public
    * field whose name matches ignoring case.
    */
   public static String getFieldType(String sFieldName, Object obj) {
       if (obj == null || sFieldName == null) {
           return null;
       }
       
       Field[] publicFields = obj.getClass().getFields();
       for (int i = 0; i < publicFields.length; i ++) {
           if (sFieldName.equalsIgnoreCase(publicFields[i].getName())) {
               return publicFields[i].getType().getName();
           }
       }
       
       return null;
   }

   public static String getFieldObjectValue(Field objField, Object obj) {
       return getFieldObjectValue(objField, obj, false);
   }
   
   /**
    * Renders a field as trimmed text according to its type name. Strings come back as they are,
    * and the numeric primitives as decimal text, with -1 read as null unless bMinusOneOk is set.
    * Booleans give "true" or "false". Any other type, or a failed access, gives null.
    */
   public static String getFieldObjectValue(Field objField, Object obj, boolean bMinusOneOk) {
      String fieldType = objField.getType().getName();
      String sValue = null;
       try {
         if (fieldType.endsWith("String")) {
            sValue = (String) objField.get(obj);
         } else if (fieldType.endsWith("int")){
            if (bMinusOneOk || objField.getInt(obj) != -1) {
                sValue = "" + objField.getInt(obj);
            }
         } else if (fieldType.endsWith("short")){
            if (bMinusOneOk || objField.getShort(obj) != -1) {
                sValue = "" + objField.getShort(obj);
            }
         } else if (fieldType.endsWith("long")){
            if (bMinusOneOk || objField.getLong(obj) != -1) {
                sValue = "" + objField.getLong(obj);
            }
         } else if (fieldType.endsWith("float")){
            if (bMinusOneOk || objField.getFloat(obj) != -1) {
                sValue = "" + objField.getFloat(obj);
            }
         } else if (fieldType.endsWith("double")){
            if (bMinusOneOk || objField.getDouble(obj) != -1) {
                sValue = "" + objField.getDouble(obj);
            }
         } else if (fieldType.endsWith("boolean")){
            sValue = "" + objField.getBoolean(obj);
         }
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (Exception e) {
          e.printStackTrace();
       }
       
       if (sValue != null) {
           return sValue.trim();
       } else { 
           return sValue;
       }
   }

   /**
    * Writes text into a field, parsing it according to the field type's name. For non-String
    * fields, null becomes -1, the unset marker, and blank text becomes -9999, the blank-input
    * marker that fillObject recognizes. Numeric text is parsed without trimming, so surrounding
    * spaces make the parse fail. Unsupported types such as boolean return false, and failed
    * parsing or access prints a stack trace and returns false.
    */
   public static boolean setFieldObjectValue(Field objField, Object obj, String sValue) {
      String fieldType = objField.getType().getName();
      if (fieldType.endsWith("String")) {
         if (sValue != null) {
            sValue = sValue.trim();
         }
      } else if (sValue == null) {
         sValue = "-1";
      } else if (sValue.trim().length() == 0) {
         sValue = "-9999";
      }

      String fieldName = objField.getName();
      boolean bRet = true;
      try {
         if (fieldType.endsWith("String")) {
            objField.set(obj, sValue);
         } else if (fieldType.endsWith("int")) {
            objField.setInt(obj, Integer.parseInt(sValue));
         } else if (fieldType.endsWith("short")) {
             objField.setShort(obj, Short.parseShort(sValue));
          }  else if (fieldType.endsWith("long")) {
            objField.setLong(obj, Long.parseLong(sValue));
         } else if (fieldType.endsWith("float")) {
            objField.setFloat(obj, Float.parseFloat(sValue));
         } else if (fieldType.endsWith("double")) {
            objField.setDouble(obj, Double.parseDouble(sValue));
         } else {
            bRet = false;
         }
      } catch (IllegalAccessException e) {
         System.out.println("Field: " + fieldName + '=' + sValue);
         e.printStackTrace();
         bRet = false;
      } catch (Exception e) {
        e.printStackTrace();
        bRet = false;
      }
      
      return bRet;
   }

   /**
    * Appends a condition for every public field with a non-blank value, m_ fields included, joined
    * by " and ". String fields become name like 'value', with a trailing % when bWildCard is set;
    * other fields become name=value. A Name of "ab" and an Age of 3 give "Name like 'ab%' and
    * Age=3". Numbers at -1 read as null and are skipped, and field names go into the SQL as given.
    */
   public static void buildConditionSql(Object obj, StringBuffer sbFields, boolean bWildCard) {
       Field[] publicFields = obj.getClass().getFields();
       for (int i = 0; i < publicFields.length; i ++) {
           String sValue = getFieldObjectValue(publicFields[i], obj);
           if (sValue != null && sValue.trim().length() > 0) {
               if (publicFields[i].getType().getName().endsWith("String")) {
                   if (bWildCard) {
                       appendCondition(publicFields[i].getName() + " like " + 
                               getConditionValue(sValue.trim() + '%', publicFields[i].getType().getName()), sbFields);
                   } else {
                       appendCondition(publicFields[i].getName() + " like " + 
                               getConditionValue(sValue.trim(), publicFields[i].getType().getName()), sbFields);
                   }
               } else {
                   appendCondition(publicFields[i].getName() + '=' + 
                           getConditionValue(sValue.trim(), publicFields[i].getType().getName()), sbFields);
               }
           }
       }
   }

   /**
    * Reads the lower-cased parameters <name>_from and <name>_to and appends >= and <= bounds for
    * whichever is non-blank. For type "date", getConditionValue reorders the MM/dd/yyyy input into
    * yyyy-MM-dd, and the result is quoted with 00:00:01 or 23:59:59 added, so the range covers
    * whole days starting one second after midnight.
    */
   public static void getRangeCondition(HttpServletRequest request, String sFieldName, 
                                        String sFieldType, StringBuffer sbFields) {
      String sFrom = request.getParameter(sFieldName.toLowerCase() + "_from");
      String sTo = request.getParameter(sFieldName.toLowerCase() + "_to");
      if ((sFrom == null || sFrom.trim().length() == 0) && 
          (sTo == null || sTo.trim().length() == 0)) {
         return;
      }

      if (sFrom != null && sFrom.trim().length() != 0) {
         if (!sFieldType.equalsIgnoreCase("date")) {
            appendCondition(sFieldName + ">=" + getConditionValue(sFrom.trim(), sFieldType), sbFields);
         } else {
            appendCondition(sFieldName + ">='" + getConditionValue(sFrom.trim(), sFieldType) + " 00:00:01'", 
                               sbFields);
         }
      }

      if (sTo != null && sTo.trim().length() != 0) {
         if (!sFieldType.equalsIgnoreCase("date")) {
            appendCondition(sFieldName + "<=" + getConditionValue(sTo.trim(), sFieldType), sbFields);
         } else {
            appendCondition(sFieldName + "<='" + getConditionValue(sTo.trim(), sFieldType) + " 23:59:59'", 
                               sbFields);
         }
      }
   }

   /**
    * Joins conditions with " and ", adding the connector only when the buffer already holds text;
    * null or empty conditions are skipped.
    */
   public static void appendCondition(String sCondition, StringBuffer sbFields) {
      if (sCondition != null && sCondition.length() > 0) {
         if (sbFields.length() > 0) {
             sbFields.append(" and ");
          }

         sbFields.append(sCondition);
      }
   }

   public static String getConditionValue(String sValue, String sFieldType) {
      // Quotes are doubled so values cannot break out of the SQL string literal;
      // numeric values are written as is and anything else as a string literal
      if (sFieldType.endsWith("String")) {
         return '\'' + (sValue != null ? sValue.replace("'", "''") : sValue) + '\'';
      } else if (sFieldType.equalsIgnoreCase("date")) {
         // Reads fixed positions of an "MM/dd/yyyy" value and returns "yyyy-MM-dd" without quotes,
         // since callers add the time part and the quotes themselves.
         return (sValue.substring(6) + '-' + sValue.substring(0,2) + '-' + sValue.substring(3,5)).replace("'", "''");
      } else if (sValue == null || isNumericLiteral(sValue)) {
         // Null is returned as is, and text that isNumericLiteral accepts goes in unquoted.
         return sValue;
      } else {
         return '\'' + sValue.replace("'", "''") + '\'';
      }
   }

   /**
    * BigDecimal accepts an optional sign, decimals and exponents, as in "-2", "1.5" and "1E3", but
    * rejects surrounding spaces, so " 5" is quoted as a string.
    */
   private static boolean isNumericLiteral(String sValue) {
      try {
         new BigDecimal(sValue);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   /**
    * Lower-cases the text, then capitalizes the first character and each character after a space,
    * semicolon, double quote or comma: "ab cd;ef" gives "Ab Cd;Ef". Null or empty input returns
    * null.
    */
   public static String makeFirstWordLetterUpper(String sSource) {
      if (sSource == null || sSource.length() == 0) {
         return null;
      }
      
      StringBuffer sbTarget = new StringBuffer(sSource.toLowerCase());
      boolean bPrevious = true;
      for (int i = 0; i < sbTarget.length(); i ++) {
         if (bPrevious) {
            bPrevious = false;
            String sTemp = sbTarget.substring(i,i+1);
            sbTarget.replace(i, i + 1, sTemp.toUpperCase());
         }

         char cChar = sbTarget.charAt(i);
         if (cChar == ' ' || cChar == ';' || cChar == '"' || cChar == ',') {
            bPrevious = true;
         } else {
             bPrevious = false;
          }
      }

      return sbTarget.toString();
   }
   
    /**
     * Returns column nCol, counted from 0, of text split on a single-character separator.
     * Separators come back as tokens and are counted, so empty columns keep their places. In
     * "a,,c", column 2 is "c", while the empty column 1 yields null, as does a column past the
     * end.
     */
    public static String getColumnData(String sOriginal, int nCol, String sSeparator) {
        StringTokenizer sToken = new StringTokenizer(sOriginal, sSeparator, true);
        int nCount = 0;
        while (sToken.hasMoreTokens()) {
            String sTemp = sToken.nextToken();
            if (!sSeparator.equals(sTemp)) {
                if (nCol == nCount) {
                    return sTemp;
                }
            } else {
                ++ nCount;
            }
        }
        
        return null;
    }

    /**
     * The Calendar is set to UTC, so fields such as HOUR_OF_DAY read from it are UTC values rather
     * than local time; null gives null.
     */
    public static Calendar dateToCalendar(Date date) {

        if (date == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Maps a file name's extension, ignoring case, to a MIME type; unknown extensions and null
     * give "text/plain".
     */
    public static String getMimeType(String fName) {
        if (fName != null) {
            fName = fName.toLowerCase();
            if (fName.endsWith(".jpg") || fName.endsWith(".jpeg") || fName.endsWith(".jpe")) {
                return "image/jpeg";
            } else if (fName.endsWith(".gif")) {
                return "image/gif";
            } else if (fName.endsWith(".pdf")) {
                return "application/pdf";
            } else if (fName.endsWith(".htm") || fName.endsWith(".html") || fName.endsWith(".shtml")) {
                return "text/html";
            } else if (fName.endsWith(".xml") ) {
                return "text/xml";
            } else if (fName.endsWith(".avi")) {
                return "video/x-msvideo";
            } else if(fName.endsWith(".mov") || fName.endsWith(".qt")) {
                return "video/quicktime";
            } else if(fName.endsWith(".mpg") || fName.endsWith(".mpeg") || fName.endsWith(".mpe")) {
                return "video/mpeg";
            } else if (fName.endsWith(".zip")) {
                return "application/zip";
            } else if(fName.endsWith(".tiff") || fName.endsWith(".tif")) {
                return "image/tiff";
            } else if(fName.endsWith(".rtf")) {
                return "application/rtf";
            } else if(fName.endsWith(".mid") || fName.endsWith(".midi")) {
                return "audio/x-midi";
            } else if(fName.endsWith(".xl") || fName.endsWith(".xls") || fName.endsWith(".xlv") ||
                    fName.endsWith(".xla") || fName.endsWith(".xlb") || fName.endsWith(".xlt") ||
                    fName.endsWith(".xlm") || fName.endsWith(".xlk")) {
                return "application/excel";
            } else if(fName.endsWith(".doc") || fName.endsWith(".dot")) {
                return "application/msword";
            } else if(fName.endsWith(".png")) {
                return "image/png";
            } else if(fName.endsWith(".svg")) {
                return "image/svg+xml";
            } else if(fName.endsWith(".mp3")) {
                return "audio/mp3";
            } else if(fName.endsWith(".mpa") || fName.endsWith(".mpega")) {
                return "audio/mpeg";
            } else if(fName.endsWith(".ogg")) {
                return "audio/ogg";
            } else if(fName.endsWith(".wav")) {
                return "audio/x-wav";
            } else if(fName.endsWith(".exe")) {
                return "application/octet-stream";
            } else if(fName.endsWith(".talk")) {
                return "text/x-speech";
            } else if(fName.endsWith(".css")) {
                return "text/css";
            } else if(fName.endsWith(".xbm")) {
                return "image/x-xbitmap";
            } else if(fName.endsWith(".xpm")) {
                return "image/x-xpixmap";
            } else if(fName.endsWith(".rgb")) {
                return "image/rgb";
            } else if(fName.endsWith(".g3f")) {
                return "image/g3fax";
            } else if(fName.endsWith(".xwd")) {
                return "image/x-xwindowdump";
            } else if(fName.endsWith(".bmp")) {
                return "image/x-ms-bmp";
            } else if(fName.endsWith(".dxf")) {
                return "image/vnd.dxf";
            } else if(fName.endsWith(".dwg")) {
                return "image/vnd.dwg";
            } else if(fName.endsWith(".svf")) {
                return "image/vnd.svf";
            } else if(fName.endsWith(".svf")) {
                return "image/vnd.svf";
            } else if(fName.endsWith(".svf")) {
                return "image/vnd.svf";
            } else if(fName.endsWith(".svf")) {
                return "image/vnd.svf";
            } else if(fName.endsWith(".svf")) {
                return "image/vnd.svf";
            }
        }

        return "text/plain";
      }
    
    /**
     * De-code the &#nnnnn; or &#xhhhh to JavaScript output format: \\uhhhh.
     * 
     * @param sSource
     * @return
     */
    public static String convert2JavaScript(String sSource) {
        if (sSource == null) {
            return "";
        }
        
        int nEnd = sSource.indexOf("&#");
        if (nEnd == -1) {
            return sSource;
        }
        
        StringBuffer sbTarget = new StringBuffer();
        int nStart = 0;
        while (nEnd < sSource.length()) {
            if (nEnd > nStart) {
                sbTarget.append(sSource.substring(nStart, nEnd));
            }
            
            // When a reference fails to parse, the empty catch leaves nothing in the output for it
            // and scanning continues.
            try {
                nStart = nEnd + 2;
                if (sSource.charAt(nStart) == 'x' || sSource.charAt(nStart) == 'X') {
                    nEnd = nStart + 5; 
                    sbTarget.append("\\u" + sSource.substring(++ nStart, nEnd));
                } else {
                    nEnd = nStart + 5; 
                    int nDigit = Integer.parseInt(sSource.substring(nStart, nEnd));
                    sbTarget.append("\\u" + Integer.toHexString(nDigit));
                }
            } catch (Exception e) {
            }

            // ++nEnd steps over the closing character. When no further reference exists, the rest
            // of the text is appended and nEnd reaches the length, which ends the loop.
            nStart = ++ nEnd;
            if (nStart < sSource.length()) {
                nEnd = sSource.indexOf("&#", nStart);
                if (nEnd == -1) {
                    nEnd = sSource.length();
                    sbTarget.append(sSource.substring(nStart, nEnd));
                }
            }
        }
        
        return sbTarget.toString();
    }
    
    /**
     * Compare two strings.
     * 
     * @param sStr1
     * @param sStr2
     * @param bCaseSensitive true for case sensitive and otherwise.
     * @return
     */
    public static boolean isEqual(String sStr1, String sStr2, boolean bCaseSensitive) {
        // Two nulls are equal; a null against a value is not.
        if (sStr1 == null) {
            if (sStr2 == null) {
                return true;
            } else {
                return false;
            }
        }
        
        if (bCaseSensitive) {
            return sStr1.equals(sStr2);
        } else {
            return sStr1.equalsIgnoreCase(sStr2);
        }
    }
    
    /**
     * Convert the string to HTML format and replace the double quotes by HTML symbols.
     * 
     * @param sSource
     * @return
     */
    public static String convert2Html(String sSource) {
        // Only double quotes are replaced, by &quot;, so the text can sit inside a double-quoted
        // HTML attribute; all other characters are untouched.
        if (sSource != null) {
            return sSource.replaceAll("\"", Utilities.convert2Html('"'));
        } else {
            return "";
        }
    }
    
    /**
     * Maps &, <, > and " to their HTML entities and returns any other character as a one-character
     * string.
     */
    public static String convert2Html(char c) {
        if (c == '&') {
            return "&amp;";
        } else if (c == '<') {
            return "&lt;";
        } else if (c == '>') {
            return "&gt;";
        } else if (c == '"') {
            return "&quot;";
        }
        
        return "" + c;
    }
   
    /**
     * Builds an OR list of equality tests on sFieldName for each of the bits 1, 8, 4 and 16 set in
     * nAccessMode, in that order, wrapped in parentheses when there are two or more. nAccessMode 9
     * gives "(F=1 or F=8)", and 4 gives "F=4". Zero, or a value with none of these bits, gives an
     * empty string.
     */
    public static String getAccessModeQuery(String sFieldName, int nAccessMode) {
        String sSubCond = "";
        int nCount = 0;
        
        if (nAccessMode != 0) {
            if ((nAccessMode & 1) == 1) {
                sSubCond += sFieldName + '=' + 1;
               ++ nCount;
            }
            
            if ((nAccessMode & 8) == 8) {
                if (sSubCond.length() > 0) {
                    sSubCond += " or ";
                }
                
                sSubCond += sFieldName + '=' + 8;
               ++ nCount;
            }
            
            if ((nAccessMode & 4) == 4) {
                if (sSubCond.length() > 0) {
                    sSubCond += " or ";
                }
                
                sSubCond += sFieldName + '=' + 4;
               ++ nCount;
            }
            
            if ((nAccessMode & 16) == 16) {
                if (sSubCond.length() > 0) {
                    sSubCond += " or ";
                }
                
                sSubCond += sFieldName + '=' + 16;
               ++ nCount;
            }
        }
        
        if (nCount > 1) {
            sSubCond = '(' + sSubCond + ')';
        }
        
        return sSubCond;
    }
    
    /**
     * Adds " and PostToID=0" only when nAccessMode is exactly 1, giving "F=1 and PostToID=0".
     */
    public static String getAccessModeQuery2(String sFieldName, int nAccessMode) {
        String sSubCond = getAccessModeQuery(sFieldName, nAccessMode);
        
        if (nAccessMode == 1) {
            if (sSubCond.length() > 0) {
                sSubCond += " and ";
            }
            
            sSubCond += "PostToID=0";
        }

        return sSubCond;
    }

    /**
     * Accepts a date of length 10, a date-time of length 19, or a value longer than 22 that
     * includes milliseconds. The MM digits become an English month name through getMonth, and that
     * name is passed as the key to ResourceMessage.getMessage. The result is followed by ", yyyy".
     * Other lengths, null and unparsable text return the input unchanged.
     */
    public static String getMonthYear(String sDate) {
       try {
          Date dt = null;
          if (sDate != null) {
             if (sDate.length() == 10) {
                dt = Utilities.parseDate("yyyy-MM-dd", sDate);
             } else if (sDate.length() == 19) {
                dt = Utilities.parseDate("yyyy-MM-dd HH:mm:ss", sDate.substring(0, 19));
             } else if (sDate.length() > 22) {
                dt = Utilities.parseDate("yyyy-MM-dd HH:mm:ss.SSS", sDate.substring(0, 23));
             }
          }

          if (dt == null) {
             return sDate;
          }

          SimpleDateFormat formatter = new SimpleDateFormat("MM, yyyy");
          String sMonthYear = formatter.format(dt);
          String sMonthKey = Utilities.getMonth(sMonthYear.substring(0, 2));
          return ResourceMessage.getMessage(sMonthKey) + sMonthYear.substring(2);
       } catch(Exception e) {
          e.printStackTrace();
          return sDate;
       }
    }

    /**
     * Tests "MM".endsWith(sNum), so both "03" and "3" give March; unmatched text gives an empty
     * string.
     */
    public static String getMonth(String sNum) {
       if ("01".endsWith(sNum)) {
          return "January";
       } else if ("02".endsWith(sNum)) {
          return "February";
       } else if ("03".endsWith(sNum)) {
          return "March";
       } else if ("04".endsWith(sNum)) {
          return "April";
       } else if ("05".endsWith(sNum)) {
          return "May";
       } else if ("06".endsWith(sNum)) {
          return "June";
       } else if ("07".endsWith(sNum)) {
          return "July";
       } else if ("08".endsWith(sNum)) {
          return "August";
       } else if ("09".endsWith(sNum)) {
          return "September";
       } else if ("10".endsWith(sNum)) {
          return "October";
       } else if ("11".endsWith(sNum)) {
          return "November";
       } else if ("12".endsWith(sNum)) {
          return "December";
       }

       return "";
    }
    
    /**
     * Convert a byte array to a string of hexadecimal numbers.
     * 
     * @param b
     * @return
     */
    public static String toHexString(byte[] b) {
        // Writes two uppercase hex digits per byte, high nibble first: bytes 0x0F and 0xA0 give
        // "0FA0". Masking before the unsigned shift keeps negative bytes, which widen to negative
        // ints, inside the range 0 to 15. Null input returns null.
        try {
            StringBuffer sb = new StringBuffer(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
                sb.append(hexChar[b[i] & 0x0f]);
            }
    
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * The hex digit for each nibble value 0 to 15, indexed by toHexString.
     */
    static char[] hexChar = {'0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F' };
    
    public static String FormatJSONString(String value)
    {
        if(value == null)
        {
            return "null";
        }
        try
        {
            StringBuffer output = new StringBuffer(value.length() + 2);
            output.append("\"");
            for(int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if(c == '"')
                    output.append("\\\"");
                else if(c == '\'')
                    output.append(c);    // JSON has no \' escape; the apostrophe stays as is.
                else if(c == '\\')
                    output.append("\\\\");
                else if(c > 31 && c < 128)
                    output.append(c);
                else
                {
                    // Character.forDigit on each 4-bit group, from the highest down, produces
                    // lower-case hex digits.
                    output.append("\\u");
                    output.append(Character.forDigit(c >> 12 & 15, 16));
                    output.append(Character.forDigit(c >> 8 & 15, 16));
                    output.append(Character.forDigit(c >> 4 & 15, 16));
                    output.append(Character.forDigit(c >> 0 & 15, 16));
                }
            }

            output.append("\"");
            return output.toString();
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Form-encodes with UTF-8: spaces become '+', and other reserved or non-ASCII characters
     * become %XX sequences. Null gives null.
     */
    public static String getUrlEncode(String sUrl) {
        try {
            return URLEncoder.encode(sUrl,"UTF-8");
        } catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Reverses form encoding with UTF-8, turning '+' back into a space; malformed % sequences or
     * null give null.
     */
    public static String getUrlDecode(String sUrl) {
        try {
            return URLDecoder.decode(sUrl,"UTF-8");
        } catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Builds a date condition: both ends give a between test, and one end gives a single >= or <=
     * comparison. A value of 10 characters or fewer is treated as a date only and extended to
     * 00:00:00 for the start or 23:59:59 for the end, so "yyyy-MM-dd" bounds cover whole days.
     * Both ends null returns null, and values are inserted as given.
     */
    public static String buildDateRangeSql(String sFieldName, String sDateFrom, String sDateTo) {
        StringBuffer sbCondition = new StringBuffer();
        if (sDateFrom != null && sDateTo != null) {
            sbCondition.append("(" + sFieldName + " between '" + sDateFrom);
            if (sDateFrom.length() <= 10) {
                sbCondition.append(" 00:00:00");
            }
            
            sbCondition.append("'");

            sbCondition.append(" and '" + sDateTo);
            if (sDateTo.length() <= 10) {
                sbCondition.append(" 23:59:59");
            }

            sbCondition.append("')");
        } else if (sDateFrom != null) {
            sbCondition.append(sFieldName +">='" + sDateFrom);
            if (sDateFrom.length() <= 10) {
                sbCondition.append(" 00:00:00");
            }
                
            sbCondition.append("'");
        } else if (sDateTo != null) {
            sbCondition.append(sFieldName +"<='" + sDateTo);
            if (sDateTo.length() <= 10) {
                sbCondition.append(" 23:59:59");
            }
                
            sbCondition.append("'");
        }
        
        if (sbCondition.length() > 0) {
            return sbCondition.toString();
        }
        
        return null;
    }
    
    /**
     * The characters containReservedChar looks for, including the space.
     */
    private static String SpecialChars = "<\"!@#$%'^&*()> ";
    /**
     * Check the input string contain reserved special character or not.
     * 
     * @param sContent
     * @return return true if contain special characters. In reverse case as return false.
     */
    public static boolean containReservedChar(String sContent){
        // Returns true as soon as any listed character occurs; null content returns false.
        if (sContent != null) {
            for (int i = 0; i < SpecialChars.length(); i ++) {
                if (sContent.indexOf(SpecialChars.charAt(i)) != -1) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Turns backslashes into forward slashes, then splits a path pattern such as "logs\*.txt" into
     * the folder "logs/" and the suffix ".txt". It lists the files whose lower-cased names end
     * with that suffix. Names come back prefixed with the folder; when no folder was given, the
     * current directory is searched and bare names are returned. Null comes back when the folder
     * cannot be listed.
     */
    public static String[] getFileArray(String sFolderFilter) {
        // In replaceAll both arguments use regular-expression syntax: the pattern matches a single
        // backslash, and the replacement is a plain slash.
        sFolderFilter = sFolderFilter.replaceAll("\\\\", "\\/");
        int nIndex = sFolderFilter.lastIndexOf("/");
        String sExtFilter = null;
        String sFolder;
        if (nIndex == -1) {
            sFolder = ".";
            sExtFilter = sFolderFilter;
        } else {
            sFolder = sFolderFilter.substring(0, nIndex + 1);
            sExtFilter = sFolderFilter.substring(nIndex + 1);
        }
        
        if (sExtFilter.startsWith("*")) {
            sExtFilter = sExtFilter.substring(1);
        }
        
        String[] arFile = getFileArray(sFolder, sExtFilter, 2);
        if (arFile != null && !sFolder.equals(".")) {
            for (int i = 0; i < arFile.length; i ++) {
                arFile[i] = sFolder + arFile[i]; 
            }
        }
        
        return arFile;
    }
    
    public static String[] getFileArray(String sFolder, String sFilter, int nPosition) {
        File directory = new File(sFolder); 
        // File.list returns null when sFolder is not a readable directory; both callers here check
        // for that.
        return directory.list(new FileFilter(sFilter, nPosition));
    }
    
    // Filename filter for File.list that matches a name prefix (position 1) or suffix
    static class FileFilter implements FilenameFilter 
    {   
        /**
         * The text to match, and where to match it: 1 for a name prefix, any other value for a
         * suffix.
         */
        private String m_sFilter;
        private int m_nPosition;
        
        public FileFilter(String sFilter, int nPosition) {
            m_sFilter = sFilter;
            m_nPosition = nPosition;
        }
        
        /**
         * Rejects directories, then compares the lower-cased file name, so the filter should be
         * lower case to match anything; a null filter accepts every file.
         */
        public boolean accept(File dir, String name) {
            if (new File(dir, name).isDirectory()) {
                // Skip directories
                return false;
            }
            
            name = name.toLowerCase();
            if (m_sFilter != null) {
                if (m_nPosition == 1) {
                    return name.startsWith(m_sFilter);
                } else {
                    return name.endsWith(m_sFilter);
                }
            }
            return true;
        }
    }
    
    /**
     * Prints three sample values: the second label of a dotted host name with its first letter
     * capitalized, a fixed epoch-seconds value converted to milliseconds and shown through the
     * shared formatter, and a random integer from 0 to 99.
     */
    public static void main(String[] args) {
        new Utilities();
        String sTemp = "<TD width=\"200\" id=\"header_logo\"><A href=\"http://www.alpha-host.example\" target=\"_self\"><!--LOGO--></A></TD>";
        sTemp = sTemp.replaceFirst("www\\.alpha-host\\.example", "www.beta-host.example");
        sTemp = "www.beta-host.example";
        String[] arTemp = sTemp.split("\\.");
        System.out.println("sTemp=" + arTemp[1].substring(0,1).toUpperCase() + arTemp[1].substring(1));
        long lTime = 1215666038;
        lTime *= 1000;
        System.out.println("Date=" + m_dateFormatter.format(new Date(lTime)));
        System.out.println("nIndex=" + (0 + (int) (99 * Math.random() + 0.5)));
    }
    
}
