/*
 * Lets the user pick one of two gender rows and returns the choice to the calling screen. Tapping
 * a row hides both check images and then shows the one for the tapped row. The visibility of those
 * images is the only record of the selection. The commit menu item turns the visible image into a
 * string resource and returns it under "sex", while the home button finishes without setting a
 * result.
 */
package cn.lorreno.babypic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class EditGenderActivity extends Activity implements View.OnClickListener {

	private View boyLayout;
	private View girlLayout;
	
	/**
	 * Which of these two images is VISIBLE is the whole selection state; onClick writes it and the
	 * commit handler reads it.
	 */
	private ImageView boySelectedImg;
	private ImageView girlSelectedImg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_gender);
		
		// 显示actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		boyLayout = findViewById(R.id.boy_layout);
		girlLayout = findViewById(R.id.girl_layout);
		boySelectedImg = (ImageView)findViewById(R.id.boy_selected_img);
		girlSelectedImg = (ImageView)findViewById(R.id.girl_selected_img);
		
		boyLayout.setOnClickListener(this);
		girlLayout.setOnClickListener(this);
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.baby_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;
        case R.id.commit_baby_info:
        	// 提交所选性别信息 并finish
        	String sex = null;
        	Intent intent = new Intent();
        	// If neither image is visible, sex stays null and null is returned under "sex"; the
        	// girl check runs second, so it would win if both were shown.
        	if (boySelectedImg.getVisibility() == View.VISIBLE) {
        		sex = getResources().getString(R.string.update_baby_gender_male);
        	}
        	if (girlSelectedImg.getVisibility() == View.VISIBLE) {
        		sex = getResources().getString(R.string.update_baby_gender_female);
        	}
        	intent.putExtra("sex", sex);
        	setResult(Activity.RESULT_OK, intent);
        	finish();
        	break;
        }
        return super.onOptionsItemSelected(item);
    }



	@Override
	public void onClick(View v) {
		boySelectedImg.setVisibility(View.GONE);
		girlSelectedImg.setVisibility(View.GONE);
		// Both marks were hidden just above, so the VISIBLE branches below are never taken:
		// tapping a row always selects it, and tapping the selected row again keeps it selected.
		switch (v.getId()) {
		case R.id.boy_layout:
			if (boySelectedImg.getVisibility() == View.VISIBLE) {
				boySelectedImg.setVisibility(View.GONE);
			} else {
				boySelectedImg.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.girl_layout:
			if (girlSelectedImg.getVisibility() == View.VISIBLE) {
				girlSelectedImg.setVisibility(View.GONE);
			} else {
				girlSelectedImg.setVisibility(View.VISIBLE);
			}
			break;
		}
		
	}

	

}
