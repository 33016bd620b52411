/*
 * Runs an image gallery as two overlays on a host FrameLayout: a grid of album thumbnails and a
 * three-view swipe viewer, both driven by the phase field, which the host advances through
 * repeated tick calls. show adds the views and starts the phase sequence; later ticks fill the
 * grid in show1 and slide it in. A click on an unlocked album gathers its unlocked file names and
 * sets PLoadImageCGView, after which tick loads bitmaps with setCGView and drops the viewer in
 * with showCGView. Touches on the viewer move three ImageViews between left, centre and right
 * slots, and after each swipe animation cgViewCount makes tick reload the neighbours two ticks
 * later. Closing reverses this, and PCloseCGList removes both overlays and makes tick return
 * false.
 */
package jp.garrerix.ayakashi;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

/**
 * Assumes the Context is an Avg; album counts, unlock flags, image storage, HTTP state and screen
 * metrics are all read through that cast.
 */
public class TCgMode {
	
	// レイアウト
	private LinearLayout layout;						// メインレイアウト
	
	// CG モードメニュー
	private Paint textPaint;							// 文字描写
	/**
	 * Taken once from textPaint in the constructor before the adapter exists; CGMode uses its top
	 * to place the counter text below the thumbnail's top edge.
	 */
	private FontMetrics fontMetrics;					// FontMetrics
	private TextView textViewImageCount;				// 画像枚数
	private TextView button;							// 閉じるボタン
	private GestureDetector cglistGestureDetector;		// ジェスチャ
	private GridView gridView;							// CG画像選択
	private GridCGModeAdapter gridCGModeAdapter;		// CG画像アダプタ
	
	// CG表示
	private ViewFlipper viewFlipper;					// CG画像フリッパー
	/**
	 * Three views reused in a ring: view k shows image cgviewCurrentIndex + i whenever k equals
	 * (cgviewCurrentIndex + i) mod 3, for i from -1 to 1.
	 */
	private ImageView[] flipImageView;					// CG画像フリッパー用イメージ
	/**
	 * Same length as cgviewFiles; only the current image and its two neighbours are kept loaded,
	 * other slots are null.
	 */
	private Bitmap[] cgviewBitmaps;						// CG画像（画像）
	private String[] cgviewFiles;						// CG画像（ファイル名）
	private int cgviewCurrentIndex;						// CGカレントインデックス
	/**
	 * Horizontal slot of each flip view in grid widths: -1 left, 0 centre, 1 right; starts as {0,
	 * 1, -1}.
	 */
	private int[] cgviewIndex;							// CGフリッパーインデックス
	
	/**
	 * Holds one of the P constants, or -1 while the grid slides out, which no tick case matches,
	 * so tick waits until the animation end sets PCloseCGList.
	 */
	private int phase;									// 状態
	/**
	 * 0 when idle; set to 1 when a swipe animation ends, then tick increments it and calls
	 * setCGView on reaching 3, which sets it back to 0.
	 */
	private int cgViewCount;							// CG画像更新までのカウント
	/**
	 * While true, tick does nothing and the viewer ignores new presses.
	 */
	private boolean isAnimation;						// アニメーション制御
	private ProgressDialog progressDialog;				// プログレスダイアログ
	
	private Context context;							// コンテキスト
	private FrameLayout frameLayout;					// フレームレイアウト
	
	/**
	 * firstX and lastX are set back to 0 after each release, so hideCGView then animates from the
	 * plain slot positions.
	 */
	private float firstX;								// 横座標（TOUCH_DOWN）
	private float lastX;								// 横座標（TOUCH_DOWN->TOUCH_UP）
	private float lastY;								// 縦座標（TOUCH_DOWN->TOUCH_UP）

	/**
	 * A single move event must shift at least this many pixels in one direction to count as a
	 * flick.
	 */
	private static final int CGViewFlipLimit = 10;
	private static final int CGViewScrollLimit = 128;
	/**
	 * Duration in milliseconds of the viewer drop, lift and page-slide animations.
	 */
	private static final int CGViewScrollSpeed = 200;
	
