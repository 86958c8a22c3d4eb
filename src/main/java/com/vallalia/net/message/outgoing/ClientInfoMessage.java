/*
 * Holds a client's platform, display size, three font sizes, key-table flag and locale, filled in
 * through setters and written as a CONFIGURATION message. writeBody sends the fields in a fixed
 * order that the receiving side must read in the same order. The constructor marks every field
 * unset with -1 or null.
 */
package com.vallalia.net.message.outgoing;

import java.io.DataOutputStream;
import java.io.IOException;
import com.vallalia.message.Message;
import com.vallalia.message.MessageType;

public final class ClientInfoMessage extends Message {

	private String platform;
	private int displayHeight;
	private int displayWidth;
	private int fontSmall;
	private int fontMedium;
	private int fontLarge;
	/**
	 * A Boolean so that null can mean not set; setKeytableRequested is the only way to give it a
	 * value.
	 */
	private Boolean keytableRequested;
	private String locale;

	public ClientInfoMessage() {
		platform = null;
		displayHeight = -1;
		displayWidth = -1;
		fontSmall = -1;
		fontMedium = -1;
		fontLarge = -1;
		keytableRequested = null;
		locale = null;
	}

	public final MessageType getType() {
		return MessageType.CONFIGURATION;
	}

	/**
	 * Formats every field on its own line, the display shown as height x width, for logging.
	 */
	public final String toString() {
		StringBuffer buff = new StringBuffer(256);
		buff.append("Class: ").append(getClass().getName());
		buff.append("\nMsgType: ").append(getType());
		buff.append("\nPlatform: ").append(platform);
		buff.append("\ndisplay (height X width) ");
		buff.append(displayHeight);
		buff.append('x');
		buff.append(displayWidth);
		buff.append("\nfonts [S,M,L]: [");
		buff.append(fontSmall);
		buff.append(',');
		buff.append(fontMedium);
		buff.append(',');
		buff.append(fontLarge);
		buff.append(']');
		buff.append("\nkeytable requested: ");
		buff.append(keytableRequested);
		buff.append("\nlocale: ");
		buff.append(locale);
		return buff.toString();
	}

	/**
	 * Sends height before width. platform, locale and keytableRequested must all be set first:
	 * writeUTF throws NullPointerException on a null string, and unboxing a null Boolean throws it
	 * too.
	 */
	protected final void writeBody(DataOutputStream output) throws IOException {
		output.writeUTF(platform);
		output.writeInt(displayHeight);
		output.writeInt(displayWidth);
		output.writeInt(fontSmall);
		output.writeInt(fontMedium);
		output.writeInt(fontLarge);
		output.writeBoolean(keytableRequested);
		output.writeUTF(locale);
	}

	public final void setFontLarge(int fontLarge) {
		this.fontLarge = fontLarge;
	}

	public final void setFontMedium(int fontMedium) {
		this.fontMedium = fontMedium;
	}

	public final void setFontSmall(int fontSmall) {
		this.fontSmall = fontSmall;
	}

	public final void setLocale(String locale) {
		this.locale = locale;
	}

	public final void setPlatform(String platform) {
		this.platform = platform;
	}

	public final void setKeytableRequested(boolean keytableRequested) {
		this.keytableRequested = new Boolean(keytableRequested);
	}

	public final void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public final void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

}
