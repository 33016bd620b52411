package jp.garrerix.ayakashi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * In-game menu: a column of buttons that slides in from the left. It opens by the MENU key, a
 * two-finger tap (Avg.MultiTouchMenu) or a drag to the right from the left edge, which its edge
 * strip sees; a touch outside closes it (Avg.onTouchEvent). A button closes the menu and hands
 * over to its job.
 */
class TGameMenuBeta {

	private static final int PNone = 0;
	private static final int PShowing = 1;
	private static final int PShow = 2;
	private static final int PHiding = 3;

	// 設定 (キャンバス座標)
	private static final int MenuWidth = 280;
	private static final int ButtonHeight = 56;			// newMenuHeight が 0 の時のボタンの高さ
	private static final int ButtonMargin = 8;
	private static final int EdgeWidth = 24;			// 左端の引き出し幅
	private static final int EdgeDrag = 80;				// 引き出しとみなす距離
	private static final int FontSize = 24;
	private static final int MenuBackgroundColor = 0xc0000000;
	private static final int ButtonColor = 0xff30406a;
	private static final int ButtonPressedColor = 0xffe08030;
	private static final int ButtonDisabledColor = 0xff5a5a5a;

	private static final int ItemSave = 0;
	private static final int ItemLoad = 1;
	private static final int ItemLog = 2;
	private static final int ItemConfig = 3;
	private static final int ItemSkip = 4;
	private static final int ItemAuto = 5;
	private static final int ItemHide = 6;
	private static final int ItemChart = 7;
	private static final int ItemTitle = 8;
	private static final int ItemEnd = 9;
	private static final String[] ItemWords = {
			"セーブ", "ロード", "バックログ", "設定", "スキップ", "オート", "ウィンドウ消去", "チャート", "タイトルへ", "終了",
	};

	private Avg avg;
	private LinearLayout layout;
	private TextView[] buttons = new TextView[ItemWords.length];
	private View edge;
	private int phase;
	private float downX;

