/**
 * A pull tokenizer that splits HTML-like text held in a char array into text, tag, comment and
 * CDATA tokens. Call setInput first, then call next() repeatedly until it returns EOF. Each next()
 * call records the token's type, start offset and length, which getText() turns into a string. For
 * a tag, next() also records the raw attribute region, which nextAttribute() then walks with its
 * own cursor. getAttributeName() and getAttributeValue() read the pair that nextAttribute() last
 * found, so those calls belong between one next() and the following one. A tag written as '<x/>'
 * is reported as TAG_OPEN and then, on the following call, as a TAG_CLOSE for the same name.
 */
public final class HtmlTokenizer {
	public static final int TAG_OPEN = 1;

	public static final int TAG_CLOSE = 2;

	public static final int TEXT = 0;

	public static final int CDATA = 3;

	public static final int COMMENT = 4;

	/**
	 * next() treats any read value at or below zero as the end, so a NUL character in the input
	 * also yields EOF.
	 */
	public static final int EOF = -1;

	private int tokenType;

	private char[] buffer;

	private int bufferLength;

	private int position;

	/**
	 * Offset in buffer where getText starts. It points past '<' (and past '/' for close tags),
	 * past '<!--' for comments and past '<![CDATA[' for CDATA.
	 */
	private int tokenStart;

	private int tokenLength;
	private int savedTokenLength; // saved for self-closing tags

	/**
	 * Set when a tag ends in '/>'. The following next() call then returns TAG_CLOSE without
	 * reading input and reuses tokenStart with savedTokenLength.
	 */
	private boolean selfClosePending;

	/**
	 * attrStart and attrLength bound the raw text between the tag name and the closing '>' or
	 * '/>'. nextAttribute reads it with attrPosition, an offset from attrStart.
	 */
	private int attrStart;

	private int attrLength;

	private int attrNameStart;

	private int attrNameLength;

	private int attrValueStart;

	private int attrValueLength;

	private int attrPosition;

	private static String encoding;

	static {
		try {
			new String(new byte[] { 0x61 }, "UTF8");
			encoding = "UTF8";
		} catch (Exception e) {
			try {
				new String(new byte[] { 0x61 }, "UTF-8");
				encoding = "UTF-8";
			} catch (Exception e2) {
				encoding = System.getProperty("microedition.encoding");
				if (encoding == null || encoding.length() == 0) {
					encoding = "ISO-8859-1";
				}
			}
		}
	}

	public HtmlTokenizer() {
		// A length of -1 makes readChar fail at once, so next() reports EOF until setInput
		// supplies text.
		bufferLength = -1;
		position = 0;
	}

	/**
	 * Clears the counters that next() and nextAttribute() build up by incrementing. It also sets
	 * attrLength to zero, so tokens that are not tags report no attributes.
	 */
	private void resetState() {
		tokenLength = 0;
		attrNameLength = 0;
		attrValueLength = 0;
		attrLength = 0;
		attrPosition = 0;
	}

	/**
	 * The characters are copied into a new array, so later changes to buf do not affect
	 * tokenizing.
	 */
	public final void setInput(StringBuffer buf) {
		bufferLength = buf.length();
		buffer = new char[bufferLength];
		for (int i = 0; i < bufferLength; i++) {
			buffer[i] = buf.charAt(i);
		}
		position = 0;
		resetState();
	}

	public final void setInput(String str) {
		buffer = str.toCharArray();
		bufferLength = buffer.length;
		position = 0;
		resetState();
	}

	/**
	 * Returns the character as an int, or -1 at the end.
	 */
	private int readChar() {
		if (position < bufferLength) {
			return buffer[position++];
		}
		// A failed read steps past the end too, so unreadChar after it stays at the end.
		position = bufferLength + 1;
		return -1;
	}

	private void unreadChar() {
		if (position > 0) {
			position--;
		}
	}

