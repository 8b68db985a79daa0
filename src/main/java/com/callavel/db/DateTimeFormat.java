/*
 * Converts between JDBC date and time values and ISO-8601-style strings, always in GMT with an
 * English locale. Timestamps are written as 2007-08-09T14:15:33.000Z, and parsing accepts that
 * form with or without the T, the trailing Z or a full three-digit fraction, by normalising the
 * string to the internal pattern first. Each call builds its own SimpleDateFormat, so no formatter
 * instance is shared between calls or threads.
 */
package com.callavel.db;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeFormat {
	private static String dateTimePattern = null;
	private static String datePattern = null;
	private static String timePattern = null;
	private static Locale locale = null;
	private static TimeZone timeZone = null;
	
	static {
		// Milliseconds are part of both the date-time and time patterns, which is why the parsers
		// pad any fraction to three digits.
		dateTimePattern = "yyyy-MM-dd HH:mm:ss.SSS";
		datePattern = "yyyy-MM-dd";
		timePattern = "HH:mm:ss.SSS";
		locale = Locale.ENGLISH;
		// All conversions use GMT, so a value gives the same text on any server whatever its
		// default zone.
		timeZone = TimeZone.getTimeZone("GMT0");
	}

	private String format(Timestamp dt, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		formatter.setTimeZone(timeZone);
		return formatter.format(dt);
	}

	public String formatDateTime(Timestamp dt) {
		String sDate = format(dt, dateTimePattern);
		String[] sDateSplit = sDate.trim().split(" ");
		// Replaces the space between date and time with T and appends Z, e.g. 2007-08-09
		// 14:15:33.000 becomes 2007-08-09T14:15:33.000Z.
		return sDateSplit[0] + "T" + sDateSplit[sDateSplit.length - 1] + "Z";
	}

	public String formatDate(Date dt) {
		SimpleDateFormat formatter = new SimpleDateFormat(datePattern, locale);
		formatter.setTimeZone(timeZone);
		return formatter.format(dt);
	}

	public String formatTime(Time time) {
		SimpleDateFormat formatter = new SimpleDateFormat(timePattern, locale);
		formatter.setTimeZone(timeZone);
		return formatter.format(time);
	}

	private Timestamp parse(String source, String pattern) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		formatter.setTimeZone(timeZone);
		java.util.Date dt = formatter.parse(source);
		Timestamp date = new Timestamp(dt.getTime());
		return date;
	}

	/**
	 * Builds a string of i zeros; zero or negative i gives an empty string.
	 */
	private String zero(int i){
		String result = "";
		for(int j=0; j<i; j++){
			result += "0";
		}
		return result;
	}
	
	public Timestamp parseDateTime(String source) throws ParseException {
		source = source.trim();
		// Dropping Z loses nothing, since parsing is done in GMT anyway.
		if (source.endsWith("Z")) {
			source = source.substring(0, source.length() - 1);
		}
		// Only the first T is replaced, e.g. 2007-08-09T14:15:33 becomes 2007-08-09 14:15:33;
		// input already using a space passes through.
		int idx1 = source.indexOf("T");
		if (idx1!=-1) {
			source = source.substring(0, idx1) + " "
					+ source.substring(idx1 + 1);
		}
		int idx2 = source.indexOf(".");
		if(idx2!=-1){
			// pad the fraction (dot included) to three millisecond digits
			int i = source.length() - idx2;
			// i counts the dot plus its digits: .5 gives i=2 and gains two zeros to become .500,
			// i.e. 500 ms; three or more digits are left as they are.
			if(i>=1 && i<= 3){
				source += zero(4 - i);
			}
		}else{
			// With no fraction, .0 fills the SSS field, so 2007-08-09 14:15:33 parses to zero
			// milliseconds.
			source += ".0";
		}
		return parse(source, dateTimePattern);
	}

	public Date parseDate(String source) throws ParseException {
		source = source.trim();
		if (source.endsWith("Z")) {
			source = source.substring(0, source.length() - 1);
		}
		SimpleDateFormat formatter = new SimpleDateFormat(datePattern, locale);
		formatter.setTimeZone(timeZone);
		java.util.Date dt = formatter.parse(source);
		// The result is midnight GMT of the parsed day, held as epoch milliseconds.
		Date date = new Date(dt.getTime());
		return date;
	}

	public Time parseTime(String source) throws ParseException {
		source = source.trim();
		if (source.endsWith("Z")) {
			source = source.substring(0, source.length() - 1);
		}
		int idx2 = source.indexOf(".");
		if(idx2!=-1){
			// pad the fraction (dot included) to three millisecond digits
			int i = source.length() - idx2;
			if(i>=1 && i<= 3){
				source += zero(4 - i);
			}
		}else{
			// E.g. 14:5:33Z becomes 14:5:33.0 before parsing against HH:mm:ss.SSS.
			source += ".0";
		}
		SimpleDateFormat formatter = new SimpleDateFormat(timePattern, locale);
		formatter.setTimeZone(timeZone);
		java.util.Date dt = formatter.parse(source);
		// The date part is the epoch day, since the pattern carries no date.
		Time time = new Time(dt.getTime());
		return time;
	}

	/**
	 * Manual check that parses one sample of each kind and prints it back formatted.
	 */
	public static void main(String[] args) {
		DateTimeFormat dtf = new DateTimeFormat();
		String s;
		Timestamp ts;
		Date d;
		Time t;
		try {
			s = "2007-08-09T14:15:33Z";
			ts = dtf.parseDateTime(s);
			System.out.println("String====" + s);
			System.out.println("parse====" + ts);
			System.out.println("format====" + dtf.formatDateTime(ts));

			s = "2007-8-9";
			d = dtf.parseDate(s);
			System.out.println("String====" + s);
			System.out.println("parse====" + d);
			System.out.println("format====" + dtf.formatDate(d));

			s = "14:5:33Z";
			t = dtf.parseTime(s);
			System.out.println("String====" + s);
			System.out.println("parse====" + t);
			System.out.println("format====" + dtf.formatTime(t));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
