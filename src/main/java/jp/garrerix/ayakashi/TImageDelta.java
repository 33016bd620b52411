package jp.garrerix.ayakashi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One image layer of TCanvasDelta.layerMap. x/y run from the canvas centre to the image centre
 * (with tl: from the canvas top-left to the image top-left); center is the rotation/scale pivot
 * as an offset from there. x, y, scale, rotate and opacity are the base values a save keeps; the
 * timed changes are drawn in between and, with "change", set the base to their target at once.
 */
class TImageDelta {
	private Avg avg;
	private String key;
	private String filename;
	private String mask;
	private Bitmap bitmap;				// 画像(マスク適用済み)
	private int x, y, centerX, centerY, rotate, opacity = 255, level;
	private float scaleX = 1, scaleY = 1;
	private boolean visible, character, nocamera, noshift, topLeft;
	private String ownerId;
	private boolean hide, afterDelete;	// 動き終了後に非表示・削除
	private boolean dirty = true;		// 再描画が必要
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	// 動き(移動・拡大縮小・回転・不透明度)
	private TAction move = new TAction(), scale = new TAction(), rot = new TAction(), alpha = new TAction();
	// 出・消エフェクト(TScript.tTransParams)
	private TScript.TTransParams show;
	private long showStart, showEnd;
	private float showF;
	// シェイク・クエイク
	private TShake tShake = new TShake();
	private TQuake tQuake = new TQuake();
	private int shiftX, shiftY;
	// パラパラアニメ(横に並んだコマ、1コマ=レイヤー画像の幅)
	private Bitmap anim;
	private String animFile, animLoop;
	private int animTime, animFrame;
	private long animStart;
	// スノー(1片ごとに x, y, 速さ)
	private float[][] snow;
	private long snowTime;

	TImageDelta(Avg avg, String key) {
		this.avg = avg;
		this.key = key;
	}

