// Skeleton until issue 9 ("TMemoryMode, and the extras: CG gallery, music room, scene replay, staff roll") lands.
package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

class TMemoryMode {
	TMemoryMode(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus, int type) {}
	void show() {}
	boolean tick(TKey key) { return false; }
}
