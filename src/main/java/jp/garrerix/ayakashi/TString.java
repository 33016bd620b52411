/*
 * Reads a script line one display character at a time, turning backslash escapes into newlines,
 * colour and wait settings or placeholder glyphs, and giving each character a pixel pitch. The
 * constructor strips a leading '@' into the centre flag, then makeNameWidth consumes an opening
 * line that starts with 【, storing the speaker name, its width and the index where the body
 * begins. getCharacter advances a shared cursor and reuses a single TCharacter, so getString,
 * makeNameWidth and makeStringWidth all move that cursor; makeStringWidth is the only one that
 * restores it.
 */
package jp.garrerix.ayakashi;

import android.graphics.Color;
import android.graphics.Paint;

public class TString {

	private String string;
	private int stringIndex;
	private TCharacter character;
	/**
	 * '\0' means no escape is pending; '\\' means the previous character was a backslash and the
	 * next one is read as an escape code.
	 */
	private char escape;
	public int stringWidth;
	public boolean center;
	/**
	 * Index just past the name line, set by makeNameWidth; resetStringIndex returns here so
	 * replays skip the name.
	 */
	private int startIndex;
	private int defaultColor;
	private final static int DefaultColor = Color.WHITE;
	private int fontsize;
	private int pitchsizeAd;
	private String name;
	private int nameWidth;
	
	TString( final String text , final int size , final int ad , final Paint tTextPaint ) {
		
		if ( ( text.length() > 0 ) && ( text.charAt( 0 ) == '@' ) ) {
			string = text.substring( 1 );
			center = true;
		}
		else {
			string = text;
			center = false;
		}
		stringIndex = 0;
		escape = '\0';
		character = new TCharacter();
		defaultColor =  DefaultColor;
		character.color = DefaultColor;
		character.wait = 0;
		character.isName = false;
		fontsize = size;
		pitchsizeAd = 0;
		name = "";
		// makeNameWidth runs getCharacter from index 0, so by this point stringIndex sits at the
		// body start and startIndex equals it.
		nameWidth = makeNameWidth( tTextPaint );
		
		// Unknown escapes pass their character through, so a line beginning with a backslash and 【
		// was still parsed as a name. Here that parse is discarded and reading restarts at index
		// 0.
		if ( ( nameWidth != 0 ) && ( string.length() > 2 ) && ( string.substring( 0 , 2 ).equals( "\\\u3010" ) ) ) { // \\\u3010＝\\【
			name = "";
			nameWidth = 0;
			stringIndex = 0;
			startIndex = 0;
		}
	}

	TString( final String text , final int color , final int size , final int ad , final Paint tTextPaint ) {
		
		if ( ( text.length() > 0 ) && ( text.charAt( 0 ) == '@' ) ) {
			string = text.substring( 1 );
			center = true;
		}
		else {
			string = text;
			center = false;
		}
		stringIndex = 0;
		escape = '\0';
		character = new TCharacter();
		defaultColor =  color;
		character.color = color;
		character.wait = 0;
		character.isName = false;
		fontsize = size;
		pitchsizeAd = 0;
		name = "";
		nameWidth = makeNameWidth( tTextPaint );
		
		if ( ( nameWidth != 0 ) && ( string.length() > 2 ) && ( string.substring( 0 , 2 ).equals( "\\\u3010" ) ) ) { // \\\u3010＝\\【
			name = "";
			nameWidth = 0;
			stringIndex = 0;
			startIndex = 0;
		}
	}

	/**
	 * Also restores the colour, because a colour escape in an earlier pass leaves it changed in
	 * the shared TCharacter.
	 */
	public void resetStringIndex() {
		stringIndex = startIndex;
		character.color = defaultColor;
	}

	public void setDefaultStringIndex() {
		stringIndex = 0;

	}
	
