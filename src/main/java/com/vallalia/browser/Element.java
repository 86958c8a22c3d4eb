/*
 * Lays out and paints one node of a page tree. A configure method sets the node's kind code and
 * stores its arguments in shared fields, and most of them then call layout. layout wraps the text
 * to maxWidth through TextWrapper and adds borders, padding and margins to width and height.
 * Callers set positions afterwards: setPositionX and setPositionY shift a whole subtree by one
 * delta, and measureChildren sizes kind 22 and 23 containers from the bounding box of their
 * children. draw paints borders, fill, icon, the kind's background or image and the visible text
 * lines, then recurses into container children.
 */
package com.vallalia.browser;

import app.core.TextFont;
import app.core.TextWrapper;
import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import java.util.Vector;

/**
 * One layout node whose kind, set by a configure method, chooses how it is sized and drawn. The
 * configure methods reuse the shared fields differently for each kind; label, for example, holds
 * a different argument per kind. The static images are shared by every element and must be
 * assigned before the kinds that use them are laid out or drawn.
 */
public final class Element {
	
	/**
	 * Read only for kind 24. In layout, 1 adds trailingImage's height and 2 wraps text below the
	 * display text. In draw, it chooses whether the field background is painted.
	 */
	public int textMode = 0;
	public int flexFactor = 0;
	/**
	 * Secondary text that layout wraps only for kind 24 with textMode 2. Other kinds ignore it.
	 */
	private String text;
	/**
	 * Set only by the kind 24, textMode 2 branch of layout. draw uses a non-null value as the
	 * signal to paint the field background.
	 */
	private String[] wrappedLines;

	private int positionX;
	private int positionY;
	private int width;
	private int height;
	/**
	 * The string layout measures and draw paints. For lists it is rebuilt from the selected item,
	 * and for masked fields it is replaced by asterisks. When it is null, no text is measured, and
	 * size comes from width and height as already set.
	 */
	private String displayText;
	/**
	 * Hint for empty edit fields. It is measured and drawn in grey whenever displayText is null or
	 * empty.
	 */
	private String emptyText;
	/**
	 * Wrapped lines from the last layout that had text. draw paints them whenever they are
	 * non-null, whatever the kind.
	 */
	private String[] lines;
	private TextFont font;

	/**
	 * Text colour. For a selected kind 10 element, it also becomes the highlight fill.
	 */
	private int color;
	private int fillColor;
	private boolean hasFill;
	private BitmapImage icon;

	private String hint;
	private int iconAlign;
	private int iconGravity;
	private int topBorderWidth;
	private int topBorderColor;
	private int bottomBorderWidth;
	private int bottomBorderColor;
	private int leftBorderWidth;
	private int leftBorderColor;
	private int rightBorderWidth;
	private int rightBorderColor;
	private int paddingTop;
	private int paddingBottom;
	private int paddingRight;
	private int paddingLeft;
	private int topMargin;
	private int bottomMargin;
	private int rightMargin;
	private int leftMargin;
	private boolean dirty;
	/**
	 * Wrapping budget for layout. It starts at defaultWidth and is changed by setAvailableWidth.
	 */
	private int maxWidth;
	private String name;
	/**
	 * Set by the configure methods: 10 text, 11 image, 12 spacer, 13 divider, 14 filled box, 16
	 * edit field, 17 submit, 18 checkbox, 19 hidden, 20 list, 21 radio, 22 table, 23 empty or
	 * group, 24 contact reader, 25 export, 26 link.
	 */
	private int kind;
	private BitmapImage contentImage;

	private int spacing;
	private int index;
	/**
	 * Highlight state that draw uses to pick the selected nine-patch or image variant. For kind 10
	 * it also picks the inverted text colours.
	 */
	private boolean selected;
	/**
	 * For checkboxes and radios this holds the checked state passed to configure, and draw picks
	 * the On images from it. The other form kinds set it to true.
	 */
	private boolean enabled;

	private int alignFlags;
	private String label;
	private String subtitle;
	private String title;
	/**
	 * The inputType of an edit field. The value 1 makes layout show one asterisk per character of
	 * label.
	 */
	private int maskMode;

	public Vector children = null;
	private String caption;
	private String detail;
	private String value;
	
	public static BitmapImage textFieldImage;
    public static BitmapImage textFieldSelectedImage;
    public static BitmapImage inputBackground;
    public static BitmapImage inputBackgroundSelected;
    public static BitmapImage checkboxOffImage;
    public static BitmapImage checkboxOnImage;
    public static BitmapImage radioButtonOffImage;
    public static BitmapImage radioButtonOnImage;
    public static BitmapImage defaultIcon;
    public static BitmapImage radioButtonOnSelectedImage;
    public static BitmapImage radioButtonOffSelectedImage;
    public static BitmapImage checkboxOffSelectedImage;
    public static BitmapImage checkboxOnSelectedImage;
    public static BitmapImage trailingImage;

