/*
 * Describes one page request, where kind tells which constructor made it: 0 for a link with a
 * description and share URL, 1 for a URL with flags, and 2 for a form submission with its method,
 * target URL, items, callback and cancel flag.
 */
package com.vallalia;

import com.vallalia.browser.ContactExporter;
import java.util.Hashtable;

public final class PageEntry
{
	public int direction;
	public String formMethod;
	public String url;
	public String formUrl;
	public int flags;
	/**
	 * No constructor sets resolvedUrl, resolvedTitle, isHome or fromCache, so they start null or
	 * false; cancelled and cacheOnly start false unless kind 2 passes cancelled.
	 */
	public String resolvedUrl;
	public String resolvedTitle;
	public String shareUrl;
	public String description;
	public int kind;
	public Hashtable formItems;
	public boolean cancelled = false, isHome, fromCache, cacheOnly = false; 
	public ContactExporter callback;

	public PageEntry(
		ContentFetcher fetcher,
		int handle,
		String url,
		String description,
		String shareUrl,
		int nameLength,
		int direction)
	{
		this.kind = 0;
		this.shareUrl = shareUrl;
		this.description = description;
		this.url = url;
		this.flags = 0;
		this.direction = direction;
	}

	public PageEntry(
		ContentFetcher fetcher,
		int handle,
		String url,
		String formUrl,
		String formMethod,
		Hashtable formItems,
		int nameLength,
		ContactExporter callback,
		boolean cancelled)
	{
		// `direction` is always 2 for this kind. No constructor keeps fetcher, handle or
		// nameLength.
		this.kind = 2;
		this.url = url;
		this.formUrl = formUrl;
		this.flags = 0;
		this.direction = 2;
		this.formMethod = formMethod;
		this.formItems = formItems;
		this.callback = callback;
		this.cancelled = cancelled;
	}

	public PageEntry(
		ContentFetcher fetcher,
		int handle,
		String url,
		int flags,
		int direction)
	{
		this.kind = 1;
		this.url = url;
		this.flags = flags;
		this.direction = direction;
	}
}
