/*
 * Turns an HTML string into a tree of Element blocks for a BrowserScreen, together with the CSS
 * rules found in the page. parse scans the processed source once, alternating between a run of
 * text and a single tag. A text run becomes a text block or is captured into an OPTION, TEXTAREA
 * or STYLE buffer, and a tag is matched by its upper-case name. Opening tags push onto parallel
 * style stacks, mostly through applyStyles, and may open a container Element; popTagState pops one
 * entry from each stack applyStyles pushed, so the two are used in pairs around each styled tag.
 * addBlock drops each new block or places it in the innermost open container, and the result is a
 * one-element Vector holding a body Element whose children are the top-level blocks.
 */
package com.vallalia.browser;

import app.core.TextFont;
import com.vallalia.FrameTable;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Keeps all parse state in instance fields. parse resets the block list, the form and link
 * counters and the OPTION and TEXTAREA flags, but not the style stacks, the CSS rules or the other
 * flags, so a reused instance starts its next parse with whatever an earlier page left there.
 */
public final class HtmlRenderer {
	/**
	 * Each style stack holds one entry per open tag that set it, and its top is the value in
	 * effect. An empty stack stands for the defaults returned by the getters below: not bold, size
	 * index 0, color 0 and link color 255. Closing tags pop the top entry whichever tag pushed it,
	 * as no tag names are kept.
	 */
	private Stack boldStack = new Stack();
	private Stack italicStack = new Stack();
	private Stack underlineStack = new Stack();
	private Stack colorStack = new Stack();
	private Stack sizeStack = new Stack();
	/**
	 * Item count of each open OL; addListItem raises the top by one before writing the number.
	 */
	private Stack olCounters = new Stack();
	private Stack ulStack = new Stack();
	/**
	 * 1 for UL, 2 for OL; the top picks the marker kind, and the depth sets the indent of nested
	 * items.
	 */
	private Stack listTypes = new Stack();
	/**
	 * addBlock reads only the top to pick the alignment flags.
	 */
	private Stack centerStack = new Stack();
	/**
	 * Open container Elements; addBlock appends into the top, and popTagState(true) closes it.
	 */
	private Stack containerStack = new Stack();
	/**
	 * One row counter and one column counter per open TABLE; addBlock passes their tops to
	 * setCell.
	 */
	private Stack rowCounters = new Stack();
	private Stack cellCounters = new Stack();
	private Stack linkColors = new Stack();
	/**
	 * applyStyles pushes two entries per call, the tag key and then the class attribute (or a
	 * placeholder when no block is styled), and popTagState pops two. Entries left by enclosing
	 * tags are read as ancestors for descendant selectors.
	 */
	private Stack selectorStack = new Stack();
	/**
	 * BORDER of the table being read, reset to 0 at /TABLE. openContainer passes it to
	 * configureGroup for each container, and while it is above 0 addCell styles cells with a fixed
	 * bevel.
	 */
	private int borderWidth = 0;
	/**
	 * Upper-case INPUT types that produce an element; any other type adds nothing.
	 */
	private static String[] inputTypes = new String[] {"HIDDEN", "SUBMIT", "RADIO", "CHECKBOX", "SET_CONTACT_LIST", "GET_CONTACT_LIST", "TEXT", "PHONE", "EMAIL", "PASSWORD"};
	/**
	 * Attribute cache for getAttribute: lastAttrSource is the tag text already parsed into
	 * attributes, attrBuffer the part still unread while parsing. These are static, so all
	 * instances share one cache.
	 */
	private static String lastAttrSource = "";
	private static String attrBuffer = "";
	private static Hashtable attributes = new Hashtable();
	private BrowserScreen target;
	/**
	 * Set only by a list-style declaration in applyStyles and kept until the next one, even after
	 * the list that set it closes.
	 */
	private boolean bulletsEnabled = true;

	// form info
	private String formAction = "";
	/**
	 * Counts FORM tags in this parse; each control records the count current when it is read,
	 * tying it to the latest form.
	 */
	private int formIndex = 0;
	private String formMethod = null;

	// link info
	private int linkIndex = 0;
	/**
	 * Non-null between an A with HREF and its /A; non-empty text read meanwhile is drawn in the
	 * link color, and every block carries the href.
	 */
	private String linkHref = null;

	/**
	 * While set, addBlock drops every block. HEAD, SCRIPT, OPTION and TEXTAREA set it, their
	 * closing tags clear it, and BODY clears it too.
	 */
	private boolean suppressText = false;

	// <option> auxiliary fields.
	private boolean inOption = false;
	/**
	 * While set, text runs replace textareaValue instead of making blocks; with inStyle set they
	 * are appended to styleText, which is parsed as CSS at /STYLE.
	 */
	private boolean inTextarea = false;
	private boolean inStyle = false;
	private String styleText = "";

	/**
	 * Top-level blocks, those added while no container is open; parse wraps them in the body
	 * element at the end.
	 */
	private Vector blocks = null;

	/**
	 * Refreshed from the stacks at the start of each loop pass, so a tag that changes the style
	 * affects text from the next pass on. INPUT calls currentStyle() again after its own
	 * applyStyles.
	 */
	private TextFont currentStyle;

	private CssParser cssParser = new CssParser();

	/**
	 * Height of the indent boxes for nested list items, taken from the style on the stacks when
	 * parse starts.
	 */
	private int indentHeight;

	private String source;

	/**
	 * Index in source of the next unread character; each loop pass moves it past one text run or
	 * one tag.
	 */
	private int pos;

	private int sourceLength;

	// fields to manage textarea and select objects.
	private String textareaName;
	private String textareaId;
	private String textareaValue;
	private boolean textareaReadonly;
	private String textareaTitle;
	private Vector optionValues;
	private Vector optionLabels;
	/**
	 * Index, among the options read so far, of the last option marked selected; 0 when none is.
	 */
	private int selectedIndex;
	private String selectId;
	private String selectName;
	private String optionLabel;
	private String optionValue;
	private boolean optionSelected;

