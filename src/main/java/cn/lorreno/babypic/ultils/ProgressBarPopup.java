/*
 * Wraps a ProgressDialog tied to one Activity that the user cannot cancel; show() displays it, and
 * dismiss() closes it only while it is showing, so an extra dismiss does nothing.
 */
package cn.lorreno.babypic.ultils;

import android.app.Activity;
import android.app.ProgressDialog;

/** A modal busy indicator shown while a request runs. */
public class ProgressBarPopup {
	private ProgressDialog mDialog;

	public ProgressBarPopup(Activity activity) {
		mDialog = new ProgressDialog(activity);
		mDialog.setMessage("请稍候…");
		mDialog.setCancelable(false);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
