package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for the phone's JSR-75 PIM API (no registry serves it; MicroEmulator 2.0.4 has none),
 * used on the run and test classpath. An opened PIM list; PIM.openPIMList returns this type.
 */
public interface PIMList {

	/** The list's committed items, each a copy to change and commit; PIMException once closed. */
	Enumeration items() throws PIMException;

	/** Ends the use of the list; PIMException when it is already closed. */
	void close() throws PIMException;
}