	/**
	 * When kind is 20 and both arrays are set, this must index both items and itemValues.
	 * Otherwise layout throws ArrayIndexOutOfBoundsException.
	 */
	private int selectedIndex;
	private String[] items;
	private String[] itemValues;
	private int row;
	private int column;
	private int widthValue;
	private int widthUnit;
	private static int defaultWidth;
	public static boolean highDensity;
	private boolean inline;
	private String bodyText;
	private String progressText;
	private String noContactsText;
	private String readingProgressText;
	/**
	 * Only applies to kind 10. It strips leading characters at or below a space before wrapping,
	 * so the stored lines and the drawn text both lose them.
	 */
	private boolean trimLeading;

	/**
	 * Stores the secondary text and runs layout again. Only kind 24 in textMode 2 wraps this text.
	 */
	public final void setText(String txt) {
		this.text = txt;
		layout();
	}

	/**
	 * Only affects later work: the constructor copies this value into maxWidth, and the form
	 * configure methods copy it into width. Elements that already exist keep the old value.
	 */
	public static void setDefaultWidth(int width) {
		defaultWidth = width;
	}

	// Density helpers — return 0 or extra padding for high-DPI screens
	private static int densityPadding() { return highDensity ? 4 : 0; }
	private static int densityInset() { return highDensity ? 8 : 0; }

	/**
	 * kind stays 0 until a configure method runs. layout on kind 0 only measures displayText or
	 * the hint, if either is set.
	 */
	public Element() {
		this.row = 0;
		this.column = 0;
		this.widthValue = -1;
		this.widthUnit = 1;
		this.inline = false;
		this.maxWidth = defaultWidth;
		this.alignFlags = 17;
		// setChildren may later replace this Vector, including with null, which the position
		// setters and draw check for.
		this.children = new Vector();
	}

	/**
	 * hasFill alone decides whether draw paints the inner fill. configureText and
	 * configureFilledBox write fillColor without setting hasFill, and kind 14 is painted with
	 * fillColor regardless.
	 */
	public final void setFillColor(boolean hasFillArg, int fc) {
		this.hasFill = hasFillArg;
		this.fillColor = fc;
	}

	public final int getFillColor() {
		return this.fillColor;
	}

	public final void setTopBorder(int width, int color) {
		this.topBorderWidth = width;
		this.topBorderColor = color;
	}

	public final void setBottomBorder(int width, int color) {
		this.bottomBorderWidth = width;
		this.bottomBorderColor = color;
	}

	public final void setLeftBorder(int width, int color) {
		this.leftBorderWidth = width;
		this.leftBorderColor = color;
	}

	public final void setRightBorder(int width, int color) {
		this.rightBorderWidth = width;
		this.rightBorderColor = color;
	}

	public final void setPaddingTop(int padding) {
		this.paddingTop = padding;
	}

	public final void setPaddingBottom(int padding) {
		this.paddingBottom = padding;
	}

	public final void setPaddingRight(int padding) {
		this.paddingRight = padding;
	}

	public final void setPaddingLeft(int padding) {
		this.paddingLeft = padding;
	}

	public final void setTopMargin(int margin) {
		this.topMargin = margin;
	}

	public final void setBottomMargin(int margin) {
		this.bottomMargin = margin;
	}

	public final void setRightMargin(int margin) {
		this.rightMargin = margin;
	}

