package com.vallalia;

import app.core.RecordStorage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Index of cached items, persisted in "tableofcontents6". Each item's bytes live in their own
 * record store, named by its storeName.
 */
public final class ContentStore
{
	private RecordStorage storage;
	private Vector entries;
	private int nextEntryId;

	public ContentStore(RecordStorage storage)
	{
		this.storage = storage;
		entries = new Vector();
		load();
	}

	public final void clearAll()
	{
		// Deletes every record store the application owns, not only entry stores. Then it writes
		// an empty table of contents.
		String[] stores = RecordStore.listRecordStores();
		if (stores != null)
			for (int i = 0; i < stores.length; i++)
				RecordStorage.deleteStore(stores[i]);

		entries = new Vector();
		save();
	}

	public final void store(String title, String author, byte[] content, boolean noCache, long expiresAt)
	{
		ItemData item = new ItemData(this);
		item.title = title;
		item.author = author;
		// Store names are "entry6" plus a counter that only grows and is saved with the index.
		// This stops a restart from reusing a name.
		item.storeName = "entry6" + nextEntryId++;
		item.length = content.length;
		item.noCache = noCache;
		item.expiresAt = expiresAt;
		// An older item with the same title is dropped, along with its store, before the new one
		// is written.
		if (contains(title)) remove(title);

		// on failure, delete another entry's store to free space and retry
		for (;;)
		{
			if (writeRecord(item.storeName, content)) {
				if (!entries.contains(item)) entries.addElement(item);
				if (save() == true) return;
			}

			// The loop ends when both writes succeed, or when no other "entry" store is left to
			// delete.
			if (removeStaleRecord(item.storeName) == false) return;
		}
	}

	public final void remove(String title)
	{
		int idx = findIndex(title);

		if (idx >= 0)
		{
			ItemData item = (ItemData)entries.elementAt(idx);
			entries.removeElementAt(idx);
			RecordStorage.deleteStore(item.storeName);
			save();
		}
	}

	/**
	 * The title must be present; findIndex returns -1 otherwise and elementAt throws.
	 */
	public final int getLength(String title)
	{
		int index = findIndex(title);
		ItemData item = (ItemData)entries.elementAt(index);

		return item.length;
	}

	public final boolean contains(String title)
	{
		int idx = findIndex(title);
		if (idx >= 0) return true;
		return false;
	}

	/**
	 * Valid only when title equals author, and either the expiry time lies in the future, or there
	 * is no expiry (0) and noCache is off.
	 */
	public final boolean isValid(String title)
	{
		int index = findIndex(title);
		if (index < 0) return false;

		ItemData item = (ItemData)entries.elementAt(index);
		if (item.title.equals(item.author) == false) return false;

		if (item.expiresAt != 0) {
			if (System.currentTimeMillis() > item.expiresAt) return false;
		} else if (item.noCache) return false;

		return true;
	}

	/**
	 * Searches newest first and matches on title or author. Items whose store is gone are dropped
	 * from the list in passing, without saving. Walking downward keeps those removals from
	 * skipping items.
	 */
	private int findIndex(String title)
	{
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			ItemData item = (ItemData)entries.elementAt(i);
			if (title.equals(item.title) || title.equals(item.author))
			{
				if (RecordStorage.storeExists(item.storeName)) {
					return i;
				} else {
					entries.removeElementAt(i);
				}
			}
		}

		return -1;
	}

	private boolean writeRecord(String recordName, byte[] data)
	{
		try {
			storage.writeRecord(recordName, data, true);			
		} catch (Exception e) { return false; }

		return true;
	}

	/**
	 * Moves the item to the newest end of the index, where findIndex looks first.
	 */
	public final void markUsed(String title)
	{
		int idx = findIndex(title);
		if (idx >= 0) {
			Object item = entries.elementAt(idx);
			entries.removeElementAt(idx);
			entries.addElement(item);
		}
	}

	/**
	 * The start page is used on every return home, so it is kept as the newest item.
	 */
	public final void setStartUrl(String url)
	{
		markUsed(url);
	}

	public final InputStream openStream(String title)
	{
		int index = findIndex(title);
		// As in getLength, the title must be present.
		ItemData item = (ItemData)entries.elementAt(index);
		byte[] content = RecordStorage.readRecord(item.storeName);

		return new ByteArrayInputStream(content);
	}

	private void load()
	{
		try {
			byte[] tableOfContents = RecordStorage.readRecord("tableofcontents6");
			if (tableOfContents == null) return;

			ByteArrayInputStream bin = new ByteArrayInputStream(tableOfContents);
			DataInputStream in = new DataInputStream(bin);

			// Format: next id, item count, then storeName, title, author, length, noCache and
			// expiry per item. This must match save.
			nextEntryId = in.readInt();

			int i = in.readInt();
			while (i-- > 0)
			{
				ItemData entry = new ItemData(this);
				entry.storeName = in.readUTF();
				entry.title = in.readUTF();
				entry.author = in.readUTF();
				entry.length = in.readInt();
				entry.noCache = in.readBoolean();
				entry.expiresAt = in.readLong();

				// Items whose store no longer exists are left out.
				if (RecordStorage.storeExists(entry.storeName))
					entries.addElement(entry);
			}

			bin.close();
		} catch (Exception e) {
		}
	}

	public final boolean save()
	{
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);

			out.writeInt(nextEntryId);

			out.writeInt(entries.size());
			for (int i = 0; i < entries.size(); i++) {
				ItemData item = (ItemData)entries.elementAt(i);
				out.writeUTF(item.storeName);
				out.writeUTF(item.title);
				out.writeUTF(item.author);
				out.writeInt(item.length);
				out.writeBoolean(item.noCache);
				out.writeLong(item.expiresAt);
			}

			storage.writeRecord("tableofcontents6", bout.toByteArray(), false);

			bout.close();

			return true;
		} catch (Exception e) {}

		return false;
	}

	private boolean removeStaleRecord(String storeName)
	{
		String[] recordStores = RecordStore.listRecordStores();
		for (int i = 0; i < recordStores.length; i++) {
			// Deletes the first entry store other than the one being written. The index is not
			// updated; findIndex drops such items later.
			if (recordStores[i].startsWith("entry") && !recordStores[i].equals(storeName)) {
				RecordStorage.deleteStore(recordStores[i]);
				return true;
			}
		}

		return false;
	}
}
