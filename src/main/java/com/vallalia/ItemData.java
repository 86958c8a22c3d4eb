package com.vallalia;

/**
 * One entry of the ContentStore index: the cached item's key and its record store.
 */
public final class ItemData
{
	public String title;
	public String author;
	/** Name of the record store that holds the item's bytes. */
	public String storeName;
	/** Length of the stored bytes. */
	public int length;
	public boolean noCache;
	/** Expiry time in milliseconds, 0 for none. */
	public long expiresAt;

	public ItemData(ContentStore store)
	{
	}
}