	public final void setLeftMargin(int margin) {
		this.leftMargin = margin;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

	public final String getHint() {
		return this.hint;
	}

	public final void setIcon(BitmapImage icon) {
		this.icon = icon;
	}

	public final void setIconAlign(int iconAlign) {
		this.iconAlign = iconAlign;
	}

	public final void setIconGravity(int iconGravity) {
		this.iconGravity = iconGravity;
	}

	/**
	 * bgColor goes into fillColor but is painted only if setFillColor turns hasFill on. Storing
	 * caption in detail makes hasContent return true.
	 */
	public final void configureText(String txt, TextFont font, int color,
			int bgColor, String caption, int index) {
		this.kind = 10;
		this.font = font;
		this.displayText = txt;
		this.color = color;
		this.fillColor = bgColor;
		this.index = index;
		this.detail = caption;
		layout();
	}

	/**
	 * layout takes the size from contentImage, or from defaultIcon until an image is set. Storing
	 * link in detail lets draw outline the image when it is selected.
	 */
	public final void configureImage(String name, String link, int color) {
		this.kind = 11;
		this.name = name;
		this.detail = link;
		this.color = color;
		layout();
	}

	/**
	 * No layout call is made, so width and height stay exactly as given, with no insets added.
	 * Note that the parameter order is height then width.
	 */
	public final void configureFilledBox(int height, int width, int color) {
		this.kind = 14;
		this.height = height;
		this.width = width;
		this.fillColor = color;
	}

	/**
	 * No layout call is made, and width is left as it is, so the caller sizes it with setWidth.
	 * draw centres the two 1-pixel lines vertically within thickness.
	 */
	public final void configureDivider(int thickness) {
		this.kind = 13;
		this.height = thickness;
		this.dirty = true;
	}

	/**
	 * Arguments map onto shared fields: name to title, id to subtitle, action to caption, method
	 * to value, formIndex to spacing, hint to emptyText and inputType to maskMode. label keeps the
	 * real text, and displayText is what is shown. With highDensity set, the margins come to 8
	 * left and right and 12 top and bottom; without it, all four are 4.
	 */
	public final void configureEditText(TextFont font, String value, String hint,
			int maxLength, String name, boolean editable, String id,
			int formIndex, String method, String action, int inputType) {
		this.kind = 16;
		// A null value becomes "", which keeps label and displayText non-null for masking and
		// measuring.
		String fieldText = value != null ? value : "";
		this.title = name;
		this.font = font;
		this.label = fieldText;
		this.displayText = fieldText;
		this.emptyText = hint;
		this.width = defaultWidth;
		this.height = this.font.getFontHeight();
		this.spacing = formIndex;
		this.subtitle = id;
		this.caption = action;
		this.value = method;
		this.enabled = true;
		this.leftMargin = 4+densityPadding();
		this.rightMargin = 4+densityPadding();
		this.topMargin = 4+densityInset();
		this.bottomMargin = 4+densityInset();
		this.maskMode = inputType;
		this.dirty = true;
		layout();
	}

	/**
	 * Uses the same field mapping as configureEditText. label and displayText both take the button
	 * text.
	 */
	public final void configureSubmit(TextFont font, String text, String name,
			String id, String action, int formIndex, String method) {
		this.kind = 17;
		this.font = font;
		this.displayText = text;
		this.label = text;
		this.width = defaultWidth;
		this.title = name;
		this.subtitle = id;
		this.spacing = formIndex;
		this.caption = action;
		this.value = method;
		this.enabled = true;
		this.leftMargin = 4+densityPadding();
		this.rightMargin = 4+densityPadding();
		this.topMargin = 4+densityInset();
		this.bottomMargin = 4+densityInset();
		layout();
	}

	/**
	 * displayText is not assigned, so layout measures whatever it already holds. hasContent
	 * returns false for kind 26 even when caption is set.
	 */
	public final void configureLink(TextFont font, String text, String caption, int index) {
		this.kind = 26;
		this.font = font;
		this.label = text;
		this.detail = caption;
		this.index = index;
		layout();
	}

	/**
	 * The four extra strings are only stored for their getters. Neither layout nor draw reads
	 * them.
	 */
	public final void configureContactReader(TextFont font, String txt, String name,
			String id, String action, int formIndex, String method, String headerText,
			String bodyText, String progressText, String noContactsText, String readingProgressText) {
		this.kind = 24;
		this.font = font;
		this.displayText = txt;
		this.label = txt;
		this.width = defaultWidth;
		this.title = name;
		this.subtitle = id;
		this.spacing = formIndex;
		this.caption = action;
		this.value = method;
		this.enabled = true;
		this.bodyText = bodyText;
		this.progressText = progressText;
		this.noContactsText = noContactsText;
		this.readingProgressText = readingProgressText;
		this.leftMargin = 4+densityPadding();
		this.rightMargin = 4+densityPadding();
		this.topMargin = 4+densityInset();
		this.bottomMargin = 4+densityInset();
		layout();
	}

	/**
	 * The shown sentence is fixed in displayText, and the value argument is kept in label for
	 * getLabel.
	 */
	public final void configureExport(TextFont font, String value, String name,
			String id, String action, int formIndex, String method) {
		this.kind = 25;
		this.font = font;
		this.displayText = "Export contacts from Tilegrid to phone book.";
		this.label = value;
		this.width = defaultWidth;
		this.title = name;
		this.subtitle = id;
		this.spacing = formIndex;
		this.caption = action;
		this.value = method;
		this.enabled = true;
		this.leftMargin = 4+densityPadding();
		this.rightMargin = 4+densityPadding();
		this.topMargin = 4+densityInset();
		this.bottomMargin = 4+densityInset();
		layout();
	}

	/**
	 * A null displayText and zero size mean the node takes no text space, and updateText refuses
	 * to change it. layout still adds whatever insets were set earlier.
	 */
	public final void configureHidden(TextFont font, String label, String title,
			String caption, int spacing, String value, String subtitle) {
		this.kind = 19;
		this.font = font;
		this.displayText = null;
		this.width = 0;
		this.height = 0;
		this.subtitle = subtitle;
		this.label = label;
		this.title = title;
		this.caption = caption;
		this.spacing = spacing;
		this.value = value;
		this.enabled = true;
		layout();
	}

	/**
	 * The selected argument becomes the checked state in enabled, not the highlight state in
	 * selected. The margins here are a fixed 4 with no density extra.
	 */
	public final void configureRadio(TextFont font, String label, String title,
			String subtitle, boolean selected, int spacing, String value, String caption) {
		this.kind = 21; // Radio (or Toggle)
		this.font = font;
		this.title = title;
		this.label = label;
		this.width = defaultWidth;
		this.enabled = selected;
		this.spacing = spacing;
		this.subtitle = subtitle;
		this.value = value;
		this.caption = caption;
		this.leftMargin = 4;
		this.rightMargin = 4;
		this.topMargin = 4;
		this.bottomMargin = 4;
		layout();
	}

	/**
	 * Unlike configureRadio, no margins are set here, so earlier values are kept. layout sizes the
	 * node from checkboxOffImage.
	 */
	public final void configureCheckbox(TextFont font, String label, String title,
			String subtitle, boolean selected, int spacing, String value, String caption) {
		this.kind = 18; // Checkbox
		this.font = font;
		this.title = title;
		this.label = label;
		this.width = defaultWidth;
		this.enabled = selected; 
		this.spacing = spacing;
		this.subtitle = subtitle;
		this.value = value;
		this.caption = caption;
		layout();
	}

	/**
	 * No layout call is made, so height stays raw and width keeps its previous value.
	 */
	public final void configureSpacer(int height) {
		this.kind = 12;
		this.height = height;
	}

	/**
	 * setSelectedIndex runs its own layout before the arrays are assigned. The index is therefore
	 * in place when the final layout builds displayText and label from them.
	 */
	public final void configureList(TextFont font, String[] items, String[] itemValues,
			int selectedIndex, String title, String subtitle, int spacing, String value, String text) {
		this.kind = 20;
		this.font = font;
		setSelectedIndex(selectedIndex);
		this.items = items;
		this.itemValues = itemValues;
		this.enabled = true;
		this.width = defaultWidth;
		this.leftMargin = 4+densityPadding();
		this.rightMargin = 4+densityPadding();
		this.topMargin = 4+densityInset();
		this.bottomMargin = 4+densityInset();
		this.title = title;
		this.spacing = spacing;
		this.subtitle = subtitle;
		this.value = value;
		this.caption = text;
		layout();
	}

	/**
	 * Only the kind is set; measureChildren gives the node its size.
	 */
	public final void configureTable(int flag) {
		this.kind = 22;
	}

	public final void setWidthUnit(int widthUnit) {
		this.widthUnit = widthUnit;
	}

	public final int getWidthUnit() {
		return this.widthUnit;
	}

	public final void configureEmpty() {
		this.kind = 23;
	}

	public final void configureGroup(int spacing) {
		this.kind = 23;
	}

	public final String getText() {
		return this.displayText;
	}

	/**
	 * Hidden fields (kind 19) ignore updates, so their displayText stays null and they stay
	 * zero-sized.
	 */
	public final void updateText(String txt) {
		if (this.kind != 19) {
			this.displayText = txt;
			layout();
		}
	}

	/**
	 * Natural single-line width, measuring the unwrapped displayText and ignoring maxWidth. For
	 * example, text 120 pixels wide with margins of 4 on each side gives 128. A non-null
	 * displayText requires font to be set.
	 */
	public final int getPreferredWidth() {
		int borderAndPadding = this.leftBorderWidth + this.rightBorderWidth
				+ this.paddingLeft + this.paddingRight
				+ this.leftMargin + this.rightMargin;
		if (this.displayText != null) {
			return this.font.textWidth(this.displayText) + borderAndPadding;
		}
		return this.width + borderAndPadding;
	}

	/**
	 * The same horizontal sum that layout adds to width. Vertical insets are not included.
	 */
	public final int getHorizontalInset() {
		return this.leftBorderWidth + this.rightBorderWidth
				+ this.paddingLeft + this.paddingRight
				+ this.leftMargin + this.rightMargin;
	}

	/**
	 * For lists, the layout call rebuilds displayText and label from the new index.
	 */
	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
		layout();
	}

