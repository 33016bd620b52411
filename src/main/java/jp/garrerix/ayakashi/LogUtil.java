/*
 * Logging hook whose log method has an empty body, so messages go nowhere.
 */
package jp.garrerix.ayakashi;

public class LogUtil {
	public static final void log(String msg) {
	}
}
