/*
 * Tests the HTML view on pages served by the portal: it opens pages through a command, finds
 * elements in the view's element list by their text, link, name or id, moves the focus with up and
 * down keys and fires with the fire key. Text fields are filled through the MIDlet's TextBox and
 * its Ok or Cancel command, external links are checked through the emulator's messages, and
 * contacts through the PIM contact list. The app is started once for the class, and each test
 * opens its own page.
 */
package com.vallalia;

import static org.junit.Assert.*;

import app.ui.Widget;
import com.vallalia.browser.Element;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Article pages, links, forms, JavaScript links, contacts and navigable content in the HTML view. */
public class HtmlPagesTest {
	/**
	 * Base address of the served pages and two of them.
	 */
	static final String H = "http://127.0.0.1/", WELCOME = H + "articles/welcome", FORM = H + "form";
	/** The URLs the MIDlet asked the device to handle (MicroEmulator reports platformRequest as an info message). */
	static final StringBuffer requests = new StringBuffer();

	@BeforeClass
	public static void startApp() throws Exception {
		// The listener is added before the app starts, so every message is kept for the
		// external-link test.
		Message.addListener((level, title, text, t) -> requests.append(text).append('\n'));
		AppHarness.start();
	}

	static Object view() throws Exception {
		return AppHarness.get(AppHarness.app, "browserView");
	}

	static Vector all() throws Exception {
		return (Vector) AppHarness.get(view(), "all");
	}

	/** The first element whose shown text, link, field name or tag id starts with s. */
	static Element find(String s) throws Exception {
		// The list is read again on each step, since the view may replace it while loading.
		for (int i = 0; i < all().size(); i++) {
			Element e = (Element) all().elementAt(i);
			String[] keys = {e.getText(), e.getDetail(), e.getTitle(), e.getName(), e.getSubtitle()};
			for (int k = 0; k < keys.length; k++) {
				if (keys[k] != null && keys[k].startsWith(s)) {
					return e;
				}
			}
		}
		// Throws instead of returning null, so a missing element fails the test at once.
		throw new AssertionError("no element " + s);
	}

	/** Opens a page as a tile's or menu's Open row does, and waits until it has slid into place (input waits for that). */
	static void open(String url) throws Exception {
		// Command 16 is sent with the URL and load waits until the page is current; after that the
		// screen's slide must have stopped and, for a page with content, the view must sit at x 0.
		AppHarness.load(url, () -> AppHarness.command(16, url));
		AppHarness.waitFor("the page in place", () -> !((Boolean) AppHarness.get(AppHarness.get(AppHarness.app, "screen"), "running"))
				&& (content() == null || ((Widget) view()).getX() == 0));
	}

	/** Moves the focus with the up or down key until e has it. */
	static void focus(Element e) throws Exception {
		// At most 40 presses: up when the focused element lies below e, down otherwise, including
		// when nothing is focused.
		for (int i = 0; i < 40 && !e.isSelected(); i++) {
			Element at = null;
			for (int j = 0; j < all().size() && at == null; j++) {
				at = ((Element) all().elementAt(j)).isSelected() ? (Element) all().elementAt(j) : null;
			}
			AppHarness.key(at != null && at.getPositionY() > e.getPositionY() ? 1 : 6);
		}
		assertTrue("focus reaches " + e.getText(), e.isSelected());
	}

	static void fire(String s) throws Exception {
		focus(find(s));
		AppHarness.key(8);
	}

	/** Activates the element and waits for the page it loads. */
	static void follow(String s, String url) throws Exception {
		// fire throws checked exceptions that a Runnable cannot, so they are wrapped.
		AppHarness.load(url, () -> { try { fire(s); } catch (Exception x) { throw new RuntimeException(x); } });
	}

	/** Opens the text box of a field, types text into it and confirms it with Ok. */
	static TextBox type(String field, String text) throws Exception {
		TextBox box = textBox(field);
		box.setString(text);
		// The Ok command is sent straight to the MIDlet, as the TextBox would send it, and the
		// pause gives the app time to take the value.
		AppHarness.midlet.commandAction((Command) AppHarness.get(AppHarness.midlet, "okCommand"), box);
		Thread.sleep(200);
		return box;
	}

	/** Activates a field and returns the text box it opens. */
	static TextBox textBox(String field) throws Exception {
		fire(field);
		// The field is only known to have opened its box once the display shows a TextBox.
		AppHarness.waitFor("text box", () -> Display.getDisplay(AppHarness.midlet).getCurrent() instanceof TextBox);
		return (TextBox) Display.getDisplay(AppHarness.midlet).getCurrent();
	}

	/** Picks a row of the open menu. */
	static void choose(String row) throws Exception {
		AppHarness.waitFor("menu row " + row, () -> AppHarness.findWidget(row) != null);
		Widget w = AppHarness.findWidget(row);
		AppHarness.tap(w);
		// If the row is still shown after the first tap, it is tapped again.
		if (AppHarness.findWidget(row) != null) {
			AppHarness.tap(w);
		}
	}

	static String content() throws Exception {
		return AppHarness.page().getContent();
	}