	public final void layout() {
		int widthBudget;
		String textToMeasure;

		// For items {"Red","Blue"}, values {"r","b"} and index 1, this gives displayText "Blue <>"
		// and label "b".
		if (this.kind == 20 && this.items != null && this.itemValues != null) {
			this.displayText = this.items[this.selectedIndex] + " <>";
			this.label = this.itemValues[this.selectedIndex];
		}

		// label holds the real value, so calling setLabel and then layout refreshes the mask. For
		// example, "abc" becomes "***".
		if (this.kind == 16) {
			if (this.maskMode == 1 && this.label != null) {
				this.displayText = "";
				for (int i = 0; i < this.label.length(); i++) {
					this.displayText += "*";
				}
			}
			this.height = this.font.getFontHeight();
		}

		// If both images are null, width and height keep their earlier values before insets are
		// added.
		if (this.kind == 11) {
			if (this.contentImage != null) {
				this.width = this.contentImage.getWidth();
				this.height = this.contentImage.getHeight();
			} else if (defaultIcon != null) {
				this.width = defaultIcon.getWidth();
				this.height = defaultIcon.getHeight();
			}
		}

		// Borders and margins are taken out of the budget, but padding is not.
		widthBudget = this.maxWidth - this.leftBorderWidth - this.rightBorderWidth
				- this.leftMargin - this.rightMargin;

		// Measuring the hint when the text is empty gives the field the size the hint will be
		// drawn at.
		textToMeasure = this.displayText;
		if (usesFallbackText(textToMeasure)) {
			textToMeasure = this.emptyText;
		}

		if (textToMeasure != null) {
			if (this.trimLeading && this.kind == 10) {
				while (textToMeasure.length() > 0
						&& textToMeasure.charAt(0) <= ' ') {
					textToMeasure = textToMeasure.substring(1);
				}
			}

			// width becomes the widest line and height the line count times the font height. For
			// example, 3 lines in a 12-pixel font give a height of 36 before insets.
			this.lines = TextWrapper.wrapText(
					textToMeasure, widthBudget, this.font);

			this.width = 0;
			for (int i = 0; i < this.lines.length; i++) {
				this.width = Math.max(this.width,
						this.font.textWidth(this.lines[i]));
			}
			this.height = this.lines.length * this.font.getFontHeight();
		}

		if (this.kind == 16) {
			// Input fields span the full available width
			this.width = widthBudget;
		}

		// Checkbox and radio sizes come only from the off images, whatever the text measured.
		// Those static images must be assigned before layout runs for these kinds.
		if (this.kind == 18) {
			this.width = checkboxOffImage.getWidth();
			this.height = checkboxOffImage.getHeight();
		}

		if (this.kind == 21) {
			this.width = radioButtonOffImage.getWidth();
			this.height = radioButtonOffImage.getHeight();
		}

		if (this.kind == 24) {
			switch (this.textMode) {
			case 0:
				break;
			case 1:
				// trailingImage must be set before a kind 24 element in textMode 1 is laid out.
				this.height += trailingImage.getHeight();
				break;
			case 2:
				if (this.text != null) {
					int maxLineW = 0;
					int contentWidth = this.maxWidth - this.leftBorderWidth
							- this.rightBorderWidth - this.leftMargin - this.rightMargin;
					this.wrappedLines = TextWrapper
							.wrapText(this.text, contentWidth, this.font);
					for (int i = 0; i < this.wrappedLines.length; i++) {
						maxLineW = Math.max(maxLineW,
								this.font.textWidth(this.wrappedLines[i]));
					}
					// The secondary text sits under the display text: its height is added, and the
					// width becomes the wider of the two.
					this.width = Math.max(this.width, maxLineW);
					this.height += this.wrappedLines.length
							* this.font.getFontHeight();
				}
				break;
			}
		}

		// Insets are added last, so width and height are outer sizes, as contains, getInnerWidth
		// and draw expect. Only the branches above reset width and height. Otherwise the insets
		// are added to the current values.
		this.width += this.leftBorderWidth + this.rightBorderWidth
				+ this.paddingLeft + this.paddingRight
				+ this.leftMargin + this.rightMargin;
		this.height += this.topBorderWidth + this.bottomBorderWidth
				+ this.paddingTop + this.paddingBottom
				+ this.topMargin + this.bottomMargin;
	}

