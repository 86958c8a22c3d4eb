/*
 * Tests TextWrapper's wrapping, fitting and splitting against the running app's normal frame font.
 * startApp must run first, because the font is only read from FrameTable after AppHarness.start.
 * One test lays out a real article in the browser view and checks every line fits the view width.
 * The other tests call the static helpers directly, with widths measured from sample strings.
 */
package app.core;

import static org.junit.Assert.*;

import com.vallalia.AppHarness;
import com.vallalia.FrameTable;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping and fitting text to a pixel width, with the device fonts of the running app. */
public class TextWrapperTest {
	static TextFont font;

	@BeforeClass
	public static void startApp() throws Exception {
		AppHarness.start();
		font = FrameTable.normalFrame;
	}

	@Test
	public void articleTextWrapsWithinTheView() throws Exception {
		final String url = "http://127.0.0.1/articles/welcome";
		AppHarness.load(url, () -> AppHarness.command(16, url));
		Object view = AppHarness.get(AppHarness.app, "browserView");
		// The view's pixel width is the limit each laid-out line is checked against.
		int width = ((app.ui.Widget) view).getWidth(), wrapped = 0;
		Vector all = (Vector) AppHarness.get(view, "all");
		for (int i = 0; i < all.size(); i++) {
			String[] lines = (String[]) AppHarness.get(all.elementAt(i), "lines");
			TextFont f = (TextFont) AppHarness.get(all.elementAt(i), "font");
			// Items whose "lines" field is null are skipped by the loop condition.
			for (int j = 0; lines != null && j < lines.length; j++) {
				assertTrue(lines[j], f.textWidth(lines[j]) <= width);
			}
			wrapped += lines != null && lines.length > 1 ? 1 : 0;
		}
		assertTrue("some paragraph takes several lines", wrapped > 0);
	}

	@Test
	public void linesFitBreakAtNewlinesAndKeepEveryWord() {
		String text = "Stand-in portal server with a rather long sentence\nand a second paragraph, averyveryverylongwordthatcannotfit";
		int width = font.textWidth("Stand-in portal");
		String[] lines = TextWrapper.wrapText(text, width, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.textWidth(lines[i]) <= width);
			joined.append(lines[i]).append(' ');
		}
		// Spaces are removed on both sides, so the long word may be split across lines but no
		// character may be lost or reordered.
		assertEquals(text.replace('\n', ' ').replaceAll(" +", ""), joined.toString().replaceAll(" +", ""));
		assertTrue(lines[0].startsWith("Stand-in"));
		int k = 0;
		while (!lines[k].endsWith("sentence")) {
			k++;
		}
		assertTrue("'\\n' ends the line although \"sentence and\" fits", lines[k + 1].startsWith("and a"));
		// A trailing newline still opens a second line.
		assertEquals(2, TextWrapper.wrapText("a\n", width, font).length);
	}

	@Test
	public void tinyWidthsEndWithOneCharacterPerLine() {
		// At width 0 each character gets its own line and the space is dropped.
		assertArrayEquals(new String[] {"a", "b", "c"}, TextWrapper.wrapText("ab c", 0, font));
		assertArrayEquals(new String[] {""}, TextWrapper.wrapText(null, 1, font));
	}

	@Test
	public void fitWithSuffixCutsToTheWidth() {
		String text = "Messages from the server";
		int width = font.textWidth("Messages from...");
		String fit = TextWrapper.fitWithSuffix(text, "...", width, font);
		assertTrue(fit.endsWith("...") && font.textWidth(fit) <= width);
		assertTrue(fit, fit.startsWith("Messages from") && !fit.startsWith("Messages from the"));
		// With width to spare the suffix is still appended.
		assertEquals("Home...", TextWrapper.fitWithSuffix("Home", "...", 1000, font));
		String[] views = TextWrapper.splitSemicolons("grid;'Grid';list;'Li;st'", ';');
		// A ';' inside quotes does not split, and the quotes are kept.
		assertArrayEquals(new String[] {"grid", "'Grid'", "list", "'Li;st'"}, views);
		assertEquals("Li;st", TextWrapper.removeChar(views[3], '\''));
	}
}