	// 画像を読み込む(ファイル名かマスクが変わった時だけ)
	private void load() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = (filename == null) ? null : avg.tStorageBeta.loadImage(filename);
		Bitmap m = (bitmap == null || mask == null) ? null : avg.tStorageBeta.loadImage(mask);
		if (m != null) {
			// マスク画像のアルファで切り抜く
			Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Paint p = new Paint();
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			new Canvas(b).drawBitmap(m, null, new Rect(0, 0, b.getWidth(), b.getHeight()), p);
			m.recycle();
			bitmap.recycle();
			bitmap = b;
		}
		dirty = true;
	}

	void imageRecycle() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
		stopAnim();
	}

	void setFilename(String name) {
		if (!name.equals(filename)) {
			filename = name;
			load();
		}
	}
	String getFilename() { return filename; }
	void setMask(String name) { mask = name; load(); }
	void setXY(int x, int y) { this.x = x; this.y = y; dirty = true; }
	TPoint getXY() { return new TPoint(x, y); }
	void setCenter(int x, int y) { centerX = x; centerY = y; dirty = true; }
	TPoint getCenter() { return new TPoint(centerX, centerY); }
	void setScale(float sx, float sy) { scaleX = sx; scaleY = sy; dirty = true; }
	TFPoint getScale() { return new TFPoint(scaleX, scaleY); }
	void setRotate(int rotate) { this.rotate = rotate; dirty = true; }
	int getRotate() { return rotate; }
	void setOpacity(int opacity) { this.opacity = opacity; dirty = true; }
	int getOpacity() { return opacity; }
	void setLevel(int level) { this.level = level; dirty = true; }
	int getLevel() { return level; }
	int getOrder() { return level; }
	void setVisible(boolean visible) { this.visible = visible; dirty = true; }
	void setIsCharacter(boolean character) { this.character = character; }
	boolean isCharacter() { return character; }
	void setNocamera(boolean flag) { nocamera = flag; dirty = true; }
	void setNoshift(boolean flag) { noshift = flag; dirty = true; }
	void setTopLeft(boolean flag) { topLeft = flag; dirty = true; }
	void setOwnerId(String id) { ownerId = id; }
	void setHide() { hide = true; }
	void setAfterDelete() { afterDelete = true; }

	// 画面を取り込む(保存されたものは読み込めないので空になる)
	void capture() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = avg.tCanvasDelta.backImage.copy(Bitmap.Config.ARGB_8888, false);
		filename = "capture";
		dirty = true;
	}

	/*---- 動き ----*/
	// change: 基準値(保存される値)をすぐ目標にする
	void setMove(int x, int y, int time, int accel, long now, boolean change) {
		move.add(new float[] {this.x, this.y}, new float[] {x, y}, time, accel, now);
		if (change) {
			setXY(x, y);
		}
	}
	void setMoveOffset(int x, int y, int time, int accel, long now, boolean change) {
		float[] p = move.last(new float[] {this.x, this.y});
		setMove(Math.round(p[0]) + x, Math.round(p[1]) + y, time, accel, now, change);
	}
	// 手順 "x,y,ms[,accel]" を順に動く
	void setActionMove(List<String> steps, boolean loop, long now) {
		stopMove(true);
		for (String step : steps) {
			String[] e = step.split(",");
			setMove(TF.strToInt(e[0]), TF.strToInt(e[1]), TF.strToInt(e[2]), e.length > 3 ? TF.strToInt(e[3]) : 1, now, true);
		}
		move.loop = loop;
	}
	void setScale(float sx, float sy, int time, int accel, long now, boolean change) {
		scale.add(new float[] {scaleX, scaleY}, new float[] {sx, sy}, time, accel, now);
		if (change) {
			setScale(sx, sy);
		}
	}
	void setRotate(int rotate, int time, int accel, long now, boolean change) {
		rot.add(new float[] {this.rotate}, new float[] {rotate}, time, accel, now);
		if (change) {
			setRotate(rotate);
		}
	}
	void setOpacity(int opacity, int time, int accel, long now, boolean change) {
		alpha.add(new float[] {this.opacity}, new float[] {opacity}, time, accel, now);
		if (change) {
			setOpacity(opacity);
		}
	}
	void setMoveLoop(boolean loop) { move.loop = loop; }
	void setScaleLoop(boolean loop) { scale.loop = loop; }
	void setRotateLoop(boolean loop) { rot.loop = loop; }
	void setOpacityLoop(boolean loop) { alpha.loop = loop; }

	// 停止: flag=true で表示中の値を基準値にする、false で基準値に戻る
	private float[] stop(TAction action, boolean flag) {
		float[] value = flag ? action.value : null;
		action.clear();
		dirty = true;
		return value;
	}
	void stopMove(boolean flag) {
		float[] v = stop(move, flag);
		if (v != null) {
			setXY(Math.round(v[0]), Math.round(v[1]));
		}
	}
	void stopScale(boolean flag) {
		float[] v = stop(scale, flag);
		if (v != null) {
			setScale(v[0], v[1]);
		}
	}
	void stopRotate(boolean flag) {
		float[] v = stop(rot, flag);
		if (v != null) {
			setRotate(Math.round(v[0]));
		}
	}
	void stopOpacity(boolean flag) {
		float[] v = stop(alpha, flag);
		if (v != null) {
			setOpacity(Math.round(v[0]));
		}
	}
	void stopShake() { tShake.clear(); }
	void stopAnimation(boolean flag) {
		stopMove(flag);
		stopScale(flag);
		stopRotate(flag);
		stopOpacity(flag);
		tShake.clear();
		tQuake.clear();
		show = null;
	}
	// 動き設定を解除
	void deleteTrans() {
		stopAnimation(false);
		hide = afterDelete = false;
		snow = null;
	}

	boolean isMove() { return move.isAction(); }
	boolean isScale() { return scale.isAction(); }
	boolean isRotate() { return rot.isAction(); }
	boolean isOpacity() { return alpha.isAction(); }
	boolean isAnimation() {
		return isMove() || isScale() || isRotate() || isOpacity() || show != null || tShake.isAction() || tQuake.isAction();
	}

	// 出・消エフェクト(表示して始める): count は時間(ms)、-1 で表の時間
	void setShow(String name, int count, long now) {
		show = avg.tScript.tTransParams.get(name);
		if (show != null) {
			visible = true;
			showStart = (now != 0) ? now : avg.currentTime;
			showEnd = showStart + ((count >= 0) ? count : show.time);
			showF = 0;
		}
		dirty = true;
	}
	// シェイク(横幅, 縦幅, 横周期, 縦周期, 時間 0=無限)
	void setShake(int h, int v, int hi, int vi, int time, long now) {
		tShake.set(v, h, vi, hi, time, now);
	}
	// クエイク(縦幅, 横幅, 間隔, 時間 0=無限)
	void setQuake(int v, int h, int interval, int time, long now) {
		tQuake.set(v, h, interval, time, now);
	}

	// パラパラアニメ: time は1コマのms、loop が "loop" なら繰り返す(それ以外は最後のコマで止まる)
	void setAnim(String file, int time, String loop) {
		stopAnim();
		anim = avg.tStorageBeta.loadImage("img/" + file);
		animFile = file;
		animTime = Math.max(1, time);
		animLoop = loop;
		animStart = avg.currentTime;
		animFrame = 0;
	}
	void stopAnim() {
		if (anim != null) {
			anim.recycle();
		}
		anim = null;
		animFile = null;
		dirty = true;
	}
	private int frameWidth() {
		return Math.min(anim.getWidth(), (bitmap != null) ? bitmap.getWidth() : anim.getHeight());
	}

	// スノー: count 片の画像が降る(速さはレベル値、TScript参照)
	void setSnow(int count) {
		snow = (count > 0) ? new float[count][] : null;
		for (int i = 0; i < count; i++) {
			snow[i] = new float[] {(float) Math.random() * avg.tScreenStatus.canvasWidth, (float) Math.random() * avg.tScreenStatus.canvasHeight, 0.5f + (float) Math.random()};
		}
		snowTime = avg.currentTime;
		dirty = true;
	}

	/*---- 更新・描画 ----*/
	// true: 再描画が必要
	boolean tick(long now) {
		dirty |= move.tick(now) | scale.tick(now) | rot.tick(now) | alpha.tick(now);
		if (show != null) {
			showF = Math.min(1, (float) (now - showStart) / Math.max(1, showEnd - showStart));
			if (showF >= 1) {
				if (show.endopacity == 0) {
					visible = false;
				}
				show = null;
			}
			dirty = true;
		}
		TPoint s = tShake.get(now);
		int sx = (s != null) ? s.x : 0;
		int sy = (s != null) ? s.y : 0;
		if (tQuake.isAction()) {
			TPoint q = tQuake.get(now);
			sx += q.x;
			sy += q.y;
		}
		if (sx != shiftX || sy != shiftY) {
			shiftX = sx;
			shiftY = sy;
			dirty = true;
		}
		if (anim != null) {
			int count = Math.max(1, anim.getWidth() / frameWidth());
			int frame = (int) ((now - animStart) / animTime);
			frame = "loop".equals(animLoop) ? frame % count : Math.min(frame, count - 1);
			if (frame != animFrame) {
				animFrame = frame;
				dirty = true;
			}
		}
		if (snow != null) {
			float fall = (now - snowTime) * level / 10f;
			snowTime = now;
			for (float[] f : snow) {
				f[1] += fall * f[2];
				if (f[1] > avg.tScreenStatus.canvasHeight) {
					f[0] = (float) Math.random() * avg.tScreenStatus.canvasWidth;
					f[1] = -((bitmap != null) ? bitmap.getHeight() : 0);
				}
			}
			dirty = true;
		}
		// 予約された非表示・削除
		if ((hide || afterDelete) && !isAnimation()) {
			if (hide) {
				visible = false;
			}
			if (afterDelete) {
				avg.tCanvasDelta.deleteList.add(key);
			}
			hide = afterDelete = false;
			dirty = true;
		}
		boolean result = dirty;
		dirty = false;
		return result;
	}

	private float lerp(float start, float end) {
		return start + (end - start) * showF;
	}

	void render(Canvas canvas) {
		Bitmap image = (anim != null) ? anim : bitmap;
		if (!visible || image == null) {
			return;
		}
		float[] p = move.get(x, y);
		float[] s = scale.get(scaleX, scaleY);
		float px = p[0], py = p[1], sx = s[0], sy = s[1];
		float a = alpha.get(opacity)[0];
		if (show != null) {
			px += lerp(show.startx, show.endx);
			py += lerp(show.starty, show.endy);
			sx *= lerp(show.startscalex, show.endscalex);
			sy *= lerp(show.startscaley, show.endscaley);
			a = a * lerp(show.startopacity, show.endopacity) / 255;
		}
		paint.setAlpha(Math.max(0, Math.min(255, Math.round(a))));
		if (snow != null) {
			for (float[] f : snow) {
				canvas.drawBitmap(image, f[0], f[1], paint);
			}
			return;
		}
		TCanvasDelta view = avg.tCanvasDelta;
		float w = canvas.getWidth(), h = canvas.getHeight();
		int fw = (anim != null) ? frameWidth() : image.getWidth();
		int fh = image.getHeight();
		canvas.save();
		// 画面中央(+揺れ)を原点にカメラを適用
		canvas.translate(w / 2 + shiftX + (noshift ? 0 : view.cameraOffsetX), h / 2 + shiftY + (noshift ? 0 : view.cameraOffsetY));
		if (!nocamera) {
			canvas.scale(view.cameraScale, view.cameraScale);
			canvas.translate(-view.cameraX, -view.cameraY);
		}
		if (topLeft) {
			canvas.translate(-w / 2, -h / 2);
		}
		canvas.translate(px + centerX, py + centerY);
		canvas.rotate(rot.get(rotate)[0]);
		canvas.scale(sx, sy);
		canvas.translate(-centerX - (topLeft ? 0 : fw / 2f), -centerY - (topLeft ? 0 : fh / 2f));
		canvas.drawBitmap(image, new Rect(animFrame * fw, 0, animFrame * fw + fw, fh), new Rect(0, 0, fw, fh), paint);
		canvas.restore();
	}

	String getDebugString() {
		return filename + " (" + x + "," + y + ") " + opacity + (visible ? "" : " hidden");
	}

	/*---- セーブ ----*/
	// 1行(タブ区切り)。動きは目標の基準値で保存
	String getParam() {
		return String.format(Locale.US, "%s\t%d\t%d\t%d\t%d\t%f\t%f\t%d\t%d\t%d\t%b\t%b\t%b\t%b\t%b\t%s\t%s\t%d\t%s\t%d\t%s",
				filename, x, y, centerX, centerY, scaleX, scaleY, rotate, opacity, level,
				visible && !hide && !afterDelete, character, nocamera, noshift, topLeft, ownerId, mask,
				(snow != null) ? snow.length : 0, animFile, animTime, animLoop);
	}

	private static String str(String s) {
		return "null".equals(s) ? null : s;
	}

	boolean setParam(String param) {
		String[] p = param.split("\t", -1);
		if (p.length != 21) {
			return false;
		}
		try {
			x = Integer.parseInt(p[1]);
			y = Integer.parseInt(p[2]);
			centerX = Integer.parseInt(p[3]);
			centerY = Integer.parseInt(p[4]);
			scaleX = Float.parseFloat(p[5]);
			scaleY = Float.parseFloat(p[6]);
			rotate = Integer.parseInt(p[7]);
			opacity = Integer.parseInt(p[8]);
			level = Integer.parseInt(p[9]);
			animTime = Integer.parseInt(p[19]);
			setSnow(Integer.parseInt(p[17]));
		} catch (NumberFormatException e) {
			return false;
		}
		visible = Boolean.parseBoolean(p[10]);
		character = Boolean.parseBoolean(p[11]);
		nocamera = Boolean.parseBoolean(p[12]);
		noshift = Boolean.parseBoolean(p[13]);
		topLeft = Boolean.parseBoolean(p[14]);
		ownerId = str(p[15]);
		mask = str(p[16]);
		filename = str(p[0]);
		load();
		if (str(p[18]) != null) {
			setAnim(p[18], animTime, str(p[20]));
		}
		return true;
	}

	/*
	 * 	順番待ちの動き(TCanvasDelta.TAction と同じ進め方、値は float の組)
	 */
	private class TAction {
		private List<Command> command = new ArrayList<Command>();
		private boolean loop;
		private float[] value;		// 動作中の表示値(止まっていれば null)

		private class Command {
			float[] start, end;
			long startTime, endTime;
			int accel;
		}
		// 最後の動きの終わりの値(なければ基準値)
		private float[] last(float[] base) {
			return command.isEmpty() ? base : command.get(command.size() - 1).end;
		}
		// 最後の動きが終わる時に始まる(now=0 は今)
		private void add(float[] base, float[] end, int time, int accel, long now) {
			Command c = new Command();
			c.start = last(base);
			c.end = end;
			c.startTime = command.isEmpty() ? ((now != 0) ? now : avg.currentTime) : command.get(command.size() - 1).endTime;
			c.endTime = c.startTime + time;
			c.accel = accel;
			command.add(c);
		}
		private float[] get(float... base) {
			return (value != null) ? value : base;
		}
		// true: 値が変わった
		private boolean tick(long now) {
			boolean changed = (value != null);
			value = null;
			// 終わった動きを外す(ループ中は最後に回す)。長さ0の動きのループで止まらないよう1周まで
			for (int n = command.size(); n > 0; n--) {
				Command c = command.get(0);
				if (now < c.endTime) {
					// accel: 正で加速、負で減速(KAG式のべき数)、0・±1 は等速
					float t = Math.max(0, (float) (now - c.startTime) / (c.endTime - c.startTime));
					t = (c.accel > 1) ? (float) Math.pow(t, c.accel) : (c.accel < -1) ? 1 - (float) Math.pow(1 - t, -c.accel) : t;
					value = new float[c.end.length];
					for (int i = 0; i < value.length; i++) {
						value[i] = c.start[i] + (c.end[i] - c.start[i]) * t;
					}
					return true;
				}
				command.remove(0);
				if (loop) {
					long time = (command.isEmpty() ? c.endTime : command.get(command.size() - 1).endTime) - c.startTime;
					c.startTime += time;
					c.endTime += time;
					command.add(c);
				}
			}
			return changed;
		}
		private void clear() {
			command.clear();
			loop = false;
			value = null;
		}
		private boolean isAction() {
			return !command.isEmpty();
		}
	}
}
