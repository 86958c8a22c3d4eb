/*
 * Serializes a message for the wire: subclasses supply the type tag and write the body, and the
 * base class frames both. The body is length-prefixed, so a reader can skip or bound it without
 * knowing its type.
 */
package com.vallalia.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Message {
	private long messageId = -1;
	// Writes id, type name, body length and the body bytes.
	public final void write(DataOutputStream out) throws MessageException {
		try {
			out.writeLong(messageId);
			out.writeUTF(getType().toString());
			// The body is buffered in memory first because its byte count must be written before
			// any body byte.
			ByteArrayOutputStream bufferBytes = new ByteArrayOutputStream();			
			writeBody(new DataOutputStream(bufferBytes));
			byte[] bufferBytesArray = bufferBytes.toByteArray();
			out.writeLong(bufferBytesArray.length);
			out.write(bufferBytesArray);
		} catch (IOException e) {
			throw new MessageException(e.getMessage());
		}
	}
	public abstract MessageType getType();
	protected abstract void writeBody(DataOutputStream out) throws IOException;
}