	/**
	 * Resets the per-page counters, runs the source through CssParser.stripComments and
	 * CssValues.collapseWhitespace, then runs the tag loop over the result. The loop builds blocks
	 * into containers and the top-level list, and the end wraps that list in one body element
	 * styled by the body rules.
	 */
	public final Vector parse(final String newSource, final BrowserScreen target) {
		blocks = new Vector();

		formIndex = 0;
		linkIndex = 0;
		this.target = target;
		// Set on the Element class before any block of this page is built.
		Element.setDefaultWidth(this.target.getScrollbarX());
		// Indent box height for nested list items: half the font height.
		indentHeight = currentStyle().getFontHeight() / 2;

		final String withoutComments = CssParser.stripComments(newSource);

		// pos and sourceLength index this processed string, not newSource.
		final String collapsed = CssValues.collapseWhitespace(withoutComments);
		inOption = false;
		inTextarea = false;

		// The background is reset for each page; BODY may change it, and the body element's fill
		// color sets it again at the end.
		target.setBackground(0x00FFFFFF);

		source = collapsed;
		pos = 0;
		sourceLength = source.length();

		while (true) {
			if (pos >= sourceLength)
				break;
			currentStyle = currentStyle();

			// currentPos is the next '<'. If it is not at pos, the text before it is consumed
			// first and the tag waits for the next pass. Example: for "ab<b>c" at pos 0, the first
			// pass reads text "ab" and moves to 2, the second reads "<b>" and moves to 5, and the
			// third finds no '<' and reads "c" to the end.
			int currentPos = source.indexOf('<', pos);
			final int tagPos = findTagEnd(source, currentPos);
			if (currentPos != pos || tagPos <= 0) {
				if (currentPos < 0) {
					currentPos = sourceLength;
				}
				// Runs that are only whitespace make nothing.
				final String text = source.substring(pos, currentPos).trim();
				if (!text.equals("")) {
					final String unEscaped = CssValues.decodeEntities(text);
					int fColor = getFontColor();
					currentStyle = currentStyle();

					// Change color when we're writing a link
					if (linkHref != null && linkHref.length() > 0) { // A tag
						// pending
						// to close
						fColor = getLinkColor();
					}

					final String textTrim = unEscaped.trim();
					final int size = textTrim.length();
					if (size > 0) {
						// Text inside OPTION or TEXTAREA replaces the stored value rather than
						// adding to it, so only the last run counts: "<option>A<b>B</b></option>"
						// gives the label "B". STYLE text is appended instead, and none of the
						// three makes a block.
						if (inOption) {
							optionLabel = unEscaped;
						} else if (inTextarea) {
							textareaValue = unEscaped;
						} else if (inStyle) {
							styleText += unEscaped;
						} else {
							final Element block = new Element();
							block.configureText(unEscaped, currentStyle, fColor, target.getBackground(), linkHref, linkIndex);
							addBlock(block);
						}
					}
				}
				pos = currentPos;
				continue;
			}

			// The tag text includes both angle brackets; a tag left open at the end gets its '>'.
			final String tag = tagPos < sourceLength ? source.substring(pos, tagPos + 1) : source.substring(pos) + ">";
			// Tag names come back upper-cased, with closing tags prefixed by '/', so matching
			// below ignores case. Unmatched names are skipped, but pos still moves past them.
			final String tagId = readTagName(tag);

			if (tagId.equals("B")) {
				// B and STRONG share boldStack, and I, EM, VAR, CITE and DFN share italicStack, so
				// any of their closing tags pops the top entry.
				boldStack.push(new Boolean(true));
			} else if (tagId.equals("/B")) {
				popIfNotEmpty(boldStack);
			} else if (tagId.equals("STRONG")) {
				boldStack.push(new Boolean(true));
			} else if (tagId.equals("/STRONG")) {
				popIfNotEmpty(boldStack);
			} else if (tagId.equals("I")) {
				italicStack.push(new Boolean(true));
			} else if (tagId.equals("/I")) {
				popIfNotEmpty(italicStack);
			} else if (tagId.equals("EM")) {
				italicStack.push(new Boolean(true));
			} else if (tagId.equals("/EM")) {
				popIfNotEmpty(italicStack);
			} else if (tagId.equals("VAR")) {
				italicStack.push(new Boolean(true));
			} else if (tagId.equals("/VAR")) {
				popIfNotEmpty(italicStack);
			} else if (tagId.equals("CITE")) {
				italicStack.push(new Boolean(true));
			} else if (tagId.equals("/CITE")) {
				popIfNotEmpty(italicStack);
			} else if (tagId.equals("DFN")) {
				italicStack.push(new Boolean(true));
			} else if (tagId.equals("/DFN")) {
				popIfNotEmpty(italicStack);
			} else if (tagId.equals("U")) {
				underlineStack.push(new Boolean(true));
			} else if (tagId.equals("/U")) {
				popIfNotEmpty(underlineStack);
			} else if (tagId.equals("BR")) {
				addLineBreak();
			} else if (tagId.equals("HR")) {
				final Element rule = new Element();
				// The divider's height follows the current font height.
				rule.configureDivider(currentStyle.getFontHeight());
				addBlock(rule);
			} else if (tagId.equals("FONT")) {
				// Missing color or size attributes repeat the current values, so FONT always
				// pushes exactly one size and one color for /FONT to pop.
				int fontColor = getFontColor();
				int fontSize = getFontSize();

				if (getAttribute(tag, "color") != null) {
					fontColor = CssValues.parseColor(getAttribute(tag, "color"), fontColor);
				}

				if (getAttribute(tag, "size") != null) {
					fontSize = CssValues.fontSizeIndex(getAttribute(tag, "size"), fontSize);
				}

				sizeStack.push(new Integer(fontSize));
				colorStack.push(new Integer(fontColor));
			} else if (tagId.equals("/FONT")) {
				popIfNotEmpty(sizeStack);
				popIfNotEmpty(colorStack);
			} else if (tagId.equals("IMG")) {
				// The image carries the current linkHref, so an IMG inside an A becomes part of
				// that link; src may be null.
				final String source = getAttribute(tag, "src");
				final Element imgBlock = new Element();
				imgBlock.configureImage(source, linkHref, getLinkColor());
				addBlock(imgBlock);
			} else if (tagId.equals("H1")) {
				// Each heading opens a container styled by the rules for its lower-case key, and
				// the matching close runs popTagState(true) to drop both its style entries and the
				// container. Headings get no bold or size beyond those rules.
				openBlock("h1", tag);
			} else if (tagId.equals("H2")) {
				openBlock("h2", tag);
			} else if (tagId.equals("H3")) {
				openBlock("h3", tag);
			} else if (tagId.equals("H4")) {
				openBlock("h4", tag);
			} else if (tagId.equals("H5")) {
				openBlock("h5", tag);
			} else if (tagId.equals("H6")) {
				openBlock("h6", tag);
			} else if (tagId.equals("/H1")) {
				popTagState(true);
			} else if (tagId.equals("/H2")) {
				popTagState(true);
			} else if (tagId.equals("/H3")) {
				popTagState(true);
			} else if (tagId.equals("/H4")) {
				popTagState(true);
			} else if (tagId.equals("/H5")) {
				popTagState(true);
			} else if (tagId.equals("/H6")) {
				popTagState(true);
			} else if (tagId.equals("FORM")) {
				// method and action overwrite the stored values only when present. /FORM sets both
				// to null, so a FORM without them, read after a closed one, passes null to its
				// controls.
				final String id = getAttribute(tag, "id");
				final String name = getAttribute(tag, "name");
				String method = getAttribute(tag, "method");
				if (method != null) {
					formMethod = method;
				}
				String action = getAttribute(tag, "action");
				if (action != null) {
					formAction = action;
				}
				formIndex += 1;
				final Element head = new Element();
				// The form itself is a hidden element carrying its own method attribute, which may
				// be null, and the form index it starts.
				head.configureHidden(currentStyle, "", name, formAction, formIndex, method, id);
				addBlock(head);
			} else if (tagId.equals("/FORM")) {
				formAction = null;
				formMethod = null;
			} else if (tagId.equals("INPUT")) {
				String id = getAttribute(tag, "id");
				String name = getAttribute(tag, "name");
				String readonly = getAttribute(tag, "readonly");
				boolean editable = true;
				// Any readonly value other than exactly "false" locks the field, a bare READONLY
				// with its empty value included.
				if (readonly != null && !readonly.equals("false")) {
					editable = false;
				}
				String sizeStr = getAttribute(tag, "size");
				String value = getAttribute(tag, "value");

				int length = 255;

				getAttribute(tag, "src");

				if (sizeStr != null && sizeStr.length() > 1) {
					length = Integer.parseInt(sizeStr);
				}
				String checked = getAttribute(tag, "checked");
				boolean initiallyChecked = false;
				// checked works the same way, in any case: only "false" leaves the box unchecked.
				if (checked != null) {
					checked = checked.toUpperCase();
					initiallyChecked = !checked.equals("FALSE");
				}

				// Get input field type. Default is "TEXT"
				String type = getAttribute(tag, "type");
				if (type == null) {
					type = "TEXT";
				}
				type = type.toUpperCase();
				if (isInputType(type)) {
					String title = getAttribute(tag, "title");
					final Element inputBlock = new Element();
					// Input styles are pushed before currentStyle() is read for the configure
					// call, so CSS for INPUT reaches the field's font. popTagState(false)
					// afterwards undoes them, as INPUT has no closing tag and opens no container.
					applyStyles(inputBlock, "INPUT", tag);

					if (type.equals("TEXT") || type.equals("PASSWORD") || type.equals("PHONE") || type.equals("EMAIL")) {
						// 2: text, 1: password, 4: phone, 3: email
						int inputType = 2;
						if (type.equals("PASSWORD")) {
							inputType = 1;
						} else if (type.equals("PHONE")) {
							inputType = 4;
						} else if (type.equals("EMAIL")) {
							inputType = 3;
						}
						inputBlock.configureEditText(currentStyle(), value, title, length, name, editable, id, formIndex, formMethod, formAction, inputType);
					} else if (type.equals("GET_CONTACT_LIST")) {
						final String headerText = getAttribute(tag, "headerText");
						final String bodyText = getAttribute(tag, "bodyText");
						final String progressText = getAttribute(tag, "progresstext");
						final String noContactsText = getAttribute(tag, "noContactsText");
						final String readingContactsProgressText = getAttribute(tag, "readingcontactprogresstext");
						inputBlock.configureContactReader(currentStyle(), value, name, id, formAction, formIndex, formMethod, headerText, bodyText, progressText, noContactsText, readingContactsProgressText);
					} else if (type.equals("SET_CONTACT_LIST")) {
						inputBlock.configureExport(currentStyle(), value, name, id, formAction, formIndex, formMethod);
					} else if (type.equals("CHECKBOX")) {
						inputBlock.configureCheckbox(currentStyle(), value, name, id, initiallyChecked, formIndex, formMethod, formAction);
					} else if (type.equals("RADIO")) {
						inputBlock.configureRadio(currentStyle(), value, name, id, initiallyChecked, formIndex, formMethod, formAction);
					} else if (type.equals("SUBMIT")) {
						inputBlock.configureSubmit(currentStyle(), value, name, id, formAction, formIndex, formMethod);
					} else if (type.equals("HIDDEN")) {
						inputBlock.configureHidden(currentStyle(), value, name, formAction, formIndex, formMethod, id);
					}

					addBlock(inputBlock);
					popTagState(false);
				}
			} else if (tagId.equals("LABEL") || tagId.equals("/LABEL")) {
			} else if (tagId.equals("A")) {
				// Every A counts toward linkIndex, with or without HREF. An A without HREF is
				// styled under the key "NOTUSED", so rules for "a" reach only real links. The null
				// block means only text state is pushed, which /A pops with popTagState(false).
				linkHref = getAttribute(tag, "HREF");

				if (linkHref != null) {
					applyStyles(null, "a", tag);
				} else {
					applyStyles(null, "NOTUSED", tag);
				}

				linkIndex += 1;
			} else if (tagId.equals("/A")) {
				linkHref = null;
				popTagState(false);

			} else if (tagId.equals("BODY")) {
				suppressText = false;

				// BODY pushes its link and text colors outside applyStyles, and /BODY is not
				// matched, so these entries stay at the bottom for the rest of the page.
				linkColors.push(new Integer(CssValues.parseColor(getAttribute(tag, "link"), getLinkColor())));

				String bgColorStr = getAttribute(tag, "bgcolor");
				// bgcolor is also stored as a background-color rule for body, so the body element
				// built at the end takes it as its fill color. Attribute names ignore case, so
				// bgColor below reads the same value.
				if (bgColorStr != null) {
					final Hashtable rules = new Hashtable();
					rules.put("background-color", bgColorStr);
					cssParser.addRules("body", rules);
				}

				target.setBackground(CssValues.parseColor(getAttribute(tag, "bgColor"), target.getBackground()));
				colorStack.push(new Integer(CssValues.parseColor(getAttribute(tag, "text"), getFontColor())));
			} else if (tagId.equals("OL")) {
				// list type 2: ordered
				listTypes.push(new Integer(2));
				// OL opens no container, unlike UL; its items go into whatever container is
				// current.
				olCounters.push(new Integer(0));
				ensureNewline();
			} else if (tagId.equals("/OL")) {
				popIfNotEmpty(listTypes);
				popIfNotEmpty(olCounters);
			} else if (tagId.equals("UL")) {
				// list type 1: unordered
				listTypes.push(new Integer(1));
				// UL opens a container, which /UL closes with popTagState(true).
				final Element listBlock = openContainer(tag);
				listBlock.markDirty(true);
				applyStyles(listBlock, "ul", tag);
			} else if (tagId.equals("/UL")) {
				popIfNotEmpty(listTypes);
				popIfNotEmpty(ulStack);
				popTagState(true);
			} else if (tagId.equals("LI")) {
				addListItem(tag);
			} else if (tagId.equals("/LI")) {
				// The inline flag is read from the item's container before popTagState removes it;
				// only a non-inline item ends its line.
				boolean inlineVar = false;
				if (!containerStack.empty()) {
					Element item = (Element) containerStack.peek();
					inlineVar = item.isInline();
					System.out.println("inline:" + inlineVar);
				}

				popTagState(true);

				if (!inlineVar) {
					ensureNewline();
				}

			} else if (tagId.equals("HEAD")) {
				// Text in HEAD is dropped, but its tags, such as STYLE, are still handled.
				suppressText = true;
			} else if (tagId.equals("/HEAD")) {
				suppressText = false;
			} else if (tagId.equals("TABLE")) {
				// Each table gets its own row and column counters, both starting at 0.
				rowCounters.push(new Integer(0));
				cellCounters.push(new Integer(0));
				final Element tableBlock = new Element();
				// The width attribute is applied first, so a CSS width for the table, applied
				// below, replaces it.
				applyWidth(getAttribute(tag, "width"), tableBlock);

				String borderWidthStr = getAttribute(tag, "BORDER");
				borderWidth = 0;
				String borderTag = null;
				if (borderWidthStr != null) {
					// The BORDER attribute becomes a synthetic style tag with light top and left
					// edges and dark bottom and right edges. It is applied before the table's own
					// tag, and its text state is popped at once, so </TABLE> undoes only the table's.
					try {
						borderWidth = Integer.parseInt(borderWidthStr);
					} catch (NumberFormatException e) {
						// An empty or unreadable BORDER draws 1px, as a bare BORDER does in HTML.
						borderWidth = 1;
					}
					borderTag = "<table style=\"margin: 1px 1px 1px 1px;border-top: " + borderWidth + "px solid #D8D8D8;border-left: " + borderWidth
							+ "px solid #D8D8D8;border-bottom: " + borderWidth + "px solid #474747;border-right: " + borderWidth + "px solid #474747;\"";
				}

				tableBlock.configureTable(0);
				addBlock(tableBlock);

				// The table block is added to the enclosing container first and then becomes the
				// container for its cells.
				containerStack.push(tableBlock);

				if (borderTag != null) {
					applyStyles(tableBlock, "table", borderTag);
					popTagState(false);
				}

				applyStyles(tableBlock, "table", tag);
			} else if (tagId.equals("/TABLE")) {
				// popTagState(true) pops the table's style entries and its container before the
				// counters are dropped.
				popTagState(true);
				popIfNotEmpty(cellCounters);
				popIfNotEmpty(rowCounters);
				borderWidth = 0;
				ensureNewline();
			} else if (tagId.equals("TH")) {
				addCell(tag);
				// TH adds bold on top of the cell's own style entries; /TH pops it first, so that
				// endCell's popTagState removes the cell's entries and not this one.
				boldStack.push(new Boolean(true));
			} else if (tagId.equals("/TH")) {
				popIfNotEmpty(boldStack);
				endCell();
			} else if (tagId.equals("TR")) {
			} else if (tagId.equals("/TR") && !cellCounters.empty()) {
				// Reset cell counter, increment row counter.
				// The column resets to 0 and the row advances.
				cellCounters.pop();
				// Example: after two cells on row 0 the column counter is 2; it becomes 0 and the
				// row becomes 1. TR itself makes no element.
				cellCounters.push(new Integer(0));
				incrementTop(rowCounters);
			} else if (tagId.equals("TD")) {
				addCell(tag);

			} else if (tagId.equals("/TD")) {
				endCell();
			} else if (tagId.equals("SELECT")) {
				// Each SELECT starts fresh option lists, with the first option as the default
				// selection.
				selectId = getAttribute(tag, "id");
				selectName = getAttribute(tag, "name");
				optionValues = new Vector();
				optionLabels = new Vector();
				selectedIndex = 0;
			} else if (tagId.equals("/SELECT") && optionLabels != null && optionLabels.size() > 0) {
				// A stray </SELECT>, or one closing a SELECT without options (which sends nothing),
				// makes no list. optionLabels is cleared so that only its own SELECT reopens it.
				String[] labels = new String[optionLabels.size()];
				optionLabels.copyInto(labels);
				String[] values = new String[optionValues.size()];
				optionValues.copyInto(values);
				Element list = new Element();
				list.configureList(currentStyle, labels, values, selectedIndex, selectName, selectId, formIndex, formMethod, formAction);
				addBlock(list);
				optionLabels = null;
			} else if (tagId.equals("OPTION")) {
				// OPTION text is kept as its label instead of being drawn. A missing value becomes
				// "", and a bare SELECTED marks the option.
				suppressText = true;
				// Start a new option.
				inOption = true;
				optionValue = getAttribute(tag, "value");
				if (optionValue == null) {
					optionValue = "";
				}
				optionSelected = (getAttribute(tag, "selected") != null);
				optionLabel = "";
			} else if (tagId.equals("/OPTION")) {
				if (optionSelected) {
					// The index the option is about to get: a selected third option sets 2. When
					// several are selected, the last one wins.
					selectedIndex = optionValues.size();
				}
				optionValues.addElement(optionValue);
				optionLabels.addElement(optionLabel);
				suppressText = false;
				inOption = false;
			} else if (tagId.equals("TEXTAREA")) {
				// TEXTAREA is read like OPTION; readonly here only needs the attribute to be
				// present, unlike INPUT.
				inTextarea = true;
				suppressText = true;
				textareaName = getAttribute(tag, "name");
				textareaId = getAttribute(tag, "id");
				textareaReadonly = (getAttribute(tag, "readonly") != null);
				textareaTitle = getAttribute(tag, "title");
				textareaValue = "";
			} else if (tagId.equals("/TEXTAREA")) {
				inTextarea = false;
				suppressText = false;

				Element area = new Element();
				// A textarea becomes a text edit field of length 1000 with input type 2, the type
				// INPUT uses for TEXT.
				area.configureEditText(currentStyle, textareaValue, textareaTitle, 1000, textareaName, !textareaReadonly, textareaId, formIndex, formMethod, formAction,
						2);
				addBlock(area);
			} else if (tagId.equals("CENTER")) {
				centerStack.push(new Boolean(true));
			} else if (tagId.equals("/CENTER")) {
				popIfNotEmpty(centerStack);

			} else if (tagId.equals("P")) {
				// P, DIV and SPAN each open a container styled under their lower-case key; SPAN,
				// unlike the other two, is not marked dirty.
				final Element block = openContainer(tag);
				block.markDirty(true);
				applyStyles(block, "p", tag);
			} else if (tagId.equals("/P")) {
				popTagState(true);
			} else if (tagId.equals("DIV")) {
				final Element block = openContainer(tag);
				block.markDirty(true);
				applyStyles(block, "div", tag);
			} else if (tagId.equals("/DIV")) {
				popTagState(true);
			} else if (tagId.equals("SPAN")) {
				final Element block = openContainer(tag);
				applyStyles(block, "span", tag);
			} else if (tagId.equals("/SPAN")) {
				popTagState(true);
			} else if (tagId.equals("TOOLTIP")) {
				// A TOOLTIP makes a link block only when it has both value and href; it uses the
				// current linkIndex without raising it.
				String value = getAttribute(tag, "value");
				String href = getAttribute(tag, "href");
				if (value != null && href != null) {
					final Element tooltipBlock = new Element();
					tooltipBlock.configureLink(currentStyle, value, href, linkIndex);
					addBlock(tooltipBlock);
				}

			} else if (tagId.equals("/TOOLTIP")) {

			} else if (tagId.equals("SCRIPT")) {
				// SCRIPT text is dropped, but tags inside it are still dispatched.
				suppressText = true;
			} else if (tagId.equals("/SCRIPT")) {
				suppressText = false;
			} else if (tagId.equals("STYLE")) {
				inStyle = true;
			} else if (tagId.equals("/STYLE")) {
				inStyle = false;
				// The text gathered since STYLE is handed to the CSS parser only now.
				cssParser.parseRules(styleText);
			} else if (tagId.startsWith("!--")) {
				// Comment tags, which findTagEnd keeps whole up to "-->", are read as CSS: "<!--
				// p{color:red} -->" passes " p{color:red} " to parseRules.
				String styleStr = tag.substring(4);
				if (styleStr.endsWith("-->")) {
					styleStr = styleStr.substring(0, styleStr.length() - 3);
				}
				cssParser.parseRules(styleStr);
			}

			// tagPos is the index of the '>', so the next pass starts right after the tag.
			pos = tagPos + 1;
		}

		// The body element wraps the top-level blocks and is styled through a synthetic "<body>"
		// tag, so rules for body and *, and a bgcolor stored from BODY, all apply to it. Its style
		// entries are never popped.
		Element body = new Element();
		body.configureEmpty();
		body.setChildren(blocks);
		body.markDirty(true);
		applyStyles(body, "body", "<body>");
		// The screen background ends as the body's fill color.
		target.setBackground(body.getFillColor());

		Vector bodyV = new Vector();
		bodyV.addElement(body);

		return bodyV;
	}

