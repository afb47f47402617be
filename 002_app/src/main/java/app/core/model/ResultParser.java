/*
 * Splits a block of decoded text into an ordered array of typed results. parse hands the whole
 * text to parseRange, which asks parseOne for one match, then recurses on the text to its left and
 * right and joins the pieces in text order. parseOne runs a fixed chain of field parsers, each
 * enabled by BarCodeDecoder.isTrue on an entry of lookupKeys, and the first non-null result wins.
 * Most parsers search their StringEntry for marker strings from lookupKeys and, on success, narrow
 * the entry's start and end to the span they used; parseRange reads that span to find the leftover
 * text.
 */
package app.core.model;

import app.barcode.BarCodeDecoder;

/**
 * Base type of every result the parsers build: parseOne stores each parser's return value in a
 * ResultParser variable, so NumberResult, AlternateResult, CodeResult, ContactResult and the
 * others must be subclasses.
 */
public class ResultParser {
	/**
	 * Holds the string passed to the constructor.
	 */
	public String rawText;
	/**
	 * parseOne flips this when AlternateResult.flag is set. When it is true, parseMailto writes
	 * the inverse of its own snapshot of that flag back to AlternateResult.flag.
	 */
	public static boolean parserFlag;
	/** An opaque flag the image filters flip on paths they never take; it stays false. */
	public static boolean toggle;

	public ResultParser(String rawText) {
		this.rawText = rawText;
	}

	/**
	 * Returns the first index in e.start..e.end-s.length() where s matches case-insensitively, or
	 * -1. With inc false, only e.start is tested. For example, text "xxTEL:5" with span 0..7 and s
	 * "tel:" tests 0 through 3 and returns 2. A key longer than the span skips the loop and gives
	 * -1, which callers reject by testing the result against e.start.
	 */
	static int indexOfIgnoreCase(StringEntry e, String s, boolean inc) {
		boolean flag = AlternateResult.flag;
		int i;
		for (i = e.start; i <= e.end - s.length(); i++) {
			String lower = s.toLowerCase();
			if (lower.equalsIgnoreCase(e.text.substring(i, i + lower.length()))) {
				return i;
			}
			if (!inc) {
				break;
			}
			if (flag) {
				break;
			}
		}
		return -1;
	}

	/**
	 * True only for spans of 1 to 25 characters, all ASCII '0'..'9'. "12345" passes, an empty span
	 * fails, and 26 digits fail even though each is a digit.
	 */
	public static boolean isNumeric(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i;
		if (e.end - e.start <= 0 || e.end - e.start > 25) {
			return false;
		}
		for (i = e.start; i < e.end; i++) {
			if (e.text.charAt(i) < '0' || e.text.charAt(i) > '9') {
				return false;
			}
			if (flag) {
				break;
			}
		}
		return true;
	}

	/**
	 * The result depends only on the span having positive length. The loop reads characters but
	 * tests none of them.
	 */
	static boolean isNonEmpty(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i;
		if (e.end - e.start <= 0) {
			return false;
		}
		for (i = e.start; i < e.end; i++) {
			e.text.charAt(i);
			if (flag) {
				break;
			}
		}
		return true;
	}

	/**
	 * Letters, digits, '-', '_' and '.' are always accepted, while the remaining symbols are
	 * accepted only when inc is true. parseNameValue passes true when walking left over the part
	 * before '@' and false when walking right over the part after it.
	 */
	static boolean isAtextChar(char ch, boolean inc) {
		if ((ch >= 'a') && (ch <= 'z'))
			return true;
		if ((ch >= 'A') && (ch <= 'Z'))
			return true;
		if ((ch >= '0') && (ch <= '9'))
			return true;
		if ((ch == '-') || (ch == '_') || (ch == '.'))
			return true;

		if (!inc) return false;

		if ((ch == ',') || (ch == '!') || (ch == '#') || (ch == '$'))
			return true;
		if ((ch == '%') || (ch == '&') || (ch == 0x27) || (ch == '*'))
			return true;
		if ((ch == '+') || (ch == '/') || (ch == '=') || (ch == '?'))
			return true;
		if ((ch == '^')|| (ch == '`')|| (ch == '{')|| (ch == '|'))
			return true;
		if ((ch == '}')|| (ch == '~'))
			return true;
		return false;
	}

