package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (no registry serves it; MicroEmulator 2.0.4 has none),
 * used on the run and test classpath. The phone book opened as a PIM list.
 */
public interface ContactList extends PIMList {

	/** A new empty contact of this list; it joins the phone book on commit. */
	Contact createContact();
}
