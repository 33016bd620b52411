/*
 * Turns engine message markup into HTML: color, \w and \f tags vanish, \h becomes ♥, real and
 * escaped newlines become <br />, and a backslash with digits becomes a full-width space.
 */
package jp.garrerix.ayakashi;

public class ExUtils {
	public static String convertTag(String text) {
		String result = text;

		// フォントカラー削除
		result = result.replaceAll("\\\\c0x[0-9a-fA-F]{8}", "");
		result = result.replaceAll("\\\\w[0-9]*", "");
		result = result.replaceAll("\\\\f", "");
		result = result.replaceAll("\\\\h", "♥");

		// 行補正
		result = result.replaceAll("\\n", "<br />");
		result = result.replaceAll("\\\\n", "<br />");

		// 数字タグを全角スペースに変換
		result = result.replaceAll("\\\\[0-9]+", "　");

		return result;
	}
}
