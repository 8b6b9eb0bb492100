/*
 * Holds an owned, ordered list of TElOfficeDataSpaceMapEntry objects. It reads or writes them as a
 * 32-bit header length of 8, a 32-bit entry count, then each entry in its own format. The map
 * frees entries it drops in clear, delete and Destroy, so an entry must not be freed elsewhere
 * once added.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeDataSpaceMap extends TElOfficeBinaryObject
{
	ArrayList FMapEntries = new ArrayList();

	static
	{
		fpc_init_typed_consts_helper();
	}

	public final int getCount()
	{
		int result = 0;
		result = FMapEntries.getCount();
		return result;
	}

	public final TElOfficeDataSpaceMapEntry getMapEntry(final int index)
	{
		TElOfficeDataSpaceMapEntry result = null;
		// Valid indexes run from 0 to getCount()-1. With 3 entries, index 3 or -1 throws
		// EElOfficeError with the index in the message.
		if ((index < 0) || (getCount() <= index))
		{
			final Object[] args = new Object[1];
			args[0] = index;
			throw new EElOfficeError(SBStrUtils.format("Index out of bounds (%d)", args));
		}
		result = (TElOfficeDataSpaceMapEntry)FMapEntries.getItem(index);
		return result;
	}

	public void Destroy()
	{
		clear();
		final Object[] args = new Object[1];
		args[0] = FMapEntries;
		SBUtils.freeAndNil(args);
		FMapEntries = (ArrayList)args[0];
		super.Destroy();
	}

	public void loadFromStream(final TElStream stream)
	{
		int HeaderLength = 0;
		int EntryCount = 0;
		TElOfficeDataSpaceMapEntry MapEntry = null;
		if (stream != null)
		{
			HeaderLength = readUInt32(stream);
			if (HeaderLength == 8)
			{
				EntryCount = readUInt32(stream);
				// the count is unsigned, so loop until it reaches zero
				while (EntryCount != 0)
				{
					EntryCount--;
					MapEntry = new TElOfficeDataSpaceMapEntry();
					try
					{
						// Each entry parses its own bytes from the current position, so entries
						// are read strictly in stream order.
						MapEntry.loadFromStream(stream);
						add(MapEntry);
					}
					catch (Throwable e)
					{
						// An entry whose load fails was never added, so it is freed here before
						// the exception is passed on. Entries added earlier, and any held before
						// loading, stay in the map.
						final Object[] args = new Object[1];
						args[0] = MapEntry;
						SBUtils.freeAndNil(args);
						MapEntry = (TElOfficeDataSpaceMapEntry)args[0];
						throw e;
					}
				}
			}
			else
			{
				throw new EElOfficeReadError("Invalid DataSpacesMap header length");
			}
		}
		else
		{
			throw new EElOfficeReadError("No Stream Available");
		}
	}

	public void saveToStream(final TElStream stream)
	{
		int i = 0;
		if (stream != null)
		{
			getBytes32(stream, 8);
			getBytes32(stream, FMapEntries.getCount());
			for (i = 0; i <= FMapEntries.getCount() - 1; i++)
				((TElOfficeDataSpaceMapEntry)FMapEntries.getItem(i)).saveToStream(stream);
		}
		else
		{
			throw new EElOfficeWriteError("No Stream Available");
		}
	}

	public final void clear()
	{
		int i = 0;
		for (i = 0; i <= FMapEntries.getCount() - 1; i++)
		{
			((TElOfficeDataSpaceMapEntry)FMapEntries.getItem(i)).Free();
			FMapEntries.setItem(i, null);
		}
		FMapEntries.clear();
	}

	/**
	 * A null entry is not stored and yields -1 instead of an index.
	 */
	public final int add(final TElOfficeDataSpaceMapEntry aentry)
	{
		int result = 0;
		if (aentry == null)
		{
			result = -1;
		}
		else
		{
			result = FMapEntries.add(aentry);
		}
		return result;
	}

	public final void insert(final int index, final TElOfficeDataSpaceMapEntry aentry)
	{
		if (aentry != null)
		{
			FMapEntries.insert(index, aentry);
		}
	}

	public final void delete(final int index)
	{
		if ((index < 0) || (getCount() <= index))
		{
			final Object[] args = new Object[1];
			args[0] = index;
			throw new EElOfficeError(SBStrUtils.format("Index out of bounds (%d)", args));
		}
		((TElOfficeDataSpaceMapEntry)FMapEntries.getItem(index)).Free();
		FMapEntries.removeAt(index);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
