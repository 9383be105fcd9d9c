/*
 * Stand-in for the ad SDK that the splash starts (the real one can't be had here): shows no ad.
 */
package lo.cxq.zakm;

import android.content.Context;

public class a {
	public static void s(Context context) {
	}
}
