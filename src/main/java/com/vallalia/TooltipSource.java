package com.vallalia;

import app.ui.BitmapImage;

/**
 * Implemented by focusable widgets; TooltipManager reads icon, text, wrap flag, bold flag and tag
 * from the focused one.
 */
public interface TooltipSource
{	
	public boolean isWrapped();
	
	public String getText();
	
	public BitmapImage getIcon();
	
	public Object getTag();

	public boolean isBold();
}
