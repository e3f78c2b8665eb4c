/*
 * Extends Date with parsing from and formatting to "yyyy-MM-dd HH:mm:ss", and with in-place time
 * shifts that return the same object for chaining.
 */
package cn.zenrevik.offprint.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date with "yyyy-MM-dd HH:mm:ss" text form; an unparsable string gives the current time.
 */
public class KwDate extends Date {

	private static final long serialVersionUID = 1L;

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public KwDate() {
		super();
	}

	public KwDate(String dateTime) {
		super();
		if (dateTime != null) {
			try {
				// A new formatter is made per call because SimpleDateFormat is not thread-safe;
				// Locale.US keeps digits ASCII. On failure, or for null, the time set by super()
				// stays.
				setTime(new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime.trim()).getTime());
			} catch (ParseException e) {
				AppLog.e("KwDate", "unparsable date: " + dateTime);
			}
		}
	}

	public KwDate increase(int granuSeconds, int count) {
		// The long cast comes before multiplying, so large counts do not overflow int:
		// increase(60, 5) adds 300000 ms.
		setTime(getTime() + (long) granuSeconds * count * 1000L);
		return this;
	}

	public KwDate increase(int seconds) {
		return increase(1, seconds);
	}

	public String toDateTimeString() {
		return toFormatString(DATE_TIME_FORMAT);
	}

	public String toFormatString(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(this);
	}
}
