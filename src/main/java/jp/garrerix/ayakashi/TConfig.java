// Skeleton until issue 7 ("TLog and TConfig: the backlog and settings screens") lands.
package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

class TConfig {
	TConfig(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {}
	boolean tick() { return false; }
	boolean getVisible() { return false; }
	void show() {}
	void hide() {}
}
