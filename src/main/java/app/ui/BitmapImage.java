/*
 * Holds an LCDUI image that scale can replace with a resized copy, built by nearest-neighbour
 * sampling of the pixels read through getRGB.
 */
package app.ui;

import javax.microedition.lcdui.Image;

/**
 * Thin wrapper around {@link Image} offering scaling helpers.
 */
public final class BitmapImage
{
	private Image image;

	public BitmapImage()
	{
	}

	public BitmapImage(Image image)
	{
		this.image = image;
	}

	public final int getWidth()
	{
		return image.getWidth();
	}

	public final int getHeight()
	{
		return image.getHeight();
	}

	public final Image getImage()
	{
		return image;
	}

	/**
	 * Scales the image to the requested dimensions using nearest-neighbour sampling.
	 */
	public final void scale(int width, int height)
	{
		try
		{
			int currentWidth = image.getWidth();
			int currentHeight = image.getHeight();
			int[] source = new int[currentWidth * currentHeight];
			image.getRGB(source, 0, currentWidth, 0, 0, currentWidth, currentHeight);
			int[] scaled = new int[width * height];
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// Each target pixel maps back to a source pixel by integer division; scaling
					// 100 px wide to 50, target x 10 reads source x 10*100/50 = 20.
					scaled[x + y * width] = source[x * currentWidth / width + y * currentHeight / height * currentWidth];
				}
			}
			image = Image.createRGBImage(scaled, width, height, true);
		}
		catch (Throwable t)
		{
			// Any failure leaves the previous image held.
			System.out.println("Error scaling image...");
		}
	}
}
