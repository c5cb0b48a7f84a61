/*
 * Formats the current time with UtilDateUtilities' date-time pattern, in the default time zone.
 */
package ca.ralvivio.readhl7;

import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * Now, as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDateTime() {
		return UtilDateUtilities.DateToString(new Date(), UtilDateUtilities.DATE_TIME_PATTERN);
	}
}
