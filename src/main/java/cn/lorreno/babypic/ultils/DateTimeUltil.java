package cn.lorreno.babypic.ultils;

import android.content.Context;

import java.util.Calendar;

public class DateTimeUltil {
	/**
	 * The baby's age on the given day, e.g. 1岁2个月3天, 2个月5天, 5天, or 出生 on the birthday itself.
	 * An unknown birthday (-1) or a day before it gives "".
	 */
	public static String getBabyOldStr(Context context, long daySeconds, long birthdaySeconds) {
		if (birthdaySeconds == -1 || daySeconds < birthdaySeconds) {
			return "";
		}
		Calendar birth = startOfDay(birthdaySeconds);
		Calendar day = startOfDay(daySeconds);
		int months = (day.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
				+ day.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
		// A month is reached on the same day of a later month, or on its last day when it is shorter
		// (Jan 31 + 1 month is Feb 28); days are counted from the last month reached.
		Calendar reached = monthsLater(birth, months);
		if (reached.after(day)) {
			reached = monthsLater(birth, --months);
		}
		long days = Math.round((day.getTimeInMillis() - reached.getTimeInMillis()) / 86400000.0);

		StringBuilder old = new StringBuilder();
		if (months >= 12) {
			old.append(months / 12).append("岁");
		}
		if (months % 12 > 0) {
			old.append(months % 12).append("个月");
		}
		if (days > 0) {
			old.append(days).append("天");
		}
		return (old.length() == 0) ? "出生" : old.toString();
	}

	private static Calendar monthsLater(Calendar calendar, int months) {
		Calendar later = (Calendar) calendar.clone();
		later.add(Calendar.MONTH, months);
		return later;
	}

	private static Calendar startOfDay(long seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(seconds * 1000);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
}
