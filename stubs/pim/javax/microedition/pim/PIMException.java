package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (no registry serves it; MicroEmulator 2.0.4 has none),
 * used on the run and test classpath. Thrown when a PIM list cannot be opened or is used after
 * close.
 */
public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