	/**
	 * Returns the index of the '>' ending the tag that starts at pos. For a tag starting "<!--" it
	 * is the '>' of the next "-->", so the whole comment is one tag. Otherwise a '>' inside double
	 * quotes is skipped: for <a title="x>y"> the result is the last '>'. Only double quotes are
	 * tracked. With no '>' left it returns source.length(), which parse treats as a tag closed at
	 * the end of the text.
	 */
	private static int findTagEnd(final String source, final int pos) {
		boolean insideQuote = false;

		int commentEnd = 0;
		if (source.indexOf("<!--", pos) == pos) {
			commentEnd = source.indexOf("-->", pos);
			if (commentEnd >= 0) {
				return commentEnd + 2;
			}
		}

		for (int i = pos + 1; i < source.length(); i++) {
			if (source.charAt(i) == '"') {
				insideQuote = !insideQuote;
			} else if (source.charAt(i) == '>' && !insideQuote) {
				return i;
			}
		}
		return source.length();
	}

	/**
	 * Used for H1 to H6; the container it opens is closed by popTagState(true).
	 */
	private void openBlock(final String key, final String tag) {
		final Element block = openContainer(tag);
		block.markDirty(true);
		applyStyles(block, key, tag);
	}

	/**
	 * The stack must hold Integers. An empty stack, as at a stray closing cell tag outside any
	 * table, is left as it is.
	 */
	private static void incrementTop(final Stack stack) {
		if (!stack.empty()) {
			final int current = ((Integer) stack.pop()).intValue();
			stack.push(new Integer(current + 1));
		}
	}

