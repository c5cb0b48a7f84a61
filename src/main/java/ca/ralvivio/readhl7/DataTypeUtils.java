/*
 * Converts between Java dates and HL7 date/time values, and between the Gender enum and HL7 sex
 * codes. It also holds constants shared by the HL7 message code. Every member is static, and the
 * private constructor stops the class from being instantiated.
 */
package ca.ralvivio.readhl7;

import ca.uhn.hl7v2.model.DataTypeException;
import ca.uhn.hl7v2.model.v24.datatype.TS;
import ca.uhn.hl7v2.model.v26.datatype.DTM;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DataTypeUtils {
	private static final Logger logger = Logger.getLogger(DataTypeUtils.class.getName());

	//used in HL7 msgs
	public static final String HEALTH_NUMBER = "HEALTH_NUMBER";
	public static final String CHART_NUMBER = "CHART_NUMBER";
	public static final String HL7_VERSION_ID = "2.6";
	public static final int NTE_COMMENT_MAX_SIZE = 65536;
	public static final String ACTION_ROLE_SENDER = "SENDER";
	public static final String ACTION_ROLE_RECEIVER = "RECEIVER";

	private DataTypeUtils() {
	}

	// SimpleDateFormat is not thread safe, access is synchronized on the instance
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Produces 14 digits, year through seconds with no separators, in the JVM's default time zone.
	 */
	public static String getAsHl7FormattedString(Date date) {
		synchronized (dateTimeFormatter) {
			return (dateTimeFormatter.format(date));
		}
	}

	/**
	 * Returns null when year, month or day is zero, which is how an unset date reads.
	 * setTimeInMillis(0) clears the milliseconds and any leftover fields. The month is reduced by
	 * one because Calendar months start at zero, so HL7 month 1 becomes Calendar.JANUARY. Hour,
	 * minute and second are copied as given, and the result uses the default time zone.
	 */
	public static GregorianCalendar getCalendarFromDTM(DTM dtm) throws DataTypeException {
		if (dtm.getYear() == 0 || dtm.getMonth() == 0 || dtm.getDay() == 0) {
			return (null);
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, dtm.getYear());
		cal.set(Calendar.MONTH, dtm.getMonth() - 1);
		cal.set(Calendar.DAY_OF_MONTH, dtm.getDay());
		cal.set(Calendar.HOUR_OF_DAY, dtm.getHour());
		cal.set(Calendar.MINUTE, dtm.getMinute());
		cal.set(Calendar.SECOND, dtm.getSecond());
		cal.getTimeInMillis(); // force recalc of calendar and bypass lazy loading
		return (cal);
	}

	/**
	 * Same conversion for the version 2.4 timestamp type, reading every part from its
	 * time-of-an-event component.
	 */
	public static GregorianCalendar getCalendarFromDTM(TS ts) throws DataTypeException {
		if (ts.getTimeOfAnEvent().getYear() == 0 || ts.getTimeOfAnEvent().getMonth() == 0 || ts.getTimeOfAnEvent().getDay() == 0) {
			return (null);
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, ts.getTimeOfAnEvent().getYear());
		cal.set(Calendar.MONTH, ts.getTimeOfAnEvent().getMonth() - 1);
		cal.set(Calendar.DAY_OF_MONTH, ts.getTimeOfAnEvent().getDay());
		cal.set(Calendar.HOUR_OF_DAY, ts.getTimeOfAnEvent().getHour());
		cal.set(Calendar.MINUTE, ts.getTimeOfAnEvent().getMinute());
		cal.set(Calendar.SECOND, ts.getTimeOfAnEvent().getSecond());
		cal.getTimeInMillis(); // force recalc of calendar and bypass lazy loading
		return (cal);
	}

		/**
		 * Enum lookup is by exact, case-sensitive constant name. A null string throws
		 * NullPointerException, which is caught, and the method returns "U". Any other name that
		 * is not a constant is logged and also ends as "U".
		 */
		public static String getHl7GenderFromOscarGender(String oscarGender) {
		Gender gender = null;
		try {
			gender = Gender.valueOf(oscarGender);
		} catch (NullPointerException e) {
			// value stays as null
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Missed gender or dirty data in database. demographic.sex=" + oscarGender);
		}
		return getHl7GenderFromOscarGender(gender);
	}

	/**
	 * The mapping is not one-to-one by letter: T is sent as "A" and U as "N". A null gender
	 * becomes "U".
	 */
	public static String getHl7GenderFromOscarGender(Gender oscarGender) {
		if (oscarGender == null) {
			return ("U");
		}

		if (Gender.M == oscarGender) {
			return "M";
		} else if (Gender.F == oscarGender) {
			return "F";
		} else if (Gender.O == oscarGender) {
			return "O";
		} else if (Gender.T == oscarGender) {
			return "A";
		} else if (Gender.U == oscarGender) {
			return "N";
		}
		logger.log(Level.SEVERE, "Missed gender or dirty data in database. demographic.sex=" + oscarGender);
		return ("U");
	}

	/**
	 * This is the inverse of the mapping above, after upper-casing the input. "U" and null both
	 * give null, so a U gender that went out as "N" comes back as U. Any other code throws
	 * IllegalArgumentException.
	 */
	public static Gender getOscarGenderFromHl7Gender(String hl7Gender) {
		if (hl7Gender == null) {
			return null;
		}
		hl7Gender = hl7Gender.toUpperCase();
		if ("M".equals(hl7Gender)) {
			return Gender.M;
		}
		if ("F".equals(hl7Gender)) {
			return Gender.F;
		}
		if ("O".equals(hl7Gender)) {
			return Gender.O;
		}
		if ("A".equals(hl7Gender)) {
			return Gender.T;
		}
		if ("N".equals(hl7Gender)) {
			return Gender.U;
		}
		if ("U".equals(hl7Gender)) {
			return null;
		}
		throw new IllegalArgumentException("Missed gender : " + hl7Gender);
	}
}
