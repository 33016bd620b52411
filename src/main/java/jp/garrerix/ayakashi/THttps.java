package jp.garrerix.ayakashi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Legacy purchase authentication (#buycheck x android old): asks the game's server, through a
 * THttp of its own, "mode=auth&os=a&com=<settings.imeienc>". The answer "1" means bought, any
 * other answer not bought; avg.authentication.bought is set from it and saved. A failed or
 * cancelled request leaves it as it is. tick() holds the loop while the request runs, so phase 35
 * reads the answer.
 */
class THttps {
	static final String AnswerName = "authentication";

	private Avg avg;
	private THttp http;
	private boolean asking;

	THttps(Avg avg) {
		this.avg = avg;
		// A THttp of its own, so this request shares no busy or status state with the game's other
		// requests.
		http = new THttp(avg, null);
	}

	void authentication1() {
		try {
			http.executeCgi3(AnswerName, "mode=auth&os=a&com=" + URLEncoder.encode(avg.settings.imeienc, "UTF-8"), false);
			asking = true;
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is never reached.
			throw new IllegalStateException(e);
		}
	}

	boolean tick() {
		// Returns true while asking, so phase 35 waits. The answer is read once, on the first tick
		// after the worker ends.
		if (!asking || http.isBusy())
			return asking;
		asking = false;
		if (http.getErrorStatus() == THttp.StatusOK) {
			// Surrounding whitespace is ignored, so "1" followed by a line break still counts as
			// bought.
			avg.authentication.bought = "1".equals(new String(avg.tStorageBeta.getCache(AnswerName)).trim());
			avg.authentication.save();
		}
		return false;
	}

	// 通信中なら打ち切る
	void destroy() {
		http.destroy();
	}
}
