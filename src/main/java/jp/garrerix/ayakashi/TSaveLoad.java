package jp.garrerix.ayakashi;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Save and load list, slid over the game like TBgmMode. Slot 0 is the autosave, slots 1 to 10 the
 * player's; slot n is the file "save<nn>.save" in the save folder with its thumbnail
 * "save<nn>.jpg". While the list is open the phase is 20, and closing returns to the phase it was
 * opened from; a load ends in phase 42, where Avg.loadStartScript restores the game.
 */
class TSaveLoad {

	/**
	 * Show starts the slide-in, ShowWait waits for it, Tick takes clicks, Hide slides out, Finish
	 * removes the list; None means closed.
	 */
	private static final int PhaseNone = -1;
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = PhaseShow + 1;
	private static final int PhaseTick = PhaseShowWait + 1;
	private static final int PhaseHide = PhaseTick + 1;
	private static final int PhaseFinish = PhaseHide + 1;

	// 設定
	private static final int SlotCount = 11;				// オートセーブ + 10
	private static final int SaveLoadBackgroundColor = 0xc0000000;
	private static final int SaveLoadSelectCursorColor = 0x80808080;
	private static final int ThumbnailColor = 0xff202020;	// サムネイルのないスロット
	private static final int FontSize = 22;

	private Avg avg;
	private FrameLayout frameLayout;
	private TScreenStatus tScreenStatus;
	private LinearLayout layout;
	private TextView header;
	private ListView listView;
	private SlotAdapter slotAdapter;
	private int phase;
	private int returnPhase;		// 閉じた後のフェーズ
	private boolean saveMode;
	private LocalData loaded;		// 読み込んだデータ(閉じてから差し替える)