	public final int next() {
		resetState();
		// Emits the synthetic close for a self-closing tag. tokenStart is left unchanged, so
		// getText gives the same name as the open tag did.
		if (selfClosePending) {
			tokenType = TAG_CLOSE;
			selfClosePending = false;
			tokenLength = savedTokenLength;
			return tokenType;
		}

		TOKEN: {
			tokenStart = position;
			int c = readChar();
			if (c <= 0) {

				tokenType = EOF;
				break TOKEN;
			}

			// Text runs up to the next '<', which is pushed back for the following call. For
			// example, "ab<p>" gives TEXT at offset 0 with length 2, and position rests on '<'.
			if (c != '<') {
				tokenType = TEXT;
				while (true) {
					tokenLength++;
					c = readChar();
					if (c <= 0 || c == '<') {
						break;
					}
				}
				if (c == '<') {
					unreadChar();
				}
				break TOKEN;
			}

			// Moves the start past '<' so that tag names exclude it.
			tokenStart++;
			c = readChar();
			if (c == '!') {
				int c2 = readChar();
				if (c2 == '-') {
					c2 = readChar();
					if (c2 == '-') {
						tokenType = COMMENT;
						// Content begins right after '<!--'. For example, "<!--a-b-->" yields
						// "a-b", with length 3.
						tokenStart = position;

						LOOP: for (;;) {
							c2 = readChar();
							if (c2 == '-') {
								c2 = readChar();
								if (c2 == '-') {
									c2 = readChar();
									if (c2 == '>') {
										break;
									}
									// Count one '-' and back up two, so "--->" still ends here.
									tokenLength++;
									unreadChar();
									unreadChar();
									continue LOOP;
								}
								// A lone '-' is counted, and the character after it is pushed back
								// to be examined again.
								tokenLength++;
								unreadChar();
								continue LOOP;
							}
							if (c2 < 0) {
								break;
							}
							tokenLength++;

						}

						break TOKEN;
					}

					unreadChar();
				} else if (c2 == '[') {

					c2 = readChar();
					if (c2 == 'C') {
						c2 = readChar();
						if (c2 == 'D') {
							c2 = readChar();
							if (c2 == 'A') {
								c2 = readChar();
								if (c2 == 'T') {
									c2 = readChar();
									if (c2 == 'A') {
										c2 = readChar();
										if (c2 == '[') {
											tokenType = CDATA;
											// As with comments, content starts after '<![CDATA['
											// and a ']' or ']]' that is not followed by '>' is
											// counted as content.
											tokenStart = position;
											LOOP: for (;;) {
												c2 = readChar();
												if (c2 == ']') {
													c2 = readChar();
													if (c2 == ']') {
														c2 = readChar();
														if (c2 == '>') {
															break;
														}
														tokenLength++;
														unreadChar();
														unreadChar();
														continue LOOP;
													}
													tokenLength++;
													unreadChar();
													continue LOOP;

												}
												if (c2 < 0) {

													break;
												}
												tokenLength++;
											}
											break TOKEN;
										}
									} else {
										unreadChar();
									}
								} else {
									unreadChar();
								}
							} else {
								unreadChar();
							}
						} else {
							unreadChar();
						}
					} else {
						unreadChar();
					}
				} else {
					// Any other character after '!' is pushed back, and the token is read below as
					// a tag whose name begins with '!'. For example, "<!DOCTYPE html>" gives
					// TAG_OPEN "!DOCTYPE" with the attribute region " html".
					unreadChar();
				}
			}

			if (c == '?') {
				// Everything through the closing '?>' (or the end) is consumed, and no length is
				// counted.
				for (;;) {
					int c2 = readChar();
					if (c2 == '?') {
						c2 = readChar();
						if (c2 == '>') {
							break;
						}
					} else {
						if (c2 < 0) {

							break;
						}
					}

				}
				break TOKEN;
			}

			// tag
			if (c == '/') {
				// tokenStart is advanced again so that the name excludes the '/'.
				tokenType = TAG_CLOSE;
				c = readChar();
				tokenStart++;
			} else {
				tokenType = TAG_OPEN;
			}

			while (c > 0 && c != ' ' && c != '\t' && c != '\n' && c != '\r'
					&& c != '>') {
				// A '/' immediately before '>' ends the name and flags a self-close, so "<br/>"
				// gives the name "br". A '/' followed by anything else is pushed back and counted
				// as part of the name.
				if (c == '/') {
					c = readChar();
					if (c == '>') {
						selfClosePending = true;
						break;
					} else {
						unreadChar();
					}
				}
				tokenLength++;
				c = readChar();
			}

			if (c <= 0) {

				break TOKEN;
			}

			// Attributes start at the whitespace character that ended the name.
			attrStart = position - 1;

			boolean inAttr = false;
			int quoteChar = 0;
			// Quote tracking affects only '/'. A '/>' inside quotes does not set the self-close
			// flag, but a '>' ends the tag whether it is quoted or not.
			while (c > 0 && c != '>') {
				if (c == '"' && (quoteChar == 0 || quoteChar == '"')) {
					inAttr = !inAttr;
					if (inAttr) {
						quoteChar = c;
					} else {
						quoteChar = 0;
					}
				} else if (c == '\'' && (quoteChar == 0 || quoteChar == '\'')) {
					inAttr = !inAttr;
					if (inAttr) {
						quoteChar = c;
					} else {
						quoteChar = 0;
					}
				} else if (!inAttr && c == '/') {
					c = readChar();
					if (c == '>') {
						selfClosePending = true;
						break;
					} else {
						unreadChar();
					}

				}
				attrLength++;
				c = readChar();
			}
		} // TOKEN:

		// Save the token length to restore it later for the self-closing tag.
		// This is reset to zero on the next call by resetState().
		savedTokenLength = tokenLength;

		return tokenType;
	}