	/**
	 * Values are consecutive because animationListener ends with phase++, which turns PShowCGView
	 * into PTickCGView and PHideCGView into PCloseCGView; reordering them would break both
	 * transitions.
	 */
	private static final int PNone = 0;
	private static final int PShowCGList = 1;
	private static final int PShowCGList1 = 2;
	private static final int PShowWaitCGList = 3;
	private static final int PTickCGList = 4;
	private static final int PCloseCGList = 5;
	private static final int PLoadImageCGView = 6;
	private static final int PShowCGView = 7;
	private static final int PTickCGView = 8;
	private static final int PHideCGView = 9;
	private static final int PCloseCGView = 10;

	/**
	 * Centre view plus one neighbour on each side.
	 */
	private static final int FlipImageCount = 3;
	private static final String ImagePath = "img";
	private static final String MaskPartsFileName = "thum_mask";

	private static final int CGModeEnableFontColor = 0xffe0e0e0;
	private static final int CGModeDisableFontColor = 0xff606060;
	private static final int CGModeFontColor = 0xffe0e0e0;
	/**
	 * ARGB: half-transparent grey for the grid selection highlight.
	 */
	private static final int CGModeSelectCursorColor = 0x80808080;
	/**
	 * ARGB: black at about three quarters opacity behind the grid.
	 */
	private static final int CGModeBackgroundColor = 0xc0000000;
	
	// CG モードクラス
	public class CGMode {
		/**
		 * Thumbnail file name; null means the album has no thumbnail and the grid shows an empty
		 * view for it.
		 */
		private String item;		// 画像
		/**
		 * Stays null when item is null.
		 */
		private Bitmap bitmap;		// ビットマップ画像
		
		// CG モードクラス
		public CGMode(String item, int albumIndex) {
			// イメージ
			this.item = item;
			// ビットマップ
			if (item != null) {
				// Loads the thumbnail scaled by the screen magnification and falls back to the
				// shared mask image when it cannot be loaded.
				bitmap = TCanvas.scalingBitmap(((Avg)context).tStorageBeta.loadImage(ImagePath, item), ((Avg)context).tScreenStatus.magnification);
				if (bitmap == null) {
					bitmap = TCanvas.scalingBitmap(((Avg)context).tStorageBeta.loadImage(ImagePath, MaskPartsFileName), ((Avg)context).tScreenStatus.magnification);
				}
				// Canvas needs a mutable bitmap, so a read-only one is copied, first as ARGB_8888
				// and then as RGB_565 if that copy returns null.
				if (!bitmap.isMutable()) {
					Bitmap copyBitmap = bitmap;
					bitmap = copyBitmap.copy(Bitmap.Config.ARGB_8888, true);
					if (bitmap == null) {
						bitmap = copyBitmap.copy(Bitmap.Config.RGB_565, true);
					}
				}
				try {
					// 解放数を描写
					Canvas canvas = new Canvas(bitmap);
					// 今現在のアルバムアイテム数と、グローバルインデックスを取得
					int count = ((Avg)context).albumdata.getAlbumImageCount(albumIndex);						// 現在のアルバムアイテム数
					// Global flag offset of this album's first image is the sum of the earlier
					// albums' sizes; with albums of 4 and 6 images, album 2 starts at 10.
					int index = 0;
					for (int i = 0; i < albumIndex; i++) {
						index += ((Avg)context).albumdata.getAlbumImageCount(i);
					}
					int flagCount = 0;																		// 解放数
					for (int i = 0; i < count; i++) {
						if (((Avg)context).globaldata.flags.getAlbumFlag(index + i)) {
							flagCount += 1;
						}
					}
					// 縁取り
					int size = Math.abs(new Float(fontMetrics.top).intValue());
					textPaint.setStrokeWidth(2.0f);
					textPaint.setColor(Color.BLACK);
					textPaint.setStyle(Paint.Style.STROKE);
					// The black outline is drawn one pixel right and down of the white fill drawn
					// next, giving a shadowed "unlocked/total" label such as "3/8".
					canvas.drawText(String.valueOf(flagCount) + "/" + count, 3, size + 3, textPaint);
					// 本文
					textPaint.setStrokeWidth(0.0f);
					textPaint.setColor(Color.WHITE);
					textPaint.setStyle(Paint.Style.FILL);
					// The shared textPaint is left in FILL style with zero stroke, so the next
					// thumbnail starts from the same state before it sets its own stroke.
					canvas.drawText(String.valueOf(flagCount) + "/" + count, 2, size + 2, textPaint);
				} catch (Exception e) {
					// A drawing failure is only logged; the thumbnail keeps its image without the
					// counter.
					LogUtil.log(e.toString());
				}
			}
		}
		// アイテム取得
		public String getItem() {
			return this.item;
		}
		// ビットマップ取得
		public Bitmap getBitmap() {
			return bitmap;
		}
	}	
	