	@Test
	public void articleShowsTextImageAndFollowsLinks() throws Exception {
		open(WELCOME);
		assertEquals("Welcome", find("Welcome").getText());
		Widget clock = AppHarness.findWidget("clock");
		// The clock's right edge must lie within the canvas width.
		assertTrue("the clock shows in full", clock.getX() + clock.getWidth() <= AppHarness.app.getWidth());
		AppHarness.waitFor("the photo", () -> find(H + "img/photo.png").getContentImage() != null);
		follow("Relative link", H + "articles/second");
		assertTrue(content().contains("Second article"));
		open(WELCOME);
		follow("Absolute path", FORM);
	}

	@Test
	public void telMailtoAndRtspLinksOpenExternally() throws Exception {
		open(WELCOME);
		// Each link must appear in the emulator's messages, and the page must not change.
		for (String link : new String[] {"tel:+15550100", "mailto:someone@example.com", "rtsp://127.0.0.1/clip.3gp"}) {
			fire(link);
			AppHarness.waitFor(link, () -> requests.indexOf("following URL: " + link) >= 0);
		}
		assertEquals(WELCOME, AppHarness.page().getFormAction());
	}

	@Test
	public void formIsFilledThroughTheTextBoxAndSubmitted() throws Exception {
		open(FORM);
		type("name", "Ada");
		assertEquals("Ada", find("name").getText());
		// Each returned box is checked for the constraint its field should set: the PASSWORD flag,
		// or the EMAILADDR and PHONENUMBER values under the constraint mask.
		assertEquals(TextField.PASSWORD, type("password", "secret").getConstraints() & TextField.PASSWORD);
		assertEquals(TextField.EMAILADDR, type("email", "ada@example.com").getConstraints() & TextField.CONSTRAINT_MASK);
		assertEquals(TextField.PHONENUMBER, type("phone", "+3612345").getConstraints() & TextField.CONSTRAINT_MASK);
		fire("news");
		fire("size");
		fire("colour");
		choose("Blue");
		assertEquals("Blue <>", find("colour").getText());
		follow("send", FORM + "/result");
		// The result page lists each sent field as a name cell and a value cell.
		String sent = content();
		for (String f : new String[] {"name</td><td>Ada", "password</td><td>secret", "email</td><td>ada@example.com",
				"phone</td><td>+3612345", "size</td><td>small", "colour</td><td>blue", "source</td><td>stand-in form", "send</td><td>Send"}) {
			assertTrue(f + " in " + sent, sent.contains(f));
		}
		assertFalse("unchecked box is not sent", sent.contains("news"));
		assertFalse("only the checked radio is sent", sent.contains("large"));
		assertFalse("the other form's field is not sent", sent.contains("kept apart"));
	}

	@Test
	public void rememberedInputOffersTheLastValue() throws Exception {
		open(FORM);
		type("email", "last@example.com");
		open(FORM);
		TextBox box = textBox("email");
		assertEquals("last@example.com", box.getString());
		// Cancel on the offered value must leave the field's label empty.
		AppHarness.midlet.commandAction((Command) AppHarness.get(AppHarness.midlet, "cancelCommand"), box);
		assertEquals("cancel keeps the field empty", "", find("email").getLabel());
		type("password", "secret");
		open(FORM);
		assertEquals("a password is not offered", "", textBox("password").getString());
	}

	@Test
	public void javascriptLinksPopUpSetValuesNamesAndSubmit() throws Exception {
		open(WELCOME);
		fire("javascript:vallalia.popUp");
		// The popUp script opens a menu; its row must load the form.
		AppHarness.load(FORM, () -> { try { choose("The form"); } catch (Exception x) { throw new RuntimeException(x); } });
		follow("javascript:document", FORM + "/result");
		assertTrue(content(), content().contains("scripted</td><td>Filled by script"));
		assertFalse("submit() on the form presses no button", content().contains("send</td>"));
	}

	@Test
	public void setContactListPutsContactsIntoThePhoneBook() throws Exception {
		open(H + "contacts");
		fire("save");
		// phoneBook() lists each contact as name, comma, number and semicolon.
		assertTrue(phoneBook(), phoneBook().contains("Ada Example,+15550100;") && phoneBook().contains("Ben Example,+15550101;"));
	}

