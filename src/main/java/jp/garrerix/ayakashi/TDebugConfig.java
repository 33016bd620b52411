package jp.garrerix.ayakashi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Debug overrides, all off by default. url_res, menuHeight and initskip may be given as key=value
 * lines in the data folder's "testfile", the file that also turns debug mode on. cid and
 * downloadDisabled are never read from outside: they would pass the purchase and download checks.
 */
class TDebugConfig {
	static final String ConfigFilename = "testfile";
	String url_res;
	List<Integer> cid;
	float menuHeight;
	boolean initskip;
	boolean downloadDisabled;

	TDebugConfig(Avg avg) {
		// Built in onCreate before the settings are read, so the data folder is the default one.
		File dir = avg.getExternalFilesDir(null);
		if (dir == null) return;
		File file = new File(dir, ConfigFilename);
		// No storage or no file leaves every override off.
		if (!file.isFile()) return;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			// Lines without '=' are skipped, unknown keys are ignored, and a later line overrides
			// an earlier one with the same key.
			for (String line; (line = reader.readLine()) != null; ) {
				int sep = line.indexOf('=');
				if (sep < 0) continue;
				String key = line.substring(0, sep).trim(), value = line.substring(sep + 1).trim();
				if (key.equals("url_res")) url_res = value;
				else if (key.equals("menuHeight")) menuHeight = Float.parseFloat(value);
				else if (key.equals("initskip")) initskip = value.equals("true");
			}
		} catch (IOException | NumberFormatException e) {
		}
	}
}
