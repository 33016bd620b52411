/*
 * Slide-down overlay that lists background-music tracks read from the "listbgm" text, and plays a
 * tapped entry on the BGM track. The constructor builds the list and close button but leaves the
 * overlay invisible. show() attaches it, and the caller's tick() loop then drives a phase machine.
 * PhaseShow starts the slide-in, and the end of that animation sets PhaseTick. A tap sets
 * PhasePlay, so the next tick starts playback. The end of hide()'s animation sets PhaseFinish, so
 * the next tick detaches the layout. isAnime blocks taps and closing while a slide runs. A spinner
 * dialog stays up while a busy HTTP transfer is being cancelled.
 */
package jp.garrerix.ayakashi;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TBgmMode {

	/**
	 * Phase values for tick(). The value -1 means detached and idle, which isBusy() reports as not
	 * busy.
	 */
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = PhaseShow + 1;
	private static final int PhaseTick = PhaseShowWait + 1;
	private static final int PhasePlay = PhaseTick + 1;
	private static final int PhaseHide = PhasePlay + 1;
	private static final int PhaseFinish = PhaseHide + 1;

	// 設定
	private static final int BgmModeBackgroundColor = 0xc0000000;
	private static final int FontSize = 20;
	private static final int BgmModeSelectCursorColor = 0x80808080;

	private FrameLayout frameLayout = null;
	private LinearLayout layout = null;

	private TextView button = null;
	private ListView listView = null;
	private int fontSize;
	private Context context = null;
	private ListAdapter listAdapter = null;
	private boolean isAnime;
	private int phase;

	private TScreenStatus tScreenStatus = null;
	private ProgressDialog progressDialog;
	private String loadFilename;

	TBgmMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {

		this.context = context;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;

		// The default row text size grows with magnification and shrinks with density; for
		// example, magnification 2 and density 2 give 30. A "fontsize" line in the list overrides
		// it.
		fontSize = (int)(tScreenStatus.magnification * 30f / tScreenStatus.density);

		// The footer (close button) is 48 px tall below pixel density 2. At density 3 it becomes
		// 32 * 3 = 96 px.
		int footerHeight = 48; //フッターの高さ 
		if(TCanvas.getPixelDensity(context) >= 2){
			footerHeight = (int)(32 * TCanvas.getPixelDensity(context));
		}

		layout = new LinearLayout(context);
		// The overlay covers exactly the game surface rectangle, placed by its left and top
		// margins.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		layoutParams.leftMargin = tScreenStatus.left;
		layoutParams.topMargin = tScreenStatus.top;

		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BgmModeBackgroundColor);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);

		buttonLayout.setBackgroundDrawable((BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back));
		buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		StateListDrawable selectorBgm = new StateListDrawable();
		GradientDrawable selectColorBgm = new GradientDrawable();
		selectColorBgm.setShape(GradientDrawable.RECTANGLE);
		selectColorBgm.setColor(BgmModeSelectCursorColor);
		// Only the pressed state gets the grey highlight, so an unpressed row draws no selector.
		selectorBgm.addState(new int[]{android.R.attr.state_pressed}, selectColorBgm);

		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		// The list gets the surface height minus the footer, so the close button fits below it.
		listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - footerHeight, Gravity.CENTER));
		listView.setAdapter(listAdapter);

		listAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(bgmOnItemClickListener);
		listView.setOnItemLongClickListener(bgmOnItemLongClickListener);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(selectorBgm);

		button = new TextView(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(footerHeight);
		// Width keeps an 80:48 ratio to height; a 96 px footer gives a 160 px wide button.
		button.setWidth((int)(footerHeight / 48f * 80));
		button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// While an HTTP transfer runs, closing first cancels it and shows the wait dialog.
			// tick() slides the overlay out once the transfer has stopped.
			if (((Avg)context).tHttp.isBusy()) {
				((Avg)context).tHttp.cancel(false);
				showWaitProgress();
			} else if(!isAnime) {
				hide();
			}
		}});
		buttonLayout.addView(button);

		layout.addView(listView);
		layout.addView(buttonLayout);

		// リストを読み込み
		List<String> text = ((Avg) context).tStorageBeta.loadText("listbgm");
		// Empty lines and lines starting with ';' are skipped. Other lines are "tag: params":
		// "fontsize: N" sets the text size, and "data: file,caption" adds a row.
		for (String line : text) {
			if (line.isEmpty()) {
				continue;
			}
			if (line.charAt(0) == ';') {
				continue;
			}

			// タグ部の取り出し
			int sp = line.indexOf(':');
			String tag = line.substring(0, sp);

			// パーメータ部の取り出し
			String params = line.substring(sp + 1).trim();

			// フォントサイズ
			if ("fontsize".equals(tag)) {
				fontSize = Integer.parseInt(params);

			// ファイル名と説明
			} else if ("data".equals(tag)) {
				int cp = params.indexOf(',');
				// The caption is split at the first comma, and literal backslash-n sequences
				// become line breaks. For example, "data: town01,Town\nTheme" adds file "town01"
				// with a two-line caption.
				listAdapter.addItem(params.substring(0, cp), params.substring(cp + 1).replaceAll("\\\\n", "\n"));
			}
		}

		// Starts invisible, so getVisibility() is false until the slide-in animation begins.
		this.layout.setVisibility(android.view.View.INVISIBLE);

		isAnime = false;
		this.phase = -1;
	}

	public void show() {

		// Only attaches the layout; the slide-in starts on the next tick(), in PhaseShow.
		frameLayout.addView(layout);

		hideWaitProgress();

		phase = PhaseShow;
	}

	private void show2() {

		// Slides down from one full height above into place. onAnimationStart makes the layout
		// visible and clears any pending track name.
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -layout.getHeight(), 0.0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				loadFilename = null;
				layout.setVisibility(android.view.View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnime = false;
				phase = PhaseTick;
			}
		});
		layout.setAnimation(anim);
		isAnime = true;

		// In PhaseShowWait the switch in tick() does nothing until the animation's end sets
		// PhaseTick.
		phase = PhaseShowWait;

		listAdapter.notifyDataSetChanged();

		((Avg)context).tCanvasDelta.invalidate();
	}

	public void hide() {

		// Clears the selection highlight before the list slides away.
		listView.setSelection(-1);
		listView.invalidateViews();

		// Slides up by the full height. At the end the layout goes invisible and PhaseFinish lets
		// tick() remove it.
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
				layout.setVisibility(android.view.View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		layout.setAnimation(anim);
		isAnime = true;

		phase = PhaseHide;

		listAdapter.notifyDataSetChanged();

		((Avg)context).tCanvasDelta.invalidate();
	}

	public boolean getVisibility() {

		return (layout.getVisibility() == android.view.View.VISIBLE);
	}

	/**
	 * Checks run in order: first the cancel-wait dialog, then the back key, then the phase switch.
	 * It returns false while waiting on HTTP or an animation, and after detaching; otherwise it
	 * returns true.
	 */
	public boolean tick(TKey key) {

		// While the wait dialog is up, it waits until HTTP is idle and no slide is running, then
		// closes the dialog and slides out.
		if (progressDialog != null) {
			if (((Avg)context).tHttp.isBusy()) {
				return false;
			}
			((Avg)context).tHttp.clearErrorStatus();
			if (isAnime) {
				return false;
			}
			hideWaitProgress();
			hide();
			return true;
		}

		// Back acts like the close button and is always consumed.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (((Avg)context).tHttp.isBusy()) {
				((Avg)context).tHttp.cancel(false);
				showWaitProgress();
			} else if(!isAnime) {
				hide();
			}
			return true;
		}	

		switch (phase) {
		case PhaseShow:
			show2();
			break;
		case PhasePlay:
			((Avg) context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);

			phase = PhaseTick;
			break;
		case PhaseFinish:
			// Detaching lets a later show() add the layout again, and phase -1 makes isBusy()
			// false.
			frameLayout.removeView(layout);
			phase = -1;
			return false;
		}

		return true;
	}

	public boolean isBusy() {

		if (phase != -1)
			return true;
		else
			return false;
	}

	private void showWaitProgress() {

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("通信切断中");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideWaitProgress() {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private final AdapterView.OnItemClickListener bgmOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Taps are ignored during slides; the adapter's isEnabled also disables every row
			// then.
			if (isAnime)
				return;

			ListView lv = (ListView) parent;

			Status item = (Status) lv.getItemAtPosition(position);

			// Example: file "town01" becomes "bgm/town01.snd".
			loadFilename = "bgm/" + item.getFile() + ".snd";

			phase = PhasePlay;
		}
	};

	/**
	 * Returning true consumes a long press, so it does not also trigger the click.
	 */
	private final AdapterView.OnItemLongClickListener bgmOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		    return (true);
		}
	};

	private class ListAdapter extends BaseAdapter {

		private Context context;
		private List<Status> list;

		public ListAdapter(Context context) {

			super();

			this.context = context;
			this.list = new ArrayList<Status>();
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

		@Override
		public boolean isEnabled(int position) {

			return !isAnime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Status item = (Status) getItem(position);

			View viewBgm;

			ViewHolder holder;

			// Recycled rows reuse their ViewHolder. Only new rows are built, with the current
			// fontSize and magnification-based padding.
			if (convertView == null) {
				holder = new ViewHolder();

				// Example: magnification 2 gives 12 px of padding above and below the caption.
				int SELECT_TOP = (int)(6f * ((Avg) context).tScreenStatus.magnification);
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, SELECT_TOP, 0, SELECT_TOP);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
				holder.tvCaption.setTextColor(Color.WHITE);

				LinearLayout layoutBgm = new LinearLayout(context);
				viewBgm = layoutBgm;
				layoutBgm.setGravity(Gravity.CENTER_HORIZONTAL);

				layoutBgm.addView(holder.tvCaption);

				viewBgm.setTag(holder);
			} else {
				viewBgm = convertView;
				holder = (ViewHolder) viewBgm.getTag();
			}

			holder.tvCaption.setText(item.getCaption());

			return viewBgm;
		}

		public void addItem(String file, String caption) {

			list.add(new Status(file, caption));
		}
	}

	private class ViewHolder {
		TextView tvCaption;
	}

	private class Status {
		private String file;
		private String caption;

		public Status(String file, String caption) {

			super();

			set(file, caption);
		}

		public void set(String file, String caption) {

			this.file = file;
			this.caption = caption;
		}

		public String getFile() {

			return file;
		}

		public String getCaption() {

			return caption;
		}
	}

}
