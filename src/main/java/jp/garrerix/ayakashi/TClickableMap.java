package jp.garrerix.ayakashi;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * ClickableMap : a picture whose regions are the choices. The bitmap of "#cmap bitmap" is not
 * drawn; it lies over the canvas from its top left and region n is painted in red n. A tap on a
 * pixel with any alpha picks its region, which goes to local flag 0 as TGeneralMap.end does;
 * fully transparent pixels pick nothing.
 */
class TClickableMap {
	private Avg avg;
	private Bitmap bitmap;

	TClickableMap(Avg avg) {
		this.avg = avg;
	}

	void setBitmap(String file) {
		bitmap = avg.tStorageBeta.loadImage(file);
	}

	void start() {
		avg.setPhase(TStatus.PClickableMapTick);
		avg.setSkipFlag(false);
		avg.setAutoFlag(false);
	}

	void tick(TKey key) {
		// Only a finished tap counts; downs and drags are left for it.
		if (key.getStatus() != TKey.StatusTapUp) return;
		TPoint p = key.getDownPoint();
		// The tap is used up even when it misses every region.
		key.clear();
		key.clearKeyCode();
		// The tap point is taken as a bitmap pixel counted from the canvas top left; a point
		// outside the bitmap picks nothing.
		if (bitmap == null || p == null || p.x < 0 || p.y < 0 || p.x >= bitmap.getWidth() || p.y >= bitmap.getHeight()) return;
		int pix = bitmap.getPixel(p.x, p.y);
		if (Color.alpha(pix) == 0) return;
		// Dropped after one pick, so a second tap before the next setBitmap finds no map and is
		// ignored.
		bitmap = null;
		avg.localdata.flags.setLocalFlag(0, Color.red(pix));
		avg.setInitScriptTick();
	}
}