	/**
	 * Undoes one applyStyles: one entry from the underline, bold, size, color and link color
	 * stacks and two from selectorStack, the key and class it pushed. With pop set it also closes
	 * the innermost container, for tags that opened one. Italic and center stacks are left alone,
	 * so their tags keep their own pops.
	 */
	private void popTagState(final boolean pop) {
		popIfNotEmpty(underlineStack);
		popIfNotEmpty(selectorStack);
		popIfNotEmpty(selectorStack);
		popIfNotEmpty(boldStack);
		popIfNotEmpty(sizeStack);
		if (pop) {
			popIfNotEmpty(containerStack);
		}
		popIfNotEmpty(colorStack);
		popIfNotEmpty(linkColors);
	}

	/**
	 * Builds one merged property table for the tag, then pushes the resulting text state and, when
	 * a block is given, sets its box properties. Later putAllEntries calls overwrite earlier ones,
	 * so priority rises in this order: rules for the key, rules for *, descendant rules from
	 * enclosing tags, #id rules, class rules, and last the inline style attribute.
	 */
	private void applyStyles(final Element block, final String key, final String tag) {
		final String[] selectors = new String[20];

		final String styleClass = getAttribute(tag, "CLASS");
		final String inlineStyle = getAttribute(tag, "STYLE");
		final String id = getAttribute(tag, "ID");
		final Hashtable merged = new Hashtable();

		if (key != null) {
			CssParser.putAllEntries(merged, cssParser.getRules(key));
		}
		CssParser.putAllEntries(merged, cssParser.getRules("*"));

		// selectorStack holds the keys and class lists of every enclosing styled tag, outermost
		// first, and each word is tried as both class and tag. Example: inside <div class="note">
		// a <p> looks up ".div p", "div p", ".note p" and "note p".
		for (int i = 0; i < selectorStack.size(); i++) {
			final String selectorValue = (String) selectorStack.elementAt(i);
			if (selectorValue != null) {
				int count = CssValues.splitSpaces(selectors, selectorValue);
				for (int j = 0; j < count; j++) {
					CssParser.putAllEntries(merged, cssParser.getRules("." + selectors[j] + " " + key));
					CssParser.putAllEntries(merged, cssParser.getRules(selectors[j] + " " + key));
				}
			}
		}

		if (id != null) {
			CssParser.putAllEntries(merged, cssParser.getRules("#" + id));
		}

		if (styleClass != null) {
			// Each class word is tried three ways: class="a b" on a p looks up "p.a", ".a p" and
			// ".a", then the same for b.
			int count = CssValues.splitSpaces(selectors, styleClass);
			for (int i = 0; i < count; i++) {
				CssParser.putAllEntries(merged, cssParser.getRules(key + "." + selectors[i]));
				CssParser.putAllEntries(merged, cssParser.getRules("." + selectors[i] + " " + key));
				CssParser.putAllEntries(merged, cssParser.getRules("." + selectors[i]));
			}
		}

		if (inlineStyle != null) {
			final Hashtable table = new Hashtable();
			cssParser.parseDeclarations(table, inlineStyle);
			CssParser.putAllEntries(merged, table);
		}

		// The pushes come after the merge, so a tag is never its own ancestor. A placeholder
		// stands in for the class when no block is styled, keeping two entries per call for
		// popTagState.
		selectorStack.push(key);
		if (block != null) {
			selectorStack.push(styleClass);
		} else {
			selectorStack.push("NOTUSED!!!");
		}

		// Values start from the inherited stack tops, so properties not set here are inherited.
		int fontColor = getFontColor();
		int linkColor = getLinkColor();
		int fontSize = getFontSize();
		boolean isBold = isBold();
		boolean isUnderline = !underlineStack.empty() ? ((Boolean) underlineStack.peek()).booleanValue() : false;

		final String color = (String) merged.get("color");
		if (color != null) {
			// color sets both the text and the link color.
			fontColor = CssValues.parseColor(color, fontColor);
			linkColor = CssValues.parseColor(color, linkColor);
		}

		fontSize = CssValues.fontSizeIndex((String) merged.get("font-size"), fontSize);
		isBold = CssValues.parseBold((String) merged.get("font-weight"), isBold);

		final String textDecoration = (String) merged.get("text-decoration");
		// Only the exact values "none" and "underline" change underlining; anything else keeps the
		// inherited state.
		if (textDecoration != null) {
			if (textDecoration.equals("none")) {
				isUnderline = false;
			}
			if (textDecoration.equals("underline")) {
				isUnderline = true;
			}
		}

		// Box properties need a block; links, styled with a null block, get only the text
		// properties above.
		if (block != null) {

			// edges: 1 top, 2 bottom, 4 left, 8 right
			CssParser.applyBorder(block, (String) merged.get("border-top"), 1);
			CssParser.applyBorder(block, (String) merged.get("border-bottom"), 2);
			CssParser.applyBorder(block, (String) merged.get("border-left"), 4);
			CssParser.applyBorder(block, (String) merged.get("border-right"), 8);

			// last argument: 1 margin, 2 padding
			CssParser.applyAlignment(block, (String) merged.get("margin-top"), 1, 1);
			CssParser.applyAlignment(block, (String) merged.get("margin-bottom"), 2, 1);
			CssParser.applyAlignment(block, (String) merged.get("margin-left"), 4, 1);
			CssParser.applyAlignment(block, (String) merged.get("margin-right"), 8, 1);

			CssParser.applyAlignment(block, (String) merged.get("padding-top"), 1, 2);
			CssParser.applyAlignment(block, (String) merged.get("padding-bottom"), 2, 2);
			CssParser.applyAlignment(block, (String) merged.get("padding-left"), 4, 2);
			CssParser.applyAlignment(block, (String) merged.get("padding-right"), 8, 2);

			final String backgroundColorStr = (String) merged.get("background-color");
			if (backgroundColorStr != null) {
				// An unparsable background color falls back to the screen's current background.
				block.setFillColor(true, CssValues.parseColor(backgroundColorStr, target.getBackground()));
			}
			final String backgroundImageUrl = (String) merged.get("background-image");
			if (backgroundImageUrl != null) {
				block.setHint(CssValues.extractUrl(backgroundImageUrl));
			}
			final String backgroundRepeat = (String) merged.get("background-repeat");
			if (backgroundRepeat != null) {
				block.setIconAlign(CssValues.parseBackgroundRepeat(backgroundRepeat));
			}
			final String backgroundPosition = (String) merged.get("background-position");
			if (backgroundPosition != null) {
				block.setIconGravity(CssValues.parseBackgroundPosition(backgroundPosition));
			}

			final String listStyle = (String) merged.get("list-style");
			// list-style sets the instance-wide bullet flag, read by every later LI until another
			// list-style changes it.
			if (listStyle != null) {
				if (listStyle.equals("none")) {
					bulletsEnabled = false;
				} else {
					bulletsEnabled = true;
				}
			}

			final String display = (String) merged.get("display");
			if (display != null && "inline".equals(display)) {
				// display: inline is carried on the inline flag and read back at </LI>.
				block.markInline(true);
			}

			final String widthStr = (String) merged.get("width");
			if (widthStr != null) {
				// A CSS width replaces one set earlier from an attribute.
				applyWidth(widthStr, block);
			}
		}

		// These five pushes match the five single pops in popTagState.
		underlineStack.push(new Boolean(isUnderline));
		boldStack.push(new Boolean(isBold));
		sizeStack.push(new Integer(fontSize));
		linkColors.push(new Integer(linkColor));

		colorStack.push(new Integer(fontColor));
	}

