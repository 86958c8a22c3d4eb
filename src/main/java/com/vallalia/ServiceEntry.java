package com.vallalia;

/**
 * Plain data holder with public fields.
 */
public final class ServiceEntry {

	public String link;
	public String caption;
	public int id;
	public int parentId;
	public boolean topLevel;

	/**
	 * The owner argument is not stored.
	 */
	public ServiceEntry(ContentFetcher owner) {
	}

}
