/*
 * Wraps a Graphics and remembers the last colour given to setColor so fillRect can honour its
 * alpha: opaque colours fill directly, while others tile a cached 8x8 image of that colour, since
 * Graphics colours carry no alpha. The tile image and its colour are static, so every instance
 * shares and rebuilds them. drawNinePatch splits an image into a 3x3 grid. It draws each piece by
 * resetting to the caller's clip, narrowing it to one cell and drawing the whole image offset so
 * the wanted cell lands there.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper around {@link Graphics} that provides a few helper drawing routines.
 */
public final class GraphicsContext
{
	private Graphics graphics;
	private int color;
	private static Image patternImage;
	private static int[] patternPixels = new int[64];
	/**
	 * Starts opaque, a colour fillRect never tiles, so the first translucent colour always builds
	 * the image.
	 */
	private static int patternColor = 0xff000000;
	private int[] pixelBuffer = new int[16];

	public GraphicsContext(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public final void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Fills a rectangle, generating a repeating pattern when the current colour contains transparency.
	 */
	public final void fillRect(int x, int y, int width, int height)
	{
		// The top byte is alpha; only fully opaque colours skip the tile path.
		if ((color & 0xff000000) == 0xff000000)
		{
			graphics.fillRect(x, y, width, height);
		}
		else
		{
			if (patternColor != color)
			{
				patternColor = color;
				for (int i = 0; i < patternPixels.length; i++)
				{
					patternPixels[i] = color;
				}
				patternImage = Image.createRGBImage(patternPixels, 8, 8, true);
			}
			if (patternImage != null)
			{
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				// Intersected with the caller's clip so the last tiles are cut at the rectangle
				// edge; a width of 20 draws tiles at 0, 8 and 16, the last showing 4 px.
				graphics.clipRect(x, y, width, height);
				for (int i = 0; i < height; i += patternImage.getHeight())
				{
					for (int j = 0; j < width; j += patternImage.getWidth())
					{
						graphics.drawImage(patternImage, x + j, y + i, Graphics.TOP | Graphics.LEFT);
					}
				}
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	public final void drawImage(BitmapImage image, int x, int y)
	{
		graphics.drawImage(image.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
		// Kept because fillRect reads the alpha byte, which Graphics does not store.
		this.color = color;
	}

	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public final void clipRect(int x, int y, int width, int height)
	{
		graphics.clipRect(x, y, width, height);
	}

	public final int getClipX()
	{
		return graphics.getClipX();
	}

	public final int getClipY()
	{
		return graphics.getClipY();
	}

	public final int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public final int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	/**
	 * Draws a nine-patch frame, filling the centre with the colour of the image's middle pixel.
	 */
	public final void drawNinePatch(BitmapImage patchImage, int x, int y, int width, int height)
	{
		Image image = patchImage.getImage();
		// The image's centre pixel becomes the fill colour; only the first buffer slot is used.
		image.getRGB(pixelBuffer, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		int fillColor = pixelBuffer[0];

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// A 30x30 image gives 10x10 cells, and corners, edges and the centre are laid out from
		// these sizes.
		int tileWidth = image.getWidth() / 3;
		int tileHeight = image.getHeight() / 3;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.clipRect(x, y, tileWidth, tileHeight);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.clipRect(x + width - tileWidth, y, tileWidth, tileHeight);
		// Shifting left by three cells puts the image's right column in the top-right cell.
		graphics.drawImage(image, x + width - tileWidth * 3, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.clipRect(x, y + height - tileHeight, tileWidth, tileHeight);
		graphics.drawImage(image, x, y + height - tileHeight * 3, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.clipRect(x + width - tileWidth, y + height - tileHeight, tileWidth, tileHeight);
		graphics.drawImage(image, x + width - tileWidth * 3, y + height - tileHeight * 3, Graphics.TOP | Graphics.LEFT);

		// For the edge strips, clip to the band between the corners, then to one cell, and draw
		// shifted one cell left so the middle column repeats along the top and bottom.
		for (int i = 0; i < width; i += tileWidth)
		{
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			graphics.clipRect(x + tileWidth, y, width - (tileWidth << 1), height);
			graphics.clipRect(x + i, y, tileWidth, tileHeight);
			graphics.drawImage(image, x + i - tileWidth, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			graphics.clipRect(x + tileWidth, y, width - (tileWidth << 1), height);
			graphics.clipRect(x + i, y + height - tileHeight, tileWidth, tileHeight);
			graphics.drawImage(image, x + i - tileWidth, y + height - tileHeight * 3, Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < height; i += tileHeight)
		{
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			graphics.clipRect(x, y + tileHeight, width, height - (tileHeight << 1));
			graphics.clipRect(x, y + i, tileWidth, tileHeight);
			graphics.drawImage(image, x, y + i - tileHeight, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			graphics.clipRect(x, y + tileHeight, width, height - (tileHeight << 1));
			graphics.clipRect(x + width - tileWidth, y + i, tileWidth, tileHeight);
			graphics.drawImage(image, x + width - tileWidth * 3, y + i - tileHeight, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(fillColor);
		// Fills the centre through Graphics directly, so the colour remembered for fillRect stays
		// unchanged.
		graphics.fillRect(x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));
	}

	public final Graphics getGraphics()
	{
		return graphics;
	}
}
