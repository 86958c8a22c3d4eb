/*
 * Collects named string parameters and a type string, then sends them as a GET_URL message.
 * writeBody writes the type string, the number of pairs, and then each name followed by its value.
 */
package com.vallalia.net.message.outgoing;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import com.vallalia.message.Message;
import com.vallalia.message.MessageType;

/**
* Message carrying a type string and a set of string parameters.
*
*/
public final class ExtraParamsMessage extends Message {

	private Hashtable extras = new Hashtable();
	
	private String messageType;

	/**
	 * Pairs with a null name or value are dropped without notice; a repeated name replaces the
	 * earlier value.
	 */
	public final void putParam(String paramName, String paramValue) {
		if (null != paramName && null != paramValue) {
			extras.put(paramName, paramValue);
		}
	}

	public final void setMessageType(String type) {
		messageType = type;
	}

	public final MessageType getType() {
		return MessageType.GET_URL;
	}

	protected final void writeBody(DataOutputStream output) throws IOException {
		
		// Names and values alternate in paramArray, so two slots per pair. Hashtable enumeration
		// has no fixed order, so the pairs may be sent in any order.
		String[] paramArray = new String[extras.size() << 1];
		Enumeration keys = extras.keys();
		int j = 0;
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = extras.get(key);

			paramArray[j] = key.toString();
			paramArray[j + 1] = value.toString();
			j += 2;
		}
		final String[] extraParams = paramArray;
	
		final int length = extraParams.length;
		
		output.writeUTF(messageType);
		// Half the array length is the pair count; the receiver reads that many name/value pairs.
		output.writeInt(length / 2);
		
		for (int i = 0; i < length; ++i) {
			output.writeUTF(extraParams[i]);
		}
	}
}
