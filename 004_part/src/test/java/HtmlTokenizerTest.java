/*
 * Drives HtmlTokenizer over short inputs and checks the token kinds and texts it returns at the
 * edges of the grammar. These edges are markup cut off at the end of input, comment endings with
 * an extra dash, unquoted attribute values, and bare ampersands in text. The cut-off cases carry a
 * timeout, so a tokenizer that stops advancing fails the test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HtmlTokenizerTest {

	private static HtmlTokenizer tokens(String html) {
		HtmlTokenizer t = new HtmlTokenizer();
		t.setInput(html);
		return t;
	}

	@Test(timeout = 5000)
	public void markupCutOffAfterABracketOrSlashEndsTheToken() {
		HtmlTokenizer t = tokens("<![CDATA[a]");
		assertEquals(HtmlTokenizer.CDATA, t.next());
		assertEquals("a]", t.getText());
		assertEquals(HtmlTokenizer.EOF, t.next());
		t = tokens("<a/");
		assertEquals(HtmlTokenizer.TAG_OPEN, t.next());
		assertEquals(HtmlTokenizer.EOF, t.next());
		t = tokens("<a b/");
		assertEquals(HtmlTokenizer.TAG_OPEN, t.next());
		assertEquals(HtmlTokenizer.EOF, t.next());
	}

	@Test
	public void commentsEndAtDashDashBracketAfterAnExtraDashOrAtTheEnd() {
		HtmlTokenizer t = tokens("<!-- a --->b");
		assertEquals(HtmlTokenizer.COMMENT, t.next());
		// The extra dash before --> stays part of the comment text.
		assertEquals(" a -", t.getText());
		assertEquals(HtmlTokenizer.TEXT, t.next());
		assertEquals("b", t.getText());
		t = tokens("<!-- a -");
		assertEquals(HtmlTokenizer.COMMENT, t.next());
		assertEquals(" a -", t.getText());
	}

	@Test
	public void anUnquotedLastValueAndABareAmpersandKeepTheirText() {
		HtmlTokenizer t = tokens("<a href=x.html>a & b; c</a>");
		assertEquals(HtmlTokenizer.TAG_OPEN, t.next());
		assertTrue(t.nextAttribute());
		assertEquals("x.html", t.getAttributeValue());
		assertEquals(HtmlTokenizer.TEXT, t.next());
		assertEquals("a & b; c", t.getText());
	}
}
