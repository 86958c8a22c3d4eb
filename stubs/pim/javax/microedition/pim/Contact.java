package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (no registry serves it; MicroEmulator 2.0.4 has none),
 * used on the run and test classpath. One phone book entry: each field id holds a list of string
 * values. The constants have the values of the phone's API, where ATTR_NONE and the methods are
 * inherited from PIMItem.
 */
public interface Contact {

	/** No attribute (mobile, home...) on a value; the stand-in keeps no attributes. */
	int ATTR_NONE = 0;
	/** The name as shown, a string field. */
	int FORMATTED_NAME = 105;
	/** A phone number, a string field. */
	int TEL = 115;

	/** The number of values the field holds, 0 when none. */
	int countValues(int field);

	/** The field's value at index; IndexOutOfBoundsException when there is none. */
	String getString(int field, int index);

	/** Appends a value to the field; it reaches the phone book on commit. */
	void addString(int field, int attributes, String value);

	/**
	 * Stores the contact in the phone book, adding it the first time. PIMException when its list
	 * is closed, SecurityException when the list was opened READ_ONLY.
	 */
	void commit() throws PIMException;
}
