package app.ui;

/**
 * Draws a bitmap with optional focus state and padding around the widget bounds.
 */
public final class ImageItem extends Widget
{
	private BitmapImage image;
	private BitmapImage focusImage;
	private int paddingX;
	private int paddingY;

	/**
	 * The icon's size sets the initial bounds. x is the horizontal padding on each side, and
	 * vertical padding is always zero.
	 */
	public ImageItem(String name, BitmapImage icon, BitmapImage focusedIcon, int x, int y)
	{
		super(name, 0, 0, icon.getWidth() + x * 2, icon.getHeight());
		focusImage = focusedIcon;
		paddingX = x;
		paddingY = 0;
		setImage(icon);
	}

	/**
	 * Updates the displayed bitmap and recalculates bounds.
	 */
	public final void setImage(BitmapImage newImage)
	{
		image = newImage;
		// The bounds always equal the image plus twice the padding. A 16x16 image with paddingX 4
		// gives 24x16.
		setWidth(image.getWidth() + 2 * paddingX);
		setHeight(image.getHeight() + 2 * paddingY);
	}

	public final void paint(GraphicsContext g)
	{
		if (intersects(g))
		{
			BitmapImage img = image;
			// The focus image replaces the normal one only while the widget is active.
			if (isActive() && focusImage != null)
			{
				img = focusImage;
			}
			if (img != null)
			{
				g.drawImage(img, getX() + paddingX, getY() + paddingY);
			}
		}
	}
}
