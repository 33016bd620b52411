// Skeleton until issue 7 ("TLog and TConfig: the backlog and settings screens") lands.
package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

class TLog {
	TLog(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {}
	boolean tick() { return false; }
	boolean getVisible() { return false; }
	void show() {}
	void hide() {}
	void clear() {}
	void add(String text, String voice) {}
}