	/**
	 * True only when the text is null or empty and a hint exists. layout and draw both call it, so
	 * the measured text and the drawn text stay in step.
	 */
	private boolean usesFallbackText(String txtRef) {
		return (txtRef == null || txtRef.equals("")) && this.emptyText != null;
	}

	/**
	 * Children move by the same delta, so they keep their offsets. For example, if the parent
	 * moves from 10 to 30, a child at 15 moves to 35, and its own children follow recursively.
	 */
	public final void setPositionX(int x) {
		int delta = x - this.positionX;
		this.positionX = x;
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); i++) {
				Element child = (Element) this.children.elementAt(i);
				child.setPositionX(child.positionX + delta);
			}
		}
	}

	public final int getPositionX() {
		return this.positionX;
	}

	public final void setPositionY(int y) {
		int delta = y - this.positionY;
		this.positionY = y;
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); i++) {
				Element child = (Element) this.children.elementAt(i);
				child.setPositionY(child.positionY + delta);
			}
		}
	}

	public final int getPositionY() {
		return this.positionY;
	}

	public final void setWidth(int w) {
		this.width = w;
	}

	public final int getWidth() {
		return this.width;
	}

	public final void markDirty(boolean b) {
		this.dirty = true;
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	public final void setHeight(int h) {
		this.height = h;
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getType() {
		return this.kind;
	}

	public final void setContentImage(BitmapImage img) {
		this.contentImage = img;
		layout();
	}

	public final BitmapImage getContentImage() {
		return this.contentImage;
	}

	public final String getName() {
		return this.name;
	}

	/**
	 * Both edges are inclusive, so a box at x 0 with width 10 accepts x from 0 to 10, which is 11
	 * pixels.
	 */
	public final boolean contains(int px, int py) {
		if (px < this.positionX)
			return false;
		if (px > this.positionX + this.width)
			return false;
		if (py < this.positionY)
			return false;
		if (py > this.positionY + this.height)
			return false;
		return true;
	}

	public final int getLeftInset() {
		return this.paddingLeft + this.leftBorderWidth + this.leftMargin;
	}

	public final int getTopInset() {
		return this.paddingTop + this.topBorderWidth + this.topMargin;
	}

	/**
	 * For example, width 100 with padding 2+2, borders 1+1 and margins 4+4 gives 86.
	 */
	public final int getInnerWidth() {
		return this.width - (this.paddingLeft + this.paddingRight
				+ this.leftBorderWidth + this.rightBorderWidth
				+ this.rightMargin + this.leftMargin);
	}

	public final String getCaption() {
		return this.caption;
	}

	/**
	 * Returns true when detail is set, for any kind except 26. Form kinds 16, 17, 18, 20, 21, 24
	 * and 25 return true regardless of detail. Links and hidden fields without a caption return
	 * false.
	 */
	public final boolean hasContent() {
		if (this.detail == null || this.kind == 26) {
			switch (this.kind) {
			case 16:
			case 17:
			case 18:
			case 20:
			case 21:
			case 24:
			case 25:
				return true;
			}
			return false;
		}
		return true;
	}

	public final void setSelected(boolean val) {
		this.selected = val;
	}

	public final boolean isSelected() {
		return this.selected;
	}

	public final String getDetail() {
		return this.detail;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * A null label is replaced by "" and stored, so callers always get a non-null string.
	 */
	public final String getLabel() {
		if (this.label == null) {
			this.label = "";
		}
		return this.label;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getSubtitle() {
		return this.subtitle;
	}

	public final void setEnabled(boolean b) {
		this.enabled = b;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final String getValue() {
		return this.value;
	}

	public final int getSpacing() {
		return this.spacing;
	}

	public final int getMaskMode() {
		return this.maskMode;
	}

	public final void setAlignFlags(int flags) {
		this.alignFlags = flags;
	}

	public final int getAlignFlags() {
		return this.alignFlags;
	}

	public final void setCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public final int getRow() {
		return this.row;
	}

	public final int getColumn() {
		return this.column;
	}

	/**
	 * Throws NullPointerException if setChildren(null) was called earlier.
	 */
	public final void addChild(Element child) {
		this.children.addElement(child);
	}

	public final void setChildren(Vector children) {
		this.children = children;
	}

	/**
	 * Children must already be positioned. For example, children at (0,0) sized 50×20 and at
	 * (60,10) sized 30×30 give 90×40 plus insets. The large sentinels let the first child set the
	 * bounds.
	 */
	public final void measureChildren() {
		int minX;
		int minY;
		int maxX;
		int maxY;

		this.width = 0;
		this.height = 0;

		// An empty or null child list leaves only the insets as the size.
		if (this.children == null || this.children.size() == 0) {
			this.width = this.width + this.leftBorderWidth
					+ this.rightBorderWidth + this.paddingLeft
					+ this.paddingRight + this.leftMargin + this.rightMargin;
			this.height = this.height + this.topBorderWidth
					+ this.bottomBorderWidth + this.paddingTop
					+ this.paddingBottom + this.topMargin + this.bottomMargin;
			return;
		}

		minX = 10000000;
		minY = 10000000;
		maxX = -10000000;
		maxY = -10000000;

		for (int i = 0; i < this.children.size(); i++) {
			Element child = (Element) this.children.elementAt(i);

			// Nested tables and groups are measured first, so their sizes are current before they
			// count towards the bounds.
			if (child.kind == 22) {
				child.measureChildren();
			} else if (child.kind == 23) {
				child.measureChildren();
			}

			minX = Math.min(minX, child.positionX);
			minY = Math.min(minY, child.positionY);
			maxX = Math.max(maxX, child.positionX + child.width);
			maxY = Math.max(maxY, child.positionY + child.height);
		}

		this.width = maxX - minX;
		this.height = maxY - minY;

		this.width = this.width + this.leftBorderWidth + this.rightBorderWidth
				+ this.paddingLeft + this.paddingRight
				+ this.leftMargin + this.rightMargin;
		this.height = this.height + this.topBorderWidth + this.bottomBorderWidth
				+ this.paddingTop + this.paddingBottom
				+ this.topMargin + this.bottomMargin;
	}

	/**
	 * Rewraps the text against the new budget.
	 */
	public final void setAvailableWidth(int width) {
		this.maxWidth = width;
		layout();
	}

	public final String[] getItems() {
		return this.items;
	}

	public final void setTrimLeading(boolean val) {
		this.trimLeading = val;
	}

	public final int getIndex() {
		return this.index;
	}

	final void draw(GraphicsContext ctx) {
		int drawX;
		int drawY;
		int drawWidth;
		int drawHeight;
		int ix;
		int iy;
		int iw;
		int ih;
		int tmp;

		// Borders are drawn inset by the padding from the outer box. The fill and icon cover the
		// area inside the borders.
		drawX = this.positionX + this.paddingLeft;
		drawY = this.positionY + this.paddingTop;
		drawWidth = this.width - this.paddingLeft - this.paddingRight;
		drawHeight = this.height - this.paddingTop - this.paddingBottom;

		if (this.leftBorderWidth > 0) {
			// ORing with 0xFF000000 forces full alpha on the RGB colour.
			ctx.setColor(0xFF000000 | this.leftBorderColor);
			ctx.fillRect(drawX, drawY, this.leftBorderWidth, drawHeight);
		}

		if (this.rightBorderWidth > 0) {
			ctx.setColor(0xFF000000 | this.rightBorderColor);
			ctx.fillRect(drawX + drawWidth - this.rightBorderWidth, drawY,
					this.rightBorderWidth, drawHeight);
		}

		if (this.topBorderWidth > 0) {
			ctx.setColor(0xFF000000 | this.topBorderColor);
			ctx.fillRect(drawX, drawY, drawWidth, this.topBorderWidth);
		}

		if (this.bottomBorderWidth > 0) {
			ctx.setColor(0xFF000000 | this.bottomBorderColor);
			ctx.fillRect(drawX, drawY + drawHeight - this.bottomBorderWidth,
					drawWidth, this.bottomBorderWidth);
		}

		ix = drawX + this.leftBorderWidth;
		iy = drawY + this.topBorderWidth;
		iw = drawWidth - (this.leftBorderWidth + this.rightBorderWidth);
		ih = drawHeight - (this.topBorderWidth + this.bottomBorderWidth);

		if (this.hasFill) {
			ctx.setColor(0xFF000000 | this.fillColor);
			ctx.fillRect(ix, iy, iw, ih);
		}

		// The clip is saved and restored so the tiles stay inside the inner area and later drawing
		// gets the original clip back.
		if (this.icon != null) {
			int savedClipX = ctx.getClipX();
			int savedClipY = ctx.getClipY();
			int savedClipW = ctx.getClipWidth();
			int savedClipH = ctx.getClipHeight();

			int startX = ix;
			int startY = iy;

			// Bit 4 aligns right and bit 2 centres horizontally; bit 2 is tested later, so it wins
			// over 4. Bit 64 aligns to the bottom and bit 32 centres vertically, with 32 winning
			// over 64. The tiling loops ignore the offsets on the axis they repeat along.
			if ((this.iconGravity & 4) != 0) {
				startX = ix + iw - this.icon.getWidth();
			}
			if ((this.iconGravity & 2) != 0) {
				startX = ix + (iw - this.icon.getWidth()) / 2;
			}
			if ((this.iconGravity & 64) != 0) {
				startY = iy + ih - this.icon.getHeight();
			}
			if ((this.iconGravity & 32) != 0) {
				startY = iy + (ih - this.icon.getHeight()) / 2;
			}

			ctx.clipRect(ix, iy, iw, ih);

			switch (this.iconAlign) {
			case 0: // repeat both axes
				for (int tx = 0; tx < iw; tx += this.icon.getWidth()) {
					for (int ty = 0; ty < ih; ty += this.icon.getHeight()) {
						ctx.drawImage(this.icon, ix + tx, iy + ty);
					}
				}
				break;
			case 1: // repeat horizontal only
				for (int tx = 0; tx < iw; tx += this.icon.getWidth()) {
					ctx.drawImage(this.icon, ix + tx, startY);
				}
				break;
			case 2: // repeat vertical only
				for (int ty = 0; ty < ih; ty += this.icon.getHeight()) {
					ctx.drawImage(this.icon, startX, iy + ty);
				}
				break;
			case 3: // draw once at gravity-adjusted position
				ctx.drawImage(this.icon, startX, startY);
				break;
			}

			ctx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		}

		tmp = this.color;

		// The filled box covers the whole outer box, including padding and margins.
		if (this.kind == 14) {
			ctx.setColor(0xFF000000 | this.fillColor);
			ctx.fillRect(this.positionX, this.positionY, this.width, this.height);
		}

		if (this.kind == 16) {
			if (this.selected) {
				ctx.drawNinePatch(textFieldSelectedImage, ix, iy, iw, ih);
			} else {
				ctx.drawNinePatch(textFieldImage, ix, iy, iw, ih);
			}
		}

		if (this.kind == 24) {
			switch (this.textMode) {
			case 0:
				drawFieldBackground(ctx, ix, iy, iw, ih);
				break;
			case 1: {
				break;
			}
			case 2: {
				if (this.wrappedLines != null) {
					drawFieldBackground(ctx, ix, iy, iw, ih);
				}
				break;
			}
			}
		}

		if (this.kind == 17 || this.kind == 20 || this.kind == 25) {
			drawFieldBackground(ctx, ix, iy, iw, ih);
		}

		if (this.kind == 18) {
			if (this.selected) {
				ctx.drawImage(this.enabled ? checkboxOnSelectedImage
						: checkboxOffSelectedImage, this.positionX, this.positionY);
			} else {
				ctx.drawImage(this.enabled ? checkboxOnImage : checkboxOffImage,
						this.positionX, this.positionY);
			}
		}

		if (this.kind == 21) {
			if (this.selected) {
				ctx.drawImage(this.enabled ? radioButtonOnSelectedImage
						: radioButtonOffSelectedImage, this.positionX, this.positionY);
			} else {
				ctx.drawImage(this.enabled ? radioButtonOnImage : radioButtonOffImage,
						this.positionX, this.positionY);
			}
		}

		// Inverts the element: the text colour fills it, and the text is drawn black or white
		// based on the average channel value. For 0x3366CC, (51+102+204)/3 is 119, which is not
		// above 128, so the text is white.
		if (this.kind == 10 && this.selected) {
			ctx.setColor(0xFF000000 | tmp);
			ctx.fillRect(this.positionX, this.positionY, this.width, this.height);
			tmp = ((tmp & 0xFF) + (tmp >> 8 & 0xFF) + (tmp >> 16 & 0xFF)) / 3;
			tmp = tmp > 128 ? 0xFF000000 : 0xFFFFFFFF;
		}

		if (this.kind == 11) {
			if (this.contentImage != null) {
				ctx.drawImage(this.contentImage, this.positionX, this.positionY);
			} else {
				ctx.drawImage(defaultIcon, this.positionX, this.positionY);
			}

			// A selected image with a link gets a 1-pixel outline in the text colour.
			if (this.detail != null && this.selected) {
				ctx.setColor(0xFF000000 | tmp);
				ctx.drawRect(this.positionX, this.positionY,
						this.width - 1, this.height - 1);
			}
		}

		if (this.lines != null) {
			int lineH;
			int lineY;
			int startLine;
			int lx;

			this.font.setColor(0xFF000000 | tmp);
			// Hint text is always drawn in fixed grey, overriding the colour chosen above.
			if (usesFallbackText(this.displayText)) {
				this.font.setColor(0xFFC1C1C1);
			}

			lineY = this.positionY
					+ this.topBorderWidth + this.paddingTop + this.topMargin;
			startLine = 0;
			lineH = this.font.getFontHeight();

			if (lineY < ctx.getClipY()) {
				startLine += (ctx.getClipY() - lineY) / lineH;
				lineY += startLine * lineH;
			}

			for (int li = startLine; li < this.lines.length
					&& lineY <= ctx.getClipY() + ctx.getClipHeight(); lineY += lineH, li++) {
				lx = this.positionX + this.leftBorderWidth
						+ this.paddingLeft + this.leftMargin;

				// Bit 32 centres each line across width, measured from the border and padding,
				// without adding the left margin.
				if ((this.alignFlags & 32) != 0) {
					lx = this.positionX + this.leftBorderWidth + this.paddingLeft
							+ (this.width - this.font.textWidth(this.lines[li])) / 2;
				}

				this.font.drawText(ctx, this.lines[li], lx, lineY, 0);
			}
		}

		if (this.kind == 13) {
			int lineY = this.positionY + this.height / 2;
			ctx.setColor(0xFF555555);
			ctx.fillRect(this.positionX, lineY, this.width, 1);
			ctx.setColor(0xFF999999);
			ctx.fillRect(this.positionX, lineY + 1, this.width, 1);
		}

		// Children are drawn after this node's background and text, so they appear on top of it.
		if ((this.kind == 22 || this.kind == 23) && this.children != null) {
			for (int i = 0; i < this.children.size(); i++) {
				((Element) this.children.elementAt(i)).draw(ctx);
			}
		}
	}

	/**
	 * Shared by kinds 17, 20, 24 and 25. The two static nine-patch images must be assigned before
	 * these kinds are drawn.
	 */
	private void drawFieldBackground(GraphicsContext ctx, int ix, int iy,
			int iw, int ih) {
		if (this.selected) {
			ctx.drawNinePatch(inputBackgroundSelected, ix, iy, iw, ih);
		} else {
			ctx.drawNinePatch(inputBackground, ix, iy, iw, ih);
		}
	}

	public final String getBodyText() {
		return this.bodyText;
	}

	public final String getProgressText() {
		return this.progressText;
	}

	public final String getNoContactsText() {
		return this.noContactsText;
	}

	public final String getReadingProgressText() {
		return this.readingProgressText;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final void setWidthValue(int widthValue) {
		this.widthValue = widthValue;
	}

	public final int getWidthValue() {
		return this.widthValue;
	}

	public final void markInline(boolean b) {
		this.inline = true;
	}

	public final boolean isInline() {
		return this.inline;
	}
}
