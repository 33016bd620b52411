/*
 * Static helpers shared by the engine: padded decimal and hex formatting, lenient string-to-number
 * parsing, space skipping for script text, a parser for bracketed commands with key=value
 * arguments, bitmap drawing, a hex dump whose text column understands Shift_JIS, and integer
 * clamping and wrapping. The class keeps no state. parseCommand relies on trimQuote, and dump
 * relies on toHex and dumpchar.
 */
package jp.garrerix.ayakashi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

//
//  共通関数

public class TF {

    /** 指定文字数に空白で揃える数値⇒文字列 */
    public static String toStr(int n, int k) {
        // Pads on the left with spaces to k characters, so toStr(7, 3) gives "  7". Negative
        // numbers are never padded, so toStr(-5, 3) gives "-5". A value already k or more
        // characters long is returned unchanged.
        String ret = "" + n;
        if (n >= 0) {
            for (int i = ret.length(); i < k; i++)
                ret = " " + ret;
        }
        return ret;
    }
    /**
     * Same as toStr but pads with '0', so toStr0(42, 4) gives "0042". Negatives are again returned
     * unpadded.
     */
    public static String toStr0(int n, int k) {
        String ret = "" + n;
        if (n >= 0) {
            for (int i = ret.length(); i < k; i++)
                ret = "0" + ret;
        }
        return ret;
    }

    /** 指定文字数で16進に変換 */
    public static String toHex(int num, int cnt) {
        // Fills the digits from the right, taking one nibble at a time, so the result is always
        // exactly cnt lowercase digits and any higher nibbles are dropped: toHex(0x1a2, 2) gives
        // "a2", and toHex(-1, 2) gives "ff" because the shift is arithmetic.
        byte[] byt = new byte[cnt];
        for (int i = cnt - 1; i >= 0; i--) {
            byt[i] = '0';
            // A nibble of 0 to 9 becomes ASCII '0' to '9'. For 10 to 15 the sum lands past '9',
            // and adding 0x27 moves it onto 'a' to 'f', so 10 gives 0x3a + 0x27 = 0x61, which is
            // 'a'.
            byt[i] = (byte) ((num & 0x0000000f) + 0x30);
            if (byt[i] > 0x39) byt[i] += 0x27;
            num >>= 4;
        }
        return new String(byt);
    }

    /** 文字列を数値に */
    public static int strToInt(String str) {
        int ret;
        try {
            // A lowercase "0x" prefix is parsed as hex through long and then narrowed, so
            // "0xffffffff" yields -1. Null, empty or malformed input falls into the catch and
            // yields 0.
            if (str.length() > 2 && "0x".equals(str.substring(0, 2))) {
                ret = (int) Long.parseLong(str.substring(2, str.length()), 16);
            }
            else
                ret = Integer.valueOf(str).intValue();
        }
        catch(Exception exc) {
            ret = 0;
        }
        return ret;
    }
    public static float strToFloat(String str) {
        float ret;
        try {
            if (str.length() > 2 && "0x".equals(str.substring(0, 2))) {
                // The hex branch yields only whole numbers, because the parsed long is cast to int
                // before it widens to float. As in strToInt, any failure gives 0.
                ret = (int) Long.parseLong(str.substring(2, str.length()), 16);
            }
            else
                ret = Float.valueOf(str).floatValue();
        }
        catch(Exception exc) {
            ret = 0;
        }
        return ret;
    }

    /** 空白を読み飛ばした位置を返す */
    public static int skipSpace(String str, int ptr) {
        // Only space and tab count as blanks. If the rest of the string is blank, the result is
        // str.length().
        for (; ptr < str.length(); ptr++) {
            char c = str.charAt(ptr);
            if (c != ' ' && c != '\t') break;
        }
        return ptr;
    }
    /** 空白の手前までワードを読み飛ばした位置を返す */
    public static int skipWord(String str, int ptr) {
        // Stops on the first space or tab. Unlike parseCommand, it does not treat ']' as a
        // delimiter.
        for (; ptr < str.length(); ptr++) {
            char c = str.charAt(ptr);
            if (c == ' ' || c == '\t') break;
        }
        return ptr;
    }

    /** ''や""を削除する */
    static String trimQuote(String word) {
        if (word != null) {
            // A word of at least two characters loses its ends only when they are the same quote
            // character: "'ab'" becomes "ab", "''" becomes "", and a lone "'" is left as is.
            int len = word.length() - 1;
            if (len > 0) {
                char c0 = word.charAt(0);
                char c1 = word.charAt(len);
                if (c0 == c1 && (c0 == '\'' || c0 == '"')) word = word.substring(1, len);
            }
        }
        return word;
    }

