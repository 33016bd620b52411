// Skeleton until issue 6 ("TSaveLoad: save slots, load, autosave and Continue") lands.
package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

class TSaveLoad {
	TSaveLoad(Avg avg, TScreenStatus tScreenStatus, FrameLayout frameLayout) {}
	void tick() {}
	boolean getVisible() { return false; }
	void hide() {}
	void showLoad(int phase) {}
	void showSave(int phase) {}
	void save(int slot) {}
}
