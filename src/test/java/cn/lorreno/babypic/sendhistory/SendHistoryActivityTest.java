/*
 * Covers the send history list. It pages threads in tens with one date header per day, loads older
 * threads with a pull up, and reloads the first page with a pull down. It also checks that
 * deleting a thread in PictureDetailActivity removes its row. Last, it checks picking a gallery
 * photo: the picture is read from the provider's path column, and picks with no row or no provider
 * open nothing.
 */
package cn.lorreno.babypic.sendhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorreno.babypic.BabyApp;
import cn.lorreno.babypic.R;
import cn.lorreno.babypic.TestSupport;
import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendHistoryActivityTest {
	/**
	 * 86,400 seconds.
	 */
	private static final long DAY = 24 * 3600;

	private static View row(SendHistoryActivity history, int position) {
		return TestSupport.historyAdapter(history).getView(position, null, TestSupport.historyList(history));
	}

	@Test
	public void pagesThreadsWithOneDateHeaderADay() {
		long babyId = TestSupport.baby("13600000001");
		// Ten threads from 12 down to 3 days old. With the two added below, that makes 12, two
		// more than one page.
		for (int i = 12; i > 2; i--) {
			TestSupport.thread(babyId, i * DAY, "http://127.0.0.1/" + i + ".jpg");
		}
		TestSupport.thread(babyId, 120, "http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg");
		TestSupport.thread(babyId, 60, "http://127.0.0.1/c.jpg");
		final SendHistoryActivity history = Robolectric.buildActivity(SendHistoryActivity.class).setup().get();
		final SendHistoryActivity.HistoryAdapter adapter = TestSupport.historyAdapter(history);
		// The first page holds the 10 newest threads: those 60 and 120 seconds old, then the ones
		// 3 to 10 days old.
		TestSupport.waitFor(() -> adapter.getContentCount() == 10);
		assertEquals("t60", ((ThreadInfoDetail) adapter.getItem(1)).getTitle());
		// Rows 1 and 2 share a day, so only the first shows the date header. Row 3, three days
		// back, starts a new one.
		assertEquals(View.VISIBLE, row(history, 1).findViewById(R.id.date_layout).getVisibility());
		assertEquals(View.GONE, row(history, 2).findViewById(R.id.date_layout).getVisibility());
		assertEquals(View.VISIBLE, row(history, 3).findViewById(R.id.date_layout).getVisibility());
		// Row 2 is the thread with two thumbnails.
		assertEquals("共2张", ((TextView) row(history, 2).findViewById(R.id.picture_count)).getText().toString());

		// Pulling up loads the two remaining older threads, and position 12 is the oldest, 12 days
		// back.
		history.onPullUpToRefresh(null);
		TestSupport.waitFor(() -> adapter.getContentCount() == 12);
		assertEquals("t" + 12 * DAY, ((ThreadInfoDetail) adapter.getItem(12)).getTitle());
		// A further pull finds nothing older. The refresh ends and the count stays at 12.
		history.onPullUpToRefresh(null);
		TestSupport.waitFor(() -> !((com.handmark.pulltorefresh.library.PullToRefreshListView)
				history.findViewById(R.id.refresh_layout)).isRefreshing());
		assertEquals(12, adapter.getContentCount());
		// Pulling down reloads from the newest thread, back to one page of 10.
		history.onPullDownToRefresh(null);
		TestSupport.waitFor(() -> adapter.getContentCount() == 10);
	}

	@Test
	public void deletingAPictureThreadInItsDetailDropsItsRow() {
		long babyId = TestSupport.baby("13600000002");
		TestSupport.thread(babyId, 120, "http://127.0.0.1/a.jpg");
		ThreadInfoDetail newest = TestSupport.thread(babyId, 60, "http://127.0.0.1/b.jpg", "http://127.0.0.1/c.jpg");
		final SendHistoryActivity history = Robolectric.buildActivity(SendHistoryActivity.class).setup().get();
		final SendHistoryActivity.HistoryAdapter adapter = TestSupport.historyAdapter(history);
		TestSupport.waitFor(() -> adapter.getContentCount() == 2);

		row(history, 1).findViewById(R.id.history_item_click).performClick();
		final PictureDetailActivity detail = TestSupport.next(history, PictureDetailActivity.class);
		assertEquals("t60", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.detail_pictures)).getChildCount());
		shadowOf(detail).clickMenuItem(R.id.delete_thread);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the delete closes the detail and removes the row from the history adapter.
		TestSupport.waitFor(() -> detail.isFinishing() && adapter.getContentCount() == 1);
		assertEquals("t120", ((ThreadInfoDetail) adapter.getItem(1)).getTitle());
		@SuppressWarnings("unchecked")
		List<ThreadInfoDetail> left = (List<ThreadInfoDetail>) TestSupport.call(
				h -> Business.Instance().GetThreadListAsyn(babyId, 10, -1, h));
		assertEquals(1, left.size());
		// The two threads were created one after the other, so the one left has an id one less
		// than the deleted one.
		assertEquals(newest.getThreadId() - 1, left.get(0).getThreadId());
	}

	/** A gallery app's pictures: the path is its last column; a URI with a path is one row. */
	public static class GalleryProvider extends TestSupport.MediaStoreProvider {
		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// With no projection given, three default columns are used, with the path in the last
			// one.
			String[] columns = p != null ? p : new String[] { "_id", "title", "_data" };
			MatrixCursor cursor = new MatrixCursor(columns);
			// A URI with an empty path gives an empty cursor.
			if (!u.getPath().isEmpty()) {
				MatrixCursor.RowBuilder row = cursor.newRow();
				for (String column : columns) {
					// _data gets "/sdcard" plus the URI path, and every other column holds its own
					// name as its value.
					row.add(column.equals("_data") ? "/sdcard" + u.getPath() : column);
				}
			}
			return cursor;
		}
	}

	@Test
	public void pickedPhotoIsReadFromItsPathAndAnEmptyOrMissingPickOpensNothing() {
		long babyId = TestSupport.baby("13600000003");
		Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
		final SendHistoryActivity history = Robolectric.buildActivity(SendHistoryActivity.class).setup().get();
		TestSupport.waitFor(() -> BabyApp.getBabyInfo_ID() == babyId);
		shadowOf(history).clickMenuItem(R.id.new_capture);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectphoto).performClick();
		Intent gallery = shadowOf(history).getNextStartedActivity();
		for (String picked : new String[] { "content://gallery", "content://none/1", "content://gallery/a.jpg" }) {
			shadowOf(history).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
		}
		Intent pictures = shadowOf(history).getNextStartedActivity();
		// Only the last pick opened NewPicturesActivity, with the file URI of the resolved path.
		assertEquals(Arrays.asList("file:///sdcard/a.jpg"), pictures.getStringArrayListExtra("EXT_PICTURES"));
		// No second activity was started by the two picks that failed.
		assertNull(shadowOf(history).getNextStartedActivity());
	}
}
