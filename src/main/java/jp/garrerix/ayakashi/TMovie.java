// Skeleton until issue 10 ("TClickableMap and TMovie; the general map and #movie2") lands.
package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

class TMovie {
	TMovie(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {}
	void stop() {}
	void destroy() {}
	boolean tick() { return false; }
	boolean isPlaying() { return false; }
	void play(String file) {}
}
