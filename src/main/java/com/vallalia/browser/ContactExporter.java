package com.vallalia.browser;

import app.core.DebugConsole;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Moves contacts between the page and the phone book (JSR-75 PIM) for the GET_CONTACT_LIST
 * (kind 24) and SET_CONTACT_LIST (kind 25) inputs. Contacts travel as one string: entries
 * separated by ';', each entry a name and a phone number separated by ',', for example
 * "Anna Kovacs,+3612345;Bela,06301234567". In a name or number the characters % ; , " ' & < >
 * are written as '%' and two upper-case hex digits ("O%27Brien%2C Jr"), so the string can stand
 * in a form field and, as it is, in a quoted HTML value attribute. A contact with several numbers
 * gives one entry per number; one with no number gives "name,". When decoding, empty entries are
 * skipped, both parts are trimmed and a '%' not followed by two hex digits is kept as it is.
 */
public final class ContactExporter {

	private static final String ESCAPED = "%;,\"'&<>";
	private static final String HEX = "0123456789ABCDEF";

	/** The read contacts, kept until the request carrying them completes. */
	private String contacts;

	public ContactExporter() {
	}

	/**
	 * Adds each contact of value to the phone book, unless one with the same name and number is
	 * already there.
	 */
	public synchronized void exportContacts(String value) {
		ContactList list = null;
		try {
			list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
			Hashtable present = new Hashtable();
			Enumeration items = list.items();
			while (items.hasMoreElements()) {
				addEntries((Contact) items.nextElement(), null, present);
			}
			int pos = 0;
			while (value != null && pos < value.length()) {
				int end = value.indexOf(';', pos);
				if (end < 0) {
					end = value.length();
				}
				String entry = value.substring(pos, end);
				pos = end + 1;
				int comma = entry.indexOf(',');
				String name = decode(comma < 0 ? entry : entry.substring(0, comma)).trim();
				String number = comma < 0 ? "" : decode(entry.substring(comma + 1)).trim();
				String key = encode(name) + "," + encode(number);
				if (key.length() == 1 || present.containsKey(key)) {
					continue;
				}
				Contact contact = list.createContact();
				if (name.length() > 0) {
					contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name);
				}
				if (number.length() > 0) {
					contact.addString(Contact.TEL, Contact.ATTR_NONE, number);
				}
				contact.commit();
				present.put(key, key);
			}
		} catch (Exception e) { // PIMException, SecurityException, unsupported field
			DebugConsole.log("Contacts not exported: " + e);
		} finally {
			close(list);
		}
	}

	/**
	 * Returns the phone book's contacts in the format above, "" when there are none or they
	 * cannot be read. The string is kept until onComplete.
	 */
	public synchronized String readContacts() {
		if (contacts == null) {
			ContactList list = null;
			StringBuffer sb = new StringBuffer();
			try {
				list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
				Enumeration items = list.items();
				while (items.hasMoreElements()) {
					addEntries((Contact) items.nextElement(), sb, null);
				}
			} catch (Exception e) { // PIMException, SecurityException
				DebugConsole.log("Contacts not read: " + e);
			} finally {
				close(list);
			}
			contacts = sb.toString();
		}
		return contacts;
	}

	/**
	 * The request that carried the read contacts completed: the next read sees the phone book anew.
	 */
	public synchronized void onComplete() {
		contacts = null;
	}

	/**
	 * Appends the contact's entries to sb (with the ';' between entries) or puts them as keys in
	 * keys.
	 */
	private static void addEntries(Contact contact, StringBuffer sb, Hashtable keys) {
		String name = contact.countValues(Contact.FORMATTED_NAME) > 0
				? encode(contact.getString(Contact.FORMATTED_NAME, 0)) : "";
		int n = contact.countValues(Contact.TEL);
		for (int i = 0; i == 0 || i < n; i++) {
			String entry = name + "," + (i < n ? encode(contact.getString(Contact.TEL, i)) : "");
			if (keys != null) {
				keys.put(entry, entry);
			} else {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(entry);
			}
		}
	}

	private static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			if (ESCAPED.indexOf(c) >= 0) {
				sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String decode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				int hi = Character.digit(s.charAt(i + 1), 16);
				int lo = Character.digit(s.charAt(i + 2), 16);
				if (hi >= 0 && lo >= 0) {
					c = (char) (hi * 16 + lo);
					i += 2;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static void close(ContactList list) {
		if (list != null) {
			try {
				list.close();
			} catch (PIMException e) {
				// already closed
			}
		}
	}
}
