/*
 * Builds the new thread here and leaves the upload to the service, so finishing right after
 * startService doesn't stop the send. The time set on commit, in whole seconds, is what the
 * service later matches a held thread by. The up button closes with nothing sent.
 */
package cn.lorreno.babypic.newpictures;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.lorreno.babypic.BabyApp;
import cn.lorreno.babypic.R;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.sendhistory.PictureDetailActivity;

import java.util.ArrayList;

/**
 * Shows the pictures of the "EXT_PICTURES" extra (file:// URIs) under a text field. The commit
 * action hands the new thread to NewPicturesService and closes.
 */
public class NewPicturesActivity extends Activity {
	private ArrayList<String> mPictures;
	private EditText mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_pictures);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mText = (EditText) findViewById(R.id.new_pictures_text);
		mPictures = getIntent().getStringArrayListExtra("EXT_PICTURES");
		// With no extra, the list is empty, so both the screen and a committed thread have zero
		// pictures rather than failing.
		if (mPictures == null) {
			mPictures = new ArrayList<String>();
		}
		LinearLayout list = (LinearLayout) findViewById(R.id.new_pictures_list);
		for (String uri : mPictures) {
			PictureDetailActivity.addPicture(list, uri);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.baby_edit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.commit_baby_info: {
			ThreadInfoDetail info = new ThreadInfoDetail();
			info.setType(0);
			info.setBabyId(BabyApp.getBabyInfo_ID());
			// A copy, so the thread owns a list apart from this activity's.
			info.setThumbs(new ArrayList<String>(mPictures));
			info.setTitle(mText.getText().toString());
			// Unix seconds, truncated; e.g. 1234567 ms becomes 1234.
			info.setTime(System.currentTimeMillis() / 1000);
			// The service changes this to 1 as soon as it takes the thread.
			info.setSendingState(0);
			Intent intent = new Intent(this, NewPicturesService.class);
			intent.putExtra("EX_ThreadInfoDetail", info);
			startService(intent);
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
