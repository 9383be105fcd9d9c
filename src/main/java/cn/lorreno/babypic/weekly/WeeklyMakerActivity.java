/*
 * Builds a weekly album from the current baby's recent picture threads. onCreate sets a cutoff
 * seven days back and starts paging through GetThreadListAsyn, newest first. Each page's handler
 * shows the matching thumbnails in weekly_pictures, adds them to mThumbs and either asks for the
 * next page or writes the final hint. The commit menu item packs mThumbs and the title into a type
 * 1 ThreadInfoDetail and passes it to NewPicturesService, so a commit before the paging ends sends
 * only the pictures gathered so far.
 */
package cn.lorreno.babypic.weekly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorreno.babypic.BabyApp;
import cn.lorreno.babypic.R;
import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.BusinessException;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.newpictures.NewPicturesService;
import cn.lorreno.babypic.sendhistory.PictureDetailActivity;
import cn.lorreno.babypic.ultils.BaseHandler;
import cn.lorreno.babypic.ultils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the pictures the baby's picture threads got in the last seven days and sends them, with
 * a title, as one weekly thread (type 1) through NewPicturesService.
 */
public class WeeklyMakerActivity extends Activity {
	/**
	 * The page size. A page shorter than this is taken as the last one.
	 */
	private static final int Get_Thread_List_COUNT = 20;
	private static final long WEEK_SECONDS = 7 * 24 * 3600;

	private TextView weekly_hint;
	private EditText weekly_title;
	private LinearLayout weekly_pictures;
	/**
	 * Cutoff in Unix seconds. A thread counts if its time is at or after it: with now at 1,000,000
	 * it is 395,200.
	 */
	private long mSince;
	/**
	 * Filled across every page of one load and only ever grows. It is copied when the album is
	 * sent.
	 */
	private ArrayList<String> mThumbs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weekly_maker);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		weekly_hint = (TextView) findViewById(R.id.weekly_hint);
		weekly_title = (EditText) findViewById(R.id.weekly_title);
		weekly_pictures = (LinearLayout) findViewById(R.id.weekly_pictures);

		mSince = System.currentTimeMillis() / 1000 - WEEK_SECONDS;
		// -1 asks for the newest page, the same value the tests pass to GetThreadListAsyn to get
		// the latest threads.
		loadThreads(-1);
	}

	/**
	 * Pages from the newest thread down (lastId = oldest id received - 1) while a full page comes
	 * back whose oldest thread is still within the seven days.
	 */
	private void loadThreads(long lastId) {
		Business.Instance().GetThreadListAsyn(BabyApp.getBabyInfo_ID(),
				Get_Thread_List_COUNT, lastId, new BaseHandler() {
					@Override
					public void handleBusiness(Message msg) {
						// On failure obj is a BusinessException. Paging stops there and the hint
						// is left as it was.
						if (msg.what != 1) {
							Util.showErrorToast(getApplicationContext(), (BusinessException) msg.obj);
							return;
						}
						@SuppressWarnings("unchecked")
						List<ThreadInfoDetail> list = (List<ThreadInfoDetail>) msg.obj;
						for (ThreadInfoDetail info : list) {
							// Only type 0 threads are collected, so weekly albums sent earlier
							// (type 1, set below) never come back into a new one.
							if (info.getType() == 0 && info.getTime() >= mSince
									&& info.getThumbs() != null) {
								for (String thumb : info.getThumbs()) {
									mThumbs.add(thumb);
									PictureDetailActivity.addPicture(weekly_pictures, thumb);
								}
							}
						}
						// Pages come newest first, so the last entry has the smallest time and id.
						ThreadInfoDetail oldest = list.isEmpty() ? null : list.get(list.size() - 1);
						// For an empty page oldest is null, but the size check fails first, so
						// getTime is never called on it. For example, 20 threads whose oldest is
						// three days old lead to a request starting at that id minus 1.
						if (list.size() == Get_Thread_List_COUNT && oldest.getTime() >= mSince) {
							loadThreads(oldest.getThreadId() - 1);
						} else if (mThumbs.isEmpty()) {
							weekly_hint.setText("最近七天没有照片");
							Toast.makeText(WeeklyMakerActivity.this, "最近七天没有照片",
									Toast.LENGTH_SHORT).show();
						} else {
							weekly_hint.setText("本周共" + mThumbs.size() + "张照片");
						}
					}
				});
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
			// Guards against a commit with nothing collected, including a commit pressed before
			// the first page has answered.
			if (mThumbs.isEmpty()) {
				Toast.makeText(this, "最近七天没有照片", Toast.LENGTH_SHORT).show();
				break;
			}
			ThreadInfoDetail info = new ThreadInfoDetail();
			info.setType(1);
			info.setBabyId(BabyApp.getBabyInfo_ID());
			// Seconds, the same unit as mSince and as the thread times compared above.
			info.setTime(System.currentTimeMillis() / 1000);
			String title = weekly_title.getText().toString().trim();
			// A blank or all-space title falls back to the default title.
			info.setTitle(TextUtils.isEmpty(title) ? "宝宝周刊" : title);
			// A copy, so the info passed to the service does not share the activity's list.
			info.setThumbs(new ArrayList<String>(mThumbs));
			info.setSendingState(0);
			Intent intent = new Intent(this, NewPicturesService.class);
			intent.putExtra("EX_ThreadInfoDetail", info);
			startService(intent);
			// The screen closes right after handing off, so the sending itself runs in the
			// service.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
