package com.vallalia.browser;

import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.Widget;
import com.vallalia.AutoTextStore;
import com.vallalia.ContentFetcher;
import com.vallalia.FrameTable;
import com.vallalia.Vallalia;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The HTML view: lays out and draws the Element tree built by HtmlRenderer, scrolls it, moves the
 * focus between links and form controls and acts on them. Elements hold page coordinates (0 at
 * the top left of the page); painting translates them by the widget position and the scroll.
 * Inline items flow left to right and wrap to a new line; text runs that do not fit on the rest
 * of a line are wrapped at the full width on a line of their own (beside narrow items such as a
 * list bullet, at the width left). Containers marked dirty (P, DIV, UL, H1-H6, BODY), tables and
 * rules are blocks; other containers (SPAN, LI) flow inline.
 */
public final class BrowserScreen extends Widget {

	/** Width of the scroll bar at the right edge. */
	private static final int BAR = 3;

	/** Form values kept across the rebuild on resize, which creates a new view. */
	private static String savedUrl;
	private static Vector savedValues;
	private static int savedFocus = -1;

	private Vallalia vallalia;
	private AutoTextStore autoText;
	private com.vallalia.BrowserScreen main;
	private ContactExporter exporter;
	private String currentUrl;
	private int background = 0xFFFFFF;

	/** The top-level elements (the body), every element in document order, and focus units. */
	private Vector document;
	private Vector all = new Vector();
	/** Each unit is a Vector of elements focused together: the runs of one link, or one input. */
	private Vector units = new Vector();
	private int focus = -1;
	private int pressed = -1;
	private int scrollY;
	private int contentHeight;

	/** The text field waiting for the text box, the select or popUp waiting for a row. */
	private Element editing;
	private Element choosing;
	private String[] popupTargets;
	/** Rows for the menu, shown on the next update: navigate closes all menus after running a link. */
	private String[][] menuRows;
	/** The GET_CONTACT_LIST input being read once its progress text has been drawn. */
	private Element reading;
	private String readingText;
	private long readAt;
	/** Image last applied per URL, so a repeated updateImage does no relayout. */
	private Hashtable images = new Hashtable();

	/** Flow state of the block being laid out; layoutAny saves and restores it. */
	private int fx, fy, fLeft, fWidth, fLineH, fMaxX;
	private Vector fLine, fInline;
	/** Content width of the last element measured by layoutAny. */
	private int natural;

	public BrowserScreen(Vallalia vallalia, AutoTextStore autoText, com.vallalia.BrowserScreen main,
			int width, int height) {
		super("browser", 0, 0, width, height);
		this.vallalia = vallalia;
		this.autoText = autoText;
		this.main = main;
		setSelected(true);
	}

	public final void setCurrentUrl(String url) {
		this.currentUrl = url;
	}

	/**
	 * Shows the tree from HtmlRenderer.parse. exporter is null when the phone has no PIM.
	 */
	public final void setDocument(Vector doc, ContactExporter exporter) {
		this.document = doc;
		this.exporter = exporter;
		all = new Vector();
		units = new Vector();
		focus = -1;
		scrollY = 0;
		collect(doc);
		relayout();
	}

	/** The page width left of the scroll bar; HtmlRenderer uses it as the default element width. */
	public final int getScrollbarX() {
		return getWidth() - BAR;
	}

	public final int getBackground() {
		return background;
	}

	public final void setBackground(int color) {
		background = color;
		markDirty();
	}

	// ---- Layout ----

