/*
 * Installs skin bitmaps by file name. applySkin finds the document's squares whose icon URL equals
 * the file name, ignoring case, and stores the image in the slot that the URL's suffix picks. Bar
 * and icon slots live here and raise changed through chooseImage. Border, text field, button,
 * checkbox, radio and broken-image slots are statics on SlideItem and Element and raise no flag.
 */
package com.vallalia;

import app.ui.BitmapImage;
import com.vallalia.browser.Element;
import com.vallalia.markup.PageDocument;
import com.vallalia.markup.SquareNode;

public final class SkinImages
{	
	public static BitmapImage topIcon;
	public static BitmapImage topBar;
	public static BitmapImage tabListBar;
	public static BitmapImage bottomBar;
	public static BitmapImage divider;
	public static BitmapImage tabListBarHover;
	public static BitmapImage tabListBarOn;
	
	public static boolean changed;

	public static void applySkin(PageDocument document, String fileName, BitmapImage image)
	{
		// Any exception, such as one from a null fileName or a square with a null icon URL,
		// silently ends the loop and keeps the slots already set.
		try {
			fileName = fileName.toLowerCase();
			SquareNode[] squares = document.getSquares();
	
			for (int i = 0; i < squares.length; i++) {
				String url = squares[i].getIconUrl().toLowerCase();
	
				// Each chain is an else-if, so the first matching suffix in it wins, and the two
				// chains are tested independently; devider.png, spelled so, fills divider.
				if (url.equals(fileName)) {
					if (url.endsWith("topicon.png")) { 
						topIcon = chooseImage(image, topIcon);
					} else if (url.endsWith("tablistbar.png")) { 
						tabListBar = chooseImage(image, tabListBar);
					} else if (url.endsWith("topbar.png")) { 
						topBar = chooseImage(image, topBar);
					} else if (url.endsWith("bottombar.png")) { 
						bottomBar = chooseImage(image, bottomBar);
					} else if (url.endsWith("devider.png")) { 
						divider = chooseImage(image, divider);
					} else if (url.endsWith("tablistbar_hover.png")) { 
						tabListBarHover = chooseImage(image, tabListBarHover);
					} else if (url.endsWith("tablistbar_on.png")) { 
						tabListBarOn = chooseImage(image, tabListBarOn);
					}

					if (url.endsWith("border.png")) {
						SlideItem.background = image;
					} else if (url.endsWith("borderselected.png")) {
						SlideItem.highlightBackground = image;
					} else if (url.endsWith("borderspeech.png")) {
						SlideItem.arrowIcon = image;
					} else if (url.endsWith("textarea.png")) {
						Element.textFieldImage = image;
					} else if (url.endsWith("textareaselected.png")) {
						Element.textFieldSelectedImage = image;
					} else if (url.endsWith("button.png")) {
						Element.inputBackground = image;
					} else if (url.endsWith("buttonselected.png")) {
						Element.inputBackgroundSelected = image;
					} else if (url.endsWith("checkboxoff.png")) {
						Element.checkboxOffImage = image;
					} else if (url.endsWith("checkboxoffselected.png")) {
						Element.checkboxOffSelectedImage = image;
					} else if (url.endsWith("checkboxon.png")) {
						Element.checkboxOnImage = image;
					} else if (url.endsWith("checkboxonselected.png")) {
						Element.checkboxOnSelectedImage = image;
					} else if (url.endsWith("radiooff.png")) {
						Element.radioButtonOffImage = image;
					} else if (url.endsWith("radioon.png")) {
						Element.radioButtonOnImage = image;
					} else if (url.endsWith("radiooffselected.png")) {
						Element.radioButtonOffSelectedImage = image;
					} else if (url.endsWith("radioonselected.png")) {
						Element.radioButtonOnSelectedImage = image;
					} else if (url.endsWith("brokenimage.png")) {
						Element.defaultIcon = image;
					}
				}
			}			
		} catch (Exception e) {}
	}
	
	// flags a change when there was no image before or the height differs
	private static BitmapImage chooseImage(BitmapImage a, BitmapImage b)
	{
		// changed is never cleared here, so it stays true once set. When several squares share the
		// file name, only the first can flag a change, because later ones compare the image with
		// itself.
		if (b == null || b.getHeight() != a.getHeight()) {
			changed = true;
		}
		
		return a;
	}
}
