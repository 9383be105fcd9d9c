/*
 * Lists the names from a string array resource and lets the user single-select one, returning it
 * under "animal". Each AnimalInfo pairs a name with a selection flag, and listData is shared by
 * the row click listener, the adapter and the commit handler. A click clears every flag, sets the
 * tapped row's flag and calls notifyDataSetChanged, so getView redraws every check mark. On
 * commit, the first flagged name, or null if none was tapped, is put in the result intent before
 * the screen finishes.
 */
package cn.lorreno.babypic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EditYearOfAnimalActivity extends Activity {

	private List<AnimalInfo> listData;
	private ListView mListView;
	private AnimalAdapter animalAdapter;
	private String[] animalArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_yearofanimal);
		
		// 显示actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView = (ListView)findViewById(R.id.animal_list);
		// The adapter reads listData through the outer field each time it is asked, so creating it
		// before the list is filled is harmless; getCount returns 0 while the field is still null.
		animalAdapter = new AnimalAdapter(this);
		animalArray = getResources().getStringArray(R.array.animal_list);
		listData = new ArrayList<AnimalInfo>();
		for (int i = 0; i < animalArray.length; i++) {
			AnimalInfo animalInfo = new AnimalInfo();
			animalInfo.setAnimalName(animalArray[i]);
			listData.add(animalInfo);
		}
		mListView.setAdapter(animalAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clearing every flag first keeps at most one entry selected, so the commit loop's
				// first match is the only one.
				for(AnimalInfo animalInfo : listData) {
					animalInfo.setSelected(false);
				}
				listData.get(position).setSelected(true);
				animalAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * A row's display name plus the selection flag that getView turns into the check image's
	 * visibility.
	 */
	class AnimalInfo {
		private String animalName;
		
		private boolean isSelected;

		public String getAnimalName() {
			return animalName;
		}

		public void setAnimalName(String animalName) {
			this.animalName = animalName;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		
		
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
        	// 提交所选的属相信息 并finish
        	String animal = null;
        	// Stops at the first selected entry; if no row was tapped, animal stays null and null
        	// is returned.
        	for(AnimalInfo animalInfo : listData) {
        		if (animalInfo.isSelected) {
        			animal = animalInfo.getAnimalName();
        			break;
        		}
        	}
        	Intent intent = new Intent();
        	intent.putExtra("animal", animal);
        	setResult(Activity.RESULT_OK, intent);
        	finish();
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private class AnimalAdapter extends BaseAdapter {

		Context mContext;
		LayoutInflater mLayoutInflater;
		
		public AnimalAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			
			return listData == null ? 0 : listData.size();
		}

		@Override
		public AnimalInfo getItem(int position) {
			
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// Every row reports id 0; the click listener and the commit handler identify rows only
			// by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled row already carries its ViewHolder in its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.animal_item, null);
				viewHolder.animalName = (TextView)convertView.findViewById(R.id.animal_name);
				viewHolder.isSelected = (ImageView)convertView.findViewById(R.id.animal_selected);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.animalName.setText(getItem(position).animalName);
			// Both branches set visibility because a recycled view may still show the previous
			// row's mark; with 12 rows and one selected, scrolled rows must be explicitly reset to
			// GONE.
			if (getItem(position).isSelected) {
				viewHolder.isSelected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.isSelected.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's two child views so getView does not look them up again on every bind.
	 */
	class ViewHolder {
		TextView animalName;
		ImageView isSelected;
	}

}
