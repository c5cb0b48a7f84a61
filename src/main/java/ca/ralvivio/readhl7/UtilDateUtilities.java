package ca.ralvivio.readhl7;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date parsing, formatting and age helpers used by the message handlers.
 */
public final class UtilDateUtilities {

	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private UtilDateUtilities() {
	}

	/**
	 * Gives null when the text is null or does not parse with the pattern.
	 */
	public static Date StringToDate(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date StringToDate(String text) {
		return StringToDate(text, DATE_TIME_PATTERN);
	}

	public static Date getDateFromString(String text, String pattern) {
		return StringToDate(text, pattern);
	}

	/**
	 * Gives "" for a null date.
	 */
	public static String DateToString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Whole years from birth to at, or to today when at is null.
	 */
	public static String calcAgeAtDate(Date birth, Date at) {
		LocalDate end = at == null ? LocalDate.now() : toLocalDate(at);
		return String.valueOf(Period.between(toLocalDate(birth), end).getYears());
	}

	private static LocalDate toLocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
