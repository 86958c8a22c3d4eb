package app.core;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps byte arrays in RMS, one record store per name with the data in its first record, so
 * stores can be listed and deleted by name.
 */
public final class RecordStorage
{
	/**
	 * Returns the bytes stored under name, or null when there are none or reading fails.
	 */
	public static byte[] readRecord(String name)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() > 0)
			{
				return store.getRecord(1);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			close(store);
		}
		return null;
	}

	public static boolean storeExists(String name)
	{
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the store, ignoring a missing one and any failure.
	 */
	public static void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stores data under name. With fresh set, any old store of that name is deleted first and a
	 * failed write leaves no store behind (cache entries); otherwise the record is replaced in
	 * place. Throws when the data could not be written, for example when storage is full.
	 */
	public final void writeRecord(String name, byte[] data, boolean fresh) throws RecordStoreException
	{
		if (fresh)
		{
			deleteStore(name);
		}
		RecordStore store = null;
		boolean written = false;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			written = true;
		}
		finally
		{
			close(store);
			if (fresh && !written)
			{
				deleteStore(name);
			}
		}
	}

	private static void close(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}
}
