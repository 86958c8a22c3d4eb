/*
 * Shows one shared tooltip panel for the focused widget of a layout. setPadding creates that
 * panel, so it must run before showFor builds a tooltip. showFor rebuilds the panel only when the
 * focused TooltipSource or its position changes, which it tracks in tooltipOwner, ownerX and
 * ownerY, and then sizes, places and slides the panel. pinText overrides the focused widget with a
 * message for five seconds.
 */
package com.vallalia;

import app.ui.BitmapImage;
import app.ui.ImageItem;
import app.ui.LayoutPanel;
import app.ui.TextItem;
import app.ui.Widget;

public final class TooltipManager
{
	private static int tooltipPadding = 4;
	private static SlideItem tooltipPanel;

	private static Widget tooltipOwner;
	private static int ownerX, ownerY;

	private static boolean enabled = true;
	private static IconItem pinnedTip;
	private static long pinnedUntil;
	
	public static void setPadding(int padding)
	{
		if (tooltipPanel == null) {
			tooltipPanel = new SlideItem("tooltip", 0, 0, 0, 0, 1);
		}
		
		tooltipPadding = padding;
	}
	
	public static void clearOwner()
	{
		tooltipOwner = null;
	}
	
	public static SlideItem getPanel()
	{
		return tooltipPanel;
	}
	
	public static void setEnabled(boolean enabled)
	{
		TooltipManager.enabled = enabled;
	}
	
	/**
	 * With an icon, the icon and an 8 px spacer come before the text, and the text gets the rest
	 * of width. Example: an icon 16 wide and width 200 give the text 176, so the total width is 16
	 * + 8 + the text's width.
	 */
	public static LayoutPanel buildTooltip(BitmapImage icon, String buttonText, int width, int color, int iconSize)
	{
		Widget smiley = null;
		Widget padding = null;

		int leadingWidth = 0;
		int leadingHeight = 0;
		
		if (icon != null)
		{
			smiley = new ImageItem("TooltipIcon", icon, icon, 0, 0);
			leadingWidth += smiley.getWidth();
			leadingHeight = Math.max(leadingHeight, smiley.getHeight());
			smiley.setSelected(false);
			
			padding = new Widget("padding", 0, 0, 8, 8);
			leadingWidth += padding.getWidth();
			padding.setSelected(false);
			
			width -= smiley.getWidth() + padding.getWidth();
		}
		
		Widget text = new TextItem("Tooltip", buttonText, FrameTable.normalFrame, width, tooltipPadding, color, color);

		int totalWidth = leadingWidth + text.getWidth();
		int totalHeight = Math.max(leadingHeight, text.getHeight());

		text.setSelected(false);
		
		boolean wrap = false;
		if (smiley != null && smiley.getHeight() < text.getHeight()) {
			wrap = true;
		}
		
		LayoutPanel root = new LayoutPanel("", 0, 0, 0, 0, 1, 0, wrap ? 1 : 0, 0);

		if (smiley != null) {
			root.addChild(smiley);
			root.addChild(padding);
		}
		
		root.addChild(text);
		
		root.setWidth(totalWidth);
		root.setHeight(totalHeight);
		
		return root;
	}

	/**
	 * A null message clears both the tip and the owner; any other message restarts the 5000 ms
	 * window.
	 */
	public static void pinText(String message)
	{
		if (message == null) {
			pinnedTip = null;
			tooltipOwner = null;
		} else {
			pinnedTip = new IconItem("popupSquare", 1, 1);
			pinnedTip.setDescription(message);
			pinnedTip.setLoaded(true);
			pinnedUntil = System.currentTimeMillis() + 5000;
		}
	}
	
	public static void unpin()
	{
		pinnedTip = null;
	}
	
