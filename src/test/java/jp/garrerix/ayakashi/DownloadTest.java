/*
 * Tests the first-start download. The trial's files arrive and their pack loads chapter1, while
 * nothing of the full game does. A non-empty folder where a file must be written leads to the
 * storage error dialog, and giving up finishes the activity. A local HttpServer answers list
 * requests with one entry and every file request with a body that does not match it. It counts
 * file requests, and the test expects three before the communication error dialog shows. The
 * testfile line points the game at that server.
 */
package jp.garrerix.ayakashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
	@Test
	public void theFilesOfTheTrialComeInAndTheirPackMountsThoseOfTheFullGameDoNot() throws Exception {
		Play play = new Play().title();
		File data = play.avg.tStorageBeta.getDataPath();
		assertTrue(new File(data, "title.snd").isFile());
		assertNotNull(play.avg.tStorageBeta.loadText("script", "chapter1"));
		// The full game is not bought: the server lists none of its files.
		assertFalse(new File(data, "script.2.1.a.pack").exists());
		assertNull(play.avg.tStorageBeta.loadText("script", "chapter2"));
	}

	@Test
	public void aFileThatCannotBeStoredEndsInTheStorageErrorAndTheGameQuits() throws Exception {
		// A folder with something in it stands where title.snd is to go.
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "title.snd/x").mkdirs();
		Play play = new Play().start();
		// until keeps running the game until the dialog's message starts with the storage error
		// text.
		play.until(() -> Play.dialog() != null && ((TextView) Play.dialog().findViewById(android.R.id.message)).getText().toString().startsWith("ストレージへのアクセスに失敗しました"));
		play.run("dialog 1; wait 100");		// give up: #download result finds the files missing
		assertTrue(play.avg.isFinishing());
	}

	@Test
	public void aFileUnlikeItsListEntryIsTriedThreeTimesThenTheErrorAsks() throws Exception {
		// A server whose list is stale: the file it sends has another MD5. testfile points the game at it.
		AtomicInteger sent = new AtomicInteger();
		// Port 0 lets the system choose a free port, read back for testfile below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Every request the game makes must carry a query, or getQuery returns null and this
			// throws.
			boolean list = exchange.getRequestURI().getQuery().contains("mode=list");
			if (!list) sent.incrementAndGet();
			byte[] body = (list ? "0,0,title,title.snd,3,00000000000000000000000000000000\n" : "abc").getBytes("SJIS");
			// The exact length is sent, so the response needs no chunking.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "testfile"))) {
			out.write("url_res=http://127.0.0.1:" + server.getAddress().getPort() + "/get.php\n");
		}
		try {
			Play play = new Play().start();
			play.until(() -> Play.dialog() != null && ((TextView) Play.dialog().findViewById(android.R.id.message)).getText().toString().equals("通信に失敗しました"));
			// Exactly three file requests: the first try and two retries.
			assertEquals(3, sent.get());
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}
}
