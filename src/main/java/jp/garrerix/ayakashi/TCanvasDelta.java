/*
 * Keeps a set of named image layers that are drawn in level order into an off-screen bitmap, which
 * onDraw then scales onto this view, together with the title menu, map and staff roll renderers
 * and an optional RGB inversion. tick runs once per frame against the shared clock
 * avg.currentTime. It advances camera move and scale actions, the shake and quake offsets held in
 * the script state, each layer's own tick, queued deletions and the screen-wide wipe, which an
 * inner WipeView overlay draws. initialize must run before tick, onDraw or any layer method,
 * because it creates the back bitmap, layerMap and the 99 per-level order lists. Callers address
 * layers by string key; the setters ignore unknown keys, "allchar"/"allchr" select character
 * layers and "camera" selects the camera. Save and resume methods write layers out as "layer set"
 * command lines, and the screenshot and thumbnail methods composite the back bitmap with the
 * message and select views into a fresh bitmap.
 */
package jp.garrerix.ayakashi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TCanvasDelta extends View {
	
	/**
	 * Context cast to Avg; supplies screen metrics, script and flag state, the frame clock and the
	 * sibling views used throughout this class.
	 */
	private Avg avg;
	/**
	 * Off-screen bitmap of canvasWidth by canvasHeight that every layer renders into each frame;
	 * the wipe snapshot and screenshots read it directly.
	 */
	public Bitmap backImage;
	private Canvas backCanvas;
	/**
	 * Wraps backImage so that one draw call scales the canvas-sized bitmap onto the surface
	 * rectangle set in initialize.
	 */
	private BitmapDrawable backDrawable = null;
	/**
	 * Layer keys queued for removal; tick hands each to deleteLayer after the layer ticks and then
	 * empties the list, so the special keys "all", "allchar" and "allchr" work here too.
	 */
	public List<String> deleteList = new ArrayList<String>();
	
	/**
	 * Number of level lists in layerOrder, so valid levels are 0 to 98; a level outside that range
	 * makes layerOrder.get throw in setLayerOrder.
	 */
	private static final int LayerLevelCount = 99;		// レイヤー階層の数
	private static final int debugFontSize = 12;		// デバッグ用フォントサイズ
	private Paint debugTextPaint;						// デバッグ用文字描画ペイントオブジェクト
	private Paint debugTextPaint2;						// デバッグ用文字描画ペイントオブジェクト
	
	private static final int LayerLevelBG = 0;			// 背景レイヤー値(未使用)
	private static final int LayerLevelEV = 6;			// イベントレイヤー値(未使用)
	
	private static final int ThumbnailHeight = 72;		// サムネイルの高さ(未使用)
	
	/**
	 * Final mask step count. Mask values run 0 to 127, so at count 143 the largest value gives
	 * alpha 255 - (143 - 127) * 16 = -1, and every mask cell has been fully erased by the last
	 * step.
	 */
	private static final int WipeMaskCountMax = 143;	// マスクワイプの最大段階数
	/**
	 * Alpha drop per step once a cell's mask value is reached; from 255 it takes 16 steps to fall
	 * to zero or below (255 - 16 * 16 = -1).
	 */
	private static final int WipeMaskCountPitch = 16;	// マスクワイプの1段階あたりのアルファ減少量
	
	// シェイク（メッセージウィンドウ用）
	private TShake tShakeMessage = new TShake();
	
	// カメラ走査
	public int cameraX;
	/**
	 * Camera position; tick takes it from the head move command while one runs, otherwise from the
	 * script's saved camera values.
	 */
	public int cameraY;
	/**
	 * Queue of timed point-to-point camera moves, consumed in order by tick.
	 */
	private TAction<TPoint> tCameraMove = new TAction<TPoint>();		// カメラ座標移動
	public float cameraScale;
	/**
	 * Queue of timed scale changes, consumed in tick the same way as tCameraMove.
	 */
	private TAction<Float> tCameraScale = new TAction<Float>();		// カメラ拡大縮小
	/**
	 * Pixel offsets from camera shake and quake, recomputed every tick; onDraw applies them as the
	 * wipe overlay's layout margins.
	 */
	public float cameraOffsetX;
	public float cameraOffsetY;
	
	/**
	 * Clock value seen by the previous tick, used to form timeDelta; it starts at 0, so the first
	 * tick's delta is the whole clock value.
	 */
	long oldCurrentTime;
	
	// 画像レイヤー
	// layerMap		:画像のデータ
	// layerOrder	:画像を描画する順番
	public Map<String, TImageDelta> layerMap;
	/**
	 * One list of keys per level. Index 0 is drawn first, and inside a list later keys are drawn
	 * over earlier ones, so list order is the stacking order within a level.
	 */
	public List<List<String>> layerOrder;
	
	// エフェクト
	private WipeView wipeView;			// 擬似画面を表示するビュー
	/**
	 * Holds the mode and timing of the screen-wide wipe; tick reads it to drive wipeView.
	 */
	private TWipe tWipe;				// エフェクトデータ
	
	// アイコン（自動送り、スキップ）
	private IconView iconView;
	
	
	/**
	 * Adds itself full-size to the activity content and then creates WipeView, which adds itself
	 * afterwards and so is stacked above this view.
	 */
	public TCanvasDelta(Context context) {
		super(context);
		// The context must be an Avg; any other Context throws ClassCastException here.
		avg = (Avg)context;
		
		avg.addContentView(this,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(VISIBLE);
		
		// ワイプ用ビューを作成
		wipeView = new WipeView(avg);
	}
	
	/*
	 * 	初期化
	 */
	public void initialize() {
		// 描画キャンバス
		backImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		// Drawing through backCanvas writes straight into backImage, which backDrawable and the
		// screenshot methods read.
		backCanvas = new Canvas(backImage);
		// 描画対象
		backDrawable = new BitmapDrawable(avg.getResources(), backImage);
		backDrawable.setAntiAlias(true);
		// The bounds stretch the canvas-sized bitmap over the surface rectangle. For example, a
		// 1280-wide canvas on a 1920-wide surface is drawn at 1.5 times its size.
		backDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);

		// バックスクリーンに配置するビットマップを作成
		if (avg.tmovie2 != null) {
			// When tmovie2 is set, the clear colour is fully transparent so whatever lies behind
			// this view shows through empty areas; otherwise the clear colour is opaque black.
			backImage.eraseColor(0x00000000);	// 透明
		} else {
			backImage.eraseColor(0xFF000000);	// 黒色
		}
		
		// 画像レイヤーを作成(マップデータ)
		layerMap = new HashMap<String, TImageDelta>();
		// The 99 empty level lists must exist before clearLayers and before any setLayer call,
		// because setLayerOrder indexes them directly.
		layerOrder = new ArrayList<List<String>>();
		for (int i = 0; i < LayerLevelCount; i++) {
			layerOrder.add(new ArrayList<String>());
		}
		// Here the map was just created, so this only empties the fresh level lists; later calls
		// also recycle each layer's images.
		clearLayers();
		
		// メッセージ時間表示（デバッグ用）
		debugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint.setTextSize(debugFontSize);
		debugTextPaint.setColor(Color.WHITE);
		// Second debug paint: black, 5 px stroke at alpha 160, for outlining debug text.
		debugTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint2.setTextSize(debugFontSize);
		debugTextPaint2.setColor(Color.BLACK);
		debugTextPaint2.setAntiAlias(true);
		debugTextPaint2.setStrokeWidth(5);
		debugTextPaint2.setAlpha(160);
		debugTextPaint2.setStyle(Paint.Style.STROKE);
		
		// エフェクト
		tWipe = new TWipe();
		// Puts the wipe in the no-wipe state so that isWipe is false and tick skips both wipe
		// branches.
		tWipe.initialize();
		
		// 擬似画面を初期化
		wipeView.initialize();
		
		// カメラ初期化
		clearCamera();
	}

	// 更新処理
	public void tick() {
		// timeDelta is used only to count down shake and quake durations; interpolation uses
		// absolute times.
		long timeDelta = avg.currentTime - oldCurrentTime;
		final long currentTime = avg.currentTime;
		oldCurrentTime = currentTime;
		
		// カメラ走査更新
		while (tCameraMove.isAction()) {
			TAction<TPoint>.Command command = tCameraMove.get();
			if (currentTime >= command.endTime) {
				tCameraMove.next();
				invalidate();
			} else {
				// This branch runs only while currentTime is before endTime. With a non-negative
				// duration, term is therefore positive.
				float term = command.endTime - command.startTime;
				float advanceTime = currentTime - command.startTime;
				cameraX = Math.round(command.start.x + ((command.end.x - command.start.x) * advanceTime / term));
				cameraY = Math.round(command.start.y + ((command.end.y - command.start.y) * advanceTime / term));
				invalidate();
				break;
			}
		}
		// アニメーションがない
		if (!tCameraMove.isAction()) {
			cameraX = avg.localdata.script.getCameraX();
			cameraY = avg.localdata.script.getCameraY();
		}
		// カメラ拡大縮小更新
		while (tCameraScale.isAction()) {
			TAction<Float>.Command command = tCameraScale.get();
			if (currentTime >= command.endTime) {
				tCameraScale.next();
				invalidate();
			} else {
				float term = command.endTime - command.startTime;
				float advanceTime = currentTime - command.startTime;
				// Example: scale 1.0 to 2.0 over 400 ms, 100 ms in, gives 1.0 + 1.0 * 100 / 400 =
				// 1.25.
				cameraScale = command.start + ((command.end - command.start) * advanceTime / term);
				invalidate();
				break;
			}
		}
		// アニメーションがない
		if (!tCameraScale.isAction()) {
			cameraScale = avg.localdata.script.getCameraScale();
		}
		
		// カメラ振動(シェイク)
		if (avg.localdata.script.getCameraSTime() >= 0) {
			int STime = 0;
			if (avg.localdata.script.getCameraSTime() != 0) {
				// 実行中
				STime = avg.localdata.script.getCameraSTime() - (int)timeDelta;
				if (STime <= 0) {
					STime = -1;
				}
				avg.localdata.script.setCameraSTime(STime);
			} else {
				// 無限ループ
				STime = (int)avg.currentTime;
			}
			int V = avg.localdata.script.getCameraSV();
			int H = avg.localdata.script.getCameraSH();
			int Vi = avg.localdata.script.getCameraSVI();
			int Hi = avg.localdata.script.getCameraSHI();
			// ((t / interval) & 1) * 2 - 1 alternates between -1 and +1 every interval
			// milliseconds. Example: Vi 50 at t 120 gives 2, which is even, so the sign is -1; at
			// t 160 it gives 3, so +1. Vi and Hi must be non-zero or the division throws.
			cameraOffsetX = V * (((STime / Vi) & 1) * 2 - 1);// ループ位置で正負が変わる
			cameraOffsetY = H * (((STime / Hi) & 1) * 2 - 1);// ループ位置で正負が変わる
			// 終了
			if (STime == -1) {
				cameraOffsetX = 0;
				cameraOffsetY = 0;
			}
			invalidate();
		} else {
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}

		// カメラ振動(クエイク)
		if (avg.localdata.script.getCameraQTime() >= 0) {
			int QTime = 0;
			if (avg.localdata.script.getCameraQTime() != 0) {
				// 実行中
				QTime = avg.localdata.script.getCameraQTime() - (int)timeDelta;
				if (QTime <= 0) {
					QTime = -1;
				}
				avg.localdata.script.setCameraQTime(QTime);
			} else {
				// 無限ループ
				QTime = (int)avg.currentTime;
			}
			int V = avg.localdata.script.getCameraQV();
			int H = avg.localdata.script.getCameraQH();
			int interval = avg.localdata.script.getCameraQI();
			
			// Amplitudes are held in tenths of a pixel. Example: V 5 gives (5 / 2) * 10 = 20;
			// random * 20 truncates to 0..19, takes the interval's sign, and the division by 10
			// below turns it into a shift of up to 1.9 px. Odd amplitudes lose their last unit in
			// the halving.
			int dy = (V / 2) * 10;
			int dx = (H / 2) * 10;
			// interval must be non-zero for this division. dy feeds the Y offset and dx the X
			// offset.
			dy = (int)(Math.random() * dy) * (((QTime / interval) & 1) * 2 - 1);
			dx = (int)(Math.random() * dx) * (((QTime / interval) & 1) * 2 - 1);
			cameraOffsetX += (dx / 10.0f);
			cameraOffsetY += (dy / 10.0f);
			invalidate();
		}

		// 走査アクション更新
		for(String key : layerMap.keySet() ) {
			// Each layer advances its own animations and returns true when something changed,
			// which requests a redraw.
			if (layerMap.get(key).tick(currentTime)) {
				invalidate();
			}
		}
		
		// 削除対象の処理
		for (String layerName : deleteList) {
			deleteLayer(layerName);
		}
		deleteList.clear();

		// エフェクトサポート
		if (tWipe.mode == tWipe.WipeFade) {
			// isTime returns false on the first tick after setWipe. On the next tick it fixes
			// startTime to the clock, so timing starts one frame after the snapshot is taken.
			if (tWipe.isTime()) {
				if (currentTime < tWipe.endTime) {
					// エフェクト時間中の更新処理
					long term = tWipe.endTime - tWipe.startTime;
					long elapsed = currentTime - tWipe.startTime;
					// Opacity falls linearly from 255 to 0 over the term. Example: term 500 and
					// elapsed 250 give 255 - 127 = 128. With a zero time, endTime equals startTime,
					// so this branch is not reached and no division by zero occurs.
					int opacity = (int)(255 - (elapsed * 255 / term));
					// The overlay applies this value as its drawable alpha in its own onDraw.
					wipeView.setOpacity(opacity);
				} else {
					// エフェクト終了処理
					wipeView.destroy();
					// Hiding the overlay and returning to the no-wipe mode makes isWipe false. The
					// new scene already drawn underneath becomes fully visible.
					tWipe.mode = tWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		} else if (tWipe.mode == tWipe.WipeMask) {
			if (tWipe.isTime()) {
				if (currentTime < tWipe.endTime) {
					// エフェクト時間中の更新処理
					long term = tWipe.endTime - tWipe.startTime;
					long elapsed = currentTime - tWipe.startTime;
					// maskCount rises linearly from 0 to 143 over the term. Example: elapsed 250 of
					// term 500 gives 71.
					int maskCount = (int)(WipeMaskCountMax * elapsed / term);
					// The mask pass rewrites the snapshot pixels cumulatively, so each call only
					// advances cells that are due at this count.
					wipeView.renderMask(maskCount);
				} else {
					// エフェクト終了処理
					wipeView.destroy();
					tWipe.mode = tWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		}
		// シェイク
		int phase = avg.getPhase();
		// メッセージウィンドウ表示フラグがオフではなく、特定のフェイズではない
		if (!avg.isMesOffFlag() && phase != TStatus.PScriptLoadStart && phase != TStatus.PSaveLoadTick) {
			int x = 0;
			int y = 0;
			if (tShakeMessage.isAction()) {
				TPoint tShakePoint = tShakeMessage.get(currentTime);
				x = tShakePoint.x;
				y = tShakePoint.y;
			}
			// The $mesx flag is scaled from canvas to screen pixels. Example: $mesx 10,
			// canvasScale 1.5 and magnification 2 add 30 px, on top of any shake offset.
			x += (int)(avg.localdata.flags.getLocalFlagInt("$mesx") * avg.tScreenStatus.canvasScale * avg.tScreenStatus.magnification);
			// Viewを移動
			avg.tMessageBeta.setXY(x, y);
			// セレクトビューを再描画
			if (avg.tSelect.getVisible()) {
				// The select view is redrawn because it is drawn with the message window's
				// position.
				avg.tSelect.invalidate();
			}
		}
	}
	
	// 描画
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// If anything used here is still null, for example onDraw running before initialize, the
		// NullPointerException is caught and the frame is skipped.
		try {
			// The bitmap is cleared every frame, because layers repaint from scratch rather than
			// patching the previous frame.
			if (avg.tmovie2 != null) {
				// バックスクリーンに配置するビットマップを作成
				backImage.eraseColor(0x00000000);	// 透明
			} else {
				backImage.eraseColor(0xFF000000);	// 黒色
			}
		
			// 擬似画面を移動
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)wipeView.getLayoutParams();
			// Shake and quake move only the wipe overlay, truncated to whole pixels.
			params.leftMargin = (int)cameraOffsetX;
			params.topMargin = (int)cameraOffsetY;
			wipeView.setLayoutParams(params);
		
			// 表示する順番に描画
			String text = "camera:(" + cameraX + "," + cameraY + ") scale=" + cameraScale + "\n";
			// The outer loop runs from level 0 upward, so higher levels and later keys within a
			// level are painted over earlier ones.
			for (List<String> layers : layerOrder) {
				for (String key : layers) {
					text += key + ":";
					TImageDelta image = layerMap.get(key);
					// A key that is in the order lists but missing from layerMap still gets a
					// debug line but draws nothing.
					if (image != null) {
						image.render(backCanvas);
						text += image.getDebugString();
					}
					text += "\n";
				}
			}
			// 仮でここで「ネガ」表現を取得する
			if (avg.localdata.script.getNegative()) {
				// XOR with 0x00FFFFFF flips each colour channel and keeps alpha. Example:
				// 0xFF102030 becomes 0xFFEFDFCF. This reads and rewrites every pixel of the canvas
				// on each frame where the flag is set.
				int width = backImage.getWidth();
				int height = backImage.getHeight();
				int[] pixels = new int[width * height];
				backImage.getPixels(pixels, 0, width, 0, 0, width, height);
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = 0x00FFFFFF ^ pixels[i];		// RGBを反転(アルファ値はそのまま)
				}
				// The inversion runs before the title menu, map and staff roll are drawn, so those
				// three are never inverted.
				backImage.setPixels(pixels, 0, width, 0, 0, width, height);
			}
		
			// タイトルメニュー
			avg.ttitlemenu.render(backCanvas);
			
			// マップ
			avg.tGeneralMap.render(backCanvas);
			
			// スタッフロール
			avg.tStaffRoll.render(backCanvas);
			
			// 画面描画
			backDrawable.draw(canvas);
			
			// デバッグ用
			if (avg.tDebug != null) {
				// The debug owner receives the finished text only when it exists.
				avg.tDebug.debugStatusText = text;
			}
		} catch (NullPointerException e) {
			// 描画対象が未準備の場合は何もしない
		}
	}

	// ネガ
	public void setNegative(boolean flag) {
		// Only the script flag changes here; the effect shows at the next onDraw, and nothing here
		// calls invalidate.
		avg.localdata.script.setNegative(flag);
	}
	
	// メッセージウィンドウのシェイク
	public void startMessageWindowShake(int v, int h, int vi, int hi, int time, long currentTime) {
		// The message window shake is sampled in tick through tShakeMessage.get(currentTime) and
		// applied through tMessageBeta.setXY.
		tShakeMessage.set(v, h, vi, hi, time, currentTime);
	}
	public void stopMessageWindowShake() {
		tShakeMessage.clear();
	}
	public boolean isMessageWindowShake() {
		return tShakeMessage.isAction();
	}
	
	
	/*
	 * 画像レイヤー
	 */
	// 画像エフェクト(ワイプ)
	// type=ガイド画像名、time=ミリ秒
	public void setWipe(String type, int time) {
		// In skip mode no snapshot is taken and the wipe mode stays as it was, so scene changes
		// appear at once.
		if (avg.isSkip()) {
			return;
		}
		// 擬似画面に画像を転送
		wipeView.setImage(backImage);
		wipeView.setOpacity(255);
		wipeView.setVisibility(VISIBLE);
		
		// With effects off or the skip flag set, a zero-length fade is used. After setTime(0) the
		// first tick only counts down the delay, and the second sets endTime equal to startTime
		// and removes the overlay at once.
		if (!avg.globaldata.environment.getEffectMode() || avg.getSkipFlag()) {
			// エフェクト機能を使わない場合
			tWipe.mode = tWipe.WipeFade;
			time = 0;
		} else if ("fade".equals(type)) {
			// フェードアウト(エフェクト機能を使う場合)
			tWipe.mode = tWipe.WipeFade;
		} else {
			// ガイド画像による表現(エフェクト機能を使う場合)
			tWipe.mode = tWipe.WipeMask;
			// The rule image must be loaded and the snapshot copied into currentPixels before the
			// first renderMask call; setImage above must also run before makePixels so that the
			// copied pixels are the snapshot.
			wipeView.setMask(type);
			wipeView.makePixels();
		}
		// 時間を登録(カウントがある)
		tWipe.setTime(time);

		invalidate();
		wipeView.invalidate();
	}
	
	// 画像エフェクト中の判定
	public boolean isWipe() {
		// True from setWipe until tick finishes the fade or mask, including during the one-frame
		// start delay.
		return (tWipe.mode != tWipe.WipeNone);
	}

	// 全削除
	public void clearLayers() {
		// 全ての画像を削除
		for(String key : layerMap.keySet() ) {
			// Every layer's images are recycled first, then the map is emptied. The 99 level lists
			// are emptied but kept, so levels stay addressable.
			TImageDelta image = layerMap.get(key);
			image.imageRecycle();
		}
		// マップ全データを削除
		layerMap.clear();
		for (int i = 0; i < layerOrder.size(); i++) {
			List<String> list = layerOrder.get(i);
			list.clear();
		}
	}

	// レイヤーが存在するか
	public boolean isLayer(String key) {
		// Tests for a layer entry only; it says nothing about visibility or opacity.
		return layerMap.containsKey(key);
	}

	// レイヤーに画像を設定する
	public void setLayer(String key, String name, int x, int y, float scale, int rotate, int opacity, int level) {
		// Uses one scale for both axes and marks the layer as not a character.
		setLayer(key, name, x, y, scale, scale, rotate, opacity, level, false);
	}
	// レイヤーに画像を設定する+キャラクターフラグ
	public void setLayer(String key, String name, int x, int y, float scale, int rotate, int opacity, int level, boolean isCharacter) {
		setLayer(key, name, x, y, scale, scale, rotate, opacity, level, isCharacter);
	}
	// レイヤーを追加
	// key		:レイヤー名
	// name		:読み込む画像ファイル名
	// x		:画面上のｘ座標
	// y		:画面上のｙ座標
	// scale_x	:X方向拡大率
    // scale_y	:Y方向拡大率
	// rotate	:画像の回転角度
	// opacity	:不透明度
	// level	:レイヤー階層
	public void setLayer(String key, String name, int x, int y, float scale_x, float scale_y, int rotate, int opacity, int level, boolean isCharacter) {
		// An existing key keeps its instance and has every property overwritten: the rotation
		// centre is reset to (0,0), the layer is made visible, and at the end deleteTrans clears
		// its motion settings. A new key gets a fresh TImageDelta. The draw position changes only
		// for a new key or a changed level; the same level keeps the layer's place in its list.
		TImageDelta image = null;
		boolean orderFlag = false;	// 描画順序の更新が必要な場合、true
		
		// レイヤーの存在確認
		if (layerMap.containsKey(key)) {
			// 存在する場合
			image = layerMap.get(key);
			// 表示順番を確認
			if (image.getLevel() != level) {
				// A level change moves the key to the end of the new level's list, on top of that
				// level.
				orderFlag = true;
			}
		} else {
			// 存在しない場合は、新しくインスタンスを作成
			image = new TImageDelta(avg, key);
			// 配列に追加
			layerMap.put(key, image);
			// 表示順番を確認
			orderFlag = true;
		}
		
		// ファイル名を変更
		image.setFilename(name);

		// 座標
		image.setXY(x, y);

		// 回転中心
		image.setCenter(0, 0);

		// 拡大縮小
		image.setScale(scale_x, scale_y);
		
		// 回転
		image.setRotate(rotate);
		
		// 透明度
		image.setOpacity(opacity);
		
		// 階層
		image.setLevel(level);

		// 表示
		image.setVisible(true);
		
		// キャラフラグ
		image.setIsCharacter(isCharacter);
		
		// 配列に登録
		if (orderFlag) {
			// 描画順序を調整
			setLayerOrder(key, level);
		}
		// 動き設定を解除
		image.deleteTrans();
	}
	
	// 画像の座標を設定する
	// key  :レイヤー
	// x    :座標
	// y    :座標
	public void setLayerXY(String key, int x, int y) {
		setLayerXY(key, x, y, false);
	}
	
	// オフセット：画像の座標を設定する
	// key  :レイヤー
	// x    :座標
	// y    :座標
	public void setLayerXY(String key, int x, int y, boolean offset) {
		// With offset true, the values are added to the current position. Example: at (100,50),
		// offset (10,-5) gives (110,45). Unknown keys are ignored, as in all the per-key setters
		// below.
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			if (offset) {
				TPoint point = image.getXY();
				x += point.x;
				y += point.y;
			}
			image.setXY(x, y);
		}
	}
	// 画像の倍率を設定する
	// key   :レイヤー
	// scale :比率
	public void setLayerScale(String key, float scale) {
		setLayerScale(key, scale, scale);
	}
	// 画像の倍率を設定する
	// key   :レイヤー
	// scale_x :比率
	// scale_y :比率
	public void setLayerScale(String key, float scale_x, float scale_y) {
		// The same unknown-key rule applies: nothing is created for a missing key.
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setScale(scale_x, scale_y);
		}
	}

	// 画像の回転を設定する
	// key    :レイヤー
	// rotate :角度
	public void setLayerRotate(String key, int rotate) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setRotate(rotate);
		}
	}
	
	// 画像の不透明度を設定する
	// key     :レイヤー
	// opacity :不透明度
	public void setLayerOpacity(String key, int opacity) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setOpacity(opacity);
		}
	}

	
	// 画像に対してマスクを設定する
	// key     :レイヤー
	// maskkey :マスクレイヤー
	public void setLayerMask(String key, String maskkey) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			// maskkey is passed through unchecked; whether that layer exists is not tested here.
			image.setMask(maskkey);
		}
	}
	
	// 画像表示エフェクト
	// key     :レイヤー
	// name    :ガイド画像名
	// count   :ステップ数
	public void setLayerShow(String key, String name, int count, long currentTime) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			// count is the number of steps for the layer's own guide-image reveal, separate from
			// the screen-wide wipe.
			image.setShow(name, count, currentTime);
		}
	}
	
	// ファイル名を変更する
	// key     :レイヤー
	// name    :ファイル名
	public void setFilename(String key, String name) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setFilename(name);
		}
	}
	// 画像を取り込み
	public void captureLayer(String key) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			// The layer performs the capture itself; this method only locates it by key.
			image.capture();
		}
	}

	// カメラ無効フラグを立てる
	public void setLayerNocamera(String key, boolean nocamera) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setNocamera(nocamera);
		}
	}
	
	// シフト無効フラグを立てる
	public void setLayerNoshift(String key, boolean noshift) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setNoshift(noshift);
		}
	}
	
	// 中心設定
	public void setLayerCenter(String key, int x, int y) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setCenter(x, y);
		}
	}
	
	// オーナーid設定
	public void setLayerOwnerId(String key, String owner_id) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setOwnerId(owner_id);
		}
	}

	// 原点左上設定
	public void setLayerTopLeft(String key, boolean topleft) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setTopLeft(topleft);
		}
	}
	
	// 全レイヤーを非表示にする
	public void hideLayerAll(int duration, long currentTime) {
		// A non-zero duration starts a fade to opacity 0 with accel 1 and change true, and
		// reserves hiding through setHide. Zero hides at once through the visible flag and leaves
		// opacity untouched.
		for(String key : layerMap.keySet() ) {
			TImageDelta image = layerMap.get(key);
			// 不透明度指定
			if (duration != 0) {
				image.setOpacity(0, duration, 1, currentTime, true); // 透明度
				image.setHide();		// 非表示予約
			} else {
				image.setVisible(false); // 表示フラグを即時
			}
		}
	}
	
	// キャラクターに指定されたものをすべて非表示にする
	public void hideLayerAllChar(int duration, long currentTime) {
		// Same as hideLayerAll, but restricted to layers flagged as characters.
		for(String key : layerMap.keySet() ) {
			TImageDelta image = layerMap.get(key);
			// キャラ判定
			if (image.isCharacter()) {
				// 不透明度指定
				if (duration != 0) {
					image.setOpacity(0, duration, 1, currentTime, true); // 透明度
					image.setHide();		// 非表示予約
				} else {
					image.setVisible(false); // 表示フラグを即時
				}
			}
		}
	}
	
	// 画像の非表示を設定
	public void hideLayer(String key) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			// Only reserves hiding on the layer; when the hide takes effect is decided inside
			// TImageDelta.
			image.setHide();
		}
	}
	
	// 画像の表示フラグを設定
	public void setLayerVisible(String key, boolean flag) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			// Sets the visible flag at once, with no fade.
			image.setVisible(flag);
		}
	}
	
	// 画像が存在する場合破棄する
	public void deleteLayer(String key) {
		// The special keys are matched before any lookup, so a layer actually named "all",
		// "allchar" or "allchr" cannot be removed singly here. Removed layers leave both layerMap
		// and layerOrder, and their images are recycled.
		TImageDelta image;
		if ("all".equals(key)) {
			// 全部破棄
			List<String> deleteKey = new ArrayList<String>();
			for (String name : layerMap.keySet() ) {
				// 除外キー
				if ("kaisou".equals(name) || "cine0".equals(name) || "cine1".equals(name)) {
					continue;
				}
				image = layerMap.get(name);
				// 配列から削除
				deleteLayerOrder(name);
				image.imageRecycle();
				// Keys are collected and removed after the loop, because removing from layerMap
				// while iterating its key set would throw.
				deleteKey.add(name);
				// 描写キャンバスを更新
				invalidate();
			}
			for (String name : deleteKey) {
				layerMap.remove(name);
			}
		} else if ("allchar".equals(key) || "allchr".equals(key)) {
			// Only layers flagged as characters are removed, using the same collect-then-remove
			// pattern.
			List<String> deleteKey = new ArrayList<String>();
			for(String name : layerMap.keySet() ) {
				image = layerMap.get(name);
				// キャラクターのみ
				if (image.isCharacter()) {
					// 配列から削除
					deleteLayerOrder(name);
					image.imageRecycle();
					deleteKey.add(name);
					// 描写キャンバスを更新
					invalidate();
				}
			}
			for (String name : deleteKey) {
				layerMap.remove(name);
			}
		} else if (layerMap.containsKey(key)) {
			// 配列から削除
			deleteLayerOrder(key);
			// 画像を削除
			image = layerMap.get(key);
			// The image is recycled before the map entry goes, so no live entry is left holding
			// recycled bitmaps.
			image.imageRecycle();
			layerMap.remove(key);
			// 描写キャンバスを更新
			invalidate();
		}
	}
	
	// 指定画像を後で削除するよう設定する
	public void setAfterDelete(String key) {
		// Unlike deleteLayer, "all" here has no excluded keys, and nothing is removed yet; each
		// layer only receives a mark to be deleted later.
		if ("all".equals(key)) {
			// 全部
			for(String name : layerMap.keySet() ) {
				layerMap.get(name).setAfterDelete();
				invalidate();
			}
		} else if ("allchar".equals(key) || "allchr".equals(key)) {
			for(String name : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(name);
				if (image.isCharacter()) {
					image.setAfterDelete();
					invalidate();
				}				
			}
		} else if (layerMap.containsKey(key)) {
			// 指定画像
			TImageDelta image = layerMap.get(key);
			image.setAfterDelete();
			invalidate();
		}
	}
	
	// 画像の動き設定
	public void setLayerAnimationMove(String target, int x, int y, int duration, int accel, long currentTime, boolean change, boolean offset) {
		// Dispatches to the absolute or the relative version of the move.
		if (offset) {
			setLayerAnimationMoveOffset(target, x, y, duration, accel, currentTime, change);
		} else {
			setLayerAnimationMove(target, x, y, duration, accel, currentTime, change);
		}
	}
	
	// 画像の動き設定
	public void setLayerAnimationMove(String target, int x, int y, int duration, int accel, long currentTime, boolean change) {
		// 全キャラ指定
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					if (duration != 0) {
						image.setMove(x, y, duration, accel, currentTime, change);
					} else {
						image.setXY(x, y);
					}
				}
			}
		// 1個
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			if (duration != 0) {
				image.setMove(x, y, duration, accel, currentTime, change);
			} else {
				image.setXY(x, y);
			}
		}
	}

	// 動き設定(相対指定)
	public void setLayerAnimationMoveOffset(String target, int x, int y, int duration, int accel, long currentTime, boolean change) {
		// 全キャラ
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					if (duration != 0) {
						image.setMoveOffset(x, y, duration, accel, currentTime, change);
					} else {
						TPoint point = image.getXY();
						image.setXY(point.x + x, point.y + y);
					}
				}
			}
		} else  if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			if (duration != 0) {
				image.setMoveOffset(x, y, duration, accel, currentTime, change);
			} else {
				TPoint point = image.getXY();
				image.setXY(point.x + x, point.y + y);
			}
		}
	}	
	
	// 動作設定2
	public void setLayerAnimationMove2(String target, int x, int y, int duration, int accel, long currentTime, boolean change, boolean offset) {
		if (offset) {
			setLayerAnimationMoveOffset2(target, x, y, duration, accel, currentTime, change);
		} else {
			setLayerAnimationMove2(target, x, y, duration, accel, currentTime, change);
		}
	}
	
	/**
	 * For "allchar" a zero duration snaps as in setLayerAnimationMove, but for a single key
	 * setMove is always called, even with duration 0.
	 */
	public void setLayerAnimationMove2(String target, int x, int y, int duration, int accel, long currentTime, boolean change) {
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					if (duration != 0) {
						image.setMove(x, y, duration, accel, currentTime, change);
					} else {
						image.setXY(x, y);
					}
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setMove(x, y, duration, accel, currentTime, change);
		}
	}
	
	/**
	 * No zero-duration shortcut in either branch; setMoveOffset always receives the duration.
	 */
	public void setLayerAnimationMoveOffset2(String target, int x, int y, int duration, int accel, long currentTime, boolean change) {
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					image.setMoveOffset(x, y, duration, accel, currentTime, change);
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setMoveOffset(x, y, duration, accel, currentTime, change);
		}
	}
	
	// アクションつき動き設定
	public void setLayerActionMove(String target, List<String> coord, boolean loop, long currentTime) {
		
		// Accepts only a single existing key; coord is handed to the layer unparsed.
		if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setActionMove(coord, loop, currentTime);
		}
	}
	
	// 縮尺
	public void setLayerAnimationScale(String target, float scale, int duration, int accel, long currentTime, boolean change) {
		// One scale is used for both axes.
		setLayerAnimationScale(target, scale, scale, duration, accel, currentTime, change);
	}
	// 縮尺
	public void setLayerAnimationScale(String target, float scale_x, float scale_y, int duration, int accel, long currentTime, boolean change) {
		// A zero duration applies the scale at once; otherwise the layer animates toward it.
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					if (duration != 0) {
						image.setScale(scale_x, scale_y, duration, accel, currentTime, change);
					} else {
						image.setScale(scale_x, scale_y);
					}
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			if (duration != 0) {
				image.setScale(scale_x, scale_y, duration, accel, currentTime, change);
			} else {
				image.setScale(scale_x, scale_y);
			}
		}
	}

	/**
	 * One scale is used for both axes.
	 */
	public void setLayerAnimationScale2(String target, float scale, int duration, int accel, long currentTime, boolean change) {
		setLayerAnimationScale2(target, scale, scale, duration, accel, currentTime, change);
	}
	// 縮尺
	public void setLayerAnimationScale2(String target, float scale_x, float scale_y, int duration, int accel, long currentTime, boolean change) {
		// Always hands the duration to the animated setScale, including zero.
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					image.setScale(scale_x, scale_y, duration, accel, currentTime, change);
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setScale(scale_x, scale_y, duration, accel, currentTime, change);
		}
	}
	
	// 回転
	public void setLayerAnimationRotate(String target, int rotate, int duration, int accel, long currentTime, boolean change) {
		
		// A zero duration rotates at once; otherwise the rotation is animated.
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					if (duration != 0) {
						image.setRotate(rotate, duration, accel, currentTime, change);
					} else {
						image.setRotate(rotate);
					}
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			if (duration != 0) {
				image.setRotate(rotate, duration, accel, currentTime, change);
			} else {
				image.setRotate(rotate);
			}
		}
	}

	/**
	 * Always hands the duration to the animated setRotate, including zero.
	 */
	public void setLayerAnimationRotate2(String target, int rotate, int duration, int accel, long currentTime, boolean change) {
		
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					image.setRotate(rotate, duration, accel, currentTime, change);
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setRotate(rotate, duration, accel, currentTime, change);
		}
	}
	
	// 不透明度
	public void setLayerAnimationOpacity(String target, int opacity, int duration, int accel, long currentTime, boolean change) {

		// A zero duration sets opacity at once; otherwise opacity is animated.
		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				if (image.isCharacter()) {
					// 不透明度指定
					if (duration != 0) {
						image.setOpacity(opacity, duration, accel, currentTime, change); // 透明度
					} else {
						image.setOpacity(opacity); // 即時
					}
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			// 不透明度指定
			if (duration != 0) {
				image.setOpacity(opacity, duration, accel, currentTime, change); // 透明度
			} else {
				image.setOpacity(opacity); // 即時
			}
		}
	}
	
	/**
	 * Always animates, passing a zero duration through as well.
	 */
	public void setLayerAnimationOpacity2(String target, int opacity, int duration, int accel, long currentTime, boolean change) {

		if ("allchar".equals(target) || "allchr".equals(target)) {
			for(String key : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(key);
				// 不透明度指定
				if (image.isCharacter()) {
					image.setOpacity(opacity, duration, accel, currentTime, change); // 透明度
				}
			}
		} else if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			// 不透明度指定
			image.setOpacity(opacity, duration, accel, currentTime, change); // 透明度
		}
	}
	
	// 繰り返しフラグ
	public void setLayerAnimationMoveLoop(String target, boolean loop) {
		// Sets the layer's move-repeat flag; the remaining three methods do the same for scale,
		// rotation and opacity.
		if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setMoveLoop(loop);
		}
	}
	public void setLayerAnimationScaleLoop(String target, boolean loop) {
		if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setScaleLoop(loop);
		}
	}
	public void setLayerAnimationRotateLoop(String target, boolean loop) {
		if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setRotateLoop(loop);
		}
	}
	public void setLayerAnimationOpacityLoop(String target, boolean loop) {
		if (layerMap.containsKey(target)) {
			TImageDelta image = layerMap.get(target);
			image.setOpacityLoop(loop);
		}
	}
	
	// パラパラアニメ
	public void setAnim(String key, String file, int duration, String loop) {
		// Frame animation on a single layer; loop is passed as a string for TImageDelta to
		// interpret.
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setAnim(file, duration, loop);
		}
	}
	public void stopAnim(String key) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.stopAnim();
		}
	}
	
	// シェイク
	public void setLayerShake(String key, int h, int v, int hi, int vi, int time, long currentTime) {
		// "camera" only stores the shake parameters in the script state, where tick reads and
		// counts them down; layers run their own shake against currentTime.
		if ("camera".equals(key)) {
			avg.localdata.script.setCameraShake(h, v, hi, vi, time);
		} else if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setShake(h, v, hi, vi, time, currentTime);
		}
	}
	
	// クエイク
	public void setLayerQuake(String key, int v, int h, int interval, int time, long currentTime) {
		// "camera" stores quake parameters in the script state for tick; other keys go to the
		// layer.
		if ("camera".equals(key)) {
			avg.localdata.script.setCameraQuake(v, h, interval, time);
		} else if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setQuake(v, h, interval, time, currentTime);
		}
	}
	
	// シェイクストップ
	public void stopLayerShake(String key) {
		// This does not stop the camera; camera shake and quake are cleared only through
		// stopLayerAnimationAll with "all" or "camera".
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.stopShake();
		}
	}
	
	// 停止
	public void stopLayerAnimationMove(String key) {
		// Passes flag false to the two-argument version.
		stopLayerAnimationMove(key, false);
	}
	public void stopLayerAnimationMove(String key, boolean flag) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.stopMove(flag);
		}
	}
	public void stopLayerAnimationScale(String key) {
		stopLayerAnimationScale(key, false);
	}
	public void stopLayerAnimationScale(String key, boolean flag) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.stopScale(flag);
		}
	}
	public void stopLayerAnimationRotate(String key) {
		stopLayerAnimationRotate(key, false);
	}
	public void stopLayerAnimationRotate(String key, boolean flag) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.stopRotate(flag);
		}
	}
	public void stopLayerAnimationOpacity(String key) {
		stopLayerAnimationOpacity(key, false);
	}
	public void stopLayerAnimationOpacity(String key, boolean flag) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.stopOpacity(flag);
		}
	}
	public void stopLayerAnimationAll(String key) {
		stopLayerAnimationAll(key, false);
	}
	/**
	 * For "all" or "camera", both camera vibration times go to -1 and both action queues are
	 * cleared. Without flag, the next tick snaps the camera to the saved target; with flag, the
	 * current interpolated position and scale are saved, so the camera stays where it stopped.
	 */
	public void stopLayerAnimationAll(String key, boolean flag) {
		// カメラ
		if ("all".equals(key) || "camera".equals(key)) {
			// 振動情報をクリア
			avg.localdata.script.setCameraSTime(-1);
			// With both times at -1, the next tick takes the shake else branch, zeroes the offsets
			// and skips the quake.
			avg.localdata.script.setCameraQTime(-1);
			// 移動・拡大縮小をクリア
			tCameraMove.clear();
			tCameraScale.clear();
			// セーブ情報を更新
			if (flag) {
				avg.localdata.script.setCameraX(cameraX);
				avg.localdata.script.setCameraY(cameraY);
				avg.localdata.script.setCameraScale(cameraScale);
			}
		}
		
		// "all" stops every layer, with no excluded keys, after the camera has been handled above.
		if ("all".equals(key)) {
			for(String name : layerMap.keySet() ) {
				layerMap.get(name).stopAnimation(flag);
			}
		} else if ("allchar".equals(key) || "allchr".equals(key)) {
			for(String name : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(name);
				if (image.isCharacter()) {
					image.stopAnimation(flag);
				}
			}
		} else if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.stopAnimation(flag);
		}
	}
	
	// スノー
	public void setLayerSnow(String key, int count) {
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			// count goes to the layer unchanged.
			image.setSnow(count);
		}
	}

	/**
	 * False for a missing key as well as for a non-character layer.
	 */
	public boolean isLayerCharacter(String key) {
		if (layerMap.containsKey(key)) {
			TImageDelta delta = layerMap.get(key);
			return delta.isCharacter();
		}
		return false;
	}
	
	/*---- ロード・セーブ ----*/
	
	// ロード用のデータを作る
	void tempSave(List<String> tempSaveData) {
		// The list is cleared first and then filled with one line per layer in HashMap order, not
		// draw order. lastIndexOf('/') + 1 is 0 when there is no slash, so the whole name is kept.
		// Locale.US keeps '.' as the decimal point in %f. Example line: "layer set bg room.png 0 0
		// 1.000000 1.000000 0 255 0".
		tempSaveData.clear();
		for (String name : layerMap.keySet()) {
			TImageDelta image = layerMap.get(name);
			String filename = image.getFilename();
			filename = filename.substring(filename.lastIndexOf('/') + 1);	// comlayer adds the folder again
			TPoint point = image.getXY();
			TFPoint fpoint = image.getScale();
			int rotate = image.getRotate();
			int opacity = image.getOpacity();
			int level = image.getOrder();
			String chr = "";
			if (image.isCharacter()) {
				chr = " chr";
			}
			String line = String.format(Locale.US, "layer set %s %s %d %d %f %f %d %d %d%s", name, filename, point.x, point.y, fpoint.x, fpoint.y, rotate, opacity, level, chr);
			tempSaveData.add(line);
		}
	}

	String getResumeData() {

		// Builds '|'-separated commands in this order: bgm if the flag is non-empty, mes mode,
		// then a set and a center command for each layer in draw order, and finally a 250 ms fade.
		String result = "";
		
		// BGM再開
		String bgm = avg.localdata.flags.getLocalFlag("$bgm");
		if (bgm != null && bgm.length() > 0) {
			result += String.format(Locale.US, "bgm %s|", bgm);
		}
		
		// MESコマンド
		int index = avg.tMessageBeta.getCurrentWindowId();
		// The same window id fills both mode arguments.
		result += String.format(Locale.US, "mes mode %s %s|", index, index);


		// レイヤー情報
		boolean bgSet = false;
		// Walking layerOrder instead of layerMap replays the layers in stacking order, so
		// replaying the sets rebuilds each level list in the same order.
		for (List<String> layers : layerOrder) {
			for (String layerName : layers) {
				TImageDelta image = layerMap.get(layerName);
				if (image != null) {
					String filename = image.getFilename();
					int findex = filename.lastIndexOf('/');
					if (findex >= 0) {
						filename = filename.substring(findex + 1);		// ディレクトリ部分を削除
					}
					TPoint point = image.getXY();
					TFPoint fpoint = image.getScale();
					TPoint center = image.getCenter();
					
					// setコマンド
					result += String.format(Locale.US, "layer set %s %s %d %d %f %f %d %d %d%s|",
							layerName, filename,
							point.x, point.y,
							fpoint.x, fpoint.y,
							image.getRotate(), image.getOpacity(), image.getOrder(),
							(image.isCharacter() ? " chr" : ""));
					// 回転用の中心
					result += String.format(Locale.US, "layer center %s %d %d|",
							layerName,
							center.x, center.y);
					// Records that at least one layer was written, which is what adds the closing
					// wipe command.
					bgSet = true;
				}
			}
		}

		// Wipe
		if (bgSet) {
			// The string ends in this fade without a trailing separator. With no layers it ends in
			// the '|' after the mes command.
			result += "layer wipe fade 250";
		}
		
		return result;
	}
	
	/*------------------*/
	
	
	/*---- カメラ ----*/
	
	public void clearCamera() {
		// The script's saved camera values are left alone, so the next tick replaces these zeros
		// and this scale with them.
		cameraX = 0;
		cameraY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraScale = 1.0f;
		tCameraMove.clear();
		tCameraScale.clear();
	}
	public void setCamera(int x, int y, float scale, int time, long currentTime) {
		// The animation starts from the last saved target, not from the current interpolated
		// position. Calling this mid-move therefore makes the camera jump to the previous target
		// and move on from there.
		int startX = avg.localdata.script.getCameraX();
		int startY = avg.localdata.script.getCameraY();
		float startScale = avg.localdata.script.getCameraScale();
		// アクション設定
		tCameraMove.clear();
		tCameraScale.clear();
		tCameraMove.add(new TPoint(startX, startY), new TPoint(x, y), time, currentTime);
		tCameraScale.add(startScale, scale, time, currentTime);
		// セーブ変数に設定
		avg.localdata.script.setCameraX(x);
		avg.localdata.script.setCameraY(y);
		avg.localdata.script.setCameraScale(scale);
	}
	
	/*----------------*/
	
	/*---- 表・裏 ----*/
	
	// レイヤーに表示する順番を指定する
	// key : レイヤー
	// order : 順番
	public void setLayerOrder(String key, int order) {
		// Every occurrence of the key is removed from every level (the while loop also clears
		// duplicates), and the key is then appended last at the given level, on top within it.
		// order must be 0 to 98.
		int size = layerOrder.size();
		for (int i = 0; i < size; i++) {
			List<String> list = layerOrder.get(i);
			while(list.remove(key));
		}
		layerOrder.get(order).add(key);
	}
	// 表示する階層を指定する
	public void changeLayerOrder(String key, int order) {
		// Keeps the layer's own level field and its place in layerOrder in step; setLayerOrder
		// alone changes only the lists.
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			image.setLevel(order);
		
			setLayerOrder(key, order);
		}
	}
	// 表示する順番から外す
	public void deleteLayerOrder(String key) {
		// Removes the key from every level list, including duplicates; the layerMap entry is
		// untouched.
		int size = layerOrder.size();
		for (int i = 0; i < size; i++) {
			List<String> list = layerOrder.get(i);
			while(list.remove(key));
		}
	}
	// 最前面に持っていく
	public void frontLayerOrder(String key) {
		// Re-appending at the layer's current level puts it last, on top of the other keys at that
		// level; it does not move it to another level.
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			int level = image.getLevel();
			setLayerOrder(key, level);
		}
	}
	// 最背面に持っていく
	public void backLayerOrder(String key) {
		// Inserting at index 0 draws it first within its level, under the others, without changing
		// level.
		if (layerMap.containsKey(key)) {
			TImageDelta image = layerMap.get(key);
			int level = image.getLevel();
			deleteLayerOrder(key);
			layerOrder.get(level).add(0, key);
		}
	}
	
	/*--------------*/
	
	
	/*---- アクション判定 ----*/
	
	// 全アニメーション動作判定
	public boolean isLayerAction() {
		// Any animating layer other than the one keyed "bgm" counts; the camera is not checked
		// here.
		for(String key : layerMap.keySet() ) {
			if ("bgm".equals(key) == false) {
				if (layerMap.get(key).isAnimation()) {
					return true;
				}
			}
		}
		return false;
	}
	// 指定のものの存在判定
	public boolean isLayerAction(String key) {
		// カメラ
		if ("camera".equals(key)) {
			// The camera counts as active while either queue holds a command or either vibration
			// time is 0 or more. An endless vibration stores 0, so this stays true until
			// stopLayerAnimationAll clears it.
			if (tCameraMove.isAction()) {
				return true;
			}
			if (tCameraScale.isAction()) {
				return true;
			}
			if (avg.localdata.script.getCameraSTime() >= 0) {
				return true;
			}
			if (avg.localdata.script.getCameraQTime() >= 0) {
				return true;
			}
			return false;
		}
		
		// 全キャラ
		if ("allchar".equals(key) || "allchr".equals(key)) {
			// True as soon as one character layer is animating.
			for(String keyIter : layerMap.keySet() ) {
				TImageDelta image = layerMap.get(keyIter);
				// キャラクターのみ
				if (image.isCharacter()) {
					if (image.isAnimation()) {
						return true;
					}
				}
			}
			return false;
		}
		
		// その他のレイヤー
		if (layerMap.containsKey(key)) {
			// A missing key is reported as not animating, so waiting on a deleted layer ends at
			// once.
			return layerMap.get(key).isAnimation();
		}
		return false;
	}
	// 移動動作判定
	public boolean isLayerMove(String key) {
		if (layerMap.containsKey(key)) {
			// The remaining three checks follow the same missing-key-means-false rule.
			return layerMap.get(key).isMove();
		}
		return false;
	}
	// 縮尺動作判定
	public boolean isLayerScale(String key) {
		if (layerMap.containsKey(key)) {
			return layerMap.get(key).isScale();
		}
		return false;
	}
	// 回転動作判定
	public boolean isLayerRotate(String key) {
		if (layerMap.containsKey(key)) {
			return layerMap.get(key).isRotate();
		}
		return false;
	}
	// 不透明度動作判定
	public boolean isLayerOpacity(String key) {
		if (layerMap.containsKey(key)) {
			return layerMap.get(key).isOpacity();
		}
		return false;
	}
	
	/*------------------*/
	
	
	/*
	 * スクリーンショット作成
	 */
	public void makeScreenShot(String file) {
		// The capture is canvas-sized. The back bitmap goes in first, the message window is
		// rendered over it, and the select view's surface rectangle is scaled down on top.
		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;

		// 現状の画面をbitmapにする
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;		// アルファ値を取り扱う
		Bitmap viewBuffer = null;
		viewBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(viewBuffer);
		canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
		
		// メッセージウィンドウを設置
		avg.tMessageBeta.renderMessageView(canvas);
		
		// セレクトViewを設置
		avg.tSelect.setDrawingCacheEnabled(false);
		// Disabling and then re-enabling the drawing cache makes getDrawingCache build a fresh
		// snapshot of the select view instead of returning an old one.
		avg.tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight), new Rect(0, 0, width, height), null);

		// ストレージに描画ビットマップを出力する
		avg.tStorageBeta.putStorageJpegDataPath(file, viewBuffer);
		// The bitmap is recycled only after the storage call has written it out.
		viewBuffer.recycle();
	}

	@SuppressLint("SimpleDateFormat")
	public File makeScreenShot2() {
		// Composites the same way as makeScreenShot, but writes a JPEG into a screenshots folder
		// under the cache directory and returns that file, or null when an IOException occurs.
		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;
		
		// 現状の画面をbitmapにする
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;		// アルファ値を取り扱う
		Bitmap viewBuffer = null;
		viewBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(viewBuffer);
		canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
		
		// メッセージウィンドウを設置
		avg.tMessageBeta.renderMessageView(canvas);
		
		// セレクトViewを設置
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight), new Rect(0, 0, width, height), null);

		// フォルダがなければ作る
		File file = new File(avg.getCacheDir(), "screenshots");
		// The folder is created on first use; mkdirs also creates any missing parent folders.
		if (!file.exists()) {
			file.mkdirs();
		}
		
		// ファイル名を作る
		String fname = "img" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())) + ".jpg";
		
		// ファイルを作る
		file = new File(file, fname);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 86. The name has one-second resolution, so two captures within the
			// same second write to the same file.
			viewBuffer.compress(Bitmap.CompressFormat.JPEG, 86, fos);
			fos.close();
		} catch (IOException e) {
			LogUtil.log("IOException:" + e);
			// On failure the caller receives null instead of a file that may be partly written.
			file = null;	// no screenshot
		}
		viewBuffer.recycle();
		
		return file;
	}
	
	// サムネイル作成
	public void makeThumbnail(String saveName) {
		// The thumbnail is one sixth of the displayed size. Example: a 1280 by 720 canvas with
		// magnification 1.5 gives 320 by 180.
		float scale = 6.0f;
		int width = (int)(avg.tScreenStatus.canvasWidth * avg.tScreenStatus.magnification / scale);
		int height = (int)(avg.tScreenStatus.canvasHeight * avg.tScreenStatus.magnification / scale);
		
		// 現状の画面をbitmapにする
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;		// アルファ値を取り扱う
		Bitmap viewBuffer = null;
		viewBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(viewBuffer);
		
		// ムービーを設置
		if (avg.tmovie2 != null) {
			// The movie frame is drawn first so that transparent parts of backImage, cleared to
			// transparent while tmovie2 is set, show it through.
			Bitmap tempMovie = avg.tmovie2.getThumbnail();
			if (tempMovie != null) {
				canvas.drawBitmap(tempMovie, null, new Rect(0, 0, width, height), null);
				// The movie thumbnail is recycled right after use; this method is taken to hold
				// the only reference to it.
				tempMovie.recycle();
			}
		}

		// レイヤーのイメージを設置
		canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);

		// メッセージウィンドウを設置
		avg.tMessageBeta.renderMessageView(canvas);
		
		// セレクトViewを設置
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight), new Rect(0, 0, width, height), null);

		// ストレージに描画ビットマップを出力する
		avg.tStorageBeta.putStorageJpegSavePath(saveName, viewBuffer);
		// Recycled after the storage call, as in makeScreenShot.
		viewBuffer.recycle();
	}
	
	/*
	 * 	擬似画面を表示するビュー
	 */
	private class WipeView extends View {
		
		/**
		 * The snapshot of the previous scene; fade and mask both act on this bitmap while the real
		 * view draws the new scene underneath.
		 */
		private Bitmap currentImage = null;			// 遷移前の画像
		private Canvas currentCanvas = null;		// 遷移前のキャンバス
		private BitmapDrawable currentDrawable = null;	// 遷移前の画像
		private int opacity;
		private Paint paint;		// ピクセル反映後の点描画用
		
		// ピクセル置き換え用
		private int[] currentPixels = null;
		/**
		 * One byte per 2 by 2 pixel block. Values 0 to 127 are the step at which the block starts
		 * to fade, and -1 marks a block already cleared.
		 */
		private byte[] maskPixels = null;
		
		private Avg avg;
		
		/*
		 * コンストラクタ
		 */
		private WipeView(Context context) {
			// Added to the content after TCanvasDelta with FrameLayout params, so margins can move
			// it; it stays invisible until setWipe shows it.
			super(context);
			avg = (Avg)context;
			avg.addContentView(this, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			setVisibility(INVISIBLE);
			paint = new Paint();
			paint.setColor(Color.TRANSPARENT);
		}
		
		/*
		 * 初期化
		 */
		private void initialize() {
			// Same size and bounds as the main back bitmap, so the overlay lines up pixel for
			// pixel with the view beneath it.
			currentImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			currentCanvas = new Canvas(currentImage);
			currentDrawable = new BitmapDrawable(avg.getResources(), currentImage);
			currentDrawable.setAntiAlias(true);
			currentDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		}
		
		private void create() {
		}
		
		/**
		 * Dropping both arrays makes the next makePixels and setMask allocate fresh ones.
		 */
		private void destroy() {
			currentPixels = null;
			maskPixels = null;
			setVisibility(INVISIBLE);
		}

		/*
		 * 解放
		 */
		public void recycle() {
			// Releases the snapshot bitmap, including the one held by the drawable, and nulls both
			// references.
			if (currentImage != null) {
				currentImage.recycle();
				currentImage = null;
			}
			if (currentDrawable != null) {
				if (currentDrawable.getBitmap() != null) {
					currentDrawable.getBitmap().recycle();
				}
				currentDrawable = null;
			}
		}
		
		/*
		 * 不透明度
		 */
		private void setOpacity(int value) {
			// Stored only; onDraw applies it as the drawable's alpha, from 0 to 255.
			opacity = value;
		}
		
		/*
		 * 遷移前の画像セット
		 */
		private void setImage(Bitmap srcBitmap) {
			// Draws the source at its own size into the snapshot canvas; both bitmaps are
			// canvas-sized ARGB_8888.
			create();
			currentCanvas.drawBitmap(srcBitmap, 0, 0, null);
		}
		
		/*
		 * ピクセル配列の取得
		 */
		private void makePixels() {
			// Copies the snapshot into an int array for direct per-pixel alpha edits; an existing
			// array is reused.
			int width = avg.tScreenStatus.canvasWidth;
			int height = avg.tScreenStatus.canvasHeight;
			if (currentPixels == null) {
				currentPixels = new int[width * height];
			}
			currentImage.getPixels(currentPixels, 0, width, 0, 0, width, height);
		}
		
		/*
		 * マスク設定
		 */
		private void setMask(String file) {
			// Reads only the top-left half-width by half-height area of the rule image, which must
			// be at least that large. The lowest byte (blue) of each pixel is halved into 0..127.
			// Example: blue 200 gives 100, so that block starts fading at step 100.
			Bitmap bitmap = avg.tStorageBeta.loadImage("rule", file);
			int w = avg.tScreenStatus.canvasWidth /2;
			int h = avg.tScreenStatus.canvasHeight /2;
			int[] srcPixels = new int[w * h];
			bitmap.getPixels(srcPixels, 0, w, 0, 0, w, h);
			if (maskPixels == null) {
				maskPixels = new byte[w * h];
			}
			for (int y = 0; y < h; y++) {
				int c = y * w;
				for (int x = 0; x < w; x++) {
					maskPixels[c +x] = (byte)((srcPixels[c +x] & 0x00FF) >> 1);	// 0〜127
				}
			}
			bitmap.recycle();
		}
		
		/*
		 * マスク描画
		 */
		private void renderMask(int count) {
			// cp is the top-left pixel of the current 2 by 2 block. It advances 2 per cell, and
			// after w cells it has moved width pixels (for even widths); adding pitch skips the
			// second row of the block. Example: with width 1280, mask row y starts at pixel y *
			// 2560.
			int width = avg.tScreenStatus.canvasWidth;
			int w = avg.tScreenStatus.canvasWidth /2;
			int h = avg.tScreenStatus.canvasHeight /2;
			int pitch = width;
			int cp = 0;
			int mcp = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// x,yが2倍になっている
					int c = mcp;
					// A negative value means the block is already cleared, and a value above count
					// means its turn has not come, so neither is touched.
					if (maskPixels[c] < 0 || maskPixels[c] > count) {
						; // 変更なし
					} else {
						// 段階的にアルファ値をかけていく
						int a = 0x00FF - (count - maskPixels[c]) * WipeMaskCountPitch;

						// Example: mask 70 at count 80 gives a = 255 - 10 * 16 = 95, a partial
						// fade. At count 86, a = 255 - 256 = -1, so the block is cleared and
						// marked -1. When count equals the mask value a is 255 and nothing
						// changes.
						if (a <= 0) {
							// 完全消去
							maskPixels[c] = -1;		// 以降は処理対象外
							int t = cp;
							currentPixels[t] = 0x00000000;
							currentPixels[t +1] = 0x00000000;
							currentPixels[t +width] = 0x00000000;
							currentPixels[t +width +1] = 0x00000000;
						} else if (a < 255) {
							// 変更中
							int t = cp;
							// Only the alpha byte is replaced and RGB is kept. Each call sets
							// alpha from count rather than multiplying the previous value, so
							// repeated calls do not compound.
							currentPixels[t] = (currentPixels[t] & 0x00FFFFFF) | a << 24;
							currentPixels[t +1] = (currentPixels[t +1] & 0x00FFFFFF) | a << 24;
							currentPixels[t +width] = (currentPixels[t +width] & 0x00FFFFFF) | a << 24;
							currentPixels[t +width +1] = (currentPixels[t +width +1] & 0x00FFFFFF) | a << 24;
						} else {
							// 変更なし
						}
					}
					mcp++;
					cp += 2;
				}
				cp += pitch;
			}
			// 反映
			currentImage.setPixels(currentPixels, 0, width, 0, 0, width, avg.tScreenStatus.canvasHeight);
			currentCanvas.drawPoint(0, 0, paint);
		}

		/*
		 * 描画
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// currentDrawable is null until initialize and after recycle, and nothing is drawn
			// then.
			if (currentDrawable != null) {
				currentDrawable.setAlpha(opacity);
				currentDrawable.draw(canvas);
			}
		}
		
	}
	
	/*
	 * 	アイコン
	 */
	private class IconView extends View {
		
		/**
		 * Both icon bitmaps are loaded once in the constructor and reused on every draw.
		 */
		private Bitmap imageAuto = null;
		private Bitmap imageSkip = null;
		/**
		 * Only 1 and 2 draw an icon; any other value draws nothing, and only 0 hides the view.
		 */
		private int mode;		// 0:非表示 1:skip 2:auto
		private Avg avg;
		
		public IconView(Context context) {
			super(context);
			avg = (Avg)context;
			// Added to avg.frameLayout rather than the activity content, unlike the other two
			// views.
			avg.frameLayout.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// 画像
			imageAuto = avg.tStorageBeta.loadImage("icon_auto");
			imageSkip = avg.tStorageBeta.loadImage("icon_skip");
			// 設定
			mode = 0;
			setVisibility(INVISIBLE);
		}
		
		/*
		 * モード設定
		 */
		private void setMode(int type) {
			// Requests a redraw on every call, even when the mode is unchanged.
			mode = type;
			if(mode == 0) {
				setVisibility(INVISIBLE);
			} else {
				setVisibility(VISIBLE);
			}
			invalidate();
		}
		
		/*
		 * 描写
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// A new drawable wraps the chosen bitmap on each draw and is scaled by magnification.
			super.onDraw(canvas);
			BitmapDrawable drawable = null;
			Bitmap tBitmap = null;
			
			if (mode == 1) {
				drawable = new BitmapDrawable(avg.getResources(), imageSkip);
				tBitmap = imageSkip;
			} else if (mode == 2) {
				drawable = new BitmapDrawable(avg.getResources(), imageAuto);
				tBitmap = imageAuto;
			} else {
				; //非表示
			}
			if (drawable != null) {
				drawable.setAntiAlias(true);
				int w = (int)(tBitmap.getWidth() * avg.tScreenStatus.magnification);
				int h = (int)(tBitmap.getHeight() * avg.tScreenStatus.magnification);
				// The icon is pinned to the bottom-right corner of the surface. Example: left 0,
				// surface width 1920 and a 64 px icon at magnification 1.5 give a width of 96 and
				// x = 1824.
				int x = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int)(tBitmap.getWidth() * avg.tScreenStatus.magnification);
				int y = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - (int)(tBitmap.getHeight() * avg.tScreenStatus.magnification);
				drawable.setBounds(x, y, x + w, y + h);
				drawable.draw(canvas);
			}
		}
	}

	// アイコン
	public void initializeIconView() {
		// Must run before setIconMode, which otherwise dereferences a null iconView.
		iconView = new IconView(avg);
	}

	public void setIconMode(int mode) {
		iconView.setMode(mode);
	}
	
	/*
	 * 	ワイプ
	 */
	private class TWipe {
		private static final byte WipeNone = 0;		// ワイプなし
		private static final byte WipeFade = 1;		// フェードモード
		private static final byte WipeMask = 2;		// マスク表現モード
		
		/**
		 * One of the three constants above; tick branches on it and isWipe compares it with
		 * WipeNone.
		 */
		private byte mode;		// 0:none 1:fade 2:mask
		/**
		 * Absolute clock times once isTime has fixed them; until then endTime holds only the
		 * duration.
		 */
		private long startTime;	// 開始時間
		private long endTime;	// 終了時間
		/**
		 * Frames left to wait; it drops below zero once the wait is over and then stays negative.
		 */
		private int delay;		// コマ数
		
		private void initialize() {
			mode = WipeNone;
			delay = 0;
		}
		/**
		 * startTime 0 and endTime equal to the duration are placeholders; isTime adds the real
		 * start to both on the frame the delay expires.
		 */
		private void setTime(int time) {
			startTime = 0;
			endTime = time;
			delay = 1;	// 1コマ後に開始
		}
		// 遅延が明けたときに時間を設定する
		private boolean isTime() {
			// Once the delay has passed, every further call returns true without touching the
			// times.
			if (delay < 0) {
				return true;
			}
			// Example: after setTime(500), the first call moves delay from 1 to 0 and returns
			// false. The second, at clock 10000, moves it to -1, sets startTime to 10000 and
			// endTime to 10500, and returns true.
			delay--;
			if (delay < 0) {
				startTime = avg.currentTime;
				endTime += startTime;
				return true;
			} else {
				return false;
			}
		}
	}
	
	/*
	 * 	アクション設定
	 */
	private class TAction<T> {
		/**
		 * Commands are run strictly from the head; tick reads get() and removes finished ones with
		 * next().
		 */
		private List<Command> command;
		/**
		 * When true, next() requeues each finished command at the end instead of dropping it;
		 * clear() resets it to false.
		 */
		private boolean loop;
		
		private TAction() {
			command = new ArrayList<Command>();
		}
		
		private class Command {
			T start;		// 開始座標(値)
			T end;			// 終了座標(値)
			long startTime;	// 開始時間
			long endTime;	// 終了時間
			Command(T start, T end, long startTime, long endTime) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
			}
		}
		// <param> 開始・終了(T)、にかかる時間、開始時間(by currentTime)
		private void add(T start, T end, int time, long currentTime) {
			// Commands are chained back to back: a new one starts when the last queued one ends,
			// or at currentTime on an empty queue. Example: last end 2000 and time 300 give 2000
			// to 2300.
			long startTime = (command.size() != 0) ? command.get(command.size() - 1).endTime : currentTime;
			command.add(new Command(start, end, startTime, startTime + time));
		}
		// <return> 一番始めのコマンド
		private Command get() {
			// Returns null on an empty queue; tick checks isAction before calling it.
			if (command.size() == 0) {
				return null;
			} else {
				return command.get(0);
			}
		}
		/**
		 * Returns null on an empty queue, like get.
		 */
		private Command getLast() {
			if (command.size() == 0) {
				return null;
			} else {
				return command.get(command.size() - 1);
			}
		}
		// 一番始めのコマンドを終了させる(コマンドは削除される)
		// ループ中の場合は最後に配置される
		private void next() {
			// When looping, the finished command is shifted past the current tail and appended.
			// Example: A 0 to 100 and B 100 to 300; when A finishes, it is shifted by 300 - 0 and
			// becomes 300 to 400 after B. A lone command is shifted by its own length.
			if (command.size() == 0) {
				return;
			} else {
				Command first = command.get(0);
				command.remove(0);
				if (loop) {
					long time;
					if (command.size() != 0) {
						time = command.get(command.size() - 1).endTime - first.startTime;
					} else {
						time = first.endTime - first.startTime;
					}
					first.startTime += time;
					first.endTime += time;
					command.add(first);
				}
			}
		}
		// 先頭のコマンドが指定時刻に始まるよう全体の時間をずらす
		private void refresh(long currentTime) {
			// Shifts every command by the same amount so the head starts at currentTime, keeping
			// their spacing. Example: head start 1000, currentTime 1500, and all commands move by
			// 500. An empty queue makes get(0) throw.
			long time = currentTime - command.get(0).startTime;
			Iterator<Command> iter = command.iterator();
			while(iter.hasNext()) {
				Command param = iter.next();
				param.startTime += time;
				param.endTime += time;
			}
		}
		// 動作を削除
		private void clear() {
			// Empties the queue and drops looping, so isAction turns false at once.
			command.clear();
			loop = false;
		}
		// 動作判定
		private boolean isAction() {
			// True while any command is queued, whether it has started or not.
			return (command.size() != 0);
		}
	}

	
}