	/**
	 * Creates a group Element for a tag that holds children, adds it to the current container or
	 * the top-level list, then makes it the current container so later blocks go inside it. The ID
	 * attribute becomes its subtitle. The caller closes it with popTagState(true).
	 */
	private Element openContainer(final String tag) {
		final String divId = getAttribute(tag, "ID");
		final Element block = new Element();
		if (divId != null) {
			block.setSubtitle(divId);
		}
		block.configureGroup(borderWidth);
		addBlock(block);
		containerStack.push(block);
		return block;
	}

	/**
	 * The LI container is styled first, so a list-style on the item affects its own marker. When
	 * bullets are on, a nested item gets an indent box 10 wide per enclosing list level beyond the
	 * first: two lists deep gives 10, three deep 20. Unordered items get a 4 by 4 box in color 0
	 * and a 4 by 4 spacer; ordered items get their number as text. With no list open the type
	 * falls back to ordered.
	 */
	private void addListItem(final String tag) {
		final Element container = openContainer(tag);
		applyStyles(container, "li", tag);

		final int listType = listTypes.size() > 0 ? ((Integer) listTypes.peek()).intValue() : 2;

		if (bulletsEnabled && listTypes.size() > 1) {
			int padding = 0;
			for (int i = 0; i < listTypes.size() - 1; i++) {
				padding += 10;
			}
			if (padding > 0) {
				final Element paddingBlock = new Element();
				paddingBlock.configureFilledBox(indentHeight, padding, target.getBackground());
				addBlock(paddingBlock);
			}
		}

		switch (listType) {
			case 1: // unordered
				if (bulletsEnabled) {
					final Element bulletBlock = new Element();
					bulletBlock.configureFilledBox(4, 4, 0);
					addBlock(bulletBlock);
					final Element spacerBlock = new Element();
					spacerBlock.configureFilledBox(4, 4, target.getBackground());
					addBlock(spacerBlock);
				}
				break;

			case 2: // ordered
				// With no OL counter open, as for an LI outside any list, the marker is the fixed
				// "1."; otherwise the counter goes up by one first, so the third item reads "3. ".
				String numericText = "1.";
				int color = getFontColor();
				if (!olCounters.empty()) {
					int counter = ((Integer) olCounters.peek()).intValue();
					counter += 1;
					popIfNotEmpty(olCounters);
					olCounters.push(new Integer(counter));
					numericText = "" + counter + ". ";
				}
				final Element block = new Element();
				block.configureText(numericText, currentStyle, color, target.getBackground(), linkHref, linkIndex);
				addBlock(block);
				break;
		}
	}

