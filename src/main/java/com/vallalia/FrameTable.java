package com.vallalia;

import app.core.FontFrame;
import app.core.TextFont;

import javax.microedition.lcdui.Font;

/**
 * The shared fonts: three plain sizes (small, medium, large), the one currently selected and
 * its bold form, plus styled fonts made on demand for the HTML view.
 */
public final class FrameTable {
	private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	/** Plain fonts, small to large. */
	public static FontFrame[] normalFrames;
	/** The current plain font. */
	public static FontFrame normalFrame;
	/** The bold form of the current font, used for titles. */
	public static FontFrame activeFrame;

	/** Index of normalFrame in normalFrames. */
	private static int selected = 1;
	/** Fonts by style (bold, italic, underline bits) times 3 sizes, made on first use. */
	private static FontFrame[] styled = new FontFrame[8 * 3];

	static {
		init();
	}

	/**
	 * Creates the plain fonts once and selects medium. Later calls keep the current selection.
	 */
	public static void init() {
		if (normalFrames == null) {
			normalFrames = new FontFrame[SIZES.length];
			for (int i = 0; i < SIZES.length; i++) {
				normalFrames[i] = font(0, i);
			}
			selectFrame(selected);
		}
	}

	/**
	 * Makes normalFrames[index] the current font.
	 */
	public static void selectFrame(int index) {
		selected = Math.max(0, Math.min(index, normalFrames.length - 1));
		normalFrame = normalFrames[selected];
		activeFrame = font(16, selected);
	}

	/**
	 * Returns the font for the style flags (16 bold, 32 italic, 64 underline) and a CSS size
	 * index 0..6 (xx-small..xx-large; 0 is also the default). Sizes are relative to the current
	 * font: 1 and 2 one step smaller, 4 to 6 one step larger, 0 and 3 the same.
	 */
	public static TextFont frameFor(int style, int size) {
		int index = selected;
		if (size == 1 || size == 2) {
			index--;
		} else if (size > 3) {
			index++;
		}
		return font(style, Math.max(0, Math.min(index, SIZES.length - 1)));
	}

	private static FontFrame font(int style, int sizeIndex) {
		int bits = (style >> 4) & 7;
		int slot = bits * SIZES.length + sizeIndex;
		if (styled[slot] == null) {
			int fontStyle = Font.STYLE_PLAIN;
			if ((bits & 1) != 0) {
				fontStyle |= Font.STYLE_BOLD;
			}
			if ((bits & 2) != 0) {
				fontStyle |= Font.STYLE_ITALIC;
			}
			if ((bits & 4) != 0) {
				fontStyle |= Font.STYLE_UNDERLINED;
			}
			styled[slot] = new FontFrame(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, SIZES[sizeIndex]));
		}
		return styled[slot];
	}
}
