/*
 * Checked exception raised when a message cannot be written, optionally carrying detail text.
 */
package com.vallalia.message;

public final class MessageException extends Exception {
	public MessageException() {
		super();
	}
	public MessageException(String it) {
		super(it);
	}
}
