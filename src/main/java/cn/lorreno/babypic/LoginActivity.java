/*
 * Logs a user in by phone number and a code sent to that phone. The code button starts a countdown
 * and asks Business to send the code; the login button shows a progress popup and calls Business
 * to log in. The countdown is a chain of messages to mHandler: START disables the button and
 * queues KEEP, and each KEEP queues the next one a second later until END re-enables the button.
 * On success the name and token go to preferences and to Business, auto-login is turned on,
 * SendHistoryActivity opens and this screen finishes.
 */
package cn.lorreno.babypic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.BusinessException;
import cn.lorreno.babypic.civil.data.UserInfo;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.BaseHandler;
import cn.lorreno.babypic.ultils.PreferencesHelper;
import cn.lorreno.babypic.ultils.ProgressBarPopup;
import cn.lorreno.babypic.ultils.Util;

public class LoginActivity extends Activity implements View.OnClickListener {
	
	private Button indentifyingButton;
	private Button loginButton;
	private ImageButton loginClearButton;
	
	private EditText phonenumber;
	private EditText identifyingCode;

	// ----------------验证码倒计时
	final static private int INDENTIFYING_TIMER_START = 0;
	/**
	 * START, KEEP and END are the message codes mHandler switches on to run the countdown.
	 */
	final static private int INDENTIFYING_TIMER_KEEP = 1;
	final static private int INDENTIFYING_TIMER_END = 2;
	/**
	 * Milliseconds between countdown ticks.
	 */
	final static private int INDENTIFYING_TIMER_DELAY = 1000;
	/**
	 * Countdown length in seconds and the first number shown on the button.
	 */
	final static private int indentifyingButtonTimeout = 60;

	// ----------------进度条对话框
	
	private ProgressBarPopup progressDialog;
	
	/**
	 * Created as a field while the activity is built, so it handles messages on the UI thread and
	 * may update the button directly.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INDENTIFYING_TIMER_START:
				indentifyingButton.setClickable(false);
				String displayString = LoginActivity.this.getString(R.string.login_register_get_identifyingCode) 
										+ "(" + indentifyingButtonTimeout + ")";
				indentifyingButton.setText(displayString);
				// Trace: START shows "(60)" and queues KEEP with 59 one second later; each KEEP
				// shows its number and queues one less, and KEEP with 0 shows "(0)" and sends END,
				// about 60 seconds after START.
				keepIndentifyingTimer(indentifyingButtonTimeout - 1);
				break;

			case INDENTIFYING_TIMER_KEEP:
				int left = msg.arg1;
				displayString = LoginActivity.this.getString(R.string.login_register_get_identifyingCode) 
								+ "(" + left + ")";
				indentifyingButton.setText(displayString);
				// Any value outside 1 to 59 ends the chain instead of queueing another tick, so
				// the countdown cannot run below zero.
				if (left > 0 && left < indentifyingButtonTimeout) {
					keepIndentifyingTimer(left - 1);
				} else {
					stopIndentifyingTimer();
				}
				break;

			case INDENTIFYING_TIMER_END:
				indentifyingButton.setClickable(true);
				indentifyingButton.setText(LoginActivity.this.getString(R.string.login_register_get_identifyingCode));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		indentifyingButton = (Button) findViewById(R.id.IndentifyingButton);
		loginButton = (Button) findViewById(R.id.LoginButton);

		phonenumber = (EditText) findViewById(R.id.phonenumber);
		identifyingCode = (EditText) findViewById(R.id.IdentifyingCode);
		loginClearButton = (ImageButton)findViewById(R.id.register_identifyingcode_btn);

		indentifyingButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		loginClearButton.setOnClickListener(this);
		phonenumber.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty phone field hides the clear button and makes it unclickable, and any
				// text shows it again.
				if (s.length() == 0) {
					loginClearButton.setVisibility(View.INVISIBLE);
					loginClearButton.setClickable(false);
				} else {
					loginClearButton.setVisibility(View.VISIBLE);
					loginClearButton.setClickable(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}});
		
		progressDialog = new ProgressBarPopup(this);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the countdown's pending messages, so nothing touches this screen after it is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void startIndentifyingTimer() {
		Message m = new Message();
		m.what = INDENTIFYING_TIMER_START;
		mHandler.sendMessage(m);
	}

	/**
	 * Each tick is a new delayed message carrying the seconds left in arg1.
	 */
	public void keepIndentifyingTimer(int left) {
		Message m = new Message();
		m.what = INDENTIFYING_TIMER_KEEP;
		m.arg1 = left;
		mHandler.sendMessageDelayed(m, INDENTIFYING_TIMER_DELAY);
	}

	public void stopIndentifyingTimer() {
		Message m = new Message();
		m.what = INDENTIFYING_TIMER_END;
		mHandler.sendMessage(m);
	}

	public void getdentifyingCode(String phonenbumber) {
		// The countdown starts before the request is sent and runs its full length whether sending
		// succeeds or fails.
		startIndentifyingTimer();
		Business.Instance().SendIdentifyingCodeAsyn(phonenbumber,new BaseHandler() {

					@Override
					public void handleBusiness(Message m) {
						// As handled here, what == 1 means the code was sent; any other value
						// carries a BusinessException in obj for the error toast.
						if (m.what == 1) {
							Toast.makeText(LoginActivity.this,
									R.string.login_register_code_send,
									Toast.LENGTH_LONG).show();
						} else {
							BusinessException exp = (BusinessException) m.obj;
							Util.showErrorToast(LoginActivity.this.getApplicationContext(), exp);
						}
					}
				});
	}
	
	public void Login(String phonenumber, String identifyingcode) {
		progressDialog.show();
		Business.Instance().PhoneNumberLoginAsyn(phonenumber, identifyingcode, new BaseHandler() {

			@Override
			public void handleBusiness(Message m) {
				// Dismissed before branching so the popup closes on both success and failure.
				progressDialog.dismiss();
				if (m.what == 1) {

					UserInfo mUserInfo = (UserInfo) m.obj;

					String name = mUserInfo.getLoginName();
					String token = mUserInfo.getLoginToken();

					// 保存使用者信息
					PreferencesHelper.set(LoginActivity.this, 
										  BabyApp.getLoginName(), 
										  name);
					PreferencesHelper.set(LoginActivity.this, 
										  BabyApp.getLoginToken(), 
										  token);

					// 保存状态
					BabyApp.setAutologinStatus(true);

					// 保存到永久变量
					Business.Instance().SetLoginNameAndToken(name, token);

					Intent loginIntent = new Intent(LoginActivity.this, SendHistoryActivity.class);
					startActivity(loginIntent);
					
					// Finishing removes this screen from the back stack, so Back from the history
					// screen does not return to login.
					LoginActivity.this.finish();
					
				} else {
					Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_identifyingcode_btn:
			// Clearing the text fires the TextWatcher above, which hides the clear button again.
			phonenumber.setText("");
			break;
		case R.id.IndentifyingButton:
			getdentifyingCode(phonenumber.getText().toString());
			break;
		case R.id.LoginButton:
			Login(phonenumber.getText().toString(), identifyingCode.getText().toString());
			break;
		}
	}
}
