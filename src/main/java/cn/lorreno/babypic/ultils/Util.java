/*
 * Static helpers used across screens: a cache folder path, proportional bitmap scaling, and a long
 * toast showing a BusinessException's message.
 */
package cn.lorreno.babypic.ultils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import cn.lorreno.babypic.civil.BusinessException;

import java.io.File;

public class Util {
	/** A writable cache folder, ending with a separator so a file name can be appended. */
	public static String getCachePath(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir gives null when external storage is unavailable, and the app's
		// internal cache is used then.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, float scale) {
		// Each side is rounded on its own, so a scale of 0.5 on a 301×200 bitmap gives 151×100,
		// because 150.5 rounds up.
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	public static void showErrorToast(Context context, BusinessException exp) {
		Toast.makeText(context, exp.getMessage(), Toast.LENGTH_LONG).show();
	}
}
