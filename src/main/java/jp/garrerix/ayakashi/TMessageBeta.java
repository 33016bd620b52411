package jp.garrerix.ayakashi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Message windows by id. The page TScript hands over is printed character by character through
 * TString at the message speed, then waits for a click; the page as shown goes to
 * localdata.script.setMessage for the backlog and the saves.
 */
class TMessageBeta {
	/**
	 * alpha runs from from to target over fadeTime ms; target is 0 or 255.
	 */
	private static final int FontSizeDefault = 24;
	private static final int Margin = 24;				// 枠からの文字の余白
	private static final int NameColor = 0xFFFFE080;	// 【名前】の色

	private Avg avg;
	private View view;
	private Map<Integer, Window> windows = new TreeMap<>();
	private Window current;
	private Paint paint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap keywait;
	private Bitmap face;
	private int fontSize;
	private TString string;		// 表示中の文字列(表示し終えたらnull)
	private long nextTime;		// 次の文字を出す時刻
	private boolean keyWait;	// ページを出し終えたらクリックを待つ
	private long autoTimer;		// 自動送りの計測開始
	private String page = "";	// 表示中のページ(ログ・セーブ用)
	private boolean userHide;
	private boolean dirty;
	private int offsetX, offsetY;

	/** One window: its frame, the text drawn so far and the next character's position. */
	private class Window {
		int id, type;
		Bitmap frame, text;
		Canvas canvas;
		int x, y, fx, fy;
		int alpha, target, from, fadeTime;
		long fadeStart;
		String raw = "";	// スクリプトのままのページ(セーブ用)

		Window(int id, int type) {
			this.id = id;
			this.type = type;
			// Type 0 loads "mesnovel", type 2 loads "mesnovel2"; the window sits bottom centre.
			frame = avg.tStorageBeta.loadImage("mesnovel" + ((type > 0) ? type : ""));
			text = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(text);
			x = (avg.tScreenStatus.canvasWidth - frame.getWidth()) / 2;
			y = avg.tScreenStatus.canvasHeight - frame.getHeight();
			clear();
		}

		void clear() {
			text.eraseColor(0);
			fx = fy = Margin;
			raw = "";
		}

		void fade(int to, int time) {
			// Starting from the present alpha lets a new fade continue without a jump.
			from = alpha;
			target = to;
			fadeTime = time;
			fadeStart = avg.currentTime;
		}

		// Returns true while the fade still runs.
		boolean tick(long now) {
			if (alpha == target) return false;
			long t = now - fadeStart;
			// Linear: 0 to 255 over 500 ms gives 127 at 250 ms. Time 0 or skip lands on target at
			// once; that tick still returns true so the last step is drawn.
			alpha = (t >= fadeTime) ? target : from + (int) ((target - from) * t / fadeTime);
			return true;
		}
	}

	TMessageBeta(Avg avg) {
		this.avg = avg;
		textPaint.setTypeface(avg.typeface);
		textPaint.setStrokeWidth(3);
		keywait = avg.tStorageBeta.loadImage("keywait");
		initialize();
	}

	void setParentView(FrameLayout frameLayout) {
		view = new View(avg) {
			@Override
			protected void onDraw(Canvas canvas) {
				canvas.save();
				// Offsets go in before the scale, so they are screen pixels, not canvas units.
				canvas.translate(avg.tScreenStatus.left + offsetX, avg.tScreenStatus.top + offsetY);
				canvas.scale(avg.tScreenStatus.magnification, avg.tScreenStatus.magnification);
				render(canvas);
				canvas.restore();
			}
		};
		// Index 0 keeps the log, config and other screens of the layout in front of the windows.
		frameLayout.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Prints the characters whose time has come, runs the window fades, and in skip or auto mode
	 * releases the click wait as a click would. Nothing moves while the user hides the windows.
	 */
	void tick() {
		if (userHide) return;
		long now = avg.currentTime;
		// Skipping ends the fades at once.
		for (Window w : windows.values()) dirty |= w.tick(avg.isSkip() ? Long.MAX_VALUE : now);
		int speed = avg.globaldata.environment.getMessageSpeed();
		if (string != null) {
			// The wait of a character scales the delay: \w3 at speed 30 gives 120 ms.
			while (string != null && (now >= nextTime || speed == 0 || avg.isSkip())) {
				// Added to the last nextTime, not to now, so a late frame prints several
				// characters and the rate holds; -1 at the end of the page adds nothing.
				nextTime += speed * (putChar() + 1);
			}
			dirty = true;
		} else if (keyWait && (avg.isSkip() || avg.isAuto()
				&& now - autoTimer >= avg.globaldata.environment.getAutoSpeed() * 20
				&& (avg.tDebug != null || !avg.tmediaplayer.isPlayingVoice()))) {
			// Skip releases at once; auto waits getAutoSpeed() * 20 ms from autoTimer (50 gives
			// 1000 ms) and, without tDebug, the end of the voice.
			keyWait = false;
			if (avg.tmediaplayer.isPlayingVoice() && avg.globaldata.environment.getVoiceCut()) avg.tmediaplayer.stopVoice(false);
			avg.localdata.script.setVoice(null);
			avg.tScript.flashDelay();
			dirty = true;
		}
		if (dirty) view.invalidate();
		dirty = false;
	}

	/**
	 * Draws the characters up to the next one that takes time and returns its wait, or -1 at the
	 * end of the page. From \f on the rest is drawn at once.
	 */
	private int putChar() {
		boolean rest = false;
		TCharacter ch;
		while ((ch = string.getCharacter(textPaint)) != null) {
			if (ch.character == '\n') {
				cr(current);
				continue;
			}
			if (ch.character == '\0') continue;
			// Wraps a character that would cross the right margin: width 760, fx 720, pitch 24
			// gives 744 > 736.
			if (current.fx + ch.pitch > current.text.getWidth() - Margin) cr(current);
			if (!"".equals(ch.excharacter)) {
				// 外字
				TF.DrawBitmap(current.canvas, avg.tStorageBeta.loadImage(ch.excharacter), current.fx, current.fy);
			} else {
				drawText(current, String.valueOf(ch.character), ch.color);
			}
			current.fx += ch.pitch;
			// After a wait of -2 the rest of the page is drawn in this call; name characters never
			// pause.
			if (ch.wait == -2) rest = true;
			if (!rest && !ch.isName) return ch.wait;
		}
		string = null;
		autoTimer = avg.currentTime;
		return -1;
	}

	// Outline, then fill; y is the top of the line.
	private void drawText(Window w, String s, int color) {
		// top is negative, so this puts the glyph tops at fy.
		float y = w.fy - textPaint.getFontMetrics().top;
		// Fill goes after the stroke, so it covers the inner half of the outline.
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.BLACK);
		w.canvas.drawText(s, w.fx, y, textPaint);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(color);
		w.canvas.drawText(s, w.fx, y, textPaint);
	}

