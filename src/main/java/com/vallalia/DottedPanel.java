/*
 * Lays out children like a LayoutPanel, then darkens its top and bottom edges with two translucent
 * 32 by 8 gradient tiles that are built once and shared by every instance.
 */
package com.vallalia;

import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.ImageFactory;
import app.ui.LayoutPanel;

public final class DottedPanel extends LayoutPanel
{
	private static BitmapImage fadeOutTile;

	private static BitmapImage fadeInTile;

	public DottedPanel(String name, int left, int top, int width, int height, int layoutType, int mainAlign, int crossAlign, int flags)
	{
		super(name, 0, 0, width, height, 2, 1, crossAlign, 0);
		
		if (fadeInTile == null) {
			int tileWidth = 32, tileHeight = 8;
			int[] opaque = new int[tileWidth * tileHeight];
			int[] transparent = new int[tileWidth * tileHeight];

			for (int y = 0; y < tileHeight; y++) {
				for (int x = 0; x < tileWidth; x++) {
					// alpha
					opaque[x + (y << 5)] = (128 * (tileHeight - 1 - y) / tileHeight) << 24;
					transparent[x + (y << 5)] = (128 * y / tileHeight) << 24;
				}
			}

			fadeInTile = ImageFactory.createImage(opaque, tileWidth, tileHeight);
			fadeOutTile = ImageFactory.createImage(transparent, tileWidth, tileHeight);
		}
	}

	public final void paint(GraphicsContext g)
	{
		super.paint(g);
		
		int lcur = 0;
		// Tiles repeat every 32 px, so the last one may reach past the right edge.
		while(lcur < getWidth()) {
			g.drawImage(fadeInTile, getX() + lcur, getY());
			g.drawImage(fadeOutTile, getX() + lcur, getY() + (getHeight() - fadeOutTile.getHeight()));
			lcur += fadeInTile.getWidth();
		}
	}
}
