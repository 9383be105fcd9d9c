/*
 * Shows the splash layout, then one second later opens the what's-new screen while the whatsnew
 * preference is not true. Otherwise it opens the login screen, or the send history when BabyApp
 * reports auto-login. Every branch finishes this activity, so Back never returns to the splash.
 */
package cn.lorreno.babypic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.PreferencesHelper;

import hpu.bhlu.njqut.qgrd;

import lo.cxq.zakm.a;
import lo.cxq.zakm.sqo;

/** 程序入口 */
public class Appstart extends Activity {
	public final static String whatsnew = "whatsnew";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        a.s(this);
        sqo.yg();
		setContentView(R.layout.appstart);
		// Handler() binds to the main thread's looper, so the routing runs on the UI thread after
		// 1000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!PreferencesHelper.getBoolean(Appstart.this, whatsnew)) {
					Intent intent = new Intent(Appstart.this, Whatsnew.class);
					startActivity(intent);
					finish();
				} else {
					if(!BabyApp.getAutologinStatus()){
						Intent intent = new Intent(Appstart.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}else{
						Intent intent = new Intent(Appstart.this, SendHistoryActivity.class);
						startActivity(intent);
						finish();
					}
				}

			}
		}, 1000);
        qgrd.init(this);
	}

}
