/*
 * Stand-in for the ad SDK that the splash starts (the real one can't be had here): shows no ad.
 */
package lo.cxq.zakm;

public class sqo {
	public static void yg() {
	}
}
