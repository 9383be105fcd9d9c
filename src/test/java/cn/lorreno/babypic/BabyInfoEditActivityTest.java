/*
 * Drives baby profile editing end to end against the StubServer. A user with no baby is sent from
 * the history screen to the edit screen. Each field is chosen on its own child screen, and the
 * head picture comes from a camera shot that is cropped. After saving, the test reads the server
 * back and edits the same baby again. Further tests cover a commit the server refuses, backing out
 * with no baby, and a history background that is picked and remembered.
 */
package cn.lorreno.babypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.data.BabyInfo;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.PreferencesHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BabyInfoEditActivityTest {
	/** Opens a row's screen, lets it choose, commits it and hands its result back. */
	private static <T extends Activity> void choose(Activity edit, int row, Class<T> screen, Consumer<T> choice) {
		edit.findViewById(row).performClick();
		// Peeked rather than taken, so the intent stays queued for TestSupport.next. It is also
		// kept as the request the child's result answers.
		Intent request = shadowOf(edit).peekNextStartedActivity();
		T child = TestSupport.next(edit, screen);
		choice.accept(child);
		shadowOf(child).clickMenuItem(R.id.commit_baby_info);
		// Hands the child's result code and intent to the edit screen as the answer to that
		// request, as a finishing child would.
		shadowOf(edit).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void name(Activity edit, int row, final String name) {
		choose(edit, row, EditNameActivity.class, s -> ((EditText) s.findViewById(R.id.edit_name)).setText(name));
	}

	/** Picks the dialog's item (0 gallery, 1 camera) and returns the intent it started. */
	private static Intent pickPicture(Activity activity, int item) {
		// Runs any pending fragment transaction so the picker dialog exists before
		// getLatestAlertDialog looks it up.
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void commit(BabyInfoEditActivity edit) {
		shadowOf(edit).clickMenuItem(R.id.commit_baby_info);
		// Saving waits for the server's answer. The screen finishes only after a successful save.
		TestSupport.waitFor(() -> edit.isFinishing());
	}

	private static SendHistoryActivity history(String phone) {
		// Each test logs in with its own phone number, so the babies and threads on the server
		// stay apart.
		TestSupport.login(phone);
		return Robolectric.buildActivity(SendHistoryActivity.class).setup().get();
	}

	@Test
	public void createThenEditTheBabyFromTheHistory() throws Exception {
		SendHistoryActivity history = history("13700000001");
		// A history with no baby opens the edit screen by itself once the baby list has answered.
		TestSupport.waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
		BabyInfoEditActivity edit = TestSupport.next(history, BabyInfoEditActivity.class);
		name(edit, R.id.name, "王小明");
		name(edit, R.id.nickname, "明明");
		choose(edit, R.id.gender, EditGenderActivity.class, s -> s.findViewById(R.id.boy_layout).performClick());
		// List position 4 is what the server stores as yearOfAnimal, as the assertion below
		// expects.
		choose(edit, R.id.yearofanimal, EditYearOfAnimalActivity.class,
				s -> ((ListView) s.findViewById(R.id.animal_list)).performItemClick(null, 4, 0));
		// DatePicker months start at 0, so month 0 is January, giving 2024-01-31.
		choose(edit, R.id.birthday, DatePickerActivity.class,
				s -> ((DatePicker) s.findViewById(R.id.date_picker)).updateDate(2024, 0, 31));

		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		edit.findViewById(R.id.user_pic).performClick();
		// Registered before the camera pick, since a camera request needs the media store.
		TestSupport.mediaStore();
		Intent camera = pickPicture(edit, 1);
		// The camera answers with no data, as it writes to its output, and the screen follows with
		// a crop request.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop returns a 300-pixel red square in "data". The server keeps it as a
		// 128-pixel-wide head, checked below.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		commit(edit);

		@SuppressWarnings("unchecked")
		List<BabyInfo> babies = (List<BabyInfo>) TestSupport.call(h -> Business.Instance().GetBabyListAsyn(h));
		assertEquals(1, babies.size());
		BabyInfo baby = babies.get(0);
		assertEquals("王小明 明明 1 4 2024-01-31", baby.getName() + " " + baby.getNickname() + " "
				+ baby.getGender() + " " + baby.getYearOfAnimal() + " " + baby.getBirthday());
		try (InputStream in = new URL(baby.getHeadUrl()).openStream()) {
			Bitmap head = BitmapFactory.decodeStream(in);
			assertEquals(128, head.getWidth());
			// The centre pixel of the 128-pixel head is checked with margins rather than exact
			// values.
			int pixel = head.getPixel(64, 64);
			assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
		}

		// Position 0 of the history adapter is the baby row, and it refreshes to show the new
		// nickname.
		TestSupport.waitFor(() -> "明明".equals(((TextView) TestSupport.historyAdapter(history)
				.getView(0, null, TestSupport.historyList(history)).findViewById(R.id.baby_name)).getText().toString()));

		// Built without an intent, the edit screen loads the stored baby, so its name field is
		// already filled.
		BabyInfoEditActivity again = Robolectric.buildActivity(BabyInfoEditActivity.class).setup().get();
		assertEquals("王小明", ((TextView) again.findViewById(R.id.baby_info_name)).getText().toString());
		name(again, R.id.nickname, "小明");
		commit(again);
		babies = (List<BabyInfo>) TestSupport.call(h -> Business.Instance().GetBabyListAsyn(h));
		assertEquals(1, babies.size());
		// The same id shows that a second commit updates the baby instead of adding another one.
		assertEquals(baby.getBabyId(), babies.get(0).getBabyId());
		// Only the nickname changed; the birthday saved before is kept.
		assertEquals("小明 2024-01-31", babies.get(0).getNickname() + " " + babies.get(0).getBirthday());
		BabyApp.loadBabyInfos();	// the next start of the app reads the edited baby
		assertEquals("小明", BabyApp.getBabyInfo_Nickname());
	}

	@Test
	public void editWithNoStoredBabyShowsTheServersRefusal() {
		TestSupport.login("13700000004");
		BabyInfoEditActivity edit = Robolectric.buildActivity(BabyInfoEditActivity.class).setup().get();
		// The failed load is reported at once during setup.
		assertEquals("获取信息失败", ShadowToast.getTextOfLatestToast());
		shadowOf(edit).clickMenuItem(R.id.commit_baby_info);
		// The server's refusal is shown as a toast, and the screen stays open so the user can
		// retry.
		TestSupport.waitFor(() -> "宝宝不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
	}

	@Test
	public void backWithNoBabyAsksThenQuitsTheApp() {
		SendHistoryActivity history = history("13700000002");
		TestSupport.waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
		// Kept so the edit screen's result can be routed back to the history below.
		Intent create = shadowOf(history).peekNextStartedActivity();
		BabyInfoEditActivity edit = TestSupport.next(history, BabyInfoEditActivity.class);
		edit.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> edit.isFinishing());
		// The positive answer gives the edit screen a result code, and on receiving it the history
		// finishes too, which ends the app.
		shadowOf(history).receiveResult(create, shadowOf(edit).getResultCode(), null);
		assertTrue(history.isFinishing());
	}

	@Test
	public void chosenBackgroundIsSavedAndShown() {
		SendHistoryActivity history = history("13700000003");
		// The background image lives in the baby row at position 0.
		ImageView background = (ImageView) TestSupport.historyAdapter(history)
				.getView(0, null, TestSupport.historyList(history)).findViewById(R.id.background);
		background.performClick();
		// Item 0 of the picker is the gallery, which uses ACTION_PICK.
		Intent gallery = pickPicture(history, 0);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(history).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(history).getNextStartedActivity();
		// The crop is told to write to this URI, and after a successful crop the same string is
		// stored under BG_SAVED.
		String output = crop.getParcelableExtra("output").toString();
		shadowOf(history).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(output, PreferencesHelper.getString(history, "BG_SAVED"));
		background = (ImageView) TestSupport.historyAdapter(history)
				.getView(0, null, TestSupport.historyList(history)).findViewById(R.id.background);
		// The image shown is loaded from the saved output followed by an underscore and a suffix.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(background).startsWith(output + "_"));
	}
}
