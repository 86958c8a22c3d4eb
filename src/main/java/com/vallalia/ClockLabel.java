package com.vallalia;

import app.core.TextFont;
import app.ui.GraphicsContext;
import app.ui.Widget;

import java.util.Calendar;

/**
 * A label to display clock time
 */
public final class ClockLabel extends Widget {
	private TextFont font;
	/** formatted "17:30" */
	private String lastTime;
	/** text color passed to the font */
	private int colorIndex;

	/** Update check interval, in milliseconds. */
	private long refreshInterval = 10000;
	private long nextRefresh = 0;

	/**
	 * Creates a new instance.
	 * @param titleKey
	 * @param font
	 * @param colorIndex
	 */
	public ClockLabel(String titleKey, TextFont font, int colorIndex) {
		super(titleKey, 0, 0, 0, 0);

		// Width is fixed once from "00:00" plus 2 px.
		setWidth(font.textWidth("00:00") + 2);
		this.font = font;
		Calendar.getInstance();
		this.lastTime = formatTime();
		this.colorIndex = colorIndex;
		this.setHeight(font.getFontHeight());

	}

	public final void update() {
		super.update();
		// The time is checked at most every 10 s, and a repaint is requested only when the text
		// changes. The display can lag a minute change by up to 10 s.
		if (nextRefresh < System.currentTimeMillis()) {
			String nextTime = formatTime();
			if (!nextTime.equals(lastTime)) {
				lastTime = nextTime;
				markDirty();
			}
			nextRefresh = System.currentTimeMillis() + refreshInterval;
		}
	}

	/**
	 * returns the system time formatted as "H:MM"
	 */
	private static String formatTime() {
		String time;
		Calendar calendar = Calendar.getInstance();
		// Hours are not zero-padded, e.g. "9:05" and "17:30".
		String hours = calendar.get(Calendar.HOUR_OF_DAY) + "";
		String minutes = calendar.get(Calendar.MINUTE) + "";

		if (minutes.length() < 2)
			minutes = ("0" + minutes);

		time = hours + ":" + minutes;
		return time;
	}

	public final void paint(GraphicsContext g) {
		font.setColor(colorIndex);
		font.drawText(g, lastTime, getX(), getY(), 0);
	}

}
