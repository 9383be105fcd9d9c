package cn.lorreno.babypic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.PreferencesHelper;

/**
 * Shown once on the first launch. The start button sets the whatsnew flag and goes on as
 * Appstart does for later launches.
 */
public class Whatsnew extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatsnew);

		findViewById(R.id.whatsnew_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferencesHelper.set(Whatsnew.this, Appstart.whatsnew, true);
				Intent intent;
				if (!BabyApp.getAutologinStatus()) {
					intent = new Intent(Whatsnew.this, LoginActivity.class);
				} else {
					intent = new Intent(Whatsnew.this, SendHistoryActivity.class);
				}
				startActivity(intent);
				finish();
			}
		});
	}

}
