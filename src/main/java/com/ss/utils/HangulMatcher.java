/*
 * Matches a search keyword against a string as a prefix, character by character. A Hangul
 * syllable, or a lone initial consonant, can stand for syllables that share its parts. Syllables
 * in the range BEGIN..END are split by arithmetic into start, middle and end indices using the
 * formula below. START_CODES maps a start index to its standalone consonant.
 */
package com.ss.utils;

public class HangulMatcher {

	public static boolean isHangul(char ch) {
		return (BEGIN <= ch && ch <= END);
	}
	
	public static char getStartCodeChar(char ch) {
		if ( isHangul(ch) ) {
			// For a code of 54620, (54620 - 44032) / 588 = 18, which selects START_CODES[18].
			final int code = getStartCode(ch);
			if ( code >= 0 && code < START_CODES.length ) {
				return START_CODES[code];
			}
		} 
		return ch;
	}
	
	public static boolean isMatched(String keyword, String str) {
		// The keyword must not be longer than str, and only the first keyword.length() characters
		// of str are compared.
		if ( keyword.length() > str.length() ) {
			return false;
		}
		final int len = keyword.length();
		for ( int i = 0; i < len; i++ ) {
			if ( !isMatched(keyword.charAt(i), str.charAt(i)) ) {
				return false;
			}
		}
		return true;
	}

	public static boolean isMatched(char keyword, char ch) {
		if ( isHangul(keyword) ) {
			if ( getStartCode(keyword) != getStartCode(ch) )
				return false;
			if ( getMiddleCode(keyword) != getMiddleCode(ch) )
				return false;
			// A keyword syllable with end index 0 matches a syllable with any final, so a syllable
			// still being typed can match a finished one.
			final int code = getEndCode(keyword);
			if ( code > 0 && code != getEndCode(ch) )
				return false;
			return true;
		} else {
			// A lone initial consonant matches any syllable with that start index; all other
			// characters compare case-insensitively.
			int index = startCodeIndex(keyword);
			if ( index >= 0 ) {
				return getStartCode(ch) == index;
			}
			return Character.toLowerCase(keyword) == Character.toLowerCase(ch);
		}
	}
	
	// Initial consonant jamo, in syllable composition order
	private static final char[] START_CODES = {
		'\u3131' , '\u3132' , '\u3134' , 
		'\u3137' , '\u3138' , '\u3139' , 
		'\u3141' , '\u3142' , '\u3143' , 
		'\u3145' , '\u3146' , '\u3147' , 
		'\u3148' , '\u3149' , '\u314a' , 
		'\u314b' , '\u314c' , '\u314d' , 
		'\u314e'
	};
	
	private static final int BEGIN = 44032; // '가'
	private static final int END = 55203; // '힣'

	private static int startCodeIndex(char startChar) {
		// The range check skips the table scan for most characters. Values in the range that are
		// absent from START_CODES still return -1.
		if ( '\u3131' <= startChar && startChar <= '\u314e' ) {
			for ( int i = 0; i < START_CODES.length; i++ ) {
				if ( START_CODES[i] == startChar) return i;
			}
		}
		return -1;
	}
	
	// A syllable is BEGIN + (start * 21 + middle) * 28 + end
	private static int getStartCode(char ch) {
		return (ch - BEGIN) / (21 * 28);
	}

	private static int getMiddleCode(char ch) {
		return ((ch - BEGIN) % (21 * 28)) / 28;
	}

	private static int getEndCode(char ch) {
		return ((ch - BEGIN) % (21 * 28)) % 28;
	}
	
}