	private void collect(Vector items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			Element e = (Element) items.elementAt(i);
			int k = e.getType();
			all.addElement(e);
			if (k == 17 && e.getText() == null) {
				e.updateText("Submit");
			} else if (k == 24) {
				// The value sent is the read contacts; the shown text stays the input's own, or
				// without one the body text.
				e.setLabel("");
				if (e.getText() == null || e.getText().length() == 0) {
					e.updateText(e.getBodyText() != null ? e.getBodyText() : "");
				}
			}
			if (e.hasContent()) {
				Vector last = units.size() > 0 ? (Vector) units.lastElement() : null;
				Element prev = last != null ? (Element) last.lastElement() : null;
				// The runs of one link (same link index) form one unit.
				if (k == 10 && prev != null && prev.getType() == 10 && prev.getIndex() == e.getIndex()) {
					last.addElement(e);
				} else {
					Vector unit = new Vector();
					unit.addElement(e);
					units.addElement(unit);
				}
			}
			collect(e.children);
		}
	}

	private void relayout() {
		if (document == null) {
			return;
		}
		fx = fLeft = fMaxX = fy = fLineH = 0;
		fWidth = getScrollbarX();
		fLine = new Vector();
		fInline = new Vector();
		flowItems(document);
		endLine();
		fitInline();
		contentHeight = fy;
		if (document.size() > 0) {
			// The body's fill is the page colour, so it covers at least the whole view.
			Element body = (Element) document.elementAt(0);
			if (body.getHeight() < getHeight()) {
				body.setHeight(getHeight());
			}
		}
		scrollTo(scrollY);
		markDirty();
	}

	private void flowItems(Vector items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			Element e = (Element) items.elementAt(i);
			int k = e.getType();
			if (k == 23 && !e.isDirty()) {
				// Inline container: its children join this flow, its box is fitted afterwards.
				flowItems(e.children);
				fInline.addElement(e);
			} else if (k == 22 || k == 23 || k == 13) {
				endLine();
				fy += layoutAny(e, fLeft, fy, fWidth);
				fMaxX = Math.max(fMaxX, fLeft + e.getWidth());
			} else if (k == 12) {
				// A break ends a started line; on an empty line it adds its own height.
				if (fLine.size() > 0) {
					endLine();
				} else {
					fy += e.getHeight();
				}
			} else if (k == 19 || k == 26) {
				// Hidden inputs, form heads and tooltips take no room.
				e.setWidth(0);
				e.setHeight(0);
				e.setPositionX(fx);
				e.setPositionY(fy);
			} else {
				placeInline(e);
			}
		}
	}

	private void placeInline(Element e) {
		int k = e.getType();
		int gap = 0;
		if (k == 10 && fLine.size() > 0 && ((Element) fLine.lastElement()).getType() == 10) {
			// Text runs are trimmed by the renderer, so adjacent runs get a space between them.
			String t = e.getText();
			if (t != null && t.length() > 0 && ".,;:!?)".indexOf(t.charAt(0)) < 0) {
				gap = FrameTable.normalFrame.textWidth(" ");
			}
		}
		int avail = fLeft + fWidth - fx - gap;
		if (k == 10) {
			// After narrow items only (a list bullet), a long run wraps beside them.
			if (e.getPreferredWidth() > avail && fx - fLeft > fWidth / 4) {
				endLine();
				gap = 0;
				avail = fWidth;
			}
			e.setAvailableWidth(avail);
		} else {
			if (k == 16 || e.getWidth() > fWidth) {
				e.setAvailableWidth(fWidth);
			}
			if (e.getWidth() > avail && fLine.size() > 0) {
				endLine();
				gap = 0;
			}
		}
		e.setPositionX(fx + gap);
		e.setPositionY(fy);
		fx += gap + e.getWidth();
		fMaxX = Math.max(fMaxX, fx);
		fLineH = Math.max(fLineH, e.getHeight());
		fLine.addElement(e);
		if (k == 10 && e.getPreferredWidth() > avail) {
			// Wrapped over several lines: nothing can follow its unknown last line, so the line
			// is full (a following break then ends it without adding an empty line).
			fx = fLeft + fWidth;
		}
	}

	/**
	 * Closes the current line: centres it when its first item asks for it, aligns text and
	 * images to the line bottom and other items to its middle, and moves down.
	 */
	private void endLine() {
		if (fLine.size() == 0) {
			return;
		}
		int dx = 0;
		if ((((Element) fLine.elementAt(0)).getAlignFlags() & 32) != 0) {
			dx = (fLeft + fWidth - fx) / 2;
		}
		for (int i = 0; i < fLine.size(); i++) {
			Element e = (Element) fLine.elementAt(i);
			int dy = fLineH - e.getHeight();
			if (e.getType() != 10 && e.getType() != 11) {
				dy /= 2;
			}
			e.setPositionX(e.getPositionX() + dx);
			e.setPositionY(e.getPositionY() + dy);
		}
		fy += fLineH;
		fx = fLeft;
		fLineH = 0;
		fLine.removeAllElements();
	}

	/** Sets each inline container's box to the bounds of its children, innermost first. */
	private void fitInline() {
		for (int i = 0; i < fInline.size(); i++) {
			Element e = (Element) fInline.elementAt(i);
			int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = 0, y1 = 0;
			for (int j = 0; j < e.children.size(); j++) {
				Element c = (Element) e.children.elementAt(j);
				if (c.getWidth() > 0 || c.getHeight() > 0) {
					x0 = Math.min(x0, c.getPositionX());
					y0 = Math.min(y0, c.getPositionY());
					x1 = Math.max(x1, c.getPositionX() + c.getWidth());
					y1 = Math.max(y1, c.getPositionY() + c.getHeight());
				}
			}
			if (x0 > x1) {
				x0 = x1 = fx;
				y0 = y1 = fy;
			}
			// Moved without its children, which are already in place.
			Vector c = e.children;
			e.children = null;
			e.setPositionX(x0);
			e.setPositionY(y0);
			e.children = c;
			e.setWidth(x1 - x0);
			e.setHeight(y1 - y0);
		}
		fInline.removeAllElements();
	}

	/** Lays out e at (x, y) within width w as a block and returns its height. */
	private int layoutAny(Element e, int x, int y, int w) {
		int k = e.getType();
		if ((k == 22 || k == 23) && e.getWidthValue() > 0) {
			// CSS or attribute width: unit 1 pixels, 2 percent.
			if (e.getWidthUnit() == 1) {
				w = Math.min(w, e.getWidthValue());
			} else if (e.getWidthUnit() == 2) {
				w = w * e.getWidthValue() / 100;
			}
		}
		e.setPositionX(x);
		e.setPositionY(y);
		if (k == 22) {
			return layoutTable(e, x, y, w);
		}
		if (k == 13) {
			e.setWidth(w);
			natural = 0;
			return e.getHeight();
		}
		if (k != 23) {
			if (k == 10 || k == 16 || e.getWidth() > w) {
				e.setAvailableWidth(w);
			}
			natural = e.getWidth();
			return e.getHeight();
		}
		int sx = fx, sy = fy, sl = fLeft, sw = fWidth, sh = fLineH, sm = fMaxX;
		Vector sLine = fLine, sInline = fInline;
		fx = fLeft = fMaxX = x + e.getLeftInset();
		fy = y + e.getTopInset();
		fWidth = w - e.getHorizontalInset();
		fLineH = 0;
		fLine = new Vector();
		fInline = new Vector();
		flowItems(e.children);
		endLine();
		fitInline();
		int h = fy - y - e.getTopInset() + verticalInset(e);
		natural = fMaxX - x + e.getHorizontalInset() - e.getLeftInset();
		fx = sx;
		fy = sy;
		fLeft = sl;
		fWidth = sw;
		fLineH = sh;
		fMaxX = sm;
		fLine = sLine;
		fInline = sInline;
		e.setWidth(w);
		e.setHeight(h);
		return h;
	}

	/**
	 * Cells are the table's children, placed by the row and column the renderer stored in
	 * them. Columns get their natural widths; when these do not fit, the narrow columns
	 * keep theirs and the wide ones share the rest. A table with a width is stretched to it.
	 */
	private int layoutTable(Element t, int x, int y, int w) {
		Vector cells = t.children;
		int n = cells.size(), rows = 0, cols = 0;
		for (int i = 0; i < n; i++) {
			Element c = (Element) cells.elementAt(i);
			rows = Math.max(rows, c.getRow() + 1);
			cols = Math.max(cols, c.getColumn() + 1);
		}
		int left = x + t.getLeftInset(), top = y + t.getTopInset();
		int inner = w - t.getHorizontalInset();
		int[] colW = new int[cols];
		int[] colX = new int[cols + 1];
		int[] rowY = new int[rows + 1];
		for (int i = 0; i < n; i++) {
			Element c = (Element) cells.elementAt(i);
			layoutAny(c, left, top, inner);
			colW[c.getColumn()] = Math.max(colW[c.getColumn()], natural);
		}
		int sum = 0, small = 0, big = 0;
		for (int i = 0; i < cols; i++) {
			sum += colW[i];
		}
		if (sum > inner) {
			int share = inner / cols;
			for (int i = 0; i < cols; i++) {
				if (colW[i] <= share) {
					small += colW[i];
				} else {
					big += colW[i];
				}
			}
			for (int i = 0; i < cols; i++) {
				if (colW[i] > share) {
					colW[i] = (inner - small) * colW[i] / big;
				}
			}
		} else if (t.getWidthValue() > 0) {
			for (int i = 0; i < cols; i++) {
				colW[i] += (inner - sum) / cols;
			}
		}
		colX[0] = left;
		for (int i = 0; i < cols; i++) {
			colX[i + 1] = colX[i] + colW[i];
		}
		int[] rowH = new int[rows];
		for (int i = 0; i < n; i++) {
			Element c = (Element) cells.elementAt(i);
			int h = layoutAny(c, colX[c.getColumn()], top, colW[c.getColumn()]);
			rowH[c.getRow()] = Math.max(rowH[c.getRow()], h);
		}
		rowY[0] = top;
		for (int i = 0; i < rows; i++) {
			rowY[i + 1] = rowY[i] + rowH[i];
		}
		for (int i = 0; i < n; i++) {
			Element c = (Element) cells.elementAt(i);
			c.setPositionY(rowY[c.getRow()]);
			if (c.getType() == 23) {
				c.setHeight(rowH[c.getRow()]);
			}
		}
		int h = rowY[rows] - y - t.getTopInset() + verticalInset(t);
		t.setWidth(colX[cols] - x + t.getHorizontalInset() - t.getLeftInset());
		t.setHeight(h);
		natural = t.getWidth();
		return h;
	}

	/** Top plus bottom margin, border and padding: a childless measure gives exactly these. */
	private static int verticalInset(Element e) {
		Vector c = e.children;
		e.children = null;
		e.measureChildren();
		e.children = c;
		return e.getHeight();
	}

	// ---- Painting and scrolling ----

	public final void paint(GraphicsContext g) {
		if (!intersects(g)) {
			return;
		}
		saveClip(g);
		g.clipRect(getX(), getY(), getWidth(), getHeight());
		g.setColor(0xFF000000 | background);
		g.fillRect(getX(), getY(), getWidth(), getHeight());
		if (document != null) {
			int dy = getY() - scrollY;
			Graphics graphics = g.getGraphics();
			graphics.translate(getX(), dy);
			for (int i = 0; i < document.size(); i++) {
				((Element) document.elementAt(i)).draw(g);
			}
			graphics.translate(-getX(), -dy);
			int h = getHeight();
			if (contentHeight > h) {
				g.setColor(0xFFDDDDDD);
				g.fillRect(getX() + getScrollbarX(), getY(), BAR, h);
				g.setColor(0xFF808080);
				g.fillRect(getX() + getScrollbarX(), getY() + h * scrollY / contentHeight, BAR,
						Math.max(h * h / contentHeight, 4));
			}
		}
		restoreClip(g);
	}

	private void scrollTo(int y) {
		y = Math.max(0, Math.min(y, contentHeight - getHeight()));
		if (y != scrollY) {
			scrollY = y;
			markDirty();
		}
	}

	/** Scrolls the focused element into the middle of the view. */
	public final void centerCursor() {
		if (focus >= 0) {
			scrollTo((unitEdge(focus, false) + unitEdge(focus, true) - getHeight()) / 2);
		}
	}

	public final void refreshDisplay() {
		relayout();
	}

	public final void update() {
		super.update();
		if (menuRows != null) {
			main.showTable(menuRows);
			menuRows = null;
		}
		if (reading != null && System.currentTimeMillis() >= readAt) {
			Element e = reading;
			reading = null;
			String contacts = exporter.readContacts();
			e.setLabel(contacts != null ? contacts : "");
			show(e, e.getLabel().length() == 0 ? e.getNoContactsText() : readingText);
		}
	}

	// ---- Focus ----

	/** Top (or bottom) of a focus unit in page coordinates. */
	private int unitEdge(int u, boolean bottom) {
		Vector v = (Vector) units.elementAt(u);
		int edge = bottom ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		for (int i = 0; i < v.size(); i++) {
			Element e = (Element) v.elementAt(i);
			edge = bottom ? Math.max(edge, e.getPositionY() + e.getHeight()) : Math.min(edge, e.getPositionY());
		}
		return edge;
	}

	private void setFocus(int u) {
		for (int pass = 0; pass < 2; pass++) {
			int s = pass == 0 ? focus : u;
			if (s >= 0 && s < units.size()) {
				Vector v = (Vector) units.elementAt(s);
				for (int i = 0; i < v.size(); i++) {
					((Element) v.elementAt(i)).setSelected(pass == 1);
				}
			}
		}
		focus = u;
		markDirty();
	}

	/**
	 * Moves the focus to the next unit in document order (dir 1) or the previous one (-1). Up and
	 * down only jump to a unit within half a view of the visible area, else scroll half a view.
	 * A focus scrolled out of view restarts from the first (or last) visible unit.
	 */
	private void move(int dir, boolean vertical) {
		int h = getHeight(), step = h / 2, n = units.size(), next = -1;
		if (focus >= 0 && unitEdge(focus, true) > scrollY && unitEdge(focus, false) < scrollY + h) {
			next = focus + dir;
		} else {
			for (int i = dir > 0 ? 0 : n - 1; i >= 0 && i < n && next < 0; i += dir) {
				if (dir > 0 ? unitEdge(i, true) > scrollY : unitEdge(i, false) < scrollY + h) {
					next = i;
				}
			}
		}
		if (next >= 0 && next < n && (!vertical || (dir > 0 ? unitEdge(next, false) < scrollY + h + step
				: unitEdge(next, true) > scrollY - step))) {
			setFocus(next);
			int top = unitEdge(next, false), bottom = unitEdge(next, true);
			if (top < scrollY || bottom - top > h) {
				scrollTo(top);
			} else if (bottom > scrollY + h) {
				scrollTo(bottom - h);
			}
		} else {
			scrollTo(scrollY + dir * step);
		}
	}

	private int unitAt(int px, int py) {
		int x = px - getX(), y = py - getY() + scrollY;
		for (int u = 0; u < units.size(); u++) {
			Vector v = (Vector) units.elementAt(u);
			for (int i = 0; i < v.size(); i++) {
				if (((Element) v.elementAt(i)).contains(x, y)) {
					return u;
				}
			}
		}
		return -1;
	}

	/** Up 1, left 2, right 5, down 6 move; fire (8, or 1000 from the fallback table) activates. */
	public final boolean handleKey(int type, int code) {
		if (!isActive() || document == null) {
			return false;
		}
		if (code == 8 || code == 1000) {
			if (focus < 0) {
				return false;
			}
			if (type == 2) {
				activate((Element) ((Vector) units.elementAt(focus)).elementAt(0));
			}
			return true;
		}
		if (type == 2 || (code != 1 && code != 2 && code != 5 && code != 6)) {
			return false;
		}
		move(code == 1 || code == 2 ? -1 : 1, code == 1 || code == 6);
		return true;
	}

	/** A drag scrolls; a tap released on the unit it pressed activates it. */
	public final boolean handlePointer(int type, int x, int y, int dx, int dy) {
		if (!containsPoint(x, y) || document == null) {
			return false;
		}
		if (type == 0) {
			pressed = unitAt(x, y);
			if (pressed >= 0) {
				setFocus(pressed);
			}
		} else if (type == 1) {
			pressed = -1;
			scrollTo(scrollY - dy);
		} else if (type == 3) {
			int u = unitAt(x, y);
			if (u >= 0 && u == pressed) {
				activate((Element) ((Vector) units.elementAt(u)).elementAt(0));
			}
			pressed = -1;
		}
		return true;
	}

	// ---- Actions ----

	private void activate(Element e) {
		switch (e.getType()) {
		case 10:
		case 11:
			openLink(e.getDetail());
			break;
		case 16: {
			editing = e;
			String text = e.getLabel();
			// An empty field offers the value last entered under its name.
			if (text.length() == 0 && e.getMaskMode() != 1 && autoText != null && e.getTitle() != null) {
				Vector recent = autoText.getRecent(e.getTitle());
				if (recent != null && recent.size() > 0) {
					text = (String) recent.elementAt(0);
				}
			}
			vallalia.showTextBox(1, e.getTitle() != null ? e.getTitle() : "", text, e.getMaskMode());
			break;
		}
		case 17:
			submit(e.getSpacing(), e.getCaption(), e.getValue(), e);
			break;
		case 18:
			e.setEnabled(!e.isEnabled());
			break;
		case 21:
			// Radio buttons of one form with the same name form a group.
			for (int i = 0; i < all.size(); i++) {
				Element r = (Element) all.elementAt(i);
				if (r.getType() == 21 && r.getSpacing() == e.getSpacing()
						&& (r == e || (e.getTitle() != null && e.getTitle().equals(r.getTitle())))) {
					r.setEnabled(r == e);
				}
			}
			break;
		case 20:
			choosing = e;
			showRows(e.getItems(), null);
			break;
		case 24:
			if (exporter == null) {
				e.setLabel("");
				show(e, e.getNoContactsText());
			} else {
				// Read on a later update, so the progress text is drawn first.
				reading = e;
				readingText = e.getText();
				readAt = System.currentTimeMillis() + 200;
				show(e, e.getReadingProgressText());
			}
			break;
		case 25:
			if (exporter != null) {
				exporter.exportContacts(e.getLabel());
			}
			break;
		}
		markDirty();
	}

	private void show(Element e, String text) {
		if (text != null) {
			e.updateText(text);
			relayout();
		}
	}

	private void openLink(String link) {
		if (link != null) {
			main.navigate(resolve(link), false, 0);
		}
	}

	private String resolve(String link) {
		return currentUrl == null ? link : ContentFetcher.resolveUrl(currentUrl, link);
	}

	/**
	 * Sends the fields of form number form (the renderer's form index, 0 outside any form): text
	 * fields, checked boxes and radios, selects, hidden fields, contacts and the pressed button,
	 * name to value; repeated names join their values with ','. The first kind-19 element of a
	 * form is the FORM tag itself and is skipped. The request goes to the action resolved against
	 * the page URL, which is passed as the form URL.
	 */
	private void submit(int form, String action, String method, Element button) {
		Hashtable fields = new Hashtable();
		boolean head = form == 0, contacts = false;
		for (int i = 0; i < all.size(); i++) {
			Element e = (Element) all.elementAt(i);
			int k = e.getType();
			if (k < 16 || k > 24 || k == 22 || k == 23 || e.getSpacing() != form) {
				continue;
			}
			String name = e.getTitle(), value = e.getLabel();
			if (k == 19 && !head) {
				head = true;
				continue;
			} else if (k == 18 || k == 21) {
				if (!e.isEnabled()) {
					continue;
				}
				if (value.length() == 0) {
					value = "on";
				}
			} else if (k == 17 && e != button) {
				continue;
			} else if (k == 24) {
				contacts = true;
				if (value.length() == 0 && exporter != null) {
					value = exporter.readContacts();
				}
				show(e, e.getProgressText());
			}
			if (name != null && value != null) {
				Object old = fields.get(name);
				fields.put(name, old == null ? value : old + "," + value);
			}
		}
		main.submitForm(action != null ? resolve(action) : currentUrl, currentUrl != null ? currentUrl : "",
				method != null ? method : "get", fields, contacts ? exporter : null, false);
	}

	/** Shows rows as a menu; the chosen row comes back through setFocusIndex. */
	private void showRows(String[] titles, String[] targets) {
		menuRows = new String[titles.length][2];
		for (int i = 0; i < titles.length; i++) {
			menuRows[i][0] = titles[i];
			menuRows[i][1] = String.valueOf(i);
		}
		popupTargets = targets;
	}

	/** A vallalia.popUp window from JavaScript: rows of {title, target}. */
	public final void showTable(String[][] entries) {
		String[] titles = new String[entries.length];
		String[] targets = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			titles[i] = entries[i][0];
			targets[i] = entries[i][1];
		}
		choosing = null;
		showRows(titles, targets);
	}

	/** Row i was chosen from the menu of showTable: open its target, or select the option. */
	public final void setFocusIndex(int i) {
		if (popupTargets != null) {
			String[] targets = popupTargets;
			popupTargets = null;
			if (i >= 0 && i < targets.length) {
				openLink(targets[i]);
			}
		} else if (choosing != null && i >= 0 && i < choosing.getItems().length) {
			choosing.setSelectedIndex(i);
			choosing = null;
			relayout();
		}
	}

	/** The text box of a text field was confirmed. */
	public final void setInputText(String text) {
		if (editing == null || text == null) {
			return;
		}
		editing.setLabel(text);
		editing.updateText(text);
		if (autoText != null && editing.getMaskMode() != 1 && editing.getTitle() != null) {
			autoText.addRecent(text, editing.getTitle());
		}
		relayout();
	}

	/** Runs a javascript: link. */
	public final void showStatus(String script) {
		new JsCommandParser(this).runJavascript(script);
	}

	/** The element with this id attribute, or null. */
	public final Element findItemById(String id) {
		for (int i = 0; i < all.size(); i++) {
			Element e = (Element) all.elementAt(i);
			if (id.equals(e.getSubtitle())) {
				return e;
			}
		}
		return null;
	}

	/** submit() on a form (or any of its hidden fields) sends it; on a control it activates it. */
	public final void activateItemById(String id) {
		Element e = findItemById(id);
		if (e != null && e.getType() == 19) {
			submit(e.getSpacing(), e.getCaption(), e.getValue(), null);
		} else if (e != null) {
			activate(e);
		}
	}

	/**
	 * Puts an arriving image into the IMG elements with that source and the boxes with that CSS
	 * background image. An IMG wider than the page is drawn from a scaled copy.
	 */
	public final void updateImage(String url, BitmapImage image) {
		if (url == null || image == null || images.get(url) == image) {
			return;
		}
		images.put(url, image);
		BitmapImage fitted = null;
		boolean found = false;
		for (int i = 0; i < all.size(); i++) {
			Element e = (Element) all.elementAt(i);
			if (e.getType() == 11 && url.equals(e.getName())) {
				if (fitted == null) {
					int max = getScrollbarX() - ((Element) document.elementAt(0)).getHorizontalInset();
					fitted = image;
					if (image.getWidth() > max && max > 0) {
						fitted = new BitmapImage(image.getImage());
						fitted.scale(max, Math.max(1, image.getHeight() * max / image.getWidth()));
					}
				}
				e.setContentImage(fitted);
				found = true;
			}
			if (url.equals(e.getHint())) {
				e.setIcon(image);
				found = true;
			}
		}
		if (found) {
			relayout();
		}
	}

	// ---- Keeping form values across a resize ----

	/** The value kept for a form control, or null for other kinds. */
	private static String itemValue(Element e) {
		switch (e.getType()) {
		case 16:
		case 24:
			return e.getLabel();
		case 18:
		case 21:
			return e.isEnabled() ? "1" : "0";
		case 20:
			String[] items = e.getItems();
			for (int i = 0; i < items.length; i++) {
				if ((items[i] + " <>").equals(e.getText())) {
					return String.valueOf(i);
				}
			}
			return "0";
		}
		return null;
	}

	public final void saveItemValues() {
		savedUrl = currentUrl;
		savedFocus = focus;
		savedValues = new Vector();
		for (int i = 0; i < all.size(); i++) {
			String v = itemValue((Element) all.elementAt(i));
			if (v != null) {
				savedValues.addElement(v);
			}
		}
	}

	/** Applies the values saved by another view of the same page, in document order. */
	public final void restoreItemValues() {
		if (savedValues == null || (savedUrl == null ? currentUrl != null : !savedUrl.equals(currentUrl))) {
			return;
		}
		int j = 0;
		for (int i = 0; i < all.size() && j < savedValues.size(); i++) {
			Element e = (Element) all.elementAt(i);
			int k = e.getType();
			if (itemValue(e) == null) {
				continue;
			}
			String v = (String) savedValues.elementAt(j++);
			if (k == 18 || k == 21) {
				e.setEnabled(v.equals("1"));
			} else if (k == 20) {
				e.setSelectedIndex(Integer.parseInt(v));
			} else {
				e.setLabel(v);
				if (k == 16) {
					e.updateText(v);
				}
			}
		}
		savedValues = null;
		relayout();
		if (savedFocus >= 0 && savedFocus < units.size()) {
			setFocus(savedFocus);
			centerCursor();
		}
	}
}
