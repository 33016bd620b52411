// Skeleton until issue 11 ("THttp, THttp2 and the download server stand-in; the store and legacy authentication") lands.
package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

class THttp2 {
	THttp2(Avg avg, FrameLayout frameLayout) {}
	void destroy() {}
	boolean tick() { return false; }
	void execute(String localName, String label) {}
	boolean isBusy() { return false; }
	int getErrorStatus() { return 0; }
	void clearErrorStatus() {}
	void cancel() {}
}
