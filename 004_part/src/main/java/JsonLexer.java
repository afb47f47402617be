import java.io.Reader;

public final class JsonLexer {
	private StringBuffer text = null;
	private int textLength = -1;
	private int position = 0;
	private StringBuffer tokenText = new StringBuffer();
	private int tokenType;
	private static String encoding;
	
	static {
		try {
			new String(new byte[]{ 97 }, "UTF8");
			encoding = "UTF8";
		} catch (Exception e) {
			try {
				new String(new byte[]{ 97 }, "UTF-8");
				encoding = "UTF-8";
			} catch (Exception ex) {
				if ((encoding = System.getProperty("microedition.encoding")) == null || encoding.length() == 0) encoding = "ISO-8859-1";
			}
		}
	}
	
	public final void loadText(final Reader reader) {
		text = new StringBuffer();
		textLength = 0;
		position = 0;
		try {
			int count;
			do {
				char[] buffer = new char[1024];
				// Reads until read returns -1 or 0; an exception keeps whatever was read.
				if ((count = reader.read(buffer)) > 0) {
					text.append(buffer, 0, count);
					textLength += count;
				}
			} while (count > 0);
		} catch (Exception e) {}
	}
	
	private int nextChar() {
		int c = -1;
		// Returns -1 at end without advancing. Callers test c > 0, so a NUL character also ends
		// the scan.
		if (position < textLength) c = text.charAt(position++);
		return c;
	}
	
	private void unreadChar() {
		if (position > 0) position--;
	}
	
	public final int nextToken() {
		tokenText.setLength(0);
		int c;
		// skip whitespace and comments ("/* */", "//" and "#")
		while (true) {
			while ((c = nextChar()) > 0 && (c == 0x20 || c == '\t' || c == '\n' || c == '\r'));
			if (c > 0) unreadChar();
			if ((c = nextChar()) == '/') {
				if ((c = nextChar()) == '*') {
					c = nextChar();
					while (true) {
						if (c == '*') {
							if ((c = nextChar()) == '/') {
								break;
							} else {
								unreadChar();
							}
						}
						if ((c = nextChar()) <= 0) break;
					}
				} else if (c == '/') {
					while (c > 0 && c != '\n' && c != '\r') c = nextChar();
				} else {
					// A lone '/' is not a comment: the lookahead is put back and '/' becomes its
					// own token.
					c = '/';
					unreadChar();
					break;
				}
			} else if (c == '#') {
				while (c > 0 && c != '\n' && c != '\r') c = nextChar();
			} else {
				break;
			}
			if (c <= 0) break;
		}
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_') {
			tokenType = T_NAME;
			do {
				tokenText.append((char)c);
			} while (
				(c = nextChar()) >= 'a' && c <= 'z' ||
				c >= 'A' && c <= 'Z' ||
				c >= '0' && c <= '9' ||
				c == '_'
			);
			unreadChar();
		} else if (c == '"' || c == '\'') {
			final int quote = c;
			tokenType = T_STRING;
			c = nextChar();
			while (true) {
				if (c != quote && c != -1) {
					if (c == '\\') {
						// Unknown escapes keep the character itself, so \" \\ and \/ give quote,
						// backslash and slash.
						switch (c = nextChar()) {
							case 'f':
								tokenText.append('\f');
								break;
							case 't':
								tokenText.append('\t');
								break;
							case 'b':
								tokenText.append('\b');
								break;
							case 'r':
								tokenText.append('\r');
								break;
							case 'n':
								tokenText.append('\n');
								break;
							case 'u':
								int ch = 0x0000;
								for (int i = 0; i < 4; i++) {
									int n;
									if ((n = nextChar()) >= 'a' && n <= 'f') {
										ch = (ch << 4) | ((n - 'a') + 10);
									} else if (n >= 'A' && n <= 'F') {
										ch = (ch << 4) | ((n - 'A') + 10);
									} else if (n >= '0' && n <= '9') {
										ch = (ch << 4) | ((n - '0'));
									} else {
										unreadChar();
										break;
									}
								}
								tokenText.append((char)ch);
								break;
							default:
								tokenText.append((char)c);
								break;
						}
					} else {
						tokenText.append((char)c);
					}
				} else {
					break;
				}
				c = nextChar();
			}
		} else if (c >= '0' && c <= '9') {
			tokenType = T_NUMBER;
			int num = 0x00000000;
			if (c == '0') {
				// Only lowercase x selects hex. The value is emitted in decimal, so "0x1F" gives
				// "31"; past eight digits only the low 32 bits remain.
				if ((c = nextChar()) == 'x') {
					c = nextChar();
					while (c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F' || c >= '0' && c <= '9') {
						if (c >= 'a' && c <= 'f') {
							num = (num << 4) | ((c - 'a') + 10);
						} else if (c >= 'A' && c <= 'F') {
							num = (num << 4) | ((c - 'A') + 10);
						} else if (c >= '0' && c <= '9') {
							num = (num << 4) | ((c - '0'));
						}
						c = nextChar();
					}
					unreadChar();
					tokenText.append(String.valueOf(num));
				} else {
					// Other leading zeros read octal: "017" gives "15".
					while (c >= '0' && c <= '7') {
						num = (num << 3) | ((c - '0'));
						c = nextChar();
					}
					unreadChar();
					tokenText.append(String.valueOf(num));
				}
			} else {
				tokenType = T_NUMBER;
				do {
					tokenText.append((char)c);
				} while ((c = nextChar()) >= '0' && c <= '9');
				if (c == '.') {
					tokenType = T_FLOAT;
					tokenText.append('.');
					while ((c = nextChar()) >= '0' && c <= '9') {
						tokenText.append((char)c);
					}
				}
				// Sign and digits are optional; a '.' or exponent makes the token T_FLOAT.
				if (c == 'e' || c == 'E') {
					tokenType = T_FLOAT;
					tokenText.append((char)c);
					if ((c = nextChar()) == '+' || c == '-') {
						tokenText.append((char)c);
						c = nextChar();
					}
					while (c >= '0' && c <= '9') {
						tokenText.append((char)c);
						c = nextChar();
					}
				}
				unreadChar();
			}
		} else if (c > 0) {
			// Any other character, such as '-' or '{', is a token whose type is its own code.
			tokenType = c;
			tokenText.append((char)c);
		} else {
			return -1;
		}
		return tokenType;
	}
	
	public final int getTokenType() {
		return tokenType;
	}
	
	public final String getTokenText() {
		return tokenText.toString();
	}
	
	public static final int T_NAME = 0x00;
	public static final int T_STRING = 0x01;
	public static final int T_NUMBER = 0x02;
	public static final int T_FLOAT = 0x03;
}