	public static void showFor(BrowserScreen listener, LayoutPanel layoutWidget, int width, boolean forceTop)
	{
		// Captured first, so that a panel with no owner snaps to its target instead of sliding
		// from an old spot.
		boolean ownerChanged = tooltipOwner == null;
		boolean pinnedTipVisible = false;
		
		Widget selection = layoutWidget.findFirstActive();
		Widget barSelection = layoutWidget.findActive();
		
		// A live pinned tip replaces the focused widget, and an expired one is dropped.
		if (pinnedTip != null) {
			if (System.currentTimeMillis() > pinnedUntil) {
				pinnedTip = null;
			} else {
				selection = pinnedTip;
				pinnedTipVisible = true;
			}
		}
		
		if (selection == null || !(selection instanceof TooltipSource) || !enabled) {
			layoutWidget.removeChild(tooltipPanel);
			tooltipOwner = null;
			return;
		}
		
		// Rebuilds only when the owner or its x or y differ; otherwise the panel stays as it is.
		if (!(selection == tooltipOwner && ownerX == selection.getX() && ownerY == selection.getY())) {
			tooltipOwner = selection;
			ownerX = selection.getX();
			ownerY = selection.getY();
			
			TooltipSource tmp = (TooltipSource)selection;
			BitmapImage icon = tmp.getIcon();
			String text = tmp.getText();
			boolean showArrow = tmp.showsArrow();
			boolean execute = tmp.isTappable();
			Object cmd = tmp.getTag();
			
			if (icon == null && text.length() <= 0) {
				layoutWidget.removeChild(tooltipPanel);
				tooltipOwner = null;
				Widget.dirtyEnabled = true;
				
				return;
			}

			while (tooltipPanel.getChildCount() > 0) {
				tooltipPanel.removeChild(tooltipPanel.getChild(0));
			}
			
			tooltipPanel.setShowArrow(showArrow);
			tooltipPanel.arrowX = barSelection.getX() + barSelection.getWidth() / 2;
			tooltipPanel.setContent(icon, text);
			tooltipPanel.setEnabled(execute);
			
			if (pinnedTipVisible) {
				tooltipPanel.setShowArrow(true);
				tooltipPanel.arrowX = layoutWidget.getX() + layoutWidget.getWidth() / 2;
			}
			
			Widget.dirtyEnabled = false;
			Widget item = buildTooltip(icon, text, width, 0xFF000000, 0);
			Widget.dirtyEnabled = true;
			// Example: content 120 wide gives a 136 px panel, which is pulled left if its x would
			// push it past the layout's right edge.
			int nw = item.getWidth() + 16;
			
			if (tooltipPanel.getX() >= layoutWidget.getWidth() - nw) {
				tooltipPanel.setX(layoutWidget.getWidth() - nw);
			}
			
			tooltipPanel.setWidth(nw);
			
			// Height adds 16 plus one arrow row above and one below, so content 40 high with no
			// arrow icon gives 16 + 40 + 14 = 70.
			int row = 7;
			if (SlideItem.arrowIcon != null) {
				row = SlideItem.arrowIcon.getHeight();
			}
			
			Widget.dirtyEnabled = false;
			tooltipPanel.setHeight(16 + item.getHeight() + 2 * row);
			tooltipPanel.addChild(item);
			Widget.dirtyEnabled = true;

			tooltipPanel.setCommand(listener, -1, 5, cmd);
			
			int lx = 0;
			int rx = layoutWidget.getWidth();
			int ty = 0;
			int by = layoutWidget.getHeight();
			
			// Bounds default to the whole layout, or to the rectangle of the named transition
			// window when it is present.
			Widget mask;
			if ((mask = layoutWidget.findByName("gridcontenttransitionwindow")) != null) {
				lx = mask.getX();
				rx = mask.getX() + mask.getWidth();
				ty = mask.getY();
				by = mask.getY() + mask.getHeight();
			}
			
			int lx2 = 0;
			int ry2 = 0;
			
			if (pinnedTipVisible) {
				// Pinned tips are centred horizontally and aim 15 px above the bottom. They start
				// just below the bottom edge, so they slide up unless a new owner snaps them into
				// place.
				lx2 = (layoutWidget.getWidth() - tooltipPanel.getWidth()) / 2;
				ry2 = layoutWidget.getHeight() - tooltipPanel.getHeight() - 15;
				
				tooltipPanel.setX(lx2);
				tooltipPanel.setY(layoutWidget.getHeight());				
			} else {
				lx2 = selection.getX() + selection.getWidth() / 2 - tooltipPanel.getWidth() / 2;
				
				// ontop true puts the panel 15 px below the selection. Example: with bounds 0 to
				// 300 and a selection centred at 100, there are 200 px below against 100 above, so
				// it goes below. With forceTop, a 70 px panel over a selection at y 100 goes
				// above, at y 15.
				boolean ontop = false;
				if (forceTop) {
					ontop = ty + tooltipPanel.getHeight() >= selection.getY();
				} else {
					int y = selection.getY() + selection.getHeight() / 2;
					ontop = by - y > y - ty;
				}
						
				if (ontop) {
					ry2 = selection.getY() + selection.getHeight() + 15;
				} else {
					ry2 = selection.getY() - tooltipPanel.getHeight() - 15;
				}
			}
			
			// min is applied last, so a panel wider or taller than the bounds keeps its right or
			// bottom edge inside them.
			lx2 = Math.max(lx, lx2);
			lx2 = Math.min(rx - tooltipPanel.getWidth(), lx2);
			
			ry2 = Math.max(ty, ry2);
			ry2 = Math.min(by - tooltipPanel.getHeight(), ry2);
			
			if (ownerChanged) {
				tooltipPanel.setX(lx2);
				tooltipPanel.setY(ry2);
			}
			
			tooltipPanel.slideTo(lx2, ry2);
			tooltipPanel.setSelected(false);
			
			// setPadding names the panel tooltip, so this check adds it to the layout only once.
			if (layoutWidget.findByName("tooltip") == null) {
				layoutWidget.addChild(tooltipPanel);
			}
			
			Widget.dirtyEnabled = true;
		}
	}
}
