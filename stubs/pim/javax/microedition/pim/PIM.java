package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the phone's JSR-75 PIM API (no registry serves it; MicroEmulator 2.0.4 has none),
 * used on the run and test classpath. Opens the phone book, kept in memory until the VM exits: a
 * Vector of committed contacts, each a Hashtable from the Integer field id to a Vector of its
 * String values. Every opened list works on that same book. Only the contact list exists.
 */
public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int READ_WRITE = 3;

	private static final Vector book = new Vector();
	private static final PIM instance = new PIM();

	protected PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/**
	 * Opens the phone book with mode READ_ONLY or READ_WRITE (IllegalArgumentException else);
	 * PIMException for another list type.
	 */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (mode != READ_ONLY && mode != READ_WRITE) {
			throw new IllegalArgumentException("Bad mode " + mode);
		}
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("List type not supported: " + pimListType);
		}
		return new Book(mode);
	}

	private static void copyFields(Hashtable from, Hashtable to) {
		to.clear();
		Enumeration keys = from.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Vector values = (Vector) from.get(key);
			Vector copy = new Vector();
			for (int i = 0; i < values.size(); i++) {
				copy.addElement(values.elementAt(i));
			}
			to.put(key, copy);
		}
	}

	/** One opened view of the phone book. */
	private static final class Book implements ContactList {

		private final int mode;
		private boolean closed;

		Book(int mode) {
			this.mode = mode;
		}

		public Enumeration items() throws PIMException {
			check();
			Vector items = new Vector();
			synchronized (book) {
				for (int i = 0; i < book.size(); i++) {
					items.addElement(new Entry(this, (Hashtable) book.elementAt(i)));
				}
			}
			return items.elements();
		}

		public Contact createContact() {
			return new Entry(this, null);
		}

		public void close() throws PIMException {
			check();
			closed = true;
		}

		void check() throws PIMException {
			if (closed) {
				throw new PIMException("List is closed");
			}
		}
	}

	/** A contact's own copy of its fields, written to its book record on commit. */
	private static final class Entry implements Contact {

		private final Book list;
		private final Hashtable fields = new Hashtable();
		/** The record in the book, null until the first commit. */
		private Hashtable stored;

		Entry(Book list, Hashtable stored) {
			this.list = list;
			this.stored = stored;
			if (stored != null) {
				copyFields(stored, fields);
			}
		}

		public int countValues(int field) {
			Vector values = (Vector) fields.get(new Integer(field));
			return values == null ? 0 : values.size();
		}

		public String getString(int field, int index) {
			if (index < 0 || index >= countValues(field)) {
				throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
			}
			return (String) ((Vector) fields.get(new Integer(field))).elementAt(index);
		}

		public void addString(int field, int attributes, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			Integer key = new Integer(field);
			Vector values = (Vector) fields.get(key);
			if (values == null) {
				values = new Vector();
				fields.put(key, values);
			}
			values.addElement(value);
		}

		public void commit() throws PIMException {
			list.check();
			if (list.mode == READ_ONLY) {
				throw new SecurityException("List opened READ_ONLY");
			}
			synchronized (book) {
				if (stored == null) {
					stored = new Hashtable();
					book.addElement(stored);
				}
				copyFields(fields, stored);
			}
		}
	}
}
