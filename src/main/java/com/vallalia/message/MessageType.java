/*
 * Defines a closed set of message type tags: the private constructor means instances exist only
 * from the static block. toString returns the name, which Message writes with writeUTF as the type
 * on the wire.
 */
package com.vallalia.message;

public final class MessageType {
	private String name;
	private MessageType(String name) {
		this.name = name;
	}
	public final String toString() {
		return name;
	}
	public static final MessageType GET_URL;
	public static final MessageType CONFIGURATION;
	public static final MessageType UID_MESSAGE;

	static {
		new MessageType("AUTH");
		// Only three tags are stored in fields, so only these are reachable from outside this
		// class.
		GET_URL = new MessageType("GETURL");
		new MessageType("LOGOUT");
		CONFIGURATION = new MessageType("CONFIGURATION");
		new MessageType("GETSKIN");
		new MessageType("LOGQUIETLY");
		new MessageType("EOS");
		UID_MESSAGE = new MessageType("UIDMESSAGE");
		new MessageType("VERIFICATIONPOLL");
		new MessageType("VERIFICATIONREQ");
		new MessageType("VERIFICATIONCODE");
		new MessageType("ALTVERIFICATIONREQ");
	}
	
}
