/*
 * Reads the picker only when the commit item is chosen, so the date is taken once, on that tap.
 * The up button finishes with no result set, which leaves the caller with RESULT_CANCELED and no
 * extra.
 */
package cn.lorreno.babypic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;

/**
 * Picks the baby's birthday and returns it as the "birthday" extra in the "yyyy-MM-dd" form that
 * BabyInfo.getBirthdaySeconds() reads.
 */
public class DatePickerActivity extends Activity {

	private DatePicker mDatePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_picker);

		// 显示actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.baby_edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.commit_baby_info:
			// DatePicker months count from 0.
			String birthday = String.format("%04d-%02d-%02d", mDatePicker.getYear(),
					mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth());
			Intent intent = new Intent();
			// For example, a picker set to 5 March 2020 reports month 2, and this puts
			// "2020-03-05".
			intent.putExtra("birthday", birthday);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		// Both menu cases finish and then still fall through to the superclass call, whose value
		// is what this method returns.
		return super.onOptionsItemSelected(item);
	}

}