	/**
	 * Stores the number with setWidthValue and the unit with setWidthUnit: 1 pixels, 2 percent, 0 none.
	 * Percentages of 90 or more become 100, so "95%" gives 100 and "50%" gives 50. "em" values
	 * keep their number but are typed as percent. A bare number is pixels. Null input gives -1 and
	 * 0, and a parse failure sets type 0.
	 */
	private static void applyWidth(final String source, final Element block) {
		int num = -1;
		int type = 0;
		try {
			if (source != null) {
				int per = source.indexOf("%");
				int pix = source.indexOf("px");
				// The first unit found in the order %, px, em decides the type, and the number is
				// the text before it. A space before the unit, as in "12 px", makes parseInt fail,
				// which leaves num at -1 and type 0.
				int em = source.indexOf("em");
				// type 1: pixels, 2: percent
				type = 1;

				if (per != -1) {
					num = Integer.parseInt(source.substring(0, per));
					type = 2;
					if (num >= 90 || num > 100) {
						num = 100;
					}
				} else if (pix != -1) {
					num = Integer.parseInt(source.substring(0, pix));
					type = 1;
				} else if (em != -1) {
					num = Integer.parseInt(source.substring(0, em));
					type = 2;
				} else {
					num = Integer.parseInt(source);
				}
			}
		} catch (NumberFormatException nfe) {
			type = 0;
		}

		block.setWidthValue(num);
		block.setWidthUnit(type);
	}

