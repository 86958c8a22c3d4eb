/*
 * Keeps, per key, a most-recent-first list of up to 50 distinct text values, persisted as one
 * record. The constructor loads the record into the table. Each addRecent edits the list in memory
 * and then rewrites the whole record through save. getRecent hands back the live list itself, or
 * null for a key never used.
 */
package com.vallalia;

import app.core.RecordStorage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AutoTextStore
{
	private Hashtable entriesByKey;
	private RecordStorage storage;

	public AutoTextStore(RecordStorage storage)
	{
		this.storage = storage;
		entriesByKey = new Hashtable();
		load();
	}

	/**
	 * Null or empty values are dropped. Example: the list [a, b, c] and value b gives [b, a, c],
	 * and a new key starts a one-item list. Hashtable rejects a null key.
	 */
	public final void addRecent(String value, String key)
	{
		if (value == null || value.equals("")) return;

		Object entry = entriesByKey.get(key);

		if (entry != null)
		{
			Vector values = (Vector)entry;
			for (int i = 0; i < values.size(); i++)
			{
				String listedName = (String)values.elementAt(i);
				if (listedName.equals(value))
					values.removeElement(listedName);
			}

			values.insertElementAt(value, 0);

			// Each call adds exactly one item, so dropping one keeps the list at 50.
			if (values.size() > 50)
				values.removeElementAt(values.size() - 1);

			entriesByKey.put(key, entry);

			save();

			return;
		}

		// first entry with this key. create a new vector.
		Vector v = new Vector();
		v.addElement(new String(value));
		entriesByKey.put(key, v);

		save();
	}

	private void load()
	{
		try
		{
			byte[] autoTextCache = RecordStorage.readRecord("autoText0001");
			if (autoTextCache == null) return;

			ByteArrayInputStream bin = new ByteArrayInputStream(autoTextCache);
			DataInputStream in = new DataInputStream(bin);

			// Format: key count, then per key its UTF key, its value count and its UTF values,
			// which must match save. A read error stops loading and keeps whatever was read so
			// far.
			int cache_len = in.readInt();
			for (int i = 0; i < cache_len; i++)
			{
				Vector temp = new Vector();

				// read key
				entriesByKey.put(in.readUTF(), temp);

				// read entries
				int entry_len = in.readInt();

				for (int j = 0; j < entry_len; j++) {
					temp.addElement(in.readUTF());
				}
			}

			bin.close();
		}
		catch (Exception e) { }
	}

	public final void save()
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);

			out.writeInt(entriesByKey.size());

			for (Enumeration e = entriesByKey.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				out.writeUTF(key);
				Vector temp = (Vector)entriesByKey.get(key);

				out.writeInt(temp.size());

				for (int i = 0; i < temp.size(); i++) {
					out.writeUTF((String)temp.elementAt(i));
				}
			}

			storage.writeRecord("autoText0001", bout.toByteArray(), false);

			bout.close();
		}
		catch (Exception e) { }
	}

	public final Vector getRecent(String key) {
		return (Vector)entriesByKey.get(key);
	}
}
