/*
 * onCreate reads the thread from the intent once and keeps it in mInfo, which deleteThread later
 * uses for the server id and for the notice to the history. addPicture is static and is also used
 * by the new-pictures screen, so it takes its context and resources from the parent layout.
 * Deleting runs in three steps: a confirm dialog, a progress popup while DeleteThreadAsyn runs,
 * then on success a notice and finish. On failure the screen stays and shows the error.
 */
package cn.lorreno.babypic.sendhistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorreno.babypic.R;
import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.BusinessException;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.ultils.BaseHandler;
import cn.lorreno.babypic.ultils.ProgressBarPopup;
import cn.lorreno.babypic.ultils.Util;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one thread (the "EX_ThreadInfoDetail" extra): its text, its time and all its pictures.
 * The menu deletes it on the server and tells the history to drop the row.
 */
public class PictureDetailActivity extends Activity {
	private ThreadInfoDetail mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Used without a null check, so callers must always put this extra.
		mInfo = (ThreadInfoDetail) getIntent().getSerializableExtra("EX_ThreadInfoDetail");
		TextView detail_title = (TextView) findViewById(R.id.detail_title);
		detail_title.setText(mInfo.getTitle());
		TextView detail_day = (TextView) findViewById(R.id.detail_day);
		// time is in seconds and Date wants milliseconds; e.g. time 60 becomes 60000 ms, shown in
		// the local zone.
		detail_day.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(mInfo
				.getTime() * 1000)));
		LinearLayout detail_pictures = (LinearLayout) findViewById(R.id.detail_pictures);
		// A thread without thumbs shows only its text and time.
		if (mInfo.getThumbs() != null) {
			for (String uri : mInfo.getThumbs()) {
				addPicture(detail_pictures, uri);
			}
		}
	}

	/**
	 * Appends a full-width picture to a vertical LinearLayout.
	 */
	public static void addPicture(LinearLayout parent, String uri) {
		ImageView imageView = new ImageView(parent.getContext());
		// Together with the WRAP_CONTENT height, this keeps the picture's aspect ratio at full
		// width.
		imageView.setAdjustViewBounds(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 6 dp above each picture; e.g. at density 2.0 that is 12 px.
		lp.topMargin = (int) (6 * parent.getResources().getDisplayMetrics().density);
		parent.addView(imageView, lp);
		ImageLoader.getInstance().displayImage(uri, imageView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.picture_detail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.delete_thread:
			deleteThread();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteThread() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定删除这条记录？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressBarPopup pbp = new ProgressBarPopup(PictureDetailActivity.this);
				pbp.show();
				// Sends the threadId the server gave. The BaseHandler is made here on the main
				// thread, so its callback may touch the popup and finish the activity.
				Business.Instance().DeleteThreadAsyn(mInfo.getThreadId(), new BaseHandler() {
					@Override
					public void handleBusiness(Message msg) {
						// Dismissed first on both outcomes, so the popup never stays up.
						pbp.dismiss();
						if (msg.what == 1) {
							// The history is told only after the server confirmed the delete.
							SendHistoryActivity.notifyThreadChanged(PictureDetailActivity.this,
									mInfo, SendHistoryActivity.EX_notifyEvent_ThreadChanged_Delete);
							finish();
						} else {
							// The screen stays open, so the delete can be tried again.
							Util.showErrorToast(getApplicationContext(), (BusinessException) msg.obj);
						}
					}
				});
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
