package jp.garrerix.ayakashi;

import android.graphics.Color;

/**
 * One glyph read by TString: the character (or '\0' for a consumed escape), an external glyph
 * image name ("" for none), its colour, a wait in ticks (-2 for \f), the advance width and whether
 * it is part of a 【name】 block.
 */
class TCharacter {
	char character;
	/**
	 * Empty means the glyph has no external image.
	 */
	String excharacter = "";
	int color = Color.WHITE;
	/**
	 * Both default to 0: no pause and no advance until the reader sets them.
	 */
	int wait;
	int pitch;
	boolean isName;
}
