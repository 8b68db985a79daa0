/*
 * Checks DateTimeFormat both ways: parsing trims spaces, accepts a T or space separator, a
 * trailing Z and single-digit fields, and keeps the fraction as written, while formatting writes
 * date-times as ISO text with T, Z and three fraction digits.
 */
package com.callavel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The rules UpdateTableData reads DateTime, Date and Time values by (GMT0, the tests run in UTC).
 */
class DateTimeFormatTest {
	private final DateTimeFormat dtf = new DateTimeFormat();

	@Test
	void parsesZAndTFormsAndPadsShortFractions() throws Exception {
		assertEquals("2007-08-09 14:15:33.0", dtf.parseDateTime("2007-08-09T14:15:33Z").toString());
		assertEquals("2007-08-09 14:15:33.0", dtf.parseDateTime(" 2007-08-09 14:15:33 ").toString());
		assertEquals("2007-08-09 14:15:33.5", dtf.parseDateTime("2007-08-09T14:15:33.5Z").toString());
		assertEquals("2007-08-09 14:15:33.05", dtf.parseDateTime("2007-08-09 14:15:33.05").toString());
		// A trailing dot with no digits parses as a zero fraction.
		assertEquals("2007-08-09 14:15:33.0", dtf.parseDateTime("2007-08-09 14:15:33.").toString());
		assertEquals("2007-08-09T14:15:33.500Z", dtf.formatDateTime(dtf.parseDateTime("2007-08-09T14:15:33.5")));

		assertEquals("2007-08-09", dtf.parseDate("2007-8-9Z").toString());
		assertEquals("2007-08-09", dtf.formatDate(dtf.parseDate("2007-08-09")));

		assertEquals("14:05:33", dtf.parseTime("14:5:33Z").toString());
		assertEquals("14:05:33.250", dtf.formatTime(dtf.parseTime("14:05:33.25")));
		// A time with no fraction is still written with .000.
		assertEquals("14:05:33.000", dtf.formatTime(dtf.parseTime("14:05:33")));
	}
}
