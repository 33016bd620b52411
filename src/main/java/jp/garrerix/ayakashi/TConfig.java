/*
 * Builds the settings panel once in the constructor and reuses it on every opening. show() copies
 * the stored values into the controls and attaches the panel, and the next tick() starts the
 * slide-in. The animation listeners then move phase on. One listener serves all sliders and one
 * serves all check boxes; each tells its controls apart by identity and writes a change straight
 * to avg.globaldata.environment, the media player or the navigation bar settings. hide() starts
 * the slide-out, and tick() detaches the panel after it ends.
 */
package jp.garrerix.ayakashi;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The settings: slides a panel of sliders and check boxes over the game surface. Each change goes
 * into globaldata.environment at once (volumes also to the players), and closing saves global.save.
 * tick() drives the phases from PhaseShow through PhaseFinish, then phase returns to -1.
 */
class TConfig {

	/**
	 * The phases follow one another in this order. show2(), hide() and the animation listeners set
	 * the middle three. tick() acts itself only on -1, PhaseShow and PhaseFinish.
	 */
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = PhaseShow + 1;
	private static final int PhaseTick = PhaseShowWait + 1;
	private static final int PhaseHide = PhaseTick + 1;
	private static final int PhaseFinish = PhaseHide + 1;

	// 設定
	private static final int ConfigBackgroundColor = 0xc0000000;
	/**
	 * The left column has five sliders plus the reset row, and the right column has six check
	 * boxes, so six rows fill both columns exactly.
	 */
	private static final int Rows = 6;
	/**
	 * Both speeds run 0-100 and are waits: the message speed is ms per character (TMessageBeta,
	 * 0 prints the page at once), the auto speed times 20 ms before the page turns (Avg, 50 gives
	 * 1 s). Their sliders are reversed so that right is faster.
	 */
	private static final int SpeedMax = 100;

	private Avg avg;
	private FrameLayout frameLayout = null;
	private LinearLayout layout = null;
	private TScreenStatus tScreenStatus;
	private int fontSize;
	private int rowHeight;
	/**
	 * Set while a slide runs, so the close button cannot start hide() over an animation still in
	 * progress.
	 */
	private boolean isAnime;
	private int phase;

	private SeekBar messageSpeed, autoSpeed, bgmVolume, seVolume, voiceVolume;
	private CheckBox skipMode, effectMode, vibrationMode, voiceMode, voiceCut, navigationBar;

