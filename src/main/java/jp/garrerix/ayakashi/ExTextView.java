/*
 * A TextView that shows engine message text: setExText converts the markup with
 * ExUtils.convertTag, parses the result with Html.fromHtml, and resolves each img source through
 * exGetter as a drawable resource name in the app's package.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends TextView {
    private Context context;

    public ExTextView(Context context) {
        super(context);
        this.context = context;
    }

    public ExTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ExTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private Html.ImageGetter exGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
			Drawable d = getResources().getDrawable(id);
			// Bounds are 1.25 times the intrinsic size, e.g. a 32×32 drawable becomes 40×40, and
			// the image span draws within them.
			d.setBounds(0, 0, (int)(d.getIntrinsicWidth()*1.25), (int)(d.getIntrinsicHeight()*1.25));
			return d;
		}
    };

    public void setExText(String message) {
    	setText(Html.fromHtml(ExUtils.convertTag(message), exGetter, null));
    }
}