	TSaveLoad(Avg avg, TScreenStatus tScreenStatus, FrameLayout frameLayout) {
		this.avg = avg;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;

		// Footer height as in TBgmMode: 48 px, or 32 dp on displays of density 2 or more.
		int footerHeight = 48; //フッターの高さ
		if (TCanvas.getPixelDensity(avg) >= 2) {
			// Density 3 gives 96 px.
			footerHeight = (int)(32 * TCanvas.getPixelDensity(avg));
		}
		// 22 at magnification 1.5 gives 33 px.
		int fontSize = (int)(FontSize * tScreenStatus.magnification);

		layout = new LinearLayout(avg);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		layoutParams.leftMargin = tScreenStatus.left;
		layoutParams.topMargin = tScreenStatus.top;
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(SaveLoadBackgroundColor);

		// セーブ・ロードの見出し
		header = new TextView(avg);
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		header.setTextColor(0xffffffff);
		header.setGravity(Gravity.CENTER);
		header.setHeight(footerHeight);

		StateListDrawable selector = new StateListDrawable();
		GradientDrawable selectColor = new GradientDrawable();
		selectColor.setShape(GradientDrawable.RECTANGLE);
		selectColor.setColor(SaveLoadSelectCursorColor);
		// Only the pressed state is coloured, so a row is highlighted just while touched.
		selector.addState(new int[]{android.R.attr.state_pressed}, selectColor);

		slotAdapter = new SlotAdapter(fontSize);
		listView = new ListView(avg);
		// The list takes the surface height less the header and the footer.
		listView.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - footerHeight * 2));
		listView.setAdapter(slotAdapter);
		listView.setOnItemClickListener(slotOnItemClickListener);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(selector);

		// 閉じるボタン
		LinearLayout buttonLayout = new LinearLayout(avg);
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setBackgroundDrawable((BitmapDrawable)avg.getResources().getDrawable(R.drawable.close_back));
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
		TextView button = new TextView(avg);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(footerHeight);
		// Keeps the button's 80:48 shape: a 96 px footer gives 160 px.
		button.setWidth((int)(footerHeight / 48f * 80));
		button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			hide();
		}});
		buttonLayout.addView(button);

		layout.addView(header);
		layout.addView(listView);
		layout.addView(buttonLayout);
		// Shown only when the slide-in starts, so the list does not appear in place first.
		layout.setVisibility(View.INVISIBLE);

		phase = PhaseNone;
	}

	void showSave(int returnPhase) {
		show(returnPhase, true);
	}

	void showLoad(int returnPhase) {
		show(returnPhase, false);
	}

	/**
	 * Attaches the list and takes phase 20; the slide-in starts on the next tick.
	 */
	private void show(int returnPhase, boolean saveMode) {
		this.returnPhase = returnPhase;
		this.saveMode = saveMode;
		// A load chosen at an earlier opening must not be applied.
		loaded = null;
		header.setText(saveMode ? "セーブ" : "ロード");
		// Slots are read again at every opening, so new saves show.
		slotAdapter.reload();
		listView.setSelection(0);
		// Removed only in PhaseFinish.
		frameLayout.addView(layout);
		phase = PhaseShow;
		avg.setPhase(TStatus.PSaveLoadTick);
	}

	private void show2() {
		// From one surface height above down into place; fill after keeps it there.
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -tScreenStatus.surfaceHeight, 0.0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clicks and hide() work only from here on.
				phase = PhaseTick;
			}
		});
		layout.startAnimation(anim);
		phase = PhaseShowWait;
	}

	/**
	 * Slides the list away (BACK, the close button, or a load); the next tick after the slide
	 * leaves it.
	 */
	void hide() {
		// Ignores BACK and the close button during a slide, and repeated presses.
		if (phase != PhaseTick) return;
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -tScreenStatus.surfaceHeight);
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
				layout.setVisibility(View.INVISIBLE);
				phase = PhaseFinish;
			}
		});
		layout.startAnimation(anim);
		phase = PhaseHide;
	}

	/** True from show until the list has gone: the script and the title wait. */
	boolean getVisible() {
		return phase != PhaseNone;
	}

	/** Runs in phase 20. */
	void tick() {
		switch (phase) {
		case PhaseShow:
			show2();
			break;
		case PhaseFinish:
			// Keys are cleared so the touch that closed the list does not reach the game.
			frameLayout.removeView(layout);
			phase = PhaseNone;
			avg.tKey.clear();
			avg.tKey.clearKeyCode();
			if (loaded != null) {
				// cleanScript clears the game that is left; the loaded data replaces it after.
				avg.cleanScript();
				avg.localdata = loaded;
				// A load from the title leaves the title menu.
				avg.ttitlemenu.hide();
				avg.setPhase(TStatus.PScriptLoadStart);
			} else {
				avg.setPhase(returnPhase);
			}
			break;
		}
	}

	/**
	 * Autosave (slot 0) at next, jump, call, return, select, map and #savepoint; none while
	 * #autosave is off or a scene replay runs.
	 */
	void save(int slot) {
		// Only the autosave checks these; saves from the list call write() directly.
		if (!avg.localdata.script.getAutoSave() || avg.isMemorymodeFlag()) return;
		write(slot);
	}

	private void write(int slot) {
		avg.tStorageBeta.saveLocalData(avg.localdata, fileName(slot));
		avg.tCanvasDelta.makeThumbnail(thumbnailName(slot));
	}

	/**
	 * Loads into new data, so a slot that is not this install's or does not read whole is refused
	 * and the game or title goes on as it was.
	 */
	private void load(int slot) {
		LocalData data = new LocalData(avg, avg.settings.imeienc);
		// Checked first, and || stops there, so a file of another install is never read into data.
		if (!avg.settings.imeienc.equals(avg.tStorageBeta.loadLocalDataStrings(fileName(slot))[0])
				|| !avg.tStorageBeta.loadLocalData(data, fileName(slot))) {
			new AlertDialog.Builder(avg)
					.setMessage("セーブデータが壊れているため、ロードできません")
					.setPositiveButton("OK", null)
					.setCancelable(true)
					.create().show();
			return;
		}
		// avg.localdata is replaced only in PhaseFinish, after the slide-out.
		loaded = data;
		hide();
	}

	private static String fileName(int slot) {
		return String.format(Locale.US, "save%02d.save", slot);
	}

	private static String thumbnailName(int slot) {
		return String.format(Locale.US, "save%02d.jpg", slot);
	}

	private static String slotName(int slot) {
		return slot == 0 ? "オートセーブ" : String.format(Locale.US, "No.%02d", slot);
	}

	// スロットを選んだ時のリスナ: 確認してからセーブ・ロード
	private final AdapterView.OnItemClickListener slotOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// No choices while the list slides.
			if (phase != PhaseTick) return;
			new AlertDialog.Builder(avg)
					.setMessage(slotName(position) + (saveMode ? "にセーブしますか" : "をロードしますか"))
					.setPositiveButton("はい", (dialog, which) -> {
						if (saveMode) {
							write(position);
							// Shows the new time stamp and thumbnail.
							slotAdapter.reload();
						} else {
							load(position);
						}
					})
					.setNegativeButton("いいえ", null)
					.setCancelable(true)
					.create().show();
		}
	};

	/**
	 * One row a slot: thumbnail, then its number and time stamp, save title and message. Saving
	 * takes slots 1 and up; loading takes the slots that have a file.
	 */
	private class SlotAdapter extends BaseAdapter {

		private int fontSize;
		private String[] times = new String[SlotCount];
		private String[][] strings = new String[SlotCount][];
		private Bitmap[] thumbnails = new Bitmap[SlotCount];

		SlotAdapter(int fontSize) {
			this.fontSize = fontSize;
		}

		void reload() {
			for (int i = 0; i < SlotCount; i++) {
				times[i] = avg.tStorageBeta.getTimeStampSavePath(fileName(i));
				strings[i] = avg.tStorageBeta.loadLocalDataStrings(fileName(i));
				byte[] bytes = avg.tStorageBeta.getStorageSavePath(thumbnailName(i));
				// A thumbnail counts only when its save file has a time stamp.
				thumbnails[i] = (times[i] != null && bytes != null) ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return SlotCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Slot 0 takes no manual save, and a slot without a save file cannot be loaded;
			// disabled rows get no clicks.
			return saveMode ? position > 0 : times[position] != null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				int padding = (int)(8 * tScreenStatus.magnification);
				LinearLayout row = new LinearLayout(avg);
				row.setPadding(padding, padding, padding, padding);
				holder.thumbnail = new ImageView(avg);
				holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
				// A sixth of the surface, as TCanvasDelta.makeThumbnail makes it.
				holder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth / 6, tScreenStatus.surfaceHeight / 6));
				LinearLayout texts = new LinearLayout(avg);
				texts.setOrientation(LinearLayout.VERTICAL);
				texts.setPadding(padding * 2, 0, 0, 0);
				holder.head = new TextView(avg);
				holder.title = new TextView(avg);
				holder.message = new ExTextView(avg);
				holder.message.setMaxLines(2);
				for (TextView t : new TextView[]{holder.head, holder.title, holder.message}) {
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					t.setTextColor(0xffffffff);
					texts.addView(t);
				}
				row.addView(holder.thumbnail);
				row.addView(texts);
				row.setTag(holder);
				convertView = row;
			} else {
				// Rows are reused, so everything below is set every time.
				holder = (ViewHolder) convertView.getTag();
			}
			holder.thumbnail.setImageBitmap(thumbnails[position]);
			// Shows as a dark box where there is no thumbnail.
			holder.thumbnail.setBackgroundColor(ThumbnailColor);
			holder.head.setText(slotName(position) + "  " + (times[position] != null ? times[position] : "----/--/-- --:--"));
			String[] s = strings[position];
			// s[1] is the save title and s[2] the message; either may be null.
			holder.title.setText(s[1] != null ? s[1] : "");
			holder.title.setVisibility(avg.settings.saveTitleEnabled ? View.VISIBLE : View.GONE);
			holder.message.setExText(s[2] != null ? s[2] : "");
			// Slots that cannot be chosen are dimmed.
			convertView.setAlpha(isEnabled(position) ? 1.0f : 0.5f);
			return convertView;
		}
	}

	private class ViewHolder {
		ImageView thumbnail;
		TextView head;
		TextView title;
		ExTextView message;
	}
}
