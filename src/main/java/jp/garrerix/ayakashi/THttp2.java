package jp.garrerix.ayakashi;

import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into the data folder on a worker thread. The file is asked of the game's
 * server by its list label ("contentId,fileName"): serverURL + serverCgi +
 * "?mode=file&os=a&com=<label>". getErrorStatus() is then 0 on success, 1 on a connection
 * failure, 2 when the file cannot be written, 3 when cancelled.
 */
class THttp2 {
	static final int StatusOK = 0;
	static final int StatusError = 1;
	static final int StatusStorage = 2;
	static final int StatusCancel = 3;

	private Avg avg;
	private volatile boolean busy;
	private volatile boolean cancelled;
	private volatile int errorStatus;
	private volatile long received;
	private volatile HttpURLConnection connection;

	THttp2(Avg avg, FrameLayout frameLayout) {
		this.avg = avg;
	}

	// 破棄。通信中なら打ち切る(いつ呼んでもよい)
	void destroy() {
		cancel();
	}

	// 受信済みのバイト数を進捗に出す。ループは止めない
	boolean tick() {
		if (busy)
			avg.tDownloadFilesBeta.setProgress(received);
		return false;
	}

	void execute(String localName, String label) {
		// The label goes into the query as given, with no encoding.
		String url = avg.settings.serverURL + avg.settings.serverCgi + "?mode=file&os=a&com=" + label;
		// The file is opened only after a 200 answer and overwrites any file of that name. A later
		// failure leaves whatever had arrived.
		File file = new File(avg.tStorageBeta.getDataPath(), localName);
		errorStatus = StatusOK;
		received = 0;
		cancelled = false;
		busy = true;
		new Thread(() -> {
			// The status is stored before busy is cleared, so isBusy false always comes with the
			// final status.
			errorStatus = download(url, file);
			busy = false;
		}).start();
	}

	// A read failure is the connection's, a write failure the storage's.
	private int download(String url, File file) {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A cancel before the answer gives 3; any answer other than 200 gives 1.
			if (cancelled || connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return cancelled ? StatusCancel : StatusError;
			InputStream in = connection.getInputStream();
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[4096];
				for (; ; ) {
					int n;
					// Reads are caught apart from writes, so a broken connection gives 1 and a
					// failed write gives 2. After a cancel, either gives 3.
					try {
						n = in.read(buffer);
					} catch (IOException e) {
						return cancelled ? StatusCancel : StatusError;
					}
					if (n == -1)
						return StatusOK;
					out.write(buffer, 0, n);
					// Counted after each write, so progress counts bytes handed to the file.
					received += n;
				}
			} catch (IOException e) {
				return cancelled ? StatusCancel : StatusStorage;
			}
		} catch (IOException e) {
			return cancelled ? StatusCancel : StatusError;
		} finally {
			if (connection != null)
				connection.disconnect();
			connection = null;
		}
	}

	boolean isBusy() {
		return busy;
	}

	int getErrorStatus() {
		return errorStatus;
	}

	void clearErrorStatus() {
		errorStatus = StatusOK;
	}

	// 通信の打ち切り。スレッドは切断で終わり、状態は3になる
	void cancel() {
		if (busy) {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}
	}
}
