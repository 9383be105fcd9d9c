package cn.lorreno.babypic.sendhistory;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorreno.babypic.ultils.DateTimeUltil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date header of a history row: the send day and the baby's age on it. Only the first row of each
 * day shows it.
 */
public class SendHistoryDateLayout extends LinearLayout {
	private TextView mDayText;
	private TextView mOldText;

	public SendHistoryDateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mDayText = new TextView(context);
		mDayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(mDayText);

		mOldText = new TextView(context);
		mOldText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mOldText.setTextColor(Color.GRAY);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) (8 * getResources().getDisplayMetrics().density);
		addView(mOldText, lp);
	}

	/**
	 * All times in seconds. next_sendday is the send time of the row above, or -1 for the first
	 * row. Returns whether the header is showing.
	 */
	public boolean setContent(long today, long birthday, long sendday,
			long next_sendday) {
		String sendKey = dayKey(sendday);
		boolean isShow = (next_sendday == -1) || !sendKey.equals(dayKey(next_sendday));
		if (isShow) {
			String todayKey = dayKey(today);
			String day;
			if (sendKey.equals(todayKey)) {
				day = "今天";
			} else if (sendKey.substring(0, 4).equals(todayKey.substring(0, 4))) {
				day = new SimpleDateFormat("M月d日").format(new Date(sendday * 1000));
			} else {
				day = new SimpleDateFormat("yyyy年M月d日").format(new Date(sendday * 1000));
			}
			mDayText.setText(day);
			mOldText.setText(DateTimeUltil.getBabyOldStr(getContext(), sendday, birthday));
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
		return isShow;
	}

	/** The calendar day in the default time zone, as "yyyyMMdd". */
	private static String dayKey(long seconds) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(seconds * 1000));
	}
}