	/**
	 * Digits, '+', '#', '*' and the letters p, t and w in either case. parseUrl stops its value at
	 * the first character outside this set.
	 */
	static boolean isPhoneChar(char ch) {
		if ((ch >= '0') && (ch <= '9'))
			return true;
		if ((ch == '+') || (ch == '#') || (ch == '*'))
			return true;
		if ((ch == 'p') || (ch == 'P'))
			return true;
		if ((ch == 't') || (ch == 'T'))
			return true;
		if ((ch == 'w') || (ch == 'W'))
			return true;
		return false;
	}

	/**
	 * Takes the whole span as both fields when isNumeric accepts it. e is left unchanged, so
	 * parseRange finds no text on either side.
	 */
	static NumberResult parseUri(StringEntry e) {
		if (!isNumeric(e)) {
			return null;
		}
		String s = e.text.substring(e.start, e.end);
		return new NumberResult(s, s);
	}

	/**
	 * Tries two markers in turn. After lookupKeys[1], it skips line breaks and takes the rest of
	 * that line, split into a and n. After lookupKeys[0], it skips whitespace and takes the next
	 * whitespace-free run as n. The match narrows e from the marker to the value's end. The method
	 * returns null when neither marker yields text.
	 */
	static AlternateResult parseEmailAddress(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j, k, m;
		String s, n = "", a = "";

		// n is still empty here, so this reduces to the marker search. The same guard on the
		// second block lets lookupKeys[0] run only when this block found nothing.
		if (n.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[1], true)) >= e.start) {
			i = k + lookupKeys[1].length();
			// skip the line breaks following the marker
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}

			// j stops at the next CR or LF, or at e.end, so the value is a single line.
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}

			// An empty line leaves n empty, e untouched and the fallback marker free to run.
			if (j > i) {
				s = e.text.substring(i, j);
				m = s.indexOf("");
				m += i;

				// A split point before i means no split: the whole line goes to n. Otherwise a
				// gets the text before m, and n gets the text after m, excluding the character at
				// m.
				if (m < i) {
					m = j;
					if (flag) a = e.text.substring(i, m);
				}
				else {
					a = e.text.substring(i, m);
				}

				if (m < j) {
					n = e.text.substring(m + 1, j);
					if (flag) n = s;
				}
				else {
					n = s;
				}
				// e now spans the marker through the end of the line, so parseRange can parse the
				// text on each side.
				e.start = k;
				e.end = j;
			}
		}
		// The fallback value is the first run without spaces, tabs or line breaks after the
		// marker, skipping leading whitespace.
		if (n.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[0], true)) >= e.start) {
			i = k + lookupKeys[0].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}

			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}
			if (j > i) {
				n = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}
		// On this path e is never narrowed, so the caller's span is intact for the next parser.
		if (n.length() == 0) {
			return null;
		}
		String ss = e.text.substring(e.start, e.end);
		return new AlternateResult(ss, a, n);
	}

	/** Returns the index of the first ':' outside a pair of slashes, or ec if there is none. */
	static int findSchemeEnd(String s, int b, int ec) {
		boolean flag = AlternateResult.flag;
		int i;
		boolean slash = false;
		for (i = b; i < ec; i++) {
			char ch = s.charAt(i);
			// Each slash toggles the flag, so a second slash closes the pair.
			if (ch == '/') {
				if (!slash) {
					slash = true;
				} else {
					slash = false;
				}
			}

			// A ':' inside a pair is skipped and also resets the flag. For example, "x/y:z:w" from
			// 0 sets the flag at 1, clears it at the ':' at 3, and returns 5.
			if (ch == ':') {
				if (!slash) {
					return i;
				}
				else {
					slash = false;
				}
			}
			if (flag) break;
		}

		return ec;
	}

	/**
	 * After marker lookupKeys[26] and any line breaks, reads ':'-separated entries. The first
	 * character of each entry picks the field, and the rest is its value. For example, "Sfoo:Nbar"
	 * sets summary "foo" and then fullName "bar". On success e is narrowed from the marker to the
	 * end of the data. At least one of summary, fullName or streetAddress must be found, otherwise
	 * the method returns null and leaves e unchanged.
	 */
	static CodeResult parseVCard(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, k, start;
		if ((start = indexOfIgnoreCase(e, lookupKeys[26], true)) >= e.start) {
			i = start + lookupKeys[26].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}

			int size = e.end;
			String summary = "";
			String fullName = "";
			String streetAddress = "";
			String email = "";
			String note = "";
			boolean isLat = false;
			boolean isUrl = false;
			// With no further ':' findSchemeEnd returns size, so the last entry runs to the end of
			// the span.
			k = findSchemeEnd(e.text, i, size);
			// The loop stops when an entry is empty (k == i, as in "::") or when i moves past size
			// after the last entry.
			while (k > i && k <= size) {
				char ch = e.text.charAt(i);
				// the first character of each entry selects the field
				field: {
					if ((ch == 's') || (ch == 'S')) {
						// The value starts after the selector character, so "S" followed directly
						// by ':' gives an empty summary.
						summary = e.text.substring(i + 1, k);
						if (!flag) break field;
					}
					if ((ch == 'n') || (ch == 'N')) {
						fullName = e.text.substring(i + 1, k);
						isLat = false;
						if (!flag) break field;
					}
					if ((ch == 'u') || (ch == 'U')) {
						fullName = e.text.substring(i + 1, k);
						isLat = true;
						if (!flag) break field;
					}
					if ((ch == 'h') || (ch == 'H')) {
						streetAddress = e.text.substring(i + 1, k);
						isUrl = true;
						if (!flag) break field;
					}
					if ((ch == 'x') || (ch == 'X')) {
						streetAddress = e.text.substring(i + 1, k);
						isUrl = false;
						if (!flag) break field;
					}
					if ((ch == 't') || (ch == 'T')) {
						e.text.substring(i + 1, k);
						if (!flag) break field;
					}
					if ((ch == 'p') || (ch == 'P')) {
						email = e.text.substring(i + 1, k);
						if (!flag) break field;
					}
					if ((ch == 'r') || (ch == 'R')) {
						note = e.text.substring(i + 1, k);
						if (!flag) break field;
					}
					// unknown entry: the data ends before it
					size = i - 1;
					// This unlabeled break leaves the while loop, not just the labeled block, so
					// no later entry is read. size = i - 1 also drops the ':' before the unknown
					// entry from the span.
					if (!flag) break;
				}

				i = k + 1;
				k = findSchemeEnd(e.text, i, size);
				if (flag) break;
			}

			// An entry list holding only email or note data gives no result.
			if (summary.length() <= 0 && fullName.length() <= 0 && streetAddress.length() <= 0) {
				return null;
			}
			e.start = start;
			e.end = size;

			String n = e.text.substring(e.start, e.end);
			return new CodeResult(n, summary, fullName, streetAddress, email, note, isLat, isUrl);
		}
		return null;
	}

	/**
	 * Tries markers lookupKeys[33] and then [32], each followed by a whitespace-free value. If
	 * neither matches, it scans for lookupKeys[31] as a standalone token and keeps the marker
	 * itself as part of the value. On success e is narrowed to the value's span. If nothing
	 * matches, the method returns null and e keeps its original bounds.
	 */
	static AlternateResult parseMailto(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j, k;
		String subject, toR;
		subject = toR = "";
		// se is a separate entry with the same text and bounds. The token scan can move its start
		// forward past rejected hits without touching e.
		StringEntry se = new StringEntry();
		se.text = e.text;
		se.start = e.start;
		se.end = e.end;
		// toR is empty here, so only the marker search decides whether this block runs.
		if (toR.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[33], true)) >= e.start) {
			i = k + lookupKeys[33].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}
			if (j > i) {
				toR = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		// Reached only when lookupKeys[33] gave no value. The value rule is the same.
		if (toR.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[32], true)) >= e.start) {
			i = k + lookupKeys[32].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}
			if (j > i) {
				toR = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		// the marker only counts at the start or after whitespace or a bracket
		while (toR.length() == 0 && (k = indexOfIgnoreCase(se, lookupKeys[31], true)) >= se.start
				&& (k == se.start || se.text.charAt(k-1) == ' ' || se.text.charAt(k-1) == '\t' || se.text.charAt(k-1) == '\r' || se.text.charAt(k-1) == '\n'
						|| se.text.charAt(k-1) == ':' || se.text.charAt(k-1) == '(' || se.text.charAt(k-1) == ')'
						|| se.text.charAt(k-1) == '[' || se.text.charAt(k-1) == ']' || se.text.charAt(k-1) == '{' || se.text.charAt(k-1) == '}'
						|| se.text.charAt(k-1) == '<' || se.text.charAt(k-1) == '>')) {
			// The value runs from the marker up to the first whitespace, ':' or bracket character.
			// If the character before a hit is anything else, the loop condition fails and the
			// scan ends there rather than trying later hits.
			i = k;
			while (i < se.end) {
				char ch = se.text.charAt(i);
				if ((ch == ' ') ||(ch=='\t')||(ch=='\r')||(ch=='\n')||(ch==':')||(ch=='<')||(ch=='>')||(ch=='(')||(ch==')')||(ch=='[')||(ch==']')||(ch=='{')||(ch=='}'))
					break;
				i++;
				if (flag) break;
			}

			// The value includes the marker and must be longer than it. A marker directly followed
			// by a delimiter is rejected, and the scan resumes after it.
			if (i > k + lookupKeys[31].length()) {
				toR = se.text.substring(k, i);
				e.start = k;
				e.end = i;
				if (!flag) break;
			}
			// Moving se.start past this marker makes the next search find a later occurrence.
			se.start = k + lookupKeys[31].length();
			if (flag) break;
		}

		// toR is still empty only if all three searches failed.
		if (toR.length() == 0) {
			return null;
		}
		String text = e.text.substring(e.start, e.end);
		AlternateResult an = new AlternateResult(text, subject, toR);
		if (parserFlag) {
			AlternateResult.flag = !flag;
		}
		return an;
	}

	/**
	 * Finds the block from begin marker lookupKeys[29] to the end marker lookupKeys[28] at or
	 * after it, including the end marker. It then reads four fields from inside the block. Each
	 * field value is the rest of the line after its marker. A missing field stays empty. Without
	 * both markers the method returns null and leaves e unchanged.
	 */
	static ContactResult parseVCalendar(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j, k, m;
		String eventsummary, starttime, endtime, streetaddress;
		eventsummary = starttime = endtime = streetaddress = "";
		if ((i = indexOfIgnoreCase(e, lookupKeys[29], true)) >= e.start) {
			if ((j = indexOfIgnoreCase(e, lookupKeys[28], true)) >= i) {
				String contents = e.text.substring(i, j + lookupKeys[28].length());
				StringEntry entry = new StringEntry();
				entry.text = contents;
				// Field searches start after the begin marker, so the begin marker itself is never
				// read as a field.
				entry.start = lookupKeys[29].length();
				entry.end = contents.length();
				// Each field takes the first occurrence of its marker in the block, so the order
				// of these searches does not affect the result.
				if (((k = indexOfIgnoreCase(entry, lookupKeys[20], true)) >= entry.start)) {
					m = k + lookupKeys[20].length();
					while (m < entry.end) {
						char ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n'))
							break;
						m++;
						if (flag) break;
					}
					// A marker that ends the line leaves the field empty rather than storing "".
					if (m > k + lookupKeys[20].length())
						eventsummary = entry.text.substring(k + lookupKeys[20].length(), m);
				}
				if (((k = indexOfIgnoreCase(entry, lookupKeys[17], true)) >= entry.start)) {
					m = k + lookupKeys[17].length();
					while (m < entry.end) {
						char ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n'))
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[17].length())
						starttime = entry.text.substring(k + lookupKeys[17].length(), m);
				}
				if (((k = indexOfIgnoreCase(entry, lookupKeys[14], true)) >= entry.start)) {
					m = k + lookupKeys[14].length();
					while (m < entry.end) {
						char ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n'))
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[14].length())
						endtime = entry.text.substring(k + lookupKeys[14].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[22], true)) >= entry.start)) {
					m = k + lookupKeys[22].length();
					while (m < entry.end) {
						char ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n'))
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[22].length())
						streetaddress = entry.text.substring(k + lookupKeys[22].length(), m);
				}
				// e spans the whole block, end marker included.
				e.start = i;
				e.end = j + lookupKeys[28].length();

				return new ContactResult(contents, eventsummary, starttime, endtime,
						streetaddress);
			}
		}
		return null;
	}

	/**
	 * Works like parseVCalendar with block markers lookupKeys[24] and [23] and nine fields. Here a
	 * field value also ends at ';', so after a marker "Ann;Lee" yields "Ann". e is narrowed to the
	 * block only when both markers are found.
	 */
	static ContactResult parseVEvent(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j, k, m;
		String summary, location, firstname, lastname, note, organization, email, phone, streetaddress;
		summary = location = firstname = lastname = note = organization = email = phone = streetaddress = "";
		char ch;

		if ((i = indexOfIgnoreCase(e, lookupKeys[24], true)) >= e.start) {
			if ((j = indexOfIgnoreCase(e, lookupKeys[23], true)) >= i) {
				String contents = e.text.substring(i, j + lookupKeys[23].length());
				StringEntry entry = new StringEntry();

				entry.text = contents;
				entry.start = lookupKeys[24].length();
				entry.end = contents.length();
				// Each of the following blocks repeats the same scan for one marker. m is the
				// first CR, LF or ';' after the marker, or the block end.
				if (((k = indexOfIgnoreCase(entry, lookupKeys[20], true)) >= entry.start)) {
					m = k + lookupKeys[20].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';'))
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[20].length())
						summary = entry.text.substring(k + lookupKeys[20].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[18], true)) >= entry.start)) {
					m = k + lookupKeys[18].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';'))
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[18].length())
						location = entry.text.substring(k + lookupKeys[18].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[17], true)) >= entry.start)) {
					m = k + lookupKeys[17].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';'))
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[17].length())
						firstname = entry.text.substring(k + lookupKeys[17].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[19], true)) >= entry.start)) {
					m = k + lookupKeys[19].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';'))
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[19].length())
						lastname = entry.text.substring(k + lookupKeys[19].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[14], true)) >= entry.start)) {
					m = k + lookupKeys[14].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';')) break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[14].length())
						note = entry.text.substring(k + lookupKeys[14].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[21], true)) >= entry.start)) {
					m = k + lookupKeys[21].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';')) break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[21].length())
						organization = entry.text.substring(k + lookupKeys[21].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[25], true)) >= entry.start)) {
					m = k + lookupKeys[25].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if (ch == '\r' || ch == '\n' || ch == ';')
							break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[25].length())
						email = entry.text.substring(k + lookupKeys[25].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[0], true)) >= entry.start)) {
					m = k + lookupKeys[0].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';')) break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[0].length())
						phone = entry.text.substring(k + lookupKeys[0].length(), m);
				}

				if (((k = indexOfIgnoreCase(entry, lookupKeys[22], true)) >= entry.start)) {
					m = k + lookupKeys[22].length();
					while (m < entry.end) {
						ch = entry.text.charAt(m);
						if ((ch == '\r') || (ch == '\n') || (ch == ';')) break;
						m++;
						if (flag) break;
					}
					if (m > k + lookupKeys[22].length())
						streetaddress = entry.text.substring(k + lookupKeys[22].length(), m);
				}

				// The ten-argument ContactResult constructor is used here, as opposed to the
				// five-argument one in parseVCalendar.
				e.start = i;
				e.end = j + lookupKeys[23].length();

				ContactResult cr =
				new ContactResult(contents, summary, location, firstname, lastname, note,
						organization, email, phone, streetaddress);

				return cr;
			}
		}
		return null;
	}

	/**
	 * Tries markers lookupKeys[12], [14], [13] and [15] in that order. The first one followed by a
	 * non-empty whitespace-free run wins. For example, a marker at 3 of length 4, followed by "
	 * 555 x", skips two spaces and yields "555" with e set to 3 up to the space. Later markers are
	 * searched only in the unnarrowed span.
	 */
	static CheckRecord parseTel(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j, k;
		String s = "";

		// s is empty on entry, so this block depends only on the marker search.
		if (s.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[12], true)) >= e.start) {
			i = k + lookupKeys[12].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}
			if (j > i) {
				s = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		if (s.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[14], true)) >= e.start) {
			i = k + lookupKeys[14].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}
			if (j > i) {
				s = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		if (s.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[13], true)) >= e.start) {
			i = k + lookupKeys[13].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}
			if (j > i) {
				s = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		if (s.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[15], true)) >= e.start) {
			i = k + lookupKeys[15].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n'))
					break;
				i++;
				if (flag) break;
			}
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))
					break;
				j++;
				if (flag) break;
			}
			if (j > i) {
				s = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		// If no marker yields a value, e keeps its original bounds for the next parser.
		if (s.length() == 0) {
			return null;
		}

		String n = e.text.substring(e.start, e.end);
		return new CheckRecord(n, s);
	}

	static CheckRecord parseNameValue(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j;
		// se carries the search window. Its start moves past each rejected '@' while e stays
		// untouched until a match.
		StringEntry se = new StringEntry();
		se.text = e.text;
		se.start = e.start;
		se.end = e.end;

		String s = "";
		while (s.length() == 0 && ((i = indexOfIgnoreCase(se, "@", true)) >= se.start)) {
			int start = i;
			// The start never moves below se.start, so text before an earlier rejected '@' is not
			// reused.
			while (start > se.start && isAtextChar(se.text.charAt(start - 1), true)) {
				start--;
				if (flag) break;
			}

			// a quoted local part reaches back to the opening quote
			if ((start == i) && (start > se.start) && (se.text.charAt(start - 1) == '"')) {
				// The search for the opening quote is limited to text before the closing quote.
				// For example, 'x "a b"@h.c' finds the quote at offset 2, so the name becomes '"a
				// b"' with both quotes.
				int quote = se.text.substring(se.start, start - 1).lastIndexOf('"');
				if (quote >= 0) {
					start = se.start + quote;
				}
			}
			j = i + 1;
			// The right side excludes the extra symbols, so "a@b,c" stops at the comma.
			while (j < se.end && isAtextChar(se.text.charAt(j), false)) {
				j++;
				if (flag) break;
			}

			String name = se.text.substring(start, i);
			String value = se.text.substring(i + 1, j);

			// Failing either length or dot check falls through and retries at the next '@'.
			if ((name.length() > 0) && (name.length() <= 64) && !name.startsWith(".")
					&& !name.endsWith(".")) {
				if ((value.length() > 0) && (value.length() <= 255)
						&& !value.startsWith(".") && !value.endsWith(".")) {
					name = name + "@" + value;
					e.start = start;
					e.end = j;
					String n = e.text.substring(e.start, e.end);
					return new CheckRecord(n, name);
				}
			}

			// Skipping one character past this '@' makes the next search find the following one.
			se.start = i + "@".length();
			if (flag) return null;
		}

		return null;
	}

	/**
	 * After marker lookupKeys[16] and any whitespace, the name runs to the first ':' or ';'. The
	 * value runs from there to the next ';'. For example, "key:abc;rest" gives name "key" and
	 * value "abc", and e ends just after that ';'. A name with no separator gets an empty value,
	 * and e.end is unchanged.
	 */
	static LabeledResult parseLabeledValue(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j, k, m;
		String name, value;
		name = value = "";

		if (name.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[16], true)) >= e.start) {
			i = k + lookupKeys[16].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
					break;
				i++;
				if (flag) break;
			}

			// j reaches e.end when no separator follows, which the checks below rely on.
			j = i;
			while (j < e.end) {
				char ch = e.text.charAt(j);
				if (ch == ':' || (ch == ';'))
					break;
				j++;
				if (flag) break;
			}
			// If j is at e.end, m starts past it and both branches below are skipped.
			m = j + 1;
			while (m < e.end && (e.text.charAt(m) != ';')) {
				m++;
				if (flag) break;
			}
			if (j > i) {
				name = e.text.substring(i, j);
				tail: {
					// A closing ';' is consumed into the span but kept out of the value.
					if (m < e.end) {
						value = e.text.substring(j + 1, m);
						e.end = m + 1;
						if (!flag) break tail;
					}
					// Without a closing ';', the value runs to the end of the span.
					if (j < e.end) {
						value = e.text.substring(j + 1, m);
						e.end = m;
					}
				}
				e.start = k;
			}
		}

		if (name.length() == 0) {
			return null;
		}

		String code = e.text.substring(e.start, e.end);
		return new LabeledResult(code, name, value);
	}

	/**
	 * Tries markers lookupKeys[27] and then [17]. It skips whitespace and keeps the run of
	 * characters accepted by isPhoneChar, so " +12#3x" after the marker yields "+12#3". On success
	 * e spans the marker through that run.
	 */
	static ProductResult parseUrl(StringEntry e) {
		boolean flag = AlternateResult.flag;
		int i, j, k;
		String productid = "";

		if (productid.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[27], true)) >= e.start) {
			i = k + lookupKeys[27].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
					break;
				i++;
				if (flag) break;
			}

			j = i;
			// The value ends at the first character isPhoneChar rejects, which need not be
			// whitespace.
			while (j < e.end && isPhoneChar(e.text.charAt(j))) {
				j++;
				if (flag) break;
			}

			if (j > i) {
				productid = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		// Tried only when the first marker gave no characters.
		if (productid.length() == 0 && (k = indexOfIgnoreCase(e, lookupKeys[17], true)) >= e.start) {
			i = k + lookupKeys[17].length();
			while (i < e.end) {
				char ch = e.text.charAt(i);
				if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
					break;
				i++;
				if (flag) break;
			}

			j = i;
			while (j < e.end && isPhoneChar(e.text.charAt(j))) {
				j++;
				if (flag) break;
			}
			if (j > i) {
				productid = e.text.substring(i, j);
				e.start = k;
				e.end = j;
			}
		}

		if (productid.length() == 0) {
			return null;
		}

		String uri = e.text.substring(e.start, e.end);
		return new ProductResult(uri, productid);
	}

	/**
	 * Returns the span's text with spaces, tabs and line breaks trimmed from both ends. The method
	 * returns null for an empty span or one that is all whitespace.
	 */
	static SimpleResult parseTrimmedText(StringEntry e) {
		boolean flag = AlternateResult.flag;
		if (!isNonEmpty(e)) {
			return null;
		}

		String s = "";
		int i = e.start;
		while (i < e.end) {
			char ch = e.text.charAt(i);
			if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
				break;
			i++;
			if (flag) break;
		}

		// j walks back from the end but never crosses i, so the trimmed range stays valid.
		int j = e.end;
		while (j > i) {
			char ch = e.text.charAt(j - 1);
			if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
				break;
			j--;
			if (flag) break;
		}
		// With trimmed text present, e is narrowed to the trimmed range only when the flag
		// snapshot is set.
		if (j > i) {
			s = e.text.substring(i, j);
			if (flag) {
				e.start = i;
				e.end = j;
			}
		} else {
			// For an all-whitespace span, e collapses to an empty range at i. A later parseText
			// call in parseOne then also returns null for that span.
			e.start = i;
			e.end = j;
		}

		if (s.length() == 0) {
			return null;
		}

		String text = e.text.substring(e.start, e.end);
		return new SimpleResult(text, s);
	}

	/**
	 * The catch-all parser: any non-empty span becomes one result as it stands, and e is not
	 * narrowed.
	 */
	static ConfigEvent parseText(StringEntry e) {
		if (e.start < e.end) {
			String s = e.text.substring(e.start, e.end);
			return new ConfigEvent(s);
		}

		return null;
	}

	/**
	 * Runs the parsers in a fixed order, each gated by BarCodeDecoder.isTrue on its own lookupKeys
	 * entry. The first non-null result wins. Order matters because earlier parsers take priority.
	 * A parser that returns null usually leaves e as it was, but parseTrimmedText can collapse it.
	 * The method returns null when every enabled parser fails.
	 */
	static ResultParser parseOne(StringEntry e) {
		boolean flag = AlternateResult.flag;
		ResultParser result = null;

		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[5])) result = parseVEvent(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[3])) result = parseVCalendar(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[6])) result = parseEmailAddress(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[8])) result = parseTel(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[7])) result = parseLabeledValue(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[2])) result = parseUrl(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[4])) result = parseVCard(e);
		// lookupKeys[6] also gates parseEmailAddress, and lookupKeys[8] also gates parseTel and
		// parseNameValue, so one switch enables two parsers.
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[6])) result = parseMailto(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[8])) result = parseNameValue(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[9])) result = parseUri(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[10])) result = parseTrimmedText(e);
		if (result == null)
			if (BarCodeDecoder.isTrue(lookupKeys[11])) result = parseText(e);

		if (flag) parserFlag = !parserFlag;

		return result;
	}

	/** Parses one result and recursively the text before and after it. */
	static ResultParser[] parseRange(StringEntry e, int depth) {
		boolean flag = AlternateResult.flag;
		ResultParser[] result = null;
		ResultParser[] left = null;
		ResultParser[] right = null;

		// parseOne works on entry2, and its bounds are read afterward as the matched span. The
		// left and right ranges are built from e separately.
		StringEntry entry2 = new StringEntry(e);
		ResultParser x = parseOne(entry2);
		if (x == null) {
			return null;
		}

		// Text before the match becomes a range from e.start up to the match's start. If it parses
		// to null, that text contributes nothing.
		if (entry2.start > e.start) {
			StringEntry entry = new StringEntry(e);
			entry.end = entry2.start;
			left = parseRange(entry, depth + 1);
		}
		// A parser that leaves end at e.end, as parseText does, means no right-hand recursion.
		if (entry2.end < e.end) {
			StringEntry entry = new StringEntry(e);
			entry.start = entry2.end;
			right = parseRange(entry, depth + 1);
		}

		// Combines the three parts in text order. For example, left with 2 results and right with
		// 1 gives an array of 4 with x at index 2.
		int size = 1;
		if (left != null) {
			size += left.length;
		}
		if (right != null) {
			size += right.length;
		}
		ResultParser[] n = new ResultParser[size];
		int i = 0;

		if (left != null) {
			for (int a = 0; a < left.length; a++) {
				n[i++] = left[a];
				if (flag) break;
			}
		}
		n[i++] = x;

		if (right != null) {
			for (int b = 0; b < right.length; b++) {
				n[i++] = right[b];
				if (flag) break;
			}
		}

		result = n;
		return result;
	}

	/**
	 * Returns null when no parser matches the whole text. Any Throwable thrown while parsing is
	 * printed with the lookupKeys[30] prefix and also yields null.
	 */
	public static ResultParser[] parse(String contents) {
		ResultParser[] result = null;
		StringEntry e;
		try {
			e = new StringEntry(contents);
			result = parseRange(e, 0);
		} catch (Throwable ex) {
			System.out.println(lookupKeys[30] + ex);
		}
		return result;
	}

	/**
	 * XORs each character with one of five constants chosen by its index modulo 5. The result is
	 * interned, so equal keys share one String instance.
	 */
	private static String xorString(char[] chars) {
		int size = chars.length;
		int is[] = new int[size];
		int isize = is.length;
		for (int i = 0; i < isize; i++) {
			switch (i%5) {
				case 0: is[i] = chars[i] ^ 124; break;
				case 1: is[i] = chars[i] ^ 42; break;
				case 2: is[i] = chars[i] ^ 30; break;
				case 3: is[i] = chars[i] ^ 33; break;
				default: is[i] = chars[i] ^ 126; break;
			}
		}
		return (new String(is, 0, isize)).intern();
	}

	/**
	 * Only a one-character input is changed; longer or empty arrays pass through as they are.
	 */
	private static char[] xorChars(String a) {
		char[] chars = a.toCharArray();
		if (chars.length < 2 && chars.length != 0) {
			chars[0] ^= 0x7e;
		}
		return chars;
	}

	/**
	 * Read by index throughout. Some entries are markers searched for in the text, some are names
	 * passed to BarCodeDecoder.isTrue in parseOne, and entry 30 prefixes the error printout.
	 */
	private static String lookupKeys[];

	static {
		// The position of each entry in this array fixes its index, so inserting or reordering
		// entries shifts the meaning of every later index used by the parsers.
		String keys[] = {
			xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
			xorString(xorChars("")) };

		// Assigned once during class initialization, before any static parser can run.
		lookupKeys = keys;
	}

}
