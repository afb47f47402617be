/*
 * Feeds style text to CssParser and checks the rules it collects. Each selector becomes one
 * ElementData with its declarations, and rules from later calls are appended.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CssParserTest {

	@Test
	public void aStyleBlockGivesOneRulePerSelectorGroupAndKeepsEarlierRules() {
		CssParser css = new CssParser();
		css.parseBuffer("p.note { color: red; margin: 2px }", true);
		css.parseBuffer("h1, ul > li { color: blue }", true);
		// p.note gives one rule and "h1, ul > li" gives two, making three.
		assertEquals(3, css.rules.size());
		ElementData note = (ElementData) css.rules.elementAt(0);
		assertEquals("red", note.attributes.get("color"));
		assertEquals("2px", note.attributes.get("margin"));
		assertEquals("blue", ((ElementData) css.rules.elementAt(2)).attributes.get("color"));
	}

	@Test(timeout = 5000)
	public void aSlashAtTheEndOfTheSheetEndsTheParse() {
		CssParser css = new CssParser();
		css.parseBuffer("p { color: red } /", true);
		assertEquals(1, css.rules.size());
	}
}
