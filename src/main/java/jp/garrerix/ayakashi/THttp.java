// Skeleton until issue 11 ("THttp, THttp2 and the download server stand-in; the store and legacy authentication") lands.
package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

class THttp {
	THttp(Avg avg, FrameLayout frameLayout) {}
	void destroy() {}
	boolean tick(int phase) { return false; }
	void cancel(boolean flag) {}
	int getErrorStatus() { return 0; }
	boolean isBusy() { return false; }
	void clearErrorStatus() {}
	void executeCgi3(String name, String query, boolean flag) {}
}
