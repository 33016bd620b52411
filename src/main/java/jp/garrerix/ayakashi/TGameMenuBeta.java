// Skeleton until issue 8 ("TGameMenuBeta: the in-game menu, skip/auto/hide, and the scenario chart") lands.
package jp.garrerix.ayakashi;

class TGameMenuBeta {
	TGameMenuBeta(Avg avg) {}
	boolean canShow() { return false; }
	void show() {}
	boolean isShow() { return false; }
	void hide() {}
	boolean isBusy() { return false; }
	void onResume() {}
}
