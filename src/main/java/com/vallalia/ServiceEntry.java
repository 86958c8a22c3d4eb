package com.vallalia;

/**
 * Plain data holder with public fields.
 */
public final class ServiceEntry {

	public String hint;
	public String caption;
	public int sortOrder;
	public int rowCount;
	public boolean enabled;

	/**
	 * The owner argument is not stored.
	 */
	public ServiceEntry(ContentFetcher owner) {
	}

}
