package cn.lorreno.babypic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Edits one line of text (the baby's name or nickname). The title comes from the "title" extra,
 * the starting text from the "name" extra, and the typed text returns as the "name" extra.
 */
public class EditNameActivity extends Activity {

	private EditText mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_name);

		// 显示actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(getIntent().getStringExtra("title"));
		mName = (EditText) findViewById(R.id.edit_name);
		// The caller puts the TextView's text, a CharSequence, not a String.
		CharSequence name = getIntent().getCharSequenceExtra("name");
		if (name != null) {
			mName.setText(name);
			mName.setSelection(name.length());
		}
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
			Intent intent = new Intent();
			intent.putExtra("name", mName.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
