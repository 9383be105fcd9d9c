/*
 * Walks through SMS-code login on LoginActivity. It checks the clear button, sending a code with
 * the button held in a 60-second countdown, and a wrong code that is refused. The right code, read
 * from the StubServer, then logs in, opens the history and stores the name and token. Last, the
 * countdown runs out and the button comes back.
 */
package cn.lorreno.babypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Test
	public void smsCodeLogsInAndStoresNameAndToken() {
		final StubServer server = TestSupport.server();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText number = (EditText) login.findViewById(R.id.phonenumber);
		View clear = login.findViewById(R.id.register_identifyingcode_btn);
		Button codeButton = (Button) login.findViewById(R.id.IndentifyingButton);

		number.setText("13900000000");
		// The clear button appears as soon as the number field has text, and hides again once it
		// is emptied.
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", number.getText().toString());
		assertEquals(View.INVISIBLE, clear.getVisibility());

		number.setText("13900000001");
		codeButton.performClick();
		TestSupport.waitFor(() -> login.getString(R.string.login_register_code_send).equals(ShadowToast.getTextOfLatestToast()));
		// The countdown starts at 60 and shows in the label while the button cannot be pressed.
		assertEquals("获取验证码(60)", codeButton.getText().toString());
		assertFalse(codeButton.isClickable());

		EditText code = (EditText) login.findViewById(R.id.IdentifyingCode);
		// Picks whichever of two codes differs from the one the server last issued, so this
		// attempt always fails.
		code.setText("000000".equals(server.lastCode("13900000001")) ? "111111" : "000000");
		login.findViewById(R.id.LoginButton).performClick();
		TestSupport.waitFor(() -> login.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the login screen open.
		assertFalse(login.isFinishing());

		code.setText(server.lastCode("13900000001"));
		login.findViewById(R.id.LoginButton).performClick();
		TestSupport.waitFor(() -> login.isFinishing());
		TestSupport.next(login, SendHistoryActivity.class);
		assertEquals("13900000001", PreferencesHelper.getString(login, BabyApp.getLoginName()));
		assertFalse(PreferencesHelper.getString(login, BabyApp.getLoginToken()).isEmpty());
		assertTrue(BabyApp.getAutologinStatus());

		// Running the main looper clock 61 seconds, past the 60-second countdown, restores the
		// button's label and click.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertTrue(codeButton.isClickable());
		assertEquals("获取验证码", codeButton.getText().toString());
	}
}
