package cn.lorreno.babypic.sendhistory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Shows up to three of a thread's pictures in a row. The ImageViews are created on demand and
 * reused when the row is bound again.
 */
public class SendHistoryPicturesLayout extends LinearLayout {
	private static final int MAX_SHOWN = 3;

	public SendHistoryPicturesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Returns the number of pictures, shown or not (0 for null).
	 */
	public int setContent(List<String> pictures) {
		int count = (pictures == null) ? 0 : pictures.size();
		int shown = Math.min(count, MAX_SHOWN);
		float density = getResources().getDisplayMetrics().density;
		while (getChildCount() < shown) {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			int size = (int) (80 * density);
			int margin = (int) (2 * density);
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			addView(imageView, lp);
		}
		for (int i = 0; i < getChildCount(); i++) {
			ImageView imageView = (ImageView) getChildAt(i);
			if (i < shown) {
				imageView.setVisibility(VISIBLE);
				ImageLoader.getInstance().displayImage(pictures.get(i), imageView);
			} else {
				imageView.setVisibility(GONE);
			}
		}
		return count;
	}
}