	@SuppressLint("ClickableViewAccessibility")
	TGameMenuBeta(Avg avg) {
		this.avg = avg;
		float m = avg.tScreenStatus.magnification;
		// A positive newMenuHeight replaces ButtonHeight; zero or less keeps 56. Either value is
		// in canvas units and is scaled by magnification.
		float height = avg.settings.newMenuHeight > 0 ? avg.settings.newMenuHeight : ButtonHeight;

		layout = new LinearLayout(avg);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(MenuBackgroundColor);
		// Touches on the menu itself do not close it.
		layout.setOnTouchListener((v, e) -> true);
		for (int i = 0; i < ItemWords.length; i++) {
			final int item = i;
			StateListDrawable background = new StateListDrawable();
			// StateListDrawable takes the first matching state, so disabled must come before
			// pressed, with the empty catch-all last.
			background.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(ButtonDisabledColor));
			background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ButtonPressedColor));
			background.addState(new int[]{}, new ColorDrawable(ButtonColor));
			TextView button = new TextView(avg);
			button.setText(ItemWords[i]);
			button.setTypeface(avg.typeface);
			// Pixel units make the text follow the canvas magnification and ignore the system font
			// scale: 24 at magnification 1.5 is 36 px.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize * m);
			button.setTextColor(0xffffffff);
			button.setGravity(Gravity.CENTER);
			button.setBackgroundDrawable(background);
			// The button is 16 canvas units narrower than the menu on each side: 280 - 32 = 248,
			// then scaled.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)((MenuWidth - ButtonMargin * 4) * m), (int)(height * m));
			// 4 units above and 4 below, so neighbouring buttons sit 8 units apart.
			lp.topMargin = lp.bottomMargin = (int)(ButtonMargin / 2 * m);
			button.setLayoutParams(lp);
			button.setOnClickListener(v -> {
				// Taps during the slide in or out are ignored.
				if (phase == PShow) select(item);
			});
			buttons[i] = button;
			layout.addView(button);
		}

		// The left edge strip: a drag to the right from it opens the menu; where the menu may not
		// open, the touch goes on to the game.
		edge = new View(avg);
		edge.setOnTouchListener((v, e) -> {
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = e.getRawX();
				// The down is claimed only when the menu may open. An unclaimed down passes to the
				// game, and the view then gets none of that gesture's later events.
				return canShow();
			}
			if (e.getActionMasked() == MotionEvent.ACTION_MOVE
					&& e.getRawX() - downX > EdgeDrag * avg.tScreenStatus.magnification && canShow()) {
				show();
			}
			return true;
		});
		// Added once here. The menu, added later by show, lies above it.
		avg.frameLayout.addView(edge);
		lay();
	}

	// 画面に合わせて配置
	private void lay() {
		TScreenStatus s = avg.tScreenStatus;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(MenuWidth * s.magnification), s.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = s.left;
		lp.topMargin = s.top;
		layout.setLayoutParams(lp);
		lp = new FrameLayout.LayoutParams((int)(EdgeWidth * s.magnification), s.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = s.left;
		lp.topMargin = s.top;
		edge.setLayoutParams(lp);
	}

	/**
	 * Where Avg allows the menu (#menu on, the script or a choice running), and no other screen
	 * is open.
	 */
	boolean canShow() {
		int p = avg.getPhase();
		return phase == PNone && avg.isGameMenuEnabled() && (p == TStatus.PSelectTick || (p >= 40 && p < 65))
				&& !avg.tlog.getVisible() && !avg.tconfig.getVisible() && !avg.tChart.isVisible();
	}

	void show() {
		// Save is greyed while #savedisabled holds, the chart until a #chartmap node was entered.
		buttons[ItemSave].setEnabled(!avg.getSaveDisabled());
		// A null $enter means no chart node has been entered yet.
		buttons[ItemChart].setEnabled(avg.localdata.flags.getLocalFlag("$enter") != null);
		avg.frameLayout.addView(layout);
		// The navigation bar shows while the menu is open and is hidden again only after the menu
		// is removed.
		avg.showNavigationBar();
		// The layout params width is used because the view was only just added and has no measured
		// width yet.
		TranslateAnimation anim = new TranslateAnimation(-layout.getLayoutParams().width, 0.0f, 0.0f, 0.0f);
		anim.setDuration(250);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				phase = PShow;
			}
		});
		layout.startAnimation(anim);
		// From here isBusy is true and canShow is false, so no second open can start.
		phase = PShowing;
	}

	boolean isShow() {
		return phase == PShow;
	}

	void hide() {
		// Only a fully open menu hides; a call during the slide-in is dropped.
		if (phase != PShow) return;
		// The menu has been drawn by now, so its measured width is known.
		TranslateAnimation anim = new TranslateAnimation(0.0f, -layout.getWidth(), 0.0f, 0.0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removed after the frame that ends the slide has been drawn.
				avg.frameLayout.post(() -> {
					avg.frameLayout.removeView(layout);
					avg.hideNavigationBar();
					phase = PNone;
				});
			}
		});
		layout.startAnimation(anim);
		phase = PHiding;
	}

	/** Open or sliding: the script waits and touches are eaten. */
	boolean isBusy() {
		return phase != PNone;
	}

	/** Lays the menu out again after a pause; Avg.onResume hid the navigation bar the open menu shows. */
	void onResume() {
		lay();
		if (phase != PNone) avg.showNavigationBar();
	}

	private void select(int item) {
		// The menu hides first; the chosen screen opens while it slides out.
		hide();
		switch (item) {
		case ItemSave:
			avg.tSaveLoad.showSave(avg.getPhase());
			break;
		case ItemLoad:
			avg.tSaveLoad.showLoad(avg.getPhase());
			break;
		case ItemLog:
			avg.tlog.show();
			break;
		case ItemConfig:
			avg.tconfig.show();
			break;
		case ItemSkip:		// キー22と同じ
			avg.setSkipFlag(true);
			avg.tCanvasDelta.setIconMode(1);
			break;
		case ItemAuto:		// キー21と同じ
			avg.setAutoFlag(true);
			avg.tCanvasDelta.setIconMode(2);
			break;
		case ItemHide:		// キー19と同じ
			if (avg.tMessageBeta.isShow()) {
				avg.setMesOffFlag(true);
				avg.tMessageBeta.setUserHide(true);
			}
			avg.tCanvasDelta.invalidate();
			break;
		case ItemChart:
			avg.tChart.show();
			break;
		case ItemTitle:
			confirm("タイトルに戻りますか", () -> {
				// As TChart's title button; a scene replay goes back to its list, as #endmemory.
				boolean memory = avg.isMemorymodeFlag();
				avg.cleanScript();
				avg.setMemorymodeFlag(memory);
				avg.tScript.loadScript("title");
				avg.setPhase(TStatus.PScriptTick);
				avg.tCanvasDelta.setWipe("fade", 250);
			});
			break;
		case ItemEnd:
			confirm("ゲームを終了しますか", () -> avg.avgFinish());
			break;
		}
	}

	private void confirm(String message, Runnable yes) {
		new AlertDialog.Builder(avg)
				.setMessage(message)
				.setPositiveButton("はい", (dialog, id) -> yes.run())
				.setNegativeButton("いいえ", null)
				.setCancelable(true)
				.create().show();
	}
}
