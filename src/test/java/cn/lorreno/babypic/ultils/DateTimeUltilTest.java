/*
 * Checks the age text DateTimeUltil.getBabyOldStr builds from a day and a birthday, both in
 * seconds, at the edges between the birth day, days, months and years, and for a missing or later
 * birthday.
 */
package cn.lorreno.babypic.ultils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DateTimeUltilTest {
	/**
	 * Gives a local time in seconds. clear() zeroes the fields that set() leaves alone, so minutes
	 * to milliseconds are exact, and the month is taken 1-based and shifted to Calendar's 0-based
	 * months.
	 */
	private static long day(int year, int month, int dayOfMonth, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, dayOfMonth, hour, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	private static String old(long day, long birthday) {
		return DateTimeUltil.getBabyOldStr(null, day, birthday);
	}

	@Test
	public void ageTextAroundItsEdges() {
		long birthday = day(2024, 1, 31, 0);
		// 18:00 on the birth day is still the birth day.
		assertEquals("出生", old(day(2024, 1, 31, 18), birthday));
		assertEquals("5天", old(day(2024, 2, 5, 9), birthday));
		// The expected text counts Feb 29, the last day of leap February 2024, as one full month
		// after Jan 31.
		assertEquals("1个月", old(day(2024, 2, 29, 9), birthday));
		assertEquals("1个月1天", old(day(2024, 3, 1, 9), birthday));
		assertEquals("11个月30天", old(day(2025, 1, 30, 9), birthday));
		assertEquals("1岁", old(day(2025, 1, 31, 9), birthday));
		assertEquals("1岁2个月3天", old(day(2025, 4, 3, 9), birthday));
		// A birthday of -1 gives empty text, as does a day before the birthday on the next line.
		assertEquals("", old(day(2025, 4, 3, 9), -1));
		assertEquals("", old(day(2024, 1, 30, 9), birthday));
	}
}
