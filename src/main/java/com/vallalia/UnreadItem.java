package com.vallalia;

import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.Widget;

import java.util.Hashtable;

/**
 * An application icon on the apps bar: the normal icon, or the selected one while focused, with
 * an unread mark taken from the server's notices. applyNotification reads these keys of a NOTICE
 * "APP" (string values; APPID, the item's index, is read by the screen):
 * <pre>
 * COUNT  number of unread items: above 0 a badge shows the number, "0" removes it
 * TEXT   a line shown in the tooltip under the title, "" removes it; without a count it shows a dot
 * </pre>
 * A key that is absent leaves its value as it was. The mark shows only while the item is marked
 * updated.
 */
public final class UnreadItem extends Widget implements TooltipSource {

	private BitmapImage normalIcon;
	private BitmapImage selectedIcon;
	private String title = "";
	/** The application's link */
	private String description;
	private Object tag;
	private boolean updated;
	private int count;
	private String notice;

	public UnreadItem(String name, BitmapImage normal, BitmapImage selected) {
		super(name, 0, 0, 0, 0);
		normalIcon = normal;
		selectedIcon = selected;
		resize();
	}

	/** Fits the bounds to the larger icon. */
	private void resize() {
		int w = 0;
		int h = 0;
		if (normalIcon != null) {
			w = normalIcon.getWidth();
			h = normalIcon.getHeight();
		}
		if (selectedIcon != null) {
			w = Math.max(w, selectedIcon.getWidth());
			h = Math.max(h, selectedIcon.getHeight());
		}
		markDirty();
		setWidth(w);
		setHeight(h);
	}

	/** A null image keeps the current one. */
	public final void setNormalIcon(BitmapImage image) {
		if (image != null) {
			normalIcon = image;
			resize();
		}
	}

	/** A null image keeps the current one. */
	public final void setSelectedIcon(BitmapImage image) {
		if (image != null) {
			selectedIcon = image;
			resize();
		}
	}

	public final void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setTag(Object tag) {
		this.tag = tag;
	}

	/** Shows or hides the unread mark. */
	public final void markUpdated(boolean updated) {
		this.updated = updated;
		markDirty();
	}

	/** Takes COUNT and TEXT from a notice; see the class comment. */
	public final void applyNotification(Hashtable params) {
		String value = (String) params.get("COUNT");
		if (value != null) {
			try {
				count = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				count = 0;
			}
		}
		value = (String) params.get("TEXT");
		if (value != null) {
			notice = value.length() > 0 ? value : null;
		}
		markDirty();
	}

	public final void paint(GraphicsContext g) {
		if (intersects(g)) {
			boolean focused = isActive() || isPressed();
			BitmapImage img = focused && selectedIcon != null ? selectedIcon : normalIcon;
			if (img != null) {
				g.drawImage(img, getX() + (getWidth() - img.getWidth()) / 2, getY() + (getHeight() - img.getHeight()) / 2);
			}
			// Without a distinct selected icon the focus shows as an orange frame.
			if (focused && selectedIcon == normalIcon) {
				g.setColor(0xFFFF7F00);
				g.drawRect(getX(), getY(), getWidth() - 1, getHeight() - 1);
			}
			if (updated && (count > 0 || notice != null)) {
				IconItem.paintBadge(g, count > 0 ? IconItem.badgeText(count) : "", getX() + getWidth(), getY());
			}
		}
	}

	public final boolean showsArrow() {
		return true;
	}

	/** The title, and the notice text on a second line. */
	public final String getText() {
		return notice != null ? title + "\n" + notice : title;
	}

	public final BitmapImage getIcon() {
		return normalIcon;
	}

	public final Object getTag() {
		return tag;
	}

	public final boolean isTappable() {
		return tag != null;
	}
}
