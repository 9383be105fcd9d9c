/*
 * Stand-in for the ad SDK that the splash starts (the real one can't be had here): shows no ad.
 */
package hpu.bhlu.njqut;

import android.content.Context;

public class qgrd {
	public static void init(Context context) {
	}
}
