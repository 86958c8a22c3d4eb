package com.vallalia;

import app.ui.BitmapImage;

/**
 * Implemented by focusable widgets; TooltipManager reads icon, text, arrow flag, tappable flag and tag
 * from the focused one.
 */
public interface TooltipSource
{	
	public boolean showsArrow();
	
	public String getText();
	
	public BitmapImage getIcon();
	
	public Object getTag();

	public boolean isTappable();
}
