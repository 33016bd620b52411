// Skeleton until issue 5 ("TMessageBeta: message windows, and the story jobs that run through them") lands.
package jp.garrerix.ayakashi;

import android.graphics.Canvas;
import android.util.Pair;
import android.widget.FrameLayout;

class TMessageBeta {
	TMessageBeta(Avg avg) {}
	void setParentView(FrameLayout frameLayout) {}
	void tick() {}
	void initialize() {}
	boolean isShow() { return false; }
	void setUserHide(boolean hide) {}
	void clearFace() {}
	void hideWindowAll(int time) {}
	Pair<String, String> getSaveData() { return new Pair<>("", ""); }
	void setSaveData(String data) {}
	void setFace(String file, int x, int y) {}
	boolean isWait() { return false; }
	void setXY(int x, int y) {}
	int getCurrentWindowId() { return 0; }
	void renderMessageView(Canvas canvas) {}
	boolean isBusy() { return false; }
	void flash() {}
	void clearWait() {}
	void setWait() {}
	void createWindow(int a, int b) {}
	boolean showWindow(int no, int time) { return false; }
	void showWindow(int time) {}
	boolean hideWindow(int no, int time) { return false; }
	void setText(int no, String text, boolean flag) {}
	void setText(String text, boolean wait) {}
	void addText(String text, boolean wait) {}
	void cr(int no) {}
	void locatex(int no, int x) {}
	void locatey(int no, int y) {}
	void locate(int no, int x, int y) {}
	void clearHistory() {}
	void setTextSize(int size) {}
}