	private void cr(Window w) {
		w.fx = Margin;
		// A font size of 24 gives a line pitch of 36.
		w.fy += fontSize * 3 / 2;
	}

	private void render(Canvas canvas) {
		if (userHide) return;
		for (Window w : windows.values()) {
			paint.setAlpha(w.alpha);
			canvas.drawBitmap(w.frame, w.x, w.y, paint);
			if (w == current && face != null) {
				canvas.drawBitmap(face, avg.localdata.script.getFaceX() * avg.tScreenStatus.canvasScale,
						avg.localdata.script.getFaceY() * avg.tScreenStatus.canvasScale, paint);
			}
			canvas.drawBitmap(w.text, w.x, w.y, paint);
		}
		paint.setAlpha(255);
		// The click-wait mark, at the bottom right of the current window even when it is hidden.
		if (keyWait && string == null) {
			canvas.drawBitmap(keywait, current.x + current.text.getWidth() - keywait.getWidth() - Margin,
					current.y + current.text.getHeight() - keywait.getHeight() - Margin, paint);
		}
	}

	void renderMessageView(Canvas canvas) {
		canvas.save();
		canvas.scale((float) canvas.getWidth() / avg.tScreenStatus.canvasWidth, (float) canvas.getHeight() / avg.tScreenStatus.canvasHeight);
		render(canvas);
		canvas.restore();
	}

	/** Back to one hidden, empty window 0 with the default text size. */
	void initialize() {
		windows.clear();
		string = null;
		keyWait = false;
		userHide = false;
		page = "";
		setTextSize(0);
		createWindow(0, 0);
	}

	// mes mode <id> <type>: makes the window current, creating it when new or of another type.
	void createWindow(int id, int type) {
		Window w = windows.get(id);
		// Same id and type keep their text and alpha; another type replaces the window, which
		// starts empty and hidden.
		if (w == null || w.type != type) windows.put(id, w = new Window(id, type));
		current = w;
		dirty = true;
	}

	int getCurrentWindowId() {
		return current.id;
	}

	// -1 is the current window.
	private Window window(int no) {
		// windows.get gives null for an id createWindow never made.
		return (no == -1) ? current : windows.get(no);
	}

	boolean isShow() {
		// Reads target, so a window still fading in counts as shown.
		return current.target == 255;
	}

	// Returns true when the window fades in, so the script waits for it.
	boolean showWindow(int no, int time) {
		Window w = window(no);
		if (w.target == 255) return false;
		w.fade(255, time);
		return time > 0;
	}

	void showWindow(int time) {
		showWindow(-1, time);
	}

	boolean hideWindow(int no, int time) {
		Window w = window(no);
		if (w.target == 0) return false;
		w.fade(0, time);
		return time > 0;
	}

	void hideWindowAll(int time) {
		for (Window w : windows.values()) w.fade(0, time);
	}

	void setUserHide(boolean hide) {
		userHide = hide;
		// tick() returns early while hidden, so the redraw is asked for here.
		view.invalidate();
	}

	void setXY(int x, int y) {
		if (x != offsetX || y != offsetY) dirty = true;
		offsetX = x;
		offsetY = y;
	}