	/**
	 * Maps an entity name (the text between '&' and ';') to one char. Unknown names and failed
	 * numeric parses give a space.
	 */
	private static final char decodeEntity(String s) {
		char ch = ' ';
		if (s.length() > 1) {
			if (s.charAt(0) == '#') {
				if (s.charAt(1) == 'x') {
					try {
						// For "#x41", WebUtil.parseHex receives "41". Any exception leaves the
						// space. An uppercase 'X' takes the decimal branch instead, where parsing
						// fails.
						ch = (char) WebUtil.parseHex(s.substring(2));
					} catch (Exception e) {
					}
				} else {
					try {
						// For example, "#65" gives 65, which is 'A'. The cast keeps only the low
						// 16 bits of larger code points.
						ch = (char) Integer.parseInt(s.substring(1));
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		if (s.equals("nbsp")) {
			ch = (char) 0xA0;
		} else if (s.equals("lt") || s.equals("lsaquo")) {
			ch = '<';
		} else if (s.equals("gt") || s.equals("rsaquo")) {
			ch = '>';
		} else if (s.equals("amp")) {
			ch = '&';
		} else if (s.equals("quot")) {
			ch = '"';
		} else if (s.equals("copy")) {
			ch = (char) 0xA9;
		} else if (s.equals("lsquo")) {
			ch = (char) 0x2018;
		} else if (s.equals("rsquo")) {
			ch = (char) 0x2019;
		} else if (s.equals("ldquo")) {
			ch = (char) 0x201C;
		} else if (s.equals("rdquo")) {
			ch = (char) 0x201D;
		} else if (s.equals("ndash")) {
			ch = (char) 0x2013;
		} else if (s.equals("mdash")) {
			ch = (char) 0x2014;
		} else if (s.equals("laquo")) {
			ch = (char) 0xAB;
		} else if (s.equals("raquo")) {
			ch = (char) 0xBB;
		}
		return ch;
	}

	/**
	 * Copies text and replaces each '&name;' with its decoded char. For example, "a&lt;b" becomes
	 * "a<b", while "&foo bar" is copied unchanged.
	 */
	private static String decodeEntities(String text) {
		StringBuffer sb = new StringBuffer();
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (ch == '&') {
				int start = i + 1;
				StringBuffer entity = new StringBuffer();
				if (start < len) {
					char ch2 = text.charAt(start);
					// The entity name runs to ';', '<', whitespace or the end of the text. Without
					// ';', the '&', the name and the character that ended it are copied unchanged.
					while ((start < len) && (ch2 != ';') && (ch2 != '<') && (ch2 > ' ')) {
						entity.append(ch2);
						start++;
						if (start < len) {
							ch2 = text.charAt(start);
						}
					}
					if (ch2 == ';') {
						if (entity.length() > 0) {
							sb.append(decodeEntity(entity.toString()));
						} else {
							sb.append("&;");
						}
					} else {
						sb.append('&');
						sb.append(entity.toString());
						if (start < len) {
							sb.append(ch2);
						}
					}
				} else {
					sb.append('&');
				}
				// Resume at the character that ended the name; the loop's increment steps past it.
				i = start;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public final int getTokenType() {
		return tokenType;
	}

	public final String getText() {
		// Do not decode CDATA or comments
		String txt;
		// Comment and CDATA content is returned raw, while other tokens have entities decoded. The
		// result is interned, so it is the same object as an equal string literal.
		if (tokenType == CDATA || tokenType == COMMENT) {
			txt = new String(buffer, tokenStart, tokenLength);

		} else {
			txt = decodeEntities(new String(buffer, tokenStart, tokenLength));

		}

		return txt.intern();
	}


	/**
	 * Finds the next name=value pair in the current tag's attribute region and returns true if one
	 * was found. For example, the region ' href="a.html"' gives the name "href" and the value
	 * "a.html".
	 */
	public final boolean nextAttribute() {

		boolean hasAttribute = false;
		if (attrLength <= 0) {
			return hasAttribute;
		}

		ATTR: while (!hasAttribute && attrPosition < attrLength) {
			attrNameLength = 0;
			attrValueLength = 0;
			skipAttrWhitespace();
			attrNameStart = attrStart + attrPosition;


			int c = readAttrChar();
			while (c > 0 && c != ' ' && c != '\t' && c != '\n' && c != '\r'
					&& c != '=') {
				attrNameLength++;
				c = readAttrChar();
			}

			// A name that runs to the end of the region ends the search. A trailing attribute with
			// no value, as in "<input disabled>", is therefore not reported.
			if (c <= 0) {

				break ATTR;
			}

			// The name may be followed by whitespace before the '='.
			if (c != '=') {
				skipAttrWhitespace();
				c = readAttrChar();
			}

			if (c <= 0) {

				break ATTR;
			}

			// A name followed by another name rather than '=' is dropped. The next word is pushed
			// back and read as the following name, so attributes without values are skipped.
			if (c != '=') {
				// Back up if not equals sign.
				unreadAttrChar();
				continue ATTR;
			}
			skipAttrWhitespace();

			if (c <= 0) {

				break ATTR;
			}


			// Collect attr value
			attrValueStart = attrStart + attrPosition;
			c = readAttrChar();
			// A value that starts with ' or " runs to the matching quote. Any other value runs to
			// the next space only, not to a tab or newline.
			int quoteChar = c;
			if (quoteChar != '\'' && quoteChar != '"') {
				quoteChar = ' ';
			}

			do {
				attrValueLength++;
				c = readAttrChar();
			} while (c > 0 && c != quoteChar);

			// Strip off quote chars.
			if (buffer[attrValueStart] == quoteChar) {
				attrValueStart++;
				attrValueLength--;
			}

			// The loop stops on the closing quote without counting it. For '"abc"', the length is
			// 4 after the loop and 3 once the opening quote is removed, so this second check does
			// not change it.
			if (attrValueLength > 0
					&& buffer[attrValueStart + attrValueLength - 1] == quoteChar) {
				attrValueLength--;
			}


			hasAttribute = true;
		}

		return hasAttribute;
	}

	/**
	 * Reads within the attribute region only, and returns -1 past attrLength.
	 */
	private int readAttrChar() {
		if (attrPosition < attrLength) {
			return buffer[attrStart + attrPosition++];
		}
		return -1;
	}

	private void unreadAttrChar() {
		attrPosition--;
		if (attrPosition < 0) {
			attrPosition = 0;
		}
	}

	/**
	 * Stops on the first character that is not whitespace and pushes it back. At the region's end
	 * nothing is pushed back.
	 */
	private void skipAttrWhitespace() {
		int c;
		do {
			c = readAttrChar();
		} while (c > 0 && (c == ' ' || c == '\t' || c == '\n' || c == '\r'));
		if (c > 0) {
			unreadAttrChar();

		}
	}

	/**
	 * Names are returned as written, without entity decoding. Values are decoded and interned the
	 * same way as getText.
	 */
	public final String getAttributeName() {
		return new String(buffer, attrNameStart, attrNameLength).intern();
	}

	public final String getAttributeValue() {
		return decodeEntities(new String(buffer, attrValueStart, attrValueLength)).intern();
	}
}
