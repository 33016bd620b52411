/*
 * Sends analytics events to Firebase Analytics. The constructor first gets the Firebase instance.
 * It then replaces the default "basic_" prefix with the manifest meta-data string "avg.app_name"
 * when that entry exists. event() adds the prefix to both names it logs, while
 * eventSelectContent() sends a standard select-content event with no prefix.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TAnalyticsFirebase extends TAnalyticsBase {

	private String prefix = "basic_";
	TAnalyticsFirebase(Context context) {
		super(context);

		create(context);
		// A missing meta-data entry or a failed package lookup yields null, which keeps the
		// "basic_" default.
		String prefix = getPrefix(context);
		if(prefix != null){
			this.prefix = prefix;
		}
	}

	private FirebaseAnalytics firebaseAnalytics = null;

	private void create(Context context){
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	private String getPrefix(Context context){

		String prefix = null;

		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			// metaData is null when the manifest declares no meta-data at all.
			if (info.metaData != null) prefix = info.metaData.getString("avg.app_name");
		} catch (PackageManager.NameNotFoundException e) {
		}


		return prefix;
	}

    @Override
    public void eventSelectContent(Context context, String category, String detail){
        if(firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            // The category becomes the item id and the detail becomes the content type.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, category );
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, detail );
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

	@Override
	public void event(Context context, String category, String detail){
        // Example: with prefix "basic_", event(ctx, "menu", "load") logs event "basic_menu"
        // carrying the parameter "basic_load" = 1.
        String cat = prefix + category;
        String det = prefix + detail;

        if(firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(det, 1);
            firebaseAnalytics.logEvent(cat, bundle);
        }
    }
}
