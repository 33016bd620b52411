package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Debug overlay of three texts: the canvas status (camera and layers), the script label and the
 * queued delays. statusRender() copies the public strings into them each tick; BACK closes it.
 */
class TDebug {
	/**
	 * Written by other classes; copied into the views only while visible.
	 */
	public String debugStatusText = "";
	public String debugScriptLabel = "";
	public String debugDelayText = "";
	private final Context context;
	private final FrameLayout frameLayout;
	private TextView textView, textView2, textView3;
	private boolean visible;

	TDebug(Context context, FrameLayout frameLayout) {
		this.context = context;
		this.frameLayout = frameLayout;
	}

	private TextView makeTextView(int gravity) {
		TextView view = new TextView(context);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0x80000000);
		view.setTextSize(10);
		view.setClickable(false);
		frameLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
		// Any one view makes the overlay count as shown, even if the others were never made.
		visible = true;
		return view;
	}

	/** Status of the canvas, top left. */
	void showTextView() {
		textView = makeTextView(Gravity.LEFT | Gravity.TOP);
	}

	/** Script label, bottom left. */
	void showTextView2() {
		textView2 = makeTextView(Gravity.LEFT | Gravity.BOTTOM);
	}

	/** Queued delays, top right. */
	void showTextView3() {
		textView3 = makeTextView(Gravity.RIGHT | Gravity.TOP);
	}

	void statusRender() {
		// Nothing is copied after back(), even if the strings keep changing.
		if (!visible) return;
		if (textView != null) textView.setText(debugStatusText);
		if (textView2 != null) textView2.setText(debugScriptLabel);
		if (textView3 != null) textView3.setText(debugDelayText);
	}

	boolean getVisibility() {
		return visible;
	}

	/**
	 * Only detaches the views. The fields keep them, and any show method makes a new view and
	 * turns visible on again.
	 */
	void back() {
		visible = false;
		if (textView != null) frameLayout.removeView(textView);
		if (textView2 != null) frameLayout.removeView(textView2);
		if (textView3 != null) frameLayout.removeView(textView3);
	}
}
