package app.ui;

import javax.microedition.lcdui.Image;

/**
 * Creates {@link BitmapImage} instances from raw pixel data.
 */
public final class ImageFactory
{
	/**
	 * Creates a RGB image from the supplied pixel data and dimensions.
	 */
	public static BitmapImage createImage(int[] pixelData, int width, int height)
	{
		// The pixel data is read with alpha, so the top byte of each value sets that pixel's
		// transparency.
		Image img = Image.createRGBImage(pixelData, width, height, true);
		if (img != null)
		{
			return new BitmapImage(img);
		}
		return null;
	}
}
