package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;

/**
 * Static screen helpers: device checks, the platform font and bitmap scaling.
 */
class TCanvas {
	private static final String FontFamily = "sans-serif";

	/**
	 * True on Amazon's devices, which keep their status bar, so the window is not made full
	 * screen there.
	 */
	static boolean adjustKindle() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static String getFontFamily() {
		return FontFamily;
	}

	static int getFontStyle() {
		return Typeface.NORMAL;
	}

	/**
	 * Screens whose shortest side is 600 dp or more count as tablets.
	 */
	static boolean isTablet(int smallestScreenWidthDp) {
		return smallestScreenWidthDp >= 600;
	}

	static float getPixelDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns the bitmap scaled by the given factor, or null for a null bitmap.
	 */
	static Bitmap scalingBitmap(Bitmap bitmap, float scale) {
		if (bitmap == null) return null;
		// Each side rounds to the nearest pixel and never drops below 1, since createScaledBitmap
		// rejects a zero size: 100 x 3 at 0.25 gives 25 x 1.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		// At the same size the very bitmap passed in comes back, not a new one, so the caller must
		// not recycle one while still using the other.
		if (w == bitmap.getWidth() && h == bitmap.getHeight()) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
