package com.vallalia;

import app.core.TextFont;
import app.core.TextWrapper;
import app.ui.GraphicsContext;
import app.ui.Widget;

/**
 * The title of the top bar, also the progress line of the loading screen. It shows the title;
 * while connecting the title followed by animated dots; while a reply downloads a bar along its
 * bottom edge. startConnecting, setProgress and reset may run on the fetcher's thread: they only
 * set fields, and update() marks the widget dirty.
 */
public final class ProgressItem extends Widget {

	private static final int BAR_HEIGHT = 2;

	private String title;
	private TextFont font;
	private int textColor;
	private int barColor;
	private int trackColor;
	private boolean centered;

	private boolean connecting;
	private int current;
	private int max;
	/** Dots shown while connecting, 0 to 3 */
	private int dots;
	private boolean changed;

	/**
	 * @param title      the text, cut with "..." to the width
	 * @param width      the fixed width
	 * @param textColor  colour of the text
	 * @param barColor   colour of the done part of the bar
	 * @param trackColor colour of the rest of the bar
	 * @param centered   centres the text; otherwise it starts at the left edge
	 */
	public ProgressItem(String name, String title, TextFont font, int width, int textColor, int barColor, int trackColor, boolean centered) {
		super(name, 0, 0, width, font.getFontHeight() + BAR_HEIGHT + 1);
		this.title = title == null ? "" : title;
		this.font = font;
		this.textColor = textColor;
		this.barColor = barColor;
		this.trackColor = trackColor;
		this.centered = centered;
	}

	public final void startConnecting() {
		connecting = true;
		max = 0;
		changed = true;
	}

	/** Shows current of max (bytes) as the bar; a max of 0 or less hides it. */
	public final void setProgress(int current, int max) {
		this.current = current;
		this.max = max;
		connecting = false;
		changed = true;
	}

	/** Back to the plain title. */
	public final void reset() {
		connecting = false;
		max = 0;
		changed = true;
	}

	public final void update() {
		super.update();
		if (connecting) {
			int next = (int) (System.currentTimeMillis() / 400 % 4);
			if (next != dots) {
				dots = next;
				changed = true;
			}
		}
		// Cleared before marking, so a change made meanwhile on another thread is still painted.
		if (changed) {
			changed = false;
			markDirty();
		}
	}

	public final void paint(GraphicsContext g) {
		if (intersects(g)) {
			boolean dotted = connecting;
			// Room for the three dots is kept while connecting, so the text does not move.
			int room = getWidth() - (dotted ? font.textWidth("...") : 0);
			String text = title;
			if (font.textWidth(text) > room) {
				text = TextWrapper.fitWithSuffix(text, "...", room, font);
			}
			int x = getX();
			if (centered) {
				x += (getWidth() - font.textWidth(dotted ? text + "..." : text)) / 2;
			}
			if (dotted) {
				text += "...".substring(0, dots);
			}
			font.setColor(textColor);
			font.drawText(g, text, x, getY(), 0);

			int total = max;
			if (total > 0) {
				int y = getY() + getHeight() - BAR_HEIGHT;
				int done = (int) ((long) getWidth() * Math.max(0, Math.min(current, total)) / total);
				g.setColor(trackColor);
				g.fillRect(getX(), y, getWidth(), BAR_HEIGHT);
				g.setColor(barColor);
				g.fillRect(getX(), y, done, BAR_HEIGHT);
			}
		}
	}
}
