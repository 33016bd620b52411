// Stand-in for Firebase Analytics (served only by Google's repository): it keeps the events it is
// given, in order, and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
	public static final class Param {
		public static final String ITEM_ID = "item_id";
		public static final String CONTENT_TYPE = "content_type";
	}

	public static final class Event {
		public static final String SELECT_CONTENT = "select_content";
	}

	private static FirebaseAnalytics instance;
	/**
	 * No such field in the library's class; nothing ever clears it.
	 */
	public final List<Pair<String, Bundle>> events = new ArrayList<>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) instance = new FirebaseAnalytics();
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		events.add(new Pair<>(name, params));
	}
}
