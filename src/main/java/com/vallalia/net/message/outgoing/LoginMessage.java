/*
 * Builds the UID_MESSAGE sent for login, holding a user id and a mobile-client flag. writeBody
 * writes the id as a UTF string, then the flag as one boolean.
 */
package com.vallalia.net.message.outgoing;

import java.io.DataOutputStream;
import java.io.IOException;
import com.vallalia.message.Message;
import com.vallalia.message.MessageType;

/**
 * Message carrying the client's user id.
 * 
 */
public final class LoginMessage extends Message {

	private String uid ;
	private boolean mobileClient;
	
	/**
	 * The mobile-client flag starts false; setMobileClient changes it before the message is
	 * written.
	 */
	public LoginMessage(String uid){
		this.mobileClient = false;
		this.uid = uid;
	}
	
	public final void setMobileClient(boolean mobileClient) {
		this.mobileClient = mobileClient;
	}

	public final String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("\nisMobileClient: ");
		buff.append(mobileClient);
		buff.append("\nuid: \"").append(uid);
		buff.append("\"\nMessageType: \"").append(getType().toString());
		buff.append("\"\nMessageVersion: \"").append("\"\n}");
		return buff.toString();
	}

	public final MessageType getType() {
		return MessageType.UID_MESSAGE;
	}

	/**
	 * uid must not be null, because writeUTF throws NullPointerException on a null string.
	 */
	protected final void writeBody(DataOutputStream out) throws IOException {
		out.writeUTF(uid);
		out.writeBoolean(mobileClient);
	}
}
