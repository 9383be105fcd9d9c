package cn.lorreno.babypic.weekly;

import android.os.Bundle;

import cn.lorreno.babypic.sendhistory.PictureDetailActivity;

/**
 * A weekly album is shown and deleted like a picture thread; only the title differs.
 */
public class WeeklyShowActivity extends PictureDetailActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("周刊");
	}
}
