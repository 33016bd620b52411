// Stand-in for the game's download server (a game server, not to be had here): the JDK's
// HttpServer on the loopback at the port of xml_setting's ServerURL. It serves the example content
// in files/ beside it, one folder per content id (the pack numbers of text/listitems). Only the
// query counts, whatever the path:
//   mode=list&com=1,2         one line "cid,0,group,file,size,md5" per file of those content ids
//                             (group is the name up to its first dot), computed from the files;
//   mode=file&com=<cid>,<file> that file's bytes;
//   mode=auth&com=<device id>  the old purchase check: always "0", not bought (a licence check
//                             this stand-in never passes).
// Anything else is answered 404.
package download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DownloadServer {
	static final int Port = 8765;
	private static HttpServer server;

	/**
	 * Starts the server on the first call, serving the content folder given. When the port is
	 * taken, another test run on this machine serves it already.
	 */
	public static synchronized void start(File folder) {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Port), 0);
		} catch (java.net.BindException e) {
			return;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String com = query.getOrDefault("com", "");
		byte[] body = null;
		if ("list".equals(query.get("mode"))) {
			body = list(folder, com.split(","));
		} else if ("file".equals(query.get("mode"))) {
			String[] v = com.split(",", 2);
			for (File file : v.length == 2 ? files(folder, v[0]) : new File[0]) {
				if (file.getName().equals(v[1])) body = Files.readAllBytes(file.toPath());
			}
		} else if ("auth".equals(query.get("mode"))) {
			body = "0".getBytes("SJIS");
		}
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) out.write(body);
		}
	}

	private static byte[] list(File folder, String[] cids) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String cid : cids) {
			for (File file : files(folder, cid)) {
				String name = file.getName();
				byte[] bytes = Files.readAllBytes(file.toPath());
				String line = cid + ",0," + name.split("\\.")[0] + "," + name + "," + bytes.length + "," + md5(bytes) + "\n";
				out.write(line.getBytes("SJIS"));
			}
		}
		return out.toByteArray();
	}

	/** The files of one content id in name order; none for an id the folder does not hold. */
	private static File[] files(File folder, String cid) {
		File[] files = cid.matches("\\d+") ? new File(folder, cid).listFiles(File::isFile) : null;
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) s.append(String.format("%02x", b));
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
