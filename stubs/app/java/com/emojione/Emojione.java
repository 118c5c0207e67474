/*
 * Stand-in for the Emojione library's shortname conversion: hands on to emoji-java
 * (com.vdurmont:emoji-java), which does the real conversion.
 */
package com.emojione;

import com.vdurmont.emoji.EmojiParser;

public class Emojione {

	/**
	 * ":smile:" -> its emoji; unknown shortnames stay as written, whatever removeIfUnsupported says.
	 */
	public static String shortnameToUnicode(String input, boolean removeIfUnsupported) {
		return EmojiParser.parseToUnicode(input);
	}
}
