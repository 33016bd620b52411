package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the game's server (settings.serverURL + serverCgi, the query as a GET) on a worker thread
 * and puts the answer into TStorageBeta's cache under the name given. The loop polls isBusy();
 * getErrorStatus() is then 0 on success, 1 on a failure, 3 when cancelled.
 */
class THttp {
	static final int StatusOK = 0;
	static final int StatusError = 1;
	static final int StatusCancel = 3;

	private Avg avg;
	/**
	 * Volatile fields: the worker thread writes them and the loop reads them.
	 */
	private volatile boolean busy;
	private volatile boolean cancelled;
	private volatile int errorStatus;
	private volatile HttpURLConnection connection;

	THttp(Avg avg, FrameLayout frameLayout) {
		this.avg = avg;
	}

	// 破棄。通信中なら打ち切る(いつ呼んでもよい)
	void destroy() {
		cancel(false);
	}

	/**
	 * Never holds the loop: requests run on their own thread. Scripts come only in packs, so a
	 * script missing in phase 47 is not fetched here; the error sends Avg to its back-to-title
	 * dialog.
	 */
	boolean tick(int phase) {
		// Only in phase 47, and only while idle; the error is set again on every such tick.
		if (phase == TStatus.PScriptWaitedToRead && !busy)
			errorStatus = StatusError;
		return false;
	}

	// 通信の打ち切り。スレッドは切断で終わり、状態は3になる
	void cancel(boolean flag) {
		if (busy) {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}
	}

	int getErrorStatus() {
		return errorStatus;
	}

	boolean isBusy() {
		return busy;
	}

	void clearErrorStatus() {
		errorStatus = StatusOK;
	}

	// flag is not used: the answer always goes to the cache only.
	void executeCgi3(String name, String query, boolean flag) {
		// The query goes in as given; callers must encode it themselves.
		String url = avg.settings.serverURL + avg.settings.serverCgi + "?" + query;
		errorStatus = StatusOK;
		cancelled = false;
		// busy is set before the thread starts, so a poll right after this call cannot see an idle
		// state with an old status.
		busy = true;
		new Thread(() -> {
			byte[] bytes = get(url);
			// A cancel wins over any result: once cancelled, the cache is not written even if the
			// body arrived.
			if (cancelled)
				errorStatus = StatusCancel;
			else if (bytes == null)
				errorStatus = StatusError;
			else
				avg.tStorageBeta.putCache(name, bytes);
			// busy is cleared last, after the status and the cache are written, so a reader that
			// sees busy false also sees the final status.
			busy = false;
		}).start();
	}

	// 本文を返す。200以外と通信の失敗はnull
	private byte[] get(String url) {
		try {
			// Kept in a field so cancel() can disconnect it from the loop's thread. That makes a
			// blocked connect or read throw and ends the worker.
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (cancelled || connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
			connection = null;
		}
	}
}