	TConfig(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {

		this.avg = avg;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;

		// setTextSize(float) takes sp, so the canvas-scaled size is divided by the density;
		// magnification 1.5 and density 2 give (int)(1.5 * 24 / 2) = 18.
		fontSize = (int)(tScreenStatus.magnification * 24f / tScreenStatus.density);

		int footerHeight = 48; //フッターの高さ
		// Below density 2 the footer is a fixed 48 px; otherwise it is 32 dp, so density 3 gives
		// 96 px.
		if(TCanvas.getPixelDensity(avg) >= 2){
			footerHeight = (int)(32 * TCanvas.getPixelDensity(avg));
		}
		// For example, a 720 px surface with a 48 px footer gives (720 - 48) / 6 = 112 px per row.
		rowHeight = (tScreenStatus.surfaceHeight - footerHeight) / Rows;

		layout = new LinearLayout(avg);
		// The panel covers exactly the game surface, offset by the surface's position inside the
		// frame.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		layoutParams.leftMargin = tScreenStatus.left;
		layoutParams.topMargin = tScreenStatus.top;

		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);
		// Touches between the controls stay in the panel and do not reach TKey as clicks.
		layout.setClickable(true);

		// 左に音量と速度、右にスイッチ
		LinearLayout body = new LinearLayout(avg);
		body.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - footerHeight));
		LinearLayout left = column(body);
		LinearLayout right = column(body);

		messageSpeed = seekBar(left, "文字速度");
		autoSpeed = seekBar(left, "オート速度");
		bgmVolume = seekBar(left, "BGM音量");
		seVolume = seekBar(left, "効果音音量");
		voiceVolume = seekBar(left, "ボイス音量");

		TextView reset = text(left, "初期設定に戻す");
		reset.setBackgroundColor(0xff404040);
		reset.setPadding(fontSize, fontSize / 2, fontSize, fontSize / 2);
		reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// refresh() pushes the reset values back into the controls.
			avg.globaldata.resetConfig();
			refresh();
		}});

		skipMode = checkBox(right, "未読もスキップ");
		effectMode = checkBox(right, "演出効果");
		vibrationMode = checkBox(right, "バイブレーション");
		voiceMode = checkBox(right, "ボイス再生");
		voiceCut = checkBox(right, "送るとボイスを止める");
		navigationBar = checkBox(right, "ナビゲーションバーを隠す");

		LinearLayout buttonLayout = new LinearLayout(avg);
		buttonLayout.setGravity(Gravity.CENTER);

		buttonLayout.setBackgroundDrawable((BitmapDrawable)avg.getResources().getDrawable(R.drawable.close_back));
		buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView button = new TextView(avg);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(footerHeight);
		// The width keeps the 80:48 ratio of the button image; a 96 px footer gives 160 px.
		button.setWidth((int)(footerHeight / 48f * 80));
		button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if(!isAnime) hide();
		}});
		buttonLayout.addView(button);

		layout.addView(body);
		layout.addView(buttonLayout);

		// The panel stays invisible until the slide-in actually starts, so getVisible() is false
		// while it is only attached.
		this.layout.setVisibility(View.INVISIBLE);

		isAnime = false;
		// -1 means closed, and tick() then lets the game run.
		this.phase = -1;
	}

	private LinearLayout column(LinearLayout body) {

		LinearLayout column = new LinearLayout(avg);
		column.setOrientation(LinearLayout.VERTICAL);
		// Zero width with weight 1 gives the two columns equal halves of the body.
		column.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		body.addView(column);
		return column;
	}

	private LinearLayout row(LinearLayout column) {

		LinearLayout row = new LinearLayout(avg);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding((int)(24 * tScreenStatus.magnification), 0, (int)(24 * tScreenStatus.magnification), 0);
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
		column.addView(row);
		return row;
	}

	private TextView text(LinearLayout column, String caption) {

		TextView text = new TextView(avg);
		text.setText(caption);
		text.setTextSize(fontSize);
		text.setTextColor(0xffffffff);
		text.setTypeface(avg.typeface);
		row(column).addView(text);
		return text;
	}

	private SeekBar seekBar(LinearLayout column, String caption) {

		TextView text = text(column, caption);
		// A fixed caption width makes every slider in the column start at the same x.
		text.setWidth((int)(180 * tScreenStatus.magnification));
		SeekBar seekBar = new SeekBar(avg);
		seekBar.setMax(100);
		seekBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		((LinearLayout) text.getParent()).addView(seekBar);
		return seekBar;
	}

	private CheckBox checkBox(LinearLayout column, String caption) {

		CheckBox checkBox = new CheckBox(avg);
		checkBox.setText(caption);
		checkBox.setTextSize(fontSize);
		checkBox.setTextColor(0xffffffff);
		checkBox.setTypeface(avg.typeface);
		checkBox.setOnCheckedChangeListener(checkedChangeListener);
		row(column).addView(checkBox);
		return checkBox;
	}

	// 現在の設定を表示する(変わった項目はリスナーが反映する)
	private void refresh() {

		GlobalData.Environment environment = avg.globaldata.environment;
		// Sliders are reversed, so a stored speed of 30 shows as progress 70.
		messageSpeed.setProgress(SpeedMax - environment.getMessageSpeed());
		autoSpeed.setProgress(SpeedMax - environment.getAutoSpeed());
		bgmVolume.setProgress(environment.getBGMVolume());
		seVolume.setProgress(environment.getSEVolume());
		voiceVolume.setProgress(environment.getVoiceVolume());
		skipMode.setChecked(environment.getSkipMode());
		effectMode.setChecked(environment.getEffectMode());
		vibrationMode.setChecked(environment.getVibrationMode());
		voiceMode.setChecked(environment.getVoiceMode());
		voiceCut.setChecked(environment.getVoiceCut());
		navigationBar.setChecked(avg.navigationbar.hide);
	}

	private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			GlobalData.Environment environment = avg.globaldata.environment;
			if (seekBar == messageSpeed) {
				// This undoes the reversal: progress 70 stores 30.
				environment.setMessageSpeed(SpeedMax - progress);
			} else if (seekBar == autoSpeed) {
				environment.setAutoSpeed(SpeedMax - progress);
			} else if (seekBar == bgmVolume) {
				avg.tmediaplayer.setVolumeBGM(progress, true);
			} else if (seekBar == seVolume) {
				avg.tmediaplayer.setVolumeSE(progress, true);
			} else if (seekBar == voiceVolume) {
				avg.tmediaplayer.setVolumeVoice(progress, true);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {

			GlobalData.Environment environment = avg.globaldata.environment;
			if (button == skipMode) {
				environment.setSkipMode(isChecked);
			} else if (button == effectMode) {
				environment.setEffectMode(isChecked);
			} else if (button == vibrationMode) {
				environment.setVibrationMode(isChecked);
			} else if (button == voiceMode) {
				environment.setVoiceMode(isChecked);
			} else if (button == voiceCut) {
				environment.setVoiceCut(isChecked);
			} else if (button == navigationBar) {
				// The bar is shown while the setting still says hide; hideNavigationBar acts only
				// once it does.
				if (!isChecked) avg.showNavigationBar();
				avg.navigationbar.hide = isChecked;
				// The value is saved in both places before hideNavigationBar() reads it.
				avg.navigationbar.save();
				avg.settings.navigationBarHide = isChecked;
				avg.hideNavigationBar();
			}
		}
	};

	void show() {

		// The controls are filled before the panel is attached. Their listeners fire here too and
		// write back the same values.
		refresh();

		frameLayout.addView(layout);

		// The slide waits for the next tick. show2() needs layout.getHeight(), which is still 0
		// until the newly added panel has been laid out.
		phase = PhaseShow;
	}

	private void show2() {

		// The panel slides from one full height above down to its place. Fill-after keeps it at
		// the end position.
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -layout.getHeight(), 0.0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The panel becomes visible only once it is moving, so it never flashes in place
				// before the slide.
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnime = false;
				// In PhaseTick, tick() keeps returning true while the user works the controls.
				phase = PhaseTick;
			}
		});
		layout.setAnimation(anim);
		isAnime = true;

		phase = PhaseShowWait;

		// Redraws the canvas so the animation gets frames to run on.
		avg.tCanvasDelta.invalidate();
	}

	void hide() {

		// Settings are saved as soon as closing begins, not after the slide ends.
		avg.tStorageBeta.saveGlobalData();

		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -layout.getHeight());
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
				// After the slide-out the panel is invisible but still attached; tick() removes it
				// in PhaseFinish.
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		layout.setAnimation(anim);
		isAnime = true;

		phase = PhaseHide;

		avg.tCanvasDelta.invalidate();
	}

	boolean getVisible() {

		// This is true from the start of the slide-in until the end of the slide-out.
		return (layout.getVisibility() == View.VISIBLE);
	}

	/**
	 * True while the panel is open or moving, which holds the title and the phase handlers.
	 */
	boolean tick() {

		// PhaseShowWait, PhaseTick and PhaseHide fall through to true and hold the game while
		// nothing is to be done.
		switch (phase) {
		case -1:
			return false;
		case PhaseShow:
			show2();
			break;
		case PhaseFinish:
			// The panel is detached on the loop's tick rather than inside the animation callback,
			// and phase -1 frees the game.
			frameLayout.removeView(layout);
			phase = -1;
			return false;
		}

		return true;
	}
}