    /**
     *  コマンド文字列から、コマンド名と引数を取り出す
     *   [command arg=+12 age = 0 name=PO01] to Map{arg:+12, age:0, name:PO01}
     */
    static Pair<Integer,Pair<String,Map<String,String>>> parseCommand(String str, int pp) {
        // コマンド名の切り出し
        String cmd = "";
        // The result pairs the index where parsing stopped (just past the closing ']', or
        // str.length()) with the command name and the argument map. A keyword without a value maps
        // to null, and a repeated keyword keeps its last value. Null input returns pp unchanged,
        // an empty name and an empty map.
        Map<String,String> args = new HashMap<>();
        if (str != null) {
            // 先頭のスペースを飛ばす
            for (; pp < str.length(); pp++) {
                char c = str.charAt(pp);
                if (c != ' ' && c != '\t') break;
            }
            // WORDは空白か']'で終る
            int p0 = pp;
            // The name stops before ']' without consuming it, so "[go]" read from after '[' leaves
            // ']' for the loop below, which then ends at once.
            for (; pp < str.length(); pp++) {
                char c = str.charAt(pp);
                if (c == ' ' || c == '\t' || c == ']') break;
            }
            if (pp > p0) cmd = str.substring(p0, pp);

            // 引数の切り出し
            // STATE
            //  0: スペース
            //  1: キーワード
            //  2: キーワードの後のスペース
            //  3: =の直後
            //  4: 値のワード
            //  6: '   '文字列
            //  7: "   "文字列
            String key = "";
            p0 = pp;
            int state = 0;
            loop:
            for (; pp < str.length(); ) {
                // pp is advanced on the read, so w2 - 1 is the index of c and w2 is the index just
                // after it.
                int w2 = pp + 1;   // 今の文字の次のアドレス
                char c = str.charAt(pp++);
                switch (state) {
                    case 0: // スペース
                        if (c == ' ' || c == '\t') {}
                        else if (c == ']') break loop;
                        else {
                            // The keyword starts at the current character, which is why this uses
                            // w2 - 1 and not pp.
                            p0 = w2 - 1;
                            state = 1;
                        }
                        continue;
                    case 1: // キーワード
                        if (c == ' ' || c == '\t' || c == ']' || c == '=') {
                            key = str.substring(p0, w2 - 1);
                            if (c == ']') {args.put(key, null); key = ""; break loop;}
                            if (c == '=') {
                                p0 = w2;
                                state = 3;
                            }
                            else {
                                // Spaces after a keyword do not end it yet, so "age = 0" still
                                // pairs age with "0" once state 2 sees '='.
                                state = 2;   // [test autostart]
                            }
                        }
                        continue;
                    case 2: // キーワードの後のスペース
                        if (c == '=') {
                            p0 = w2;
                            state = 3;
                            continue;
                        }
                        else if (c == ']') {args.put(key, null); key = ""; break loop;}
                        else if (c == ' ' || c == '\t') {
                        }
                        else {
                            // 値のないキーワードの後に次のキーワードが始まった
                            args.put(key, null);
                            key = "";
                            p0 = w2 - 1;
                            state = 1;
                        }
                        continue;
                    // In "arg=+12 ", '=' puts p0 on '+'. The missing break lets '+' run through
                    // case 4, and the next space cuts out "+12".
                    case 3: // =の直後
                        if (c == ' ' || c == '\t') continue;
                        else if (c == ']') {args.put(key, null); key = ""; break loop;} // a=] みたいなヘンなしまつ
                        else {
                            p0 = w2 - 1;
                            state = 4;
                        }
                        // 値の1文字目も値のワードとして処理する
                    case 4: // 値のワード
                        if (c == ' ' || c == '\t' || c == ']') {
                            String value = str.substring(p0, w2 - 1);
                            value = trimQuote(value);
                            args.put(key, value);
                            key = "";
                            if (c == ']') break loop;
                            state = 0;
                        }
                        else if (c == '"') state = 7;
                        else if (c == '\'') state = 6;
                        else if (c == '\\') pp++;
                        continue;
                    // Spaces and ']' inside quotes do not end the value. For name="a b"] the raw
                    // value is "\"a b\"", and trimQuote turns it into "a b".
                    case 6: // ''の中身
                        if (c == '\'') {state = 4; continue;}
                        if (c == '\\') pp++;
                        continue;
                    case 7: // ""の中身
                        if (c == '"') {state = 4; continue;}
                        if (c == '\\') pp++;
                        continue;
                }
            }
            // Input that ends without ']' keeps the last pending keyword; with no value begun it
            // gets null as before ']', else the value up to the end, untrimmed and unquoted.
            if (key.length() > 0) args.put(key, state < 4 ? null : str.substring(p0, pp)); // : [test ]
        }
        return new Pair<>(pp, new Pair<>(cmd, args));
    }