	/**
	 * When the table has a border, every cell is styled by a fixed inset bevel, dark top and left
	 * with light bottom and right, in place of its own class, id and style. The ID still becomes
	 * the container's subtitle, since openContainer reads the real tag.
	 */
	private void addCell(final String tag) {
		final Element cell = openContainer(tag);

		if (borderWidth > 0) {
			applyStyles(cell, "td", "<TD STYLE=\"margin: 1px 1px 1px 1px;border-top: 1px solid #474747;border-left: 1px solid #474747;border-bottom: 1px solid #D8D8D8;border-right: 1px solid #D8D8D8;padding: 1px;\"");
		} else {
			applyStyles(cell, "td", tag);
		}
	}

	/**
	 * Advances the column for the next cell, then closes this cell's container and style entries.
	 */
	private void endCell() {
		incrementTop(cellCounters);
		popTagState(true);
	}

	/**
	 * Comparison is case-sensitive; INPUT upper-cases the type first.
	 */
	private static boolean isInputType(final String text) {
		for (int i = 0; i < inputTypes.length; i++) {
			if (text.equals(inputTypes[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a line break unless nothing has been added at top level yet or the last top-level block
	 * already is one. The check looks at the top-level list only.
	 */
	private void ensureNewline() {
		// type 12 is a line break
		if (blocks.size() > 0 && ((Element) blocks.elementAt(blocks.size() - 1)).getType() != 12) {
			addLineBreak();
		}
	}

	private void addLineBreak() {
		final Element block = new Element();
		// The spacer height follows the style read at the start of the current loop pass.
		block.configureSpacer(currentStyle.getFontHeight());
		addBlock(block);
	}

	/**
	 * Blocks are dropped while suppressText is set (inside HEAD, SCRIPT, OPTION or TEXTAREA).
	 * Alignment flags are 17 normally and 33 inside CENTER. Blocks go into the innermost open
	 * container, or into the top-level list when none is open. Inside a table they also get the
	 * current row and column via setCell.
	 */
	private void addBlock(final Element block) {
		if (!suppressText) {
			final int alignment;
			if (centerStack.empty() || ((Boolean) centerStack.peek()).booleanValue() == false) {
				alignment = 17;
			} else {
				alignment = 33;
			}

			block.setAlignFlags(alignment);

			if (containerStack.empty() == true) {
				blocks.addElement(block);
				return;
			}
			// Blocks anywhere inside a table, even inside a DIV in a cell, get the innermost
			// table's current row and column.
			if (!rowCounters.empty() && !cellCounters.empty()) {
				block.setCell(((Integer) rowCounters.peek()).intValue(), ((Integer) cellCounters.peek()).intValue());
			}
			final Element container = (Element) containerStack.peek();
			container.addChild(block);
		}
	}

	private static void popIfNotEmpty(final Stack stack) {
		if (stack.empty() == false) {
			stack.pop();
		}
	}

	private int getFontColor() {
		if (colorStack.empty() == false)
			return ((Integer) colorStack.peek()).intValue();
		return 0;
	}

	private int getLinkColor() {
		if (linkColors.empty() == false)
			return ((Integer) linkColors.peek()).intValue();
		return 255;
	}

	private int getFontSize() {
		if (sizeStack.empty() == false)
			return ((Integer) sizeStack.peek()).intValue();
		return 0;
	}

	private boolean isBold() {
		if (boldStack.empty() == false)
			return ((Boolean) boldStack.peek()).booleanValue();
		return false;
	}

	/**
	 * Combines the tops of the size, bold, italic and underline stacks into one TextFont from
	 * FrameTable; bold and underline at size 0, for example, ask for frameFor(80, 0).
	 */
	private TextFont currentStyle() {
		final int size = getFontSize();
		final boolean bold = isBold();
		boolean italic = false;
		boolean underline = false;
		if (italicStack.empty() == false)
			italic = ((Boolean) italicStack.peek()).booleanValue();
		if (underlineStack.empty() == false)
			underline = ((Boolean) underlineStack.peek()).booleanValue();
		// style flags: 16 bold, 32 italic, 64 underline
		final int style = (bold ? 16 : 0) + (italic ? 32 : 0) + (underline ? 64 : 0);
		return FrameTable.frameFor(style, size);
	}

	/**
	 * Skips a leading '<', spaces and an optional '/', then takes the run of letters, digits, '-'
	 * and '!' and upper-cases it. "< /td class=x>" gives "/TD", and "<!--p{}-->" gives "!--P",
	 * which parse matches by its "!--" prefix.
	 */
	private String readTagName(final String tag) {
		boolean closeTag = false;
		int i = 0;
		char c = 0;
		if (tag.charAt(0) == '<') {
			i++;
		}
		while (tag.charAt(i) == ' ' && i < tag.length()) {
			i++;
		}
		if (tag.charAt(i) == '/') {
			closeTag = true;
			i++;
			while (tag.charAt(i) == ' ' && i < tag.length()) {
				i++;
			}
		}
		int end;
		for (end = i; (c = tag.charAt(end)) >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '!'; end++) {
			if (end >= tag.length()) {
				break;
			}
		}
		String name = tag.substring(i, end).toUpperCase();
		if (closeTag) {
			name = "/" + name;

		}

		return name;
	}

	/**
	 * Consumes a name made of letters, digits, '!', '-' and '_' from the front of attrBuffer and
	 * leaves the rest trimmed there. If the buffer starts with any other character, such as '=' or
	 * a quote, the name is empty and nothing is consumed.
	 */
	private static String readAttrName() {
		attrBuffer = attrBuffer.trim();

		int i;
		char c;
		for (i = 0; i < attrBuffer.length() && ((c = attrBuffer.charAt(i)) >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '!' || c == '-' || c == '_'); i++) {
			continue;
		}

		final String name = attrBuffer.substring(0, i);
		attrBuffer = attrBuffer.substring(i, attrBuffer.length()).trim();
		return name;
	}

	/**
	 * Returns the value of attrName in tag, matched without regard to case, or null. The whole tag
	 * is parsed into the attributes table once and reused while calls keep passing the same tag
	 * text, so parse can ask for many attributes of one tag; a different tag rebuilds the table.
	 * Values have entities decoded.
	 */
	private static String getAttribute(final String tag, final String attrName) {
		if (lastAttrSource.equals(tag) == false) {
			lastAttrSource = tag;
			attrBuffer = tag;
			attributes = new Hashtable();

			if (attrBuffer.charAt(0) == '<') {
				attrBuffer = attrBuffer.substring(1);
			}
			if (attrBuffer.charAt(attrBuffer.length() - 1) == '>') {
				attrBuffer = attrBuffer.substring(0, attrBuffer.length() - 1);
			}

			// The first name read is the tag name and is discarded.
			readAttrName();
			// Example: in <input checked type="radio"> the name checked is followed by 't', not
			// '=', so CHECKED maps to "" and the loop goes on to read type.
			while (attrBuffer != null && attrBuffer.length() > 1) {
				final String name = readAttrName();
				String value;
				attrBuffer = attrBuffer.trim();
				if (name.length() > 0 && attrBuffer.length() > 0 && attrBuffer.charAt(0) != '=') {
					// A name without '=', such as CHECKED, has an empty value; the next name follows.
					value = "";
				} else if (attrBuffer.length() > 0) {
					if (attrBuffer.charAt(0) == '=') {
						attrBuffer = attrBuffer.substring(1).trim();
					}
					// The value starts after the first double quote and ends at the index
					// findQuoteEnd returns; with no end found the rest of the buffer is taken and
					// nothing more is read.
					final int startPos = attrBuffer.indexOf('"');
					final int endPos = CssValues.findQuoteEnd(attrBuffer, Math.max(0, startPos));
					if (startPos >= 0) {
						if (endPos < 0) {
							value = attrBuffer.substring(startPos + 1, attrBuffer.length());
							attrBuffer = "";
						} else {
							value = attrBuffer.substring(startPos + 1, endPos);
							attrBuffer = attrBuffer.substring(endPos + 1, attrBuffer.length()).trim();
						}
					} else {
						value = null;
						attrBuffer = "";
					}
				} else {
					// A name at the very end of the tag, such as a trailing NOWRAP, gets an empty
					// value.
					value = "";
					attrBuffer = "";
				}

				// A value not in double quotes is left out, as if the attribute were absent.
				if (value != null) {
					value = CssValues.decodeEntities(value);
					// Names are stored upper-cased, matching the upper-cased lookup below.
					attributes.put(name.toUpperCase(), value);
				}
			}
		}

		return (String) attributes.get(attrName.toUpperCase());
	}
}