	/**
	 * Returns the same TCharacter object on every call, so a caller must copy any field it needs
	 * to keep before calling again. Returns null at the end of the text.
	 */
	public TCharacter getCharacter( final Paint tTextPaint ) {

		if ( string == null ) return null;
		
		if ( stringIndex < string.length() ) {
		
			character.excharacter = "";

			// Escape steps that only change state use continue, so one call can consume several
			// source characters and still return a single display character.
			while ( stringIndex < string.length() ) {
				
				character.character = string.charAt( stringIndex );
				
				if ( escape != '\0' ) {
					if ( character.character == 'n' ) {
						character.character = '\n';
						escape = '\0';
						stringIndex++;
						break;
					}
					else if ( character.character == 'c' ) {
						// With stringIndex on 'c', getParam reads the digits that follow and
						// leaves the index past them. That is why this step continues without an
						// increment.
						character.color = getParam();
						character.character = '\0';
						escape = '\0';
						continue;
					}
					else if ( character.character == 'w' ) {
						character.wait = getParam();
						character.character = '\0';
						escape = '\0';
						continue;
					}
					else if ( character.character == 'f' ) {
						// A wait of -2 is stored for the caller. Only the 'f' itself is skipped.
						character.wait = -2;
						character.character = '\0';
						escape = '\0';
						stringIndex++;
						continue;
					}
					else {
						if ( ( character.character >= '0' ) && ( character.character <= '9' ) ) {
							// \ followed by digits yields a placeholder glyph plus a name like
							// "exch007"; getParam reads from the index after the '\', and the step
							// back lets the shared increment below land just past the digits.
							stringIndex--;
							character.excharacter = "exch" + String.format( "%03d",  getParam() );
							stringIndex--;
							character.character = '\u5916';
							escape = '\0';
						}
						else if ( character.character == 'h' ) {
							character.character = '\u2665';
							escape = '\0';
						}
						else {
							escape = '\0';
						}
					}
				}
				else {
					if ( character.character == '\\' ) {
						escape = character.character;
						stringIndex++;
						continue;
					}
				}
				stringIndex++;
				break;
			}
		
            // Control characters, including '\n' and the '\0' left by colour and wait escapes,
            // take no width. A half-width character is measured from the character just consumed,
            // or else takes half the font size. Any other character takes the full font size.
            if ( character.character < 0x20 ) {
            	character.pitch = 0;
            }
            else {
                if ( TF.isHankaku( character.character ) ) {
                	if ( tTextPaint != null ) {
                		character.pitch = (int)tTextPaint.measureText( string , stringIndex - 1, stringIndex ) + pitchsizeAd;
                	}
                	else {
                		character.pitch = fontsize / 2 + pitchsizeAd;
                	}
                }
                else {
                    character.pitch = fontsize + pitchsizeAd;
                }
            }
            
            // isName stays set from 【 through the matching 】, so every character in between
            // reports it.
            if ( character.character == '\u3010' ) { //【
            	character.isName = true;
            }
            else if ( character.character == '\u3011' ) { //】
            	character.isName = false;
            }
            
			return character;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Passes a null Paint, so half-width pitches fall back to fontsize / 2. It leaves the cursor
	 * at the end and the colour changed, so call resetStringIndex before reading the text again.
	 */
	public String getString() {
		String str = "";
		while( true ) {
			TCharacter character = getCharacter( null );
			if ( character == null ) return str;
			str += character.character;
		}
	}

	public String getStringtext() {
		return string;
	}
	
	/**
	 * For example, "【Aki】\nHi" gives the name "Aki" and a width equal to the summed pitches of 【,
	 * A, k, i and 】. The loop consumes the '\n' without adding it, so the body starts at "Hi".
	 * Text after 】 on the same line is also added to the name. If the first character is not 【,
	 * the cursor is rewound to 0 and the width is 0.
	 */
	public int makeNameWidth( final Paint tTextPaint ) {

		int width = 0;

		if ( string != null ) {
			TCharacter character = getCharacter( tTextPaint );
			if ( ( character != null ) && ( character.character == '\u3010' ) ) { // \\\u3010＝\\【
				do {
					if ( character.character == '\n' ) break;
					width += character.pitch;
					if ( ( character.character != '\u3010' ) && ( character.character != '\u3011' ) ) {
						name += character.character;
					}
					character = getCharacter( tTextPaint );
				} while ( character != null );
			}
			else {
				stringIndex = 0;
			}
			startIndex = stringIndex;
		}
		return width;
	}

	public int getNameWidth( final boolean isCentral ) {
		// For example, with nameWidth 120 and fontsize 24, the central form returns 120 - 48 = 72.
		return nameWidth - ( isCentral?( fontsize * 2 ):0 );
	}
	

	/**
	 * Reads a number starting one past stringIndex: either "0x" followed by at most 8 hex digits,
	 * or a run of decimal digits. The text from stringIndex + 1 up to the end of the number,
	 * including any "0x", goes to TF.strToInt, and stringIndex moves past the last digit.
	 */
	private int getParam() {

		int i;
		int ei = stringIndex + 1;

		if ( ( ei + 2 <= string.length() ) && ( string.charAt( ei ) == '0' ) && ( string.charAt( ei + 1 ) == 'x' ) ) {
			// skip "0x" and read up to 8 hex digits
			ei += 2;
			i = ei;
			while ( ( ei - i < 8 ) && ( ei < string.length() ) ) {
				char chr = string.charAt( ei );
				if ( ( chr >= '0' && chr <= '9' ) || ( chr >= 'A' && chr <= 'F' ) || ( chr >= 'a' && chr <= 'f' ) ) {
					ei++;
				}
				else {
					break;
				}
			}
		}
		else {
			for ( i = ei; i < string.length(); i++ ) {
				char chr = string.charAt( i );
				if ( chr < '0' || chr > '9' ) break;
				ei++;
			}
		}

		final int param = TF.strToInt( string.substring( stringIndex + 1 , ei ) );
		
        stringIndex = ei;
		
		return param;
	}

	public String getName() {
		return name;
		
	}

	public int getColor() {
		return character.color;
	}

	/**
	 * Sums pitches from the cursor up to the next newline or the end of the text, then restores
	 * the cursor and the colour, so it can be called between reads. The escape state is not
	 * restored.
	 */
	public void makeStringWidth( final Paint tTextPaint ) {

		stringWidth = 0;
		int oldStringIndex = stringIndex;
		int colorBackup = character .color;
		while ( true ) {
			TCharacter character = getCharacter( tTextPaint );
			if ( character == null ) break;
			if ( character.character == '\n' ) break;
			stringWidth += character.pitch;
		}
		stringIndex = oldStringIndex;
		character.color = colorBackup;
	}


}
