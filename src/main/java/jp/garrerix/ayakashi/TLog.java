package jp.garrerix.ayakashi;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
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

/**
 * The backlog: slides a list of the pages read so far over the game surface, newest last. A tap
 * on an entry with a voice plays it again; tick() drives the phases from PhaseShow through
 * PhaseFinish, then phase returns to -1.
 */
class TLog {

	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = PhaseShow + 1;
	private static final int PhaseTick = PhaseShowWait + 1;
	private static final int PhasePlay = PhaseTick + 1;
	private static final int PhaseHide = PhasePlay + 1;
	private static final int PhaseFinish = PhaseHide + 1;

	// 設定
	private static final int LogBackgroundColor = 0xc0000000;
	private static final int LogSelectCursorColor = 0x80808080;
	private static final int LogVoiceColor = 0xffa0d0ff;	// ボイスのある項目(タップで再生)

	private Avg avg;
	private FrameLayout frameLayout = null;
	private LinearLayout layout = null;

	private TextView button = null;
	private ListView listView = null;
	private int fontSize;
	private ListAdapter listAdapter = null;
	private boolean isAnime;
	private int phase;
	private String voice;

	TLog(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {

		this.avg = avg;
		this.frameLayout = frameLayout;

		fontSize = (int)(tScreenStatus.magnification * 30f / tScreenStatus.density);

		int footerHeight = 48; //フッターの高さ
		if(TCanvas.getPixelDensity(avg) >= 2){
			footerHeight = (int)(32 * TCanvas.getPixelDensity(avg));
		}

		layout = new LinearLayout(avg);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		layoutParams.leftMargin = tScreenStatus.left;
		layoutParams.topMargin = tScreenStatus.top;

		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(LogBackgroundColor);
		// Touches beside the list stay in the panel and do not reach TKey as clicks.
		layout.setClickable(true);

		LinearLayout buttonLayout = new LinearLayout(avg);
		buttonLayout.setGravity(Gravity.CENTER);

		buttonLayout.setBackgroundDrawable((BitmapDrawable)avg.getResources().getDrawable(R.drawable.close_back));
		buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		StateListDrawable selectorLog = new StateListDrawable();
		GradientDrawable selectColorLog = new GradientDrawable();
		selectColorLog.setShape(GradientDrawable.RECTANGLE);
		selectColorLog.setColor(LogSelectCursorColor);
		selectorLog.addState(new int[]{android.R.attr.state_pressed}, selectColorLog);

		listAdapter = new ListAdapter();
		listView = new ListView(avg);
		listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - footerHeight, Gravity.CENTER));
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(logOnItemClickListener);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(selectorLog);

		button = new TextView(avg);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(footerHeight);
		button.setWidth((int)(footerHeight / 48f * 80));
		button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if(!isAnime) hide();
		}});
		buttonLayout.addView(button);

		layout.addView(listView);
		layout.addView(buttonLayout);

		this.layout.setVisibility(View.INVISIBLE);

		isAnime = false;
		this.phase = -1;
	}

	/**
	 * Only attaches the panel; the slide-in starts on the next tick, once the layout has a
	 * measured height.
	 */
	void show() {

		frameLayout.addView(layout);

		phase = PhaseShow;
	}

	private void show2() {

		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -layout.getHeight(), 0.0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				voice = null;
				layout.setVisibility(View.VISIBLE);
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

		phase = PhaseShowWait;

		listAdapter.notifyDataSetChanged();
		// 最新のログを表示
		listView.setSelection(listAdapter.getCount() - 1);

		avg.tCanvasDelta.invalidate();
	}

	void hide() {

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

		return (layout.getVisibility() == View.VISIBLE);
	}

	/**
	 * True while the panel is open or moving, which holds the config and the phase handlers.
	 */
	boolean tick() {

		switch (phase) {
		case -1:
			return false;
		case PhaseShow:
			show2();
			break;
		case PhasePlay:
			avg.tmediaplayer.playVoice(voice);

			phase = PhaseTick;
			break;
		case PhaseFinish:
			frameLayout.removeView(layout);
			phase = -1;
			return false;
		}

		return true;
	}

	// 新規ゲーム、タイトル、ロードで空にする
	void clear() {

		listAdapter.list.clear();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * "#" starts an entry with the page on the window and "" (a page added to by ** or ++) takes
	 * the grown page; any other text (#log) is the entry's own. A voice given is kept for replay.
	 */
	void add(String text, String voice) {

		List<Status> list = listAdapter.list;
		if ("#".equals(text) || list.isEmpty()) {
			list.add(new Status());
		}
		Status log = list.get(list.size() - 1);
		log.text = ("#".equals(text) || "".equals(text)) ? avg.localdata.script.getMessage() : text;
		if (voice != null) log.voice = voice;
	}

	private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (isAnime)
				return;

			Status log = (Status) parent.getItemAtPosition(position);

			if (log.voice != null) {
				voice = log.voice;
				phase = PhasePlay;
			}
		}
	};

	private class ListAdapter extends BaseAdapter {

		private List<Status> list = new ArrayList<Status>();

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

			ExTextView textView;

			if (convertView == null) {
				int padding = (int)(6f * avg.tScreenStatus.magnification);
				textView = new ExTextView(avg);
				textView.setPadding(padding * 4, padding, padding * 4, padding);
				textView.setTextSize(fontSize);
				textView.setTypeface(avg.typeface);
			} else {
				textView = (ExTextView) convertView;
			}

			Status log = (Status) getItem(position);
			textView.setTextColor(log.voice != null ? LogVoiceColor : 0xffffffff);
			textView.setExText(log.text);

			return textView;
		}
	}

	private class Status {
		String text = "";
		String voice;
	}

}
