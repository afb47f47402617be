/*
 * A script Date object offering a subset of methods, backed by a java.util.Calendar. A null-method
 * call constructs an instance whose calendar is set to the current time in GMT. Named calls on
 * that instance read or set calendar fields, parse a date string through parseDate, or format the
 * date through toString. The constructor function keeps a null calendar, so any named call on it
 * throws.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The implementation of a Date object. <br> It provides only a subset of the
 * functions of the original Date object.
 */
public final class JsDate extends ScriptValue {
	/** the short names of the days. */
	private static String[] dayNames =
		{ "Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	/** the short names of the months. */
	private static String[] monthNames =
		{ "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
		 "Nov", "Dec" };
	/** the calendar. <br>
	 * This field is null if there is no date. */
	private Calendar calendar;

	/** Constructs the object. */
	public JsDate() {
		typeName = "function";
		stringValue = "function:date";
	}

	/**
	 * Performs a method.
	 * 
	 * @param interpreter the interpreter context
	 * @param method the name of the method
	 * @param self the object representing this object
	 * @exception ValueException when the method is not valid
	 * @return the return value
	 */
	public final Value callNamed(final BytecodeInterpreter interpreter,
	                             final String method, Value self)
	                                                             throws ValueException {
		JsDate result;
		ScriptValue arguments =
			(ScriptValue) (((ScriptValue) self).getProperty("arguments"));
		if (method == null) {
			result = new JsDate();
			result.calendar =
				Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			result.typeName = "object";
			result.className = "Date";
			result.stringValue = "function:date";
			return result;
		} else if (calendar != null) {
			if ("getDate".equals(method)) {
				return new ScriptValue(calendar.get(Calendar.DATE));
			} else if ("getDay".equals(method)) {
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which lines up with
				// dayNames from index 1; Monday is 2 and gives "Mon". The result is a name, not a
				// number.
				int index = calendar.get(Calendar.DAY_OF_WEEK);
				if ((index >= 0) && (index < dayNames.length)) {
					return new ScriptValue(dayNames[index]);
				}
				return UNDEFINED;
			} else if ("getMonthName".equals(method)) {
				// MONTH is zero-based, so 0 gives "Jan" and 11 gives "Dec".
				int index = calendar.get(Calendar.MONTH);
				if ((index >= 0) && (index < monthNames.length)) {
					return new ScriptValue(monthNames[index]);
				}
				return UNDEFINED;
			} else if ("getMonth".equals(method)) {
				return new ScriptValue(calendar.get(Calendar.MONTH));
			} else if ("getFullYear".equals(method)) {
				return new ScriptValue(calendar.get(Calendar.YEAR));
			} else if ("getYear".equals(method)) {
				// Returns the full year, the same value as getFullYear.
				return new ScriptValue(calendar.get(Calendar.YEAR));
			} else if ("getHours".equals(method)) {
				return new ScriptValue(calendar.get(Calendar.HOUR_OF_DAY));
			} else if ("getMinutes".equals(method)) {
				return new ScriptValue(calendar.get(Calendar.MINUTE));
			} else if ("getSeconds".equals(method)) {
				return new ScriptValue(calendar.get(Calendar.SECOND));
			} else if ("getTime".equals(method)) {
				// Milliseconds since the epoch.
				return new ScriptValue(calendar.getTime().getTime());
			} else if ("setDate".equals(method)) {
				// The Calendar is lenient by default, so out-of-range values roll over; setting
				// day 32 in January moves the date into February.
				calendar.set(Calendar.DATE, arguments.getElement(0).toInt());
				return UNDEFINED;
			} else if ("setMonth".equals(method)) {
				// The argument is first matched case-insensitively against the short month names,
				// so "mar" sets index 2; otherwise it is taken as a zero-based month number.
				int monthIndex = 0;
				String monthName = arguments.getElement(0).toString();
				monthName = monthName.toLowerCase();
				for (int i = 0; i < monthNames.length; ++i) {
					if (monthName.equals(monthNames[i].toLowerCase())) {
						calendar.set(Calendar.MONTH, i);
						return UNDEFINED;
					}
				}
				calendar.set(Calendar.MONTH, arguments.getElement(0).toInt());
				return UNDEFINED;
			} else if ("setFullYear".equals(method)) {
				calendar.set(Calendar.YEAR, arguments.getElement(0).toInt());
				return UNDEFINED;
			} else if ("setYear".equals(method)) {
				calendar.set(Calendar.YEAR, arguments.getElement(0).toInt());
				return UNDEFINED;
			} else if ("setHours".equals(method)) {
				calendar.set(Calendar.HOUR_OF_DAY, arguments.getElement(0).toInt());
				return UNDEFINED;
			} else if ("setMinutes".equals(method)) {
				calendar.set(Calendar.MINUTE, arguments.getElement(0).toInt());
				return UNDEFINED;
			} else if ("setSeconds".equals(method)) {
				calendar.set(Calendar.SECOND, arguments.getElement(0).toInt());
				return UNDEFINED;
			} else if ("setTime".equals(method)) {
				// Calendar.getTime returns a new Date, so the new millisecond value only takes
				// effect once it is passed back through setTime.
				Date date = calendar.getTime();
				date.setTime(arguments.getElement(0).toLong());
				calendar.setTime(date);
				return UNDEFINED;
			} else if ("parse".equals(method)) {
				// If the string cannot be parsed, parseDate returns 0 and the calendar moves to
				// the epoch.
				long time = parseDate(arguments.getElement(0).toString());
				calendar.setTime(new Date(time));
				return new ScriptValue(time);
			} else if ("toString".equals(method)) {
				return new ScriptValue(toString());
			}
		}
		throw new ValueException("Invalid method for Date: " + method);
	}

	/**
	 * Returns the date in its string representation.
	 * 
	 * @return the string representation
	 */
	public final String toString() {
		// The instant is formatted in the default time zone through a fresh Calendar, so its
		// fields can differ from the GMT fields the getters return. The output has the form
		// "day-name, date month-name year hh:mm:ss".
		long timestamp = calendar.getTime().getTime();
		Calendar calendar = null;
		calendar = Calendar.getInstance();
		calendar.setTime(new Date(timestamp));
		// Saturday is 7 and 7 % 7 is 0, which maps to the extra "Sat" at index 0; Sunday, 1, gives
		// "Sun".
		String rfc = dayNames[calendar.get(Calendar.DAY_OF_WEEK) % 7] + ", ";
		rfc += calendar.get(Calendar.DATE) + " ";
		rfc += monthNames[calendar.get(Calendar.MONTH) % 12] + " ";
		rfc += calendar.get(Calendar.YEAR) + " ";
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Single digits are padded with a leading zero, so hour 9 becomes "09".
		if (hour < 10) {
			rfc += "0";
		}
		rfc += hour + ":";
		int minute = calendar.get(Calendar.MINUTE);
		if (minute < 10) {
			rfc += "0";
		}
		rfc += minute + ":";
		int second = calendar.get(Calendar.SECOND);
		if (second < 10) {
			rfc += "0";
		}
		rfc += second;
		return rfc;
	}

	/**
	 * Parses the string representation.
	 * 
	 * @param s The string representation of the date/time. <br>
	 * @return The time in milliseconds after 1-Jan-1970.
	 */
	private static long parseDate(final String s) {
		try {
			// The input is split on comma, space, hyphen and colon. Tokens are expected in this
			// order: day name, day of month, month name, year, hour, minute, second, and zone at
			// index 7. Too few tokens throws, and the catch then returns 0.
			String[] e =
				WebUtil.splitByAnyChar(s, ", -:");
			// TimeZone.getTimeZone falls back to GMT for an unrecognized ID.
			TimeZone zone = TimeZone.getTimeZone(e[7]);
			Calendar calendar = Calendar.getInstance(zone);
			// An unmatched day name or month name leaves that field at its current-time value.
			for (int i = 0; i < dayNames.length; ++i) {
				if (dayNames[i].equals(e[0])) {
					calendar.set(Calendar.DAY_OF_WEEK, i);
					break;
				}
			}
			calendar.set(Calendar.DATE, WebUtil.parseDimension(e[1], 0));
			for (int i = 0; i < monthNames.length; ++i) {
				if (monthNames[i].equals(e[2])) {
					calendar.set(Calendar.MONTH, i);
					break;
				}
			}
			int year = WebUtil.parseDimension(e[3], 0);
			// Years below 100 get 2000 added, so 25 becomes 2025; two-digit years never land in
			// the 1900s.
			if (year < 100) {
				year += 2000;
			}
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.HOUR_OF_DAY, WebUtil.parseDimension(e[4], 0));
			calendar.set(Calendar.MINUTE, WebUtil.parseDimension(e[5], 0));
			calendar.set(Calendar.SECOND, WebUtil.parseDimension(e[6], 0));
			// Milliseconds are never set, so they keep the value from the current time at which
			// the calendar was created.
			return calendar.getTime().getTime();
		} catch (Exception e) {
			return 0L;
		}
	}
}