	/** A new page: clears the window; with null text (mes clear) nothing is printed. */
	void setText(int no, String text, boolean wait) {
		window(no).clear();
		dirty = true;
		if (text != null) {
			page = "";
			addText(text, wait);
		}
	}

	void setText(String text, boolean wait) {
		setText(-1, text, wait);
	}

	/**
	 * Goes on printing the page where it stopped. [r] is a line break, and a leading 【name】 is
	 * drawn on its own line. wait = false ("+", "++") lets the script go on once it is printed.
	 */
	void addText(String text, boolean wait) {
		// raw keeps [r] as written; setSaveData feeds it back through setText.
		current.raw += text;
		String s = text.replace("[r]", "\n");
		page += s;
		avg.localdata.script.setMessage(page);
		int e = s.indexOf('\u3011');
		// Only a 【 at the very start with a later 】 makes a name, drawn whole at once.
		if (s.startsWith("\u3010") && e > 0) {
			drawText(current, s.substring(0, e + 1), NameColor);
			cr(current);
			s = s.substring(e + 1);
		}
		string = new TString(s, Color.WHITE, fontSize, 0, textPaint);
		keyWait = wait;
		nextTime = avg.currentTime;
	}

	void cr(int no) {
		cr(window(no));
	}

	void locatex(int no, int x) {
		window(no).fx = x;
	}

	void locatey(int no, int y) {
		window(no).fy = y;
	}

	void locate(int no, int x, int y) {
		locatex(no, x);
		locatey(no, y);
	}

	// 0 is the default size.
	void setTextSize(int size) {
		fontSize = (size == 0) ? FontSizeDefault : size;
		textPaint.setTextSize(fontSize);
	}

	/** Busy while printing, waiting for a click or fading a window; TScript holds till then. */
	boolean isBusy() {
		if (string != null || keyWait) return true;
		for (Window w : windows.values()) {
			if (w.alpha != w.target) return true;
		}
		return false;
	}

	/** A click: prints the rest of the page, or else ends the wait; fades end at once. */
	void flash() {
		// Mid-page a click only completes the page; keyWait is left as it is, so with a wait the
		// next click ends it.
		if (string != null) {
			while (string != null) putChar();
		} else {
			keyWait = false;
		}
		for (Window w : windows.values()) w.alpha = w.target;
		dirty = true;
	}

	// keywaitex: a click wait with the mark shown even when the window is hidden.
	void setWait() {
		keyWait = true;
		autoTimer = avg.currentTime;
		dirty = true;
	}

	void clearWait() {
		keyWait = false;
		dirty = true;
	}

	boolean isWait() {
		return keyWait;
	}

	// mes history: the page kept for the backlog starts empty again.
	void clearHistory() {
		page = "";
		avg.localdata.script.setMessage(page);
	}

	// The face is one for all windows, kept in localdata.script; images are in group chr.
	void setFace(String file, int x, int y) {
		if ("clear".equals(file)) {
			clearFace();
			return;
		}
		face = avg.tStorageBeta.loadImage(TStorageBeta.GroupChr, file);
		avg.localdata.script.setFaceFileName(file);
		avg.localdata.script.setFaceX(x);
		avg.localdata.script.setFaceY(y);
		dirty = true;
	}

	void clearFace() {
		face = null;
		avg.localdata.script.setFaceFileName("clear");
		dirty = true;
	}

	/**
	 * The [message] lines of a save: text size, each window with its page as the script gave it,
	 * the current window and the click wait. The second is the page as shown.
	 */
	Pair<String, String> getSaveData() {
		String data = String.format(Locale.US, "Size:%d\n", fontSize);
		for (Window w : windows.values()) {
			// target / 255 saves 1 or 0; raw goes last as it may hold commas.
			data += String.format(Locale.US, "Win:%d,%d,%d,%s\n", w.id, w.type, w.target / 255, w.raw);
		}
		// Cur follows the windows, since each Win line on load makes its window current.
		data += String.format(Locale.US, "Cur:%d\nWait:%d\n", current.id, keyWait ? 1 : 0);
		return new Pair<>(data, page);
	}

	/** Shows the saved pages again, printed at once, after initialize(). */
	void setSaveData(String data) {
		for (String line : data.split("\n")) {
			String[] a = line.split(":", 2);
			if ("Size".equals(a[0])) {
				setTextSize(TF.strToInt(a[1]));
			} else if ("Win".equals(a[0])) {
				// Limit 4 keeps the page's commas: "Win:0,0,1,a,b" gives page "a,b".
				String[] v = a[1].split(",", 4);
				createWindow(TF.strToInt(v[0]), TF.strToInt(v[1]));
				// Alpha starts at its target, so no fade runs.
				current.alpha = current.target = TF.strToInt(v[2]) * 255;
				// No wait from the replay; flash() prints it all and the Wait line restores
				// keyWait.
				setText(v[3], false);
				flash();
			} else if ("Cur".equals(a[0])) {
				current = windows.get(TF.strToInt(a[1]));
				page = current.raw.replace("[r]", "\n");
				avg.localdata.script.setMessage(page);
			} else if ("Wait".equals(a[0])) {
				keyWait = "1".equals(a[1]);
			}
		}
	}
}