	// コンストラクタ
	TCgMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.frameLayout = frameLayout;
		// On screens with pixel density 2 or more the button scales with density (density 3 gives
		// 96 px); otherwise it is a fixed 48 px.
		int buttonHeight = TCanvas.getPixelDensity(context) >= 2.0f ? (int)(32.0f * TCanvas.getPixelDensity(context)) : 48;
		// テキスト描写
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Counter text is 16 px times the magnification, so it scales with the thumbnails.
		textPaint.setTextSize((int)(16.0f * ((Avg)context).tScreenStatus.magnification));									// テキストサイズ
		textPaint.setColor(Color.WHITE);																					// テキストカラー
		textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));							// フォントスタイル
		fontMetrics = textPaint.getFontMetrics();
		// レイアウト
		layout = new LinearLayout(context);
		// The overlay covers the drawing surface exactly, offset by its left and top margins
		// inside the frame.
		FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		linearLayoutParams.leftMargin = tScreenStatus.left;
		linearLayoutParams.topMargin = tScreenStatus.top;
		layout.setLayoutParams(linearLayoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(CGModeBackgroundColor);
		// 変数初期化
		this.context = context;
		this.cglistGestureDetector = new GestureDetector(context, cglistOnGestureListener);
		this.gridCGModeAdapter = new GridCGModeAdapter(this.context);
		// グリッド
		gridView = new GridView(this.context);
		// The grid gives up buttonHeight pixels at the bottom for the header row with the count
		// and close button.
		gridView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight, Gravity.CENTER));
		gridView.setAdapter(gridCGModeAdapter);
		gridCGModeAdapter.notifyDataSetChanged();
		gridView.setOnTouchListener(cglistOnTouchListener);
		gridView.setOnItemClickListener(cglistOnItemClickListener);
		gridView.setSelector(new PaintDrawable(CGModeSelectCursorColor));
		gridView.setNumColumns(GridView.AUTO_FIT);
		// With AUTO_FIT the column count is however many 192 px times magnification columns fit
		// the width.
		gridView.setColumnWidth((int)(192.0f * ((Avg)context).tScreenStatus.magnification));
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setFadingEdgeLength(0);
		// ヘッダ
		FrameLayout frameHeaderLayout = new FrameLayout(context);
		frameHeaderLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		// 画像枚数
		textViewImageCount = new TextView(context);
		textViewImageCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		textViewImageCount.setPadding(4, 4, 4, 4);
		// 閉じるボタン
		LinearLayout linearLayoutCloseButton = new LinearLayout(context);
		linearLayoutCloseButton.setGravity(Gravity.CENTER);
		linearLayoutCloseButton.setBackgroundDrawable((BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back));
		button = new TextView(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonHeight);
		// Keeps an 80:48 width to height ratio; a 96 px height gives a 160 px width.
		button.setWidth((int)(80.0f * ((float)buttonHeight / 48.0f)));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only from the idle list phase prevents a second slide-out while an
				// animation or image load is running.
				if (phase == PTickCGList) {
					hideCGList();
				}
			}
		});
		linearLayoutCloseButton.addView(button);
		// リニアレイアウト追加
		layout.addView(gridView);
		frameHeaderLayout.addView(textViewImageCount);
		frameHeaderLayout.addView(linearLayoutCloseButton);
		// メニューに追加
		layout.addView(frameHeaderLayout);
		// 表示/非表示
		layout.setVisibility(View.INVISIBLE);
		// CG画像表示
		// フリッパー作成
		viewFlipper = new ViewFlipper(context);
		// ビューフリッパー用のImageViewを作成
		flipImageView = new ImageView[FlipImageCount];
		// Slots are assigned in showCGView before any touch uses them.
		cgviewIndex = new int[FlipImageCount];
		for (int i = 0; i < FlipImageCount; i++) {
			flipImageView[i] = new ImageView(context);
		}
		// リスナー登録
		viewFlipper.setVisibility(View.INVISIBLE);
		viewFlipper.setOnTouchListener(cgviewOnTouchListener);
		viewFlipper.setOnClickListener(cgviewOnClickListener);
		viewFlipper.setBackgroundColor(Color.BLACK);
		viewFlipper.setLayoutParams(new ViewFlipper.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.CENTER));
		// フリッパーに追加 (CGView)
		for (int i = 0; i < FlipImageCount; i++) {
			viewFlipper.addView(flipImageView[i]);
			// Ids 0 to 2 match the array indexes.
			flipImageView[i].setId(i);
		}
	}
	
	// CGモード表示
	public void show() {
        LogUtil.log("System.gc()");
		// Runs a collection before thumbnails for every album are decoded.
		System.gc();
		// アルバムフラグをカウント
		int count = ((Avg)context).albumdata.getAlbumItemCount();
		int itemAll = 0;
		int itemActive = 0;
		int index = 0; 
		for (int i = 0; i < count; i++) {
			int itemCount = ((Avg)context).albumdata.getAlbumImageCount(i);
			itemAll += itemCount;
			for (int j = 0; j < itemCount; j++, index++) {
				if (((Avg)context).globaldata.flags.getAlbumFlag(index)) {
					itemActive += 1;
				}
			}
		}
		textViewImageCount.setText(itemActive + "/" + itemAll);
		// Both overlays stay in the frame until tick handles PCloseCGList.
		frameLayout.addView(layout);
		frameLayout.addView(viewFlipper);
		// フェーズを変更
		cgViewCount = 0;
		// The grid is filled on the second tick after this, not here.
		phase = PShowCGList;
	}
	
	// CGモード表示
	public void show1() {
		// データ追加
		int count = ((Avg)context).albumdata.getAlbumItemCount();
		for (int i = 0; i < count; i++) {
			// Each entry decodes and labels a thumbnail in its constructor, which is why this runs
			// in its own tick.
			gridCGModeAdapter.addItem(((Avg)context).albumdata.getThumFileName(i), i);
		}
		gridView.setSelection(0);
		gridCGModeAdapter.notifyDataSetChanged();
		// アニメーションをつける
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only now do the close button, item clicks and the back key act on the list.
				phase = PTickCGList;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		layout.setAnimation(translateAnimation);
		gridCGModeAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}
	
	// CGモード非表示
	private void hideCGList() {
		// アニメーションをつける
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				// Thumbnails are dropped only after the slide, so the grid stays filled while it
				// moves.
				gridCGModeAdapter.clearItem();
				// フェーズを変更
				phase = PCloseCGList;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		layout.setAnimation(translateAnimation);
		// フェーズを変更（アニメーション終了待ち）
		phase = -1;
		gridCGModeAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}
	
	// CG表示
	public void showCGView() {
		for (int i = 0; i < flipImageView.length; i++) {
			// Slots become {0, 1, -1}: view 0 centre, view 1 right, view 2 left, matching where
			// setCGView placed images for cgviewCurrentIndex 0.
			cgviewIndex[i] = ((i == FlipImageCount - 1)) ? -1 : i;
			// Each view drops from one grid height above to its horizontal slot, a multiple of the
			// grid width.
			TranslateAnimation translateAnimation = new TranslateAnimation(cgviewIndex[i] * gridView.getWidth(), cgviewIndex[i] * gridView.getWidth(), -gridView.getHeight(), 0);
			translateAnimation.setDuration(CGViewScrollSpeed);
			translateAnimation.setFillAfter(true);
			translateAnimation.setFillEnabled(true);
			if (i == 0) {
				// Only one listener is attached so phase advances once, from PShowCGView to
				// PTickCGView.
				translateAnimation.setAnimationListener(animationListener);
			}
			flipImageView[i].setAnimation(translateAnimation);
			flipImageView[i].setVisibility(View.INVISIBLE);
		}
		// The centre view is brought to the front so it draws above the neighbours.
		flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
		viewFlipper.setVisibility(View.VISIBLE);
		phase = PShowCGView;
		viewFlipper.invalidate();
	}
	
	// CG非表示
	public void hideCGView() {
		for (int i = 0; i < flipImageView.length; i++) {
			// Starts from where the drag left the view, so an upward flick lifts the images from
			// their current offset.
			float offsetX = ((lastX - firstX) + cgviewIndex[i] * gridView.getWidth()); 
			TranslateAnimation translateAnimation = new TranslateAnimation(offsetX, offsetX, 0, -gridView.getHeight());
			translateAnimation.setDuration(CGViewScrollSpeed);
			translateAnimation.setFillAfter(true);
			translateAnimation.setFillEnabled(true);
			if (i == 0) {
				// Moves phase from PHideCGView to PCloseCGView when the lift ends.
				translateAnimation.setAnimationListener(animationListener);
			}
			flipImageView[i].setAnimation(translateAnimation);
		}
		phase = PHideCGView;
		viewFlipper.invalidate();
	}

	
	//-------------------------------------------------------------------------
	//
	// アニメーションリスナ
	//
	//-------------------------------------------------------------------------
	private final AnimationListener animationListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			// Relies on the consecutive order of the phase constants.
			phase++;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
	
	private final AnimationListener cgviewAnimationListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			// Starts the two-tick countdown in tick that reloads the images around the new current
			// index.
			cgViewCount = 1;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
		
	// イメージをクリックした時のリスナ
	private final OnItemClickListener cglistOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Clicks during animations, loading or the viewer are ignored.
			if (phase == PTickCGList) {
				// An enabled album has at least one unlocked image, so the arrays built below are
				// never empty and setCGView's modulo has a non-zero divisor.
				if (gridCGModeAdapter.isEnabled(position)) {
					List<Integer> unlocked = new ArrayList<Integer>();
					int count = ((Avg)context).albumdata.getAlbumImageCount(position);
					for (int i = 0; i < count; i++) {
						// Keeps the in-album position of each unlocked image, mapped to its global
						// flag index.
						if (((Avg)context).globaldata.flags.getAlbumFlag(((Avg)context).albumdata.getAlbumGlobalIndex(position, i))) {
							unlocked.add(i);
						}
					}
					// Bitmaps stay null here and are decoded later in setCGView.
					cgviewBitmaps = new Bitmap[unlocked.size()];
					cgviewFiles = new String[unlocked.size()];
					for (int i = 0; i < unlocked.size(); i++) {
						cgviewFiles[i] = ((Avg)context).albumdata.getAlbumFileName(position, unlocked.get(i));
					}
					cgviewCurrentIndex = 0;
					// The next tick loads and shows the first unlocked image.
					phase = PLoadImageCGView;
				}
			}
		}
	};
	
	// グリッド CG画像リスナ（アダプタ表示用）
	private final OnTouchListener cglistOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			cglistGestureDetector.onTouchEvent(event);
			// Returning false leaves scrolling and item clicks to the grid itself.
			return false;
		}
	};

	// グリッド CG画像ジェスチャリスナ
	private final GestureDetector.SimpleOnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}		
	};
	
	// CG画像クリックリスナ
	private final OnClickListener cgviewOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	// CG画像タッチリスナ
	private final OnTouchListener cgviewOnTouchListener = new OnTouchListener() {
		// Set only by a press accepted while idle, so move and release events of a press made
		// during an animation are ignored.
		private boolean onTouch = false;
		private boolean isScroll;
		// Start of the current 500 ms window for the flick extremes.
		private long time;
		// Pixel change since the previous event, not divided by time.
		private int velocityX;
		private int velocityY;
		// Most negative and most positive per-event deltas seen in the current window.
		private int min_velocityX;
		private int min_velocityY;
		private int max_velocityX;
		private int max_velocityY;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// タッチ
			if (phase == PTickCGView) {
				// 再描写
				viewFlipper.invalidate();
				// タッチ判定
				float x = event.getRawX();
				float y = event.getRawY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A press during a slide animation is not tracked.
						if (!isAnimation && phase == PTickCGView) {
							firstX = lastX = x;
							lastY = y;
							velocityX = velocityY = 0;
							time = System.currentTimeMillis();
							min_velocityX = max_velocityX = velocityX;
							min_velocityY = max_velocityY = velocityY;
							isScroll = false;
							onTouch = true;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (onTouch) {
							velocityX = (int)(x - lastX);
							velocityY = (int)(y - lastY);
							if (velocityX < 0 && min_velocityX > velocityX) {
								min_velocityX = velocityX;
							}
							if (velocityX > 0 && max_velocityX < velocityX) {
								max_velocityX = velocityX;
							}
							if (velocityY < 0 && min_velocityY > velocityY) {
								min_velocityY = velocityY;
							}
							if (velocityY > 0 && max_velocityY < velocityY) {
								max_velocityY = velocityY;
							}
							// After 500 ms the extremes are replaced by the latest delta, so a
							// slow drag that once moved fast does not count as a flick.
							if (time + 500 < System.currentTimeMillis()) {
								min_velocityX = max_velocityX = velocityX;
								min_velocityY = max_velocityY = velocityY;
								time = System.currentTimeMillis();
							}
							// At the first image a drag to the right is pinned, and at the last
							// image a drag to the left, so no empty neighbour is pulled in.
							if (cgviewCurrentIndex == 0 && x > firstX) {
								x = firstX;
							} else if (cgviewCurrentIndex == cgviewFiles.length - 1 && x < firstX) {
								x = firstX;
							}
							// Dead zone: until the drag passes density / 1.5 * 32 px (32 px at
							// density 1.5, 64 px at density 3) the images stay put; after that the
							// gesture counts as a scroll until release.
							if (!isScroll) {
								if ((firstX - x) < (int)(((Avg)context).tScreenStatus.density / 1.5f * 32.0f) && 
									(firstX - x) > (int)(((Avg)context).tScreenStatus.density / 1.5f * -32.0f)) {
									x = firstX;
								} else {
									isScroll = true;
								}
							}
							// The images never move more than one grid width from where the press
							// started.
							if (x - firstX < -gridView.getWidth()) {
								x = firstX - gridView.getWidth();
							}
							if (x - firstX > gridView.getWidth()) {
								x = firstX + gridView.getWidth();
							}
							for (int i = 0; i < flipImageView.length; i++) {
								// Zero-duration animations with fill-after place every view at its
								// new offset at once, from the previous drag offset to the new
								// one.
								TranslateAnimation translateAnimation = new TranslateAnimation(
									(lastX - firstX) + (cgviewIndex[i] * gridView.getWidth()),
									(x - firstX) + (cgviewIndex[i] * gridView.getWidth()), 0, 0);
								translateAnimation.setDuration(0);
								translateAnimation.setFillAfter(true);
								translateAnimation.setFillEnabled(true);
								flipImageView[i].setAnimation(translateAnimation);
							}
							// The centre view is brought forward again so it stays on top while
							// dragging.
							flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
							lastX = x;
							lastY = y;
						}
						break;
					case MotionEvent.ACTION_UP:
						if (onTouch) {
							onTouch = false;
							// The page step is 1 when the drag passed half a width to the left,
							// -1 when it passed half a width to the right, otherwise 0. A fast
							// horizontal swipe below can override it.
							int step = ((x - firstX + gridView.getWidth() / 2) <= 0) ? 1 : ((x - firstX + gridView.getWidth() / 2) >= gridView.getWidth()) ? -1 : 0;
							// Largest per-event movement in either direction on each axis, used to
							// decide whether the gesture was horizontal or vertical.
							int max_absX = ((max_velocityX >= -min_velocityX) ? max_velocityX : - min_velocityX);
							int max_absY = ((max_velocityY >= -min_velocityY) ? max_velocityY : - min_velocityY);
							// A horizontal flick of at least CGViewFlipLimit pixels in one event
							// decides the step, whatever the drag distance.
							if (max_absX > max_absY) {
								if (max_velocityX >= CGViewFlipLimit) {
									step = -1;
								} else if (min_velocityX <= -CGViewFlipLimit) {
									step = 1;
								}
							} else {
								// A mainly vertical upward flick with no page step lifts the
								// viewer and closes it.
								if (min_velocityY <= -CGViewFlipLimit && step == 0) {
									hideCGView();
									return false;
								}
							}
							// 先頭・末尾では移動しない
							if ((cgviewCurrentIndex == 0 && step == -1) || (cgviewCurrentIndex == cgviewFiles.length - 1 && step == 1)) {
								step = 0;
							}
							// 位置更新
							cgviewCurrentIndex += step;
							for (int i = 0; i < flipImageView.length; i++) {
								// fromX continues from the drag offset, and toX is the slot after
								// the shift, so the views slide from the finger position to place.
								float fromX = (lastX - firstX) + (cgviewIndex[i] * gridView.getWidth());
								cgviewIndex[i] -= step;
								float toX = cgviewIndex[i] * gridView.getWidth();
								// Slots wrap to stay within -1..1: with step 1, slot -1 becomes -2
								// and wraps to 1; with step -1, slot 1 becomes 2 and wraps to -1.
								// The view that wraps slides off screen first.
								if (cgviewIndex[i] >= FlipImageCount - 1) {
									cgviewIndex[i] = -1;
								} else if (cgviewIndex[i] < -1) {
									cgviewIndex[i] = FlipImageCount - 2;
								}
								TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, 0, 0);
								translateAnimation.setDuration(CGViewScrollSpeed);
								translateAnimation.setFillAfter(true);
								translateAnimation.setFillEnabled(true);
								if (i == 0) {
									// One listener for the three views, so cgViewCount is set once
									// per release, even when step is 0.
									translateAnimation.setAnimationListener(cgviewAnimationListener);
								}
								flipImageView[i].setAnimation(translateAnimation);
							}
							flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
							// hideCGView uses lastX - firstX, so clearing them makes a later lift
							// start from the plain slots.
							lastX = firstX = 0;
						}
						break;
				}
			}
			return false;
		}
	};

	

	//-------------------------------------------------------------------------
	//
	// GridCGModeAdapter
	//
	//-------------------------------------------------------------------------
	private class GridCGModeAdapter extends BaseAdapter {

		private Context context;		// コンテキスト
		private List<CGMode> list;		// リスト
		private Bitmap maskBitmap;		// マスク画像
		
		public GridCGModeAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<CGMode>();
			// Loaded once and shared by every locked album's cell.
			maskBitmap = TCanvas.scalingBitmap(
				((Avg)this.context).tStorageBeta.loadImage(
				ImagePath, MaskPartsFileName), ((Avg)this.context).tScreenStatus.magnification);
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * An album is enabled when it has a thumbnail and at least one unlocked image; a position
		 * past the list end gives false.
		 */
		@Override
		public boolean isEnabled(int position) {
			try {
				CGMode cm = (CGMode)getItem(position);
				if (cm.getItem() != null) {
					boolean enable = false;
					// The grid position is used as the album index, which holds because show1 adds
					// albums in order.
					int count = ((Avg)context).albumdata.getAlbumImageCount(position);
					for (int i = 0; i < count; i++) {
						if (((Avg)context).globaldata.flags.getAlbumFlag(((Avg)context).albumdata.getAlbumGlobalIndex(position, i))) {
							enable = true;
							break;
						}
					}
					return enable;
				}
			} catch (IndexOutOfBoundsException e) {
			}
			return false;
		}
		
		// 描写
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CGMode cm = (CGMode)getItem(position);
			ImageView imageView;
			// A recycled cell is reused, keeping its 8 px padding.
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView)convertView;
			}
			if (isEnabled(position)) {
				imageView.setImageBitmap(cm.getBitmap());
			} else {
				// A locked album shows the mask; an album without a thumbnail gets a new empty
				// view instead of the recycled one.
				if (cm.getItem() != null) {
					imageView.setImageBitmap(maskBitmap);
				} else {
					imageView = new ImageView(context);
					imageView.setPadding(8, 8, 8, 8);
				}
			}
			return imageView;
		}
		
		// リストにデータ追加
		public void addItem(String item, int index) {
			list.add(new CGMode(item, index));
		}
		
		// リストデータクリア
		public void clearItem() {
			list.clear();
		}
	}
	
	
	//-------------------------------------------------------------------------
	//
	// メソッド
	//
	//-------------------------------------------------------------------------
	// CGモード表示判定
	public boolean getVisible() {
		// Reports only the grid overlay, not the viewer.
		return layout.getVisibility() == View.VISIBLE;
	}
	// Tick
	public boolean tick(TKey key) {
		// The back key acts on the current phase: it closes the list, abandons a load and closes
		// the list, or lifts the viewer.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (phase == PTickCGList) {				// タッチ待ち -> 閉じる
				hideCGList();
				return true;
			} else if (phase == PLoadImageCGView) {	// リクエスト -> 閉じる
				// A pending HTTP request is cancelled before the list slides out.
				if (((Avg)context).tHttp.isBusy()) {
					((Avg)context).tHttp.cancel(false);
				}
				phase = PTickCGList;
				hideCGList();
				return true;
			} else if (phase == PTickCGView) {		// CG表示中 -> 閉じる
				LogUtil.log("key.getKeyBack():" + "PTickCGView");
				hideCGView();
				return true;
			}
		}
		// While a request runs or an animation plays, the key is consumed and the phase is left as
		// it is.
		if (((Avg)context).tHttp.isBusy()) {
			return true;
		}
		if (isAnimation) {
			return true;
		}
		if (cgViewCount > 0) {
			// Two ticks after the swipe animation ends, the images around the new index are
			// loaded.
			if (++cgViewCount == 3) {
				setCGView();
			}
			return true;
		}
		// カウント & 状態取得
		switch (phase) {
		// Waits one tick before filling the grid in show1.
		case PShowCGList:				// アルバムリストデータ追加
			phase = PShowCGList1;
			break;
		case PShowCGList1:
			show1();
			phase = PShowWaitCGList;
			break;
		// The only case that returns false, telling the caller the mode has ended; removing the
		// views lets a later show add them again.
		case PCloseCGList:				// アルバムリスト非表示
			frameLayout.removeView(viewFlipper);
			frameLayout.removeView(layout);
			((Avg)context).tKey.clear();
			((Avg)context).tKey.clearKeyCode();
			phase = PNone;
			return false;
		case PLoadImageCGView:
			// The error state is read and cleared together so a cancel is acted on only once.
			int errorStatus = ((Avg)context).tHttp.getErrorStatus();
			((Avg)context).tHttp.clearErrorStatus();
			// A cancelled load returns to the list without opening the viewer.
			if (errorStatus == THttp.StatusCancel) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				phase = PTickCGList;
			} else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
				// Images must be placed in the views before showCGView starts the drop.
				setCGView();
				showCGView();
			}
			break;
		// Reached when the lift ends; all loaded images are recycled before the list is used
		// again.
		case PCloseCGView:
			viewFlipper.setVisibility(View.INVISIBLE);
			if (cgviewBitmaps != null) {
				for (int i = 0; i < cgviewBitmaps.length; i++) {
					if (cgviewBitmaps[i] != null) {
						cgviewBitmaps[i].recycle();
					}
				}
				cgviewBitmaps = null;
			}
			cgviewFiles = null;
			phase = PTickCGList;
			break;
		}
		return true;
	}
	// モード判定
	public boolean isBusy() {
		return phase != PNone;
	}
	
	// CGセット
	private void setCGView() {
		// Marks which images are in the current window so every other loaded bitmap can be
		// recycled below.
		boolean[] flags = new boolean[cgviewBitmaps.length];
		// Loads the previous, current and next images modulo the count: with 5 images and index 0
		// that is 4, 0 and 1; with one image all three are image 0.
		for (int i = -1; i < flipImageView.length - 1; i++) {
			int index = (cgviewCurrentIndex + i + cgviewBitmaps.length) % cgviewBitmaps.length;
			if (cgviewBitmaps[index] == null) {
				Bitmap bitmap = ((Avg)context).tStorageBeta.loadImage(ImagePath, cgviewFiles[index]);
				// Copies onto an opaque black ARGB bitmap, so transparent areas show black and the
				// decoded source can be recycled.
				cgviewBitmaps[index] = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				cgviewBitmaps[index].eraseColor(Color.BLACK);
				Canvas canvas = new Canvas(cgviewBitmaps[index]);
				canvas.drawBitmap(bitmap, 0, 0, null);
				// With the host's debug flag on, the file name is printed on the image with the
				// same outline-then-fill method as the thumbnail counters.
				if (((Avg)context).debugFlag) {
					try {
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						int fontSize = (int)(32.0f * ((Avg)context).tScreenStatus.magnification);
						paint.setTextSize(fontSize);
						paint.setColor(Color.WHITE);
						paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
						paint.setStrokeWidth(2.0f);
						paint.setColor(Color.BLACK);
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawText(cgviewFiles[index], 11, 11 + fontSize, paint);
						paint.setStrokeWidth(0.0f);						
						paint.setColor(Color.WHITE);
						paint.setStyle(Paint.Style.FILL);
						canvas.drawText(cgviewFiles[index], 10, 10 + fontSize, paint);
					} catch (Exception e) {
						LogUtil.log(e.toString());
					}
				}
				bitmap.recycle();
			}
			flags[index] = true;
			// Puts image index into the view whose array index is the same offset from the current
			// index, matching the ring used by the slots.
			flipImageView[(cgviewCurrentIndex + i + flipImageView.length) % flipImageView.length].setImageBitmap(cgviewBitmaps[index]);
		}
		flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
		// Frees every loaded image outside the three-image window so only three at most are kept.
		for (int i = 0; i < cgviewBitmaps.length; i++) {
			if (!flags[i] && cgviewBitmaps[i] != null) {
				cgviewBitmaps[i].recycle();
				cgviewBitmaps[i] = null;
			}
		}
		cgViewCount = 0;
	}

}
