// Skeleton until issue 4 ("TImageDelta: image layers, animation and their save form") lands.
package jp.garrerix.ayakashi;

import android.graphics.Canvas;

import java.util.List;

class TImageDelta {
	TImageDelta(Avg avg, String key) {}
	String getParam() { return ""; }
	boolean setParam(String param) { return false; }
	boolean tick(long now) { return false; }
	void render(Canvas canvas) {}
	String getDebugString() { return ""; }
	void imageRecycle() {}
	int getLevel() { return 0; }
	void setFilename(String filename) {}
	String getFilename() { return ""; }
	void setXY(int x, int y) {}
	TPoint getXY() { return new TPoint(); }
	void setCenter(int x, int y) {}
	TPoint getCenter() { return new TPoint(); }
	void setScale(float sx, float sy) {}
	TFPoint getScale() { return new TFPoint(1, 1); }
	void setRotate(int rotate) {}
	int getRotate() { return 0; }
	void setOpacity(int opacity) {}
	int getOpacity() { return 255; }
	void setLevel(int level) {}
	int getOrder() { return 0; }
	void setVisible(boolean visible) {}
	void setIsCharacter(boolean character) {}
	boolean isCharacter() { return false; }
	void deleteTrans() {}
	void setMask(String mask) {}
	void setShow(String guide, int count, long now) {}
	void capture() {}
	void setNocamera(boolean flag) {}
	void setNoshift(boolean flag) {}
	void setOwnerId(String id) {}
	void setTopLeft(boolean flag) {}
	void setOpacity(int opacity, int time, int accel, long now, boolean loop) {}
	void setHide() {}
	void setAfterDelete() {}
	void setMove(int x, int y, int time, int accel, long now, boolean loop) {}
	void setMoveOffset(int x, int y, int time, int accel, long now, boolean loop) {}
	void setActionMove(List<String> steps, boolean loop, long now) {}
	void setScale(float sx, float sy, int time, int accel, long now, boolean loop) {}
	void setRotate(int rotate, int time, int accel, long now, boolean loop) {}
	void setMoveLoop(boolean loop) {}
	void setScaleLoop(boolean loop) {}
	void setRotateLoop(boolean loop) {}
	void setOpacityLoop(boolean loop) {}
	void setAnim(String file, int time, String loop) {}
	void stopAnim() {}
	void setShake(int h, int hi, int v, int vi, int count, long now) {}
	void setQuake(int h, int hi, int count, int _count, long now) {}
	void stopShake() {}
	void stopMove(boolean flag) {}
	void stopScale(boolean flag) {}
	void stopRotate(boolean flag) {}
	void stopOpacity(boolean flag) {}
	void stopAnimation(boolean flag) {}
	void setSnow(int count) {}
	boolean isAnimation() { return false; }
	boolean isMove() { return false; }
	boolean isScale() { return false; }
	boolean isRotate() { return false; }
	boolean isOpacity() { return false; }
}
