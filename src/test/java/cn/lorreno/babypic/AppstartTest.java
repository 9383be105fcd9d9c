/*
 * Checks where Appstart's splash leads. On a first launch it shows Whatsnew once and then login,
 * and a second launch goes straight to login. When a stored name and token are present and a baby
 * is known, auto-login is on and the splash goes to the send history. Clearing the token turns
 * auto-login off again.
 */
package cn.lorreno.babypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.lorreno.babypic.civil.data.BabyInfo;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppstartTest {
	/**
	 * Builds the splash and advances the main looper one second so that its delayed step runs. It
	 * then asserts the splash has finished itself.
	 */
	private static Appstart splash() {
		Appstart appstart = Robolectric.buildActivity(Appstart.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(appstart.isFinishing());
		return appstart;
	}

	@Test
	public void firstLaunchShowsWhatsnewOnceThenLogin() {
		Whatsnew whatsnew = TestSupport.next(splash(), Whatsnew.class);
		// Pressing start finishes Whatsnew and opens login.
		whatsnew.findViewById(R.id.whatsnew_start).performClick();
		assertTrue(whatsnew.isFinishing());
		TestSupport.next(whatsnew, LoginActivity.class);

		// A second splash skips Whatsnew, so it is shown only on the first launch.
		TestSupport.next(splash(), LoginActivity.class);
	}

	@Test
	public void storedNameAndTokenLogInAutomatically() {
		Application app = RuntimeEnvironment.getApplication();
		PreferencesHelper.set(app, Appstart.whatsnew, true);
		PreferencesHelper.set(app, BabyApp.getLoginName(), "13800000000");
		PreferencesHelper.set(app, BabyApp.getLoginToken(), "token");
		BabyInfo baby = new BabyInfo();
		baby.setBabyId(7);
		BabyApp.setBabyInfos(new ArrayList<BabyInfo>(Arrays.asList(baby)));
		app.onCreate();	// the next start of the app reads them
		assertTrue(BabyApp.getAutologinStatus());
		assertEquals(7, BabyApp.getBabyInfo_ID());
		TestSupport.server();
		TestSupport.next(splash(), SendHistoryActivity.class);

		// An empty token alone is enough for auto-login to be off on the next start.
		PreferencesHelper.set(app, BabyApp.getLoginToken(), "");
		app.onCreate();
		assertFalse(BabyApp.getAutologinStatus());
	}
}
