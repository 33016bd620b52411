/*
 * No-op analytics hooks; a subclass overrides event and eventSelectContent to actually log events.
 */
package jp.garrerix.ayakashi;

import android.content.Context;

public class TAnalyticsBase {
	TAnalyticsBase(Context context) {}
    public void event(Context context, String category, String detail){}
    public void eventSelectContent(Context context, String category, String detail){}
}