    /** Bitmapを描く */
    public static void DrawBitmap(Canvas canvas, Bitmap bitmap, int x, int y) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Draws the whole bitmap at its own size with its top-left corner at (x, y), using no
        // Paint.
        canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(x, y, x + w, y + h), null);
    }

    /** バイナリをHexダンプ */
    public static String dump(byte[] data, int start, int length) {
        // Each row shows a four-digit hex offset counted from start, then 16 hex bytes, then the
        // text column. Offsets above 0xffff wrap because toHex keeps only four digits. A length of
        // 0 gives "".
        byte[] chars = new byte[16];
        String ret = "";
        int i = 0;
        for (int k = 0; k < length; k++) {
            chars[i] = data[start++];
            if (i == 0) ret += toHex(k, 4) + " ";
            ret += toHex(data[start - 1] & 0xff, 2) + " ";
            if (++i == 16) {
                i = 0;
                ret += dumpchar(chars, 16);
                ret += "\n";
            }
        }
        if (i != 0) {
            // A short final row is padded with three spaces for each missing byte, so its text
            // column lines up with the full rows.
            for (int k = i; k < 16; k++) ret += "   ";
            ret += dumpchar(chars, i);
            ret += "\n";
        }
        return ret;
    }

    /** 文字列が表示可能文字ならそれを返す */
    public static String dumpchar(byte[] buff, int size) {
        String ret = "";
        boolean mb = false;
        for (int i = 0; i < size; i++) {
            // Set after a two-byte character has been decoded, so the trail byte gets no column of
            // its own.
            if (mb) {mb = false; continue;}
            // Printable ASCII and the 0xa0 to 0xdf range, which SJIS uses for half-width katakana
            // (0xa1 to 0xdf are U+FF61 to U+FF9F), are shown as single bytes.
            if ((buff[i] >= 0x20 && buff[i] < 0x7f) || (buff[i] >= (byte) 0xa0 && buff[i] <= (byte) 0xdf))
                ret += (char) (buff[i] < 0 ? (buff[i] & 0xff) + 0xfec0 : buff[i]);
            else {
                // Other bytes with the high bit set are decoded together with the next byte as one
                // Shift_JIS character. A lead byte in the last slot, a control byte or 0x7f shows
                // as '.', and so does any exception from decoding.
                if (buff[i] < 0 && i < size - 1) {
                    try {
                        ret += new String(buff, i, 2, "SJIS");
                        mb = true;
                        continue;
                    }
                    catch (Exception e) {}
                }
                ret += ".";
            }
        }
        return ret;
    }

    // 半角文字かどうか
    static public boolean isHankaku(char sjisC) {
        // Returns true for chars below 256, except for the listed Latin-1 symbols, which Shift_JIS
        // encodes in two bytes, and for the halfwidth katakana range U+FF61 to U+FF9F. Every other
        // char returns false.
        return (sjisC != '\u00b4' && sjisC != '\u00a8' && sjisC != '\uff3c' &&
                sjisC != '\u00b1' && sjisC != '\u00d7' && sjisC != '\u00f7' &&
                sjisC != '\u00b0' && sjisC != '\uffe0' && sjisC != '\uffe1' &&
                sjisC != '\u00a7' && sjisC != '\uffe2' && sjisC != '\u00b6') &&
                (sjisC < 256 || (sjisC >= 0xff61 && sjisC <= 0xff9F));
    }

    /**
     * Clamps pos into 0 to max inclusive: limit(12, 10) is 10 and limit(-3, 10) is 0. Because max
     * is tested first, a negative max is returned as is.
     */
    static public int limit(int pos, int max) {
        if (pos >= max) return max;
        if (pos < 0) return 0;
        return pos;
    }

    /**
     * Wraps by one range only: round(12, 10) is 2 and round(-3, 10) is 7, but round(25, 10) is 15.
     */
    static public int round(int pos, int range) {
        if (pos >= range) return pos - range;
        if (pos < 0) return pos + range;
        return pos;
    }
};
