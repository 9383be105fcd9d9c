package cn.lorreno.babypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.data.BabyInfo;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.civil.data.UserInfo;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.BaseHandler;
import cn.lorreno.babypic.ultils.PreferencesHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import server.StubServer;

/** Shared steps of the job tests: the server stand-in, waiting for answers, a logged-in user. */
public class TestSupport {
	private static StubServer server;

	/** The server stand-in, on the port of the app's server_url setting; one for the whole run. */
	public static synchronized StubServer server() {
		if (server == null) {
			String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
			server = new StubServer(Uri.parse(url).getPort());
			server.start();
		}
		return server;
	}

	/** Runs the main looper until the condition holds (Business answers from its own threads). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** One Business call made synchronous; fails unless it succeeds. */
	public static Object call(Consumer<Handler> request) {
		final Object[] answer = new Object[2];
		request.accept(new BaseHandler() {
			@Override
			public void handleBusiness(Message msg) {
				answer[0] = msg.what;
				answer[1] = msg.obj;
			}
		});
		waitFor(() -> answer[0] != null);
		assertEquals(answer[1] + "", 1, answer[0]);
		return answer[1];
	}

	/** Logs a new user in through Business and stores the pair as LoginActivity does. */
	public static void login(final String phone) {
		server();
		call(h -> Business.Instance().SendIdentifyingCodeAsyn(phone, h));
		UserInfo user = (UserInfo) call(
				h -> Business.Instance().PhoneNumberLoginAsyn(phone, server.lastCode(phone), h));
		PreferencesHelper.set(RuntimeEnvironment.getApplication(), BabyApp.getLoginName(), user.getLoginName());
		PreferencesHelper.set(RuntimeEnvironment.getApplication(), BabyApp.getLoginToken(), user.getLoginToken());
		Business.Instance().SetLoginNameAndToken(user.getLoginName(), user.getLoginToken());
	}

	/** A new user with one baby on the server; returns its id. */
	public static long baby(String phone) {
		login(phone);
		final BabyInfo baby = new BabyInfo();
		baby.setNickname("豆豆");
		baby.setBirthday("2024-01-01");
		return ((BabyInfo) call(h -> Business.Instance().CreateBabyAsyn(baby, h))).getBabyId();
	}

	/** A picture thread on the server, sent that many seconds ago. */
	public static ThreadInfoDetail thread(long babyId, long secondsAgo, String... thumbs) {
		final ThreadInfoDetail info = new ThreadInfoDetail();
		info.setBabyId(babyId);
		info.setTime(System.currentTimeMillis() / 1000 - secondsAgo);
		info.setTitle("t" + secondsAgo);
		info.setThumbs(Arrays.asList(thumbs));
		return (ThreadInfoDetail) call(h -> Business.Instance().SendThreadAsyn(info, h));
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static ListView historyList(SendHistoryActivity history) {
		return ((PullToRefreshListView) history.findViewById(R.id.refresh_layout)).getRefreshableView();
	}

	/** The history's own adapter (the pull-to-refresh list wraps it with its loading rows). */
	public static SendHistoryActivity.HistoryAdapter historyAdapter(SendHistoryActivity history) {
		ListAdapter adapter = historyList(history).getAdapter();
		return (SendHistoryActivity.HistoryAdapter) ((adapter instanceof HeaderViewListAdapter)
				? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	/**
	 * The device's media store, as far as a camera request needs it: at targetSdkVersion 19 the
	 * framework scans the file:// EXTRA_OUTPUT into a content:// URI before the camera starts.
	 */
	public static void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(path)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
