/*
 * Robolectric tests of the weekly flow. TestSupport seeds a baby and its picture threads, then the
 * send history opens the weekly maker from the new-capture dialog and the maker's hint is checked
 * before commit. The first test runs the started NewPicturesService by hand, then checks the
 * weekly row in the history, its thumbnail and its detail screen. The second checks that when no
 * picture is recent enough, no service starts and the maker stays open.
 */
package cn.lorreno.babypic.weekly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorreno.babypic.BabyApp;
import cn.lorreno.babypic.R;
import cn.lorreno.babypic.TestSupport;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.newpictures.NewPicturesService;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeeklyMakerActivityTest {
	/**
	 * One day in seconds, used to scale the offsets passed to TestSupport.thread.
	 */
	private static final long DAY = 24 * 3600;

	/**
	 * Waits until BabyApp's current baby is the seeded one, so the weekly is made for it. It then
	 * goes from menu to dialog button to the started activity, and waits for the hint with the
	 * expected picture count before committing.
	 */
	private static WeeklyMakerActivity maker(SendHistoryActivity history, final long babyId, String hint) {
		TestSupport.waitFor(() -> BabyApp.getBabyInfo_ID() == babyId);
		shadowOf(history).clickMenuItem(R.id.new_capture);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.genweekly).performClick();
		final WeeklyMakerActivity maker = TestSupport.next(history, WeeklyMakerActivity.class);
		TestSupport.waitFor(() -> hint.equals(((TextView) maker.findViewById(R.id.weekly_hint)).getText().toString()));
		shadowOf(maker).clickMenuItem(R.id.commit_baby_info);
		return maker;
	}

	@Test
	public void weeklyOfThisWeeksPicturesShowsInTheHistory() {
		long babyId = TestSupport.baby("13400000001");
		// At 10 days this picture is left out; the one at 2 days and the two at 1 day give the 3
		// pictures in the expected hint.
		TestSupport.thread(babyId, 10 * DAY, "http://127.0.0.1/old.jpg");
		TestSupport.thread(babyId, 2 * DAY, "http://127.0.0.1/c.jpg");
		TestSupport.thread(babyId, DAY, "http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg");
		final SendHistoryActivity history = Robolectric.buildActivity(SendHistoryActivity.class).setup().get();
		WeeklyMakerActivity maker = maker(history, babyId, "本周共3张照片");
		// Robolectric does not run started services itself, so the service is built from the
		// intent the maker started and its start command is run.
		Robolectric.buildService(NewPicturesService.class, shadowOf(maker).getNextStartedService())
				.create().startCommand(0, 1);
		final SendHistoryActivity.HistoryAdapter adapter = TestSupport.historyAdapter(history);
		// Waits for the history row at position 1 to reach sending state 2 before its fields are
		// read.
		TestSupport.waitFor(() -> ((ThreadInfoDetail) adapter.getItem(1)).getSendingState() == 2);
		ThreadInfoDetail weekly = (ThreadInfoDetail) adapter.getItem(1);
		assertEquals(1, weekly.getType());
		// The two pictures of the one-day-old thread come before the one from two days ago.
		assertEquals(Arrays.asList("http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg", "http://127.0.0.1/c.jpg"),
				weekly.getThumbs());

		android.view.View row = adapter.getView(1, null, TestSupport.historyList(history));
		// The loader's key for the thumbnail view is the first thumb's URL plus an underscore
		// suffix, so only the prefix is compared.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.thumb_nail))
				.startsWith("http://127.0.0.1/a.jpg_"));
		row.findViewById(R.id.history_item_click).performClick();
		WeeklyShowActivity show = TestSupport.next(history, WeeklyShowActivity.class);
		// The detail screen adds one child view per picture, 3 here.
		assertEquals(3, ((LinearLayout) show.findViewById(R.id.detail_pictures)).getChildCount());
	}

	@Test
	public void noPictureThisWeekSendsNothing() {
		long babyId = TestSupport.baby("13400000002");
		// Eight days old, so the maker finds no picture in the last seven days.
		TestSupport.thread(babyId, 8 * DAY, "http://127.0.0.1/old.jpg");
		SendHistoryActivity history = Robolectric.buildActivity(SendHistoryActivity.class).setup().get();
		WeeklyMakerActivity maker = maker(history, babyId, "最近七天没有照片");
		// No service is started and the maker is not finishing, so nothing is sent.
		assertNull(shadowOf(maker).getNextStartedService());
		assertFalse(maker.isFinishing());
	}
}