	@Test
	public void getContactListSendsThePhoneBook() throws Exception {
		// The contact is added before the page is opened, so the page's list can include it.
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact c = list.createContact();
		c.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, "Cy Example");
		c.addString(Contact.TEL, Contact.ATTR_NONE, "+15550102");
		c.commit();
		list.close();
		open(H + "contacts");
		fire("contacts");
		follow("Send contacts", H + "contacts/sent");
		assertTrue(content(), content().contains("Cy Example,+15550102"));
	}

	static String phoneBook() throws Exception {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		StringBuffer sb = new StringBuffer();
		for (java.util.Enumeration e = list.items(); e.hasMoreElements();) {
			Contact c = (Contact) e.nextElement();
			sb.append(c.getString(Contact.FORMATTED_NAME, 0)).append(',').append(c.getString(Contact.TEL, 0)).append(';');
		}
		list.close();
		return sb.toString();
	}

	@Test
	public void stylesAndAttributesApplyAsWritten() throws Exception {
		open(H + "articles/markup");
		// The same font object before and after the closing tag shows the size was ended.
		assertSame("</font> ends its size", AppHarness.get(find("Plain text before"), "font"), AppHarness.get(find("Plain text after"), "font"));
		assertEquals("a later rule for .beta leaves .alpha", 0x008000, AppHarness.get(find("Alpha text"), "color"));
		assertEquals(0x0000ff, AppHarness.get(find("Beta text"), "color"));
		assertEquals("declarations after an empty one", 0x008000, AppHarness.get(find("Green after"), "color"));
		// Gravity values are combined as the message explains for each of the two elements.
		assertEquals("top center: centred across, at the top", 2 | 16, AppHarness.get(find("top-center"), "iconGravity"));
		assertEquals("center right: at the right, centred up and down", 4 | 32, AppHarness.get(find("center-right"), "iconGravity"));
		assertTrue("a bare CHECKED keeps the name after it", find("terms").isEnabled());
	}

	@Test
	public void strayAndUnclosedTagsLeaveThePageReadable() throws Exception {
		open(H + "articles/markup");
		assertTrue("a bare CHECKED at the end", find("agree").isEnabled());
		find("Cell of a table with an empty border");
		find("The page ends inside a tag");
		int lists = 0;
		// Counts elements titled pick; only one list must be built.
		for (Object e : all()) {
			lists += "pick".equals(((Element) e).getTitle()) ? 1 : 0;
		}
		assertEquals("one list, none for a stray </select> after it", 1, lists);
	}

	@Test
	public void navigableArticlesHavePreviousGridAndNext() throws Exception {
		open(H + "news");
		open(H + "news/1");
		follow("Next", H + "news/2");
		follow("Previous", H + "news/1");
		follow("Grid", H + "news");
	}

	// ---- Rules and error paths of the HTML view ----

	@Test
	public void keysMoveTheFocusInDocumentOrderAndScrollItIntoView() throws Exception {
		open(FORM);
		focus(find("name"));
		// Down from name must move to password and up must move back.
		AppHarness.key(6);
		assertTrue(find("password").isSelected());
		assertFalse(find("name").isSelected());
		AppHarness.key(1);
		assertTrue(find("name").isSelected());
		Element send = find("send");
		focus(send);
		int top = ((Integer) AppHarness.get(view(), "scrollY")).intValue();
		// Once focused, send must lie fully within the view's scrolled window.
		assertTrue(send.getPositionY() >= top && send.getPositionY() + send.getHeight() <= top + ((Widget) view()).getHeight());
	}

	@Test
	public void submitSendsOnlyItsOwnFormsFields() throws Exception {
		open(FORM);
		follow("go", FORM + "/search");
		assertTrue(content(), content().contains("q</td><td>kept apart") && content().contains("go</td><td>Search"));
		// Only the second form's fields are sent.
		assertFalse(content().contains("source") || content().contains("send</td>") || content().contains("colour"));
	}

	@Test
	public void aTapFollowsALinkWhileADragOnlyScrolls() throws Exception {
		open(WELCOME);
		Widget v = (Widget) view();
		Element link = find("second");
		// A point 4 px inside the link, in screen coordinates.
		int x = v.getX() + link.getPositionX() + 4, y = v.getY() + link.getPositionY() + 4;
		AppHarness.pointer("pointerPressed", x, y);
		AppHarness.pointer("pointerDragged", x, y - 30);
		AppHarness.pointer("pointerDragged", x, y - 80);
		AppHarness.pointer("pointerReleased", x, y - 80);
		Thread.sleep(300);
		assertEquals(WELCOME, AppHarness.page().getFormAction());
		// The drag scrolled the view by 50 and followed no link.
		assertEquals(50, ((Integer) AppHarness.get(v, "scrollY")).intValue());
		// After the scroll the link sits 50 px higher, so a tap at y - 50 hits it again.
		AppHarness.load(H + "articles/second", () -> { try { AppHarness.tap(x, y - 50); } catch (Exception e) { throw new RuntimeException(e); } });
	}

	@Test
	public void typedValuesSurviveTheRebuildOnResize() throws Exception {
		open(FORM);
		type("name", "Kept");
		fire("news");
		Object old = view();
		java.lang.reflect.Field width = BrowserScreen.class.getDeclaredField("lastWidth");
		width.setAccessible(true);
		synchronized (AppHarness.app) {
			// Setting lastWidth to 1, under the app's lock, makes the stored width differ from the
			// real one, which the test relies on to rebuild the view.
			width.setInt(AppHarness.app, 1);
		}
		AppHarness.waitFor("the rebuilt view", () -> view() != old);
		// Taking the lock waits until the loop step that rebuilt the view has released it, before
		// the fields are read.
		synchronized (AppHarness.app) { // the step that rebuilds it has ended
		}
		assertEquals("Kept", find("name").getLabel());
		// The checkbox toggled before the rebuild keeps its state and the focus.
		assertFalse(find("news").isEnabled());
		assertTrue("the focus is kept", find("news").isSelected());
	}
}
