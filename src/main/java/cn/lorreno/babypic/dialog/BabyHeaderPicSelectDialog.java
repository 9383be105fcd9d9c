package cn.lorreno.babypic.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether a picture comes from the gallery or the camera. The caller subclasses it and
 * starts the matching activity in fromPhoneListClick() or fromPhoneCameraClick().
 */
public abstract class BabyHeaderPicSelectDialog extends DialogFragment {

	private String mTitle;

	public BabyHeaderPicSelectDialog(String title) {
		mTitle = title;
	}

	/** 从相册选择 */
	public abstract void fromPhoneListClick();

	/** 拍照 */
	public abstract void fromPhoneCameraClick();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle);
		// setItems dismisses the dialog after the click.
		builder.setItems(new String[] { "从相册选择", "拍照" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					fromPhoneListClick();
				} else {
					fromPhoneCameraClick();
				}
			}
		});
		return builder.create();
	}

}
