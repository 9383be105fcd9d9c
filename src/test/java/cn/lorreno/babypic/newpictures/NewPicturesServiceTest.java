/*
 * Sends a camera picture through NewPicturesService while the StubServer is stopped. The history
 * row then shows the failed state with its resend button, and the thread stays in the service's
 * sending list. After restarting the server and pressing resend, the row reaches the sent state
 * and the sending list empties. The server then holds exactly one thread with the typed title and
 * a server-hosted picture URL.
 */
package cn.lorreno.babypic.newpictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import cn.lorreno.babypic.BabyApp;
import cn.lorreno.babypic.R;
import cn.lorreno.babypic.TestSupport;
import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewPicturesServiceTest {
	/**
	 * Position 0 is the baby row, so position 1 is the newest thread.
	 */
	private static ThreadInfoDetail row(SendHistoryActivity history) {
		return (ThreadInfoDetail) TestSupport.historyAdapter(history).getItem(1);
	}

	/**
	 * Runs the service the activity last asked for, calling create and then startCommand with
	 * flags 0 and start id 1, since the test has to drive it by hand.
	 */
	private static void runService(Activity from) {
		Robolectric.buildService(NewPicturesService.class, shadowOf(from).getNextStartedService())
				.create().startCommand(0, 1);
	}

	@Test
	public void takenPictureFailsWhileTheServerIsDownAndIsResentAfter() throws Exception {
		final long babyId = TestSupport.baby("13500000001");
		TestSupport.mediaStore();
		final SendHistoryActivity history = Robolectric.buildActivity(SendHistoryActivity.class).setup().get();
		// The capture menu needs the history to have loaded the baby first.
		TestSupport.waitFor(() -> BabyApp.getBabyInfo_ID() == babyId);
		shadowOf(history).clickMenuItem(R.id.new_capture);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.takepicture).performClick();
		Intent camera = shadowOf(history).getNextStartedActivity();
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 64×48 JPEG to the camera's output path, as a camera app would before returning.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(history).receiveResult(camera, Activity.RESULT_OK, null);
		NewPicturesActivity pictures = TestSupport.next(history, NewPicturesActivity.class);
		((EditText) pictures.findViewById(R.id.new_pictures_text)).setText("第一张");
		shadowOf(pictures).clickMenuItem(R.id.commit_baby_info);
		assertTrue(pictures.isFinishing());

		// Stopped before the service runs, so the upload fails.
		TestSupport.server().stop();
		runService(pictures);
		// State 3 is where the failed send settles, with the resend button shown.
		TestSupport.waitFor(() -> row(history) != null && row(history).getSendingState() == 3);
		View resend = TestSupport.historyAdapter(history).getView(1, null, TestSupport.historyList(history))
				.findViewById(R.id.resend_pictures);
		assertEquals(View.VISIBLE, resend.getVisibility());
		// The failed thread stays in the service's sending list.
		assertEquals(1, NewPicturesService.getSending().size());

		TestSupport.server().start();
		resend.performClick();
		// Resend starts the service again, this time from the history.
		runService(history);
		// State 2 follows a successful send, and the sending list is then emptied.
		TestSupport.waitFor(() -> row(history).getSendingState() == 2);
		assertEquals(0, NewPicturesService.getSending().size());
		@SuppressWarnings("unchecked")
		List<ThreadInfoDetail> sent = (List<ThreadInfoDetail>) TestSupport.call(
				h -> Business.Instance().GetThreadListAsyn(babyId, 10, -1, h));
		assertEquals(1, sent.size());
		// The local row now carries the thread id the server assigned.
		assertEquals(sent.get(0).getThreadId(), row(history).getThreadId());
		assertEquals("第一张", sent.get(0).getTitle());
		assertTrue(sent.get(0).getThumbs().get(0).startsWith("http://127.0.0.1:"));
	}
}
