package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

/**
 * Holds the entries of a PowerPoint persist directory. Provides methods for adding, storing, loading
 */
public class TElOfficePowerPointPersistDirectoryAtom extends TElOfficeBinaryObject 
{
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * The list owns its entries. clear, delete and Destroy free them.
	 */
	ArrayList FEntries = new ArrayList();

	/**
	 * @return Count of entries that Structure hold.
	 */
	public final int getCount()
	{
		int result;
		result = FEntries.getCount();
		return result;
	}
	
	/**
	 * 
	 * @param Index Index of entry in the list of Persist id entries.
	 * @return Entry to return.
	 */
	public final TElOfficePowerPointPersistDirectoryEntry getEntry(int Index)
	{
		TElOfficePowerPointPersistDirectoryEntry result;
		// Valid indexes are 0 to getCount()-1.
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElOfficeError("Index out of bounds (%d)", new Object[] {new Integer(Index)});
		}
		result = (TElOfficePowerPointPersistDirectoryEntry)(FEntries.getItem(Index));
		return result;
	}
	
	
	/**
	 * clears the Entries list and deletes it.
	 */
	@Override
	public void Destroy()
	{
		clear();
		Object[] __arr_FEntries_0 = new Object[] {FEntries};
		SBUtils.freeAndNil(__arr_FEntries_0);
		FEntries = (ArrayList)__arr_FEntries_0[0];
		super.Destroy();
	}
	
	/**
	 * Loads Entries from stream with a record size of zero.
	 */
	@Override
	public void loadFromStream(TElStream Stream)
	{
		// With a record size of 0 the loop does not run, so nothing is read and the stream
		// position is unchanged.
		loadFromStream(Stream, 0);
	}
	
	
	/**
	 * Loads Entries from stream. It will continue to read the stream as long as there is space left in the record.
	 */
	public final void loadFromStream(TElStream Stream, int RecordSize)
	{
		TElOfficePowerPointPersistDirectoryEntry Entry;
		long Pos = 0L;
		long Size = 0L;
		Entry = null;
		if (Stream != null)
		{
			// The record size is read as unsigned 32 bits. For example, -1 becomes 4294967295, so
			// reading goes on until an entry fails.
			Size = RecordSize & 0xFFFFFFFFL;
			while (Size > 0L)
			{
				Entry = new TElOfficePowerPointPersistDirectoryEntry();
				try
				{
					Pos = Stream.getPosition();
					Entry.loadFromStream(Stream);
					// Counts only the bytes actually consumed. A negative remainder means the last
					// entry ran past the record boundary.
					Size = Size - (Stream.getPosition() - Pos);
					if (Size >= 0L)
					{
						FEntries.add(Entry);
					}
					else
					{
						// This throw is caught just below. An overrunning entry is dropped
						// quietly, and the entries already read are kept.
						throw new EElOfficeReadError("Invalid PersistDirectoryEntry");
					}
				}
				catch (Throwable e)
				{
					// an entry that failed to load is discarded and reading of the record stops
					SBUtils.freeAndNil(new Object[] {Entry});
					break;
				}
			}
		}
		else
		{
			throw new EElOfficeReadError("No Stream Available");
		}
	}
	
	/**
	 * Calls PersistDirectoryEntry saveToStream method of all entries. Stream must be available.
	 */
	@Override
	public void saveToStream(TElStream Stream)
	{
		int index = 0;
		if (Stream != null)
		{
			// Entries are written back to back in list order, with nothing between them.
			for (index = 0; index <= FEntries.getCount() - 1; index++)
			{
				((TElOfficePowerPointPersistDirectoryEntry)(FEntries.getItem(index))).saveToStream(Stream);
			}
		}
		else
		{
			throw new EElOfficeWriteError("No Stream Available");
		}
	}
	
	/**
	 * Frees all entries of the list and Clears the list.
	 */
	public final void clear()
	{
		int index = 0;
		for (index = 0; index <= FEntries.getCount() - 1; index++)
		{
			((TElOfficePowerPointPersistDirectoryEntry)(FEntries.getItem(index))).Free();
			FEntries.setItem(index, null);
		}
		FEntries.clear();
	}
	
	/**
	 * Adds the Entry to the list and returns index at which Entry was added to list
	 */
	public final int add(TElOfficePowerPointPersistDirectoryEntry AEntry)
	{
		int result;
		if (AEntry == null)
		{
			// A null entry is ignored and the list is left unchanged.
			result = -1;
		}
		else
		{
			result = FEntries.add(AEntry);
		}
		return result;
	}
	
	/**
	 * adds the particular Entry to the particular Index in the list.
	 */
	public final void insert(int Index, TElOfficePowerPointPersistDirectoryEntry AEntry)
	{
		if (AEntry != null)
		{
			// A null entry is ignored silently; no error is raised.
			FEntries.insert(Index, AEntry);
		}
	}
	
	/**
	 * deletes particular entry from the list.
	 */
	public final void delete(int Index)
	{
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElOfficeError("Index out of bounds (%d)", new Object[] {new Integer(Index)});
		}
		((TElOfficePowerPointPersistDirectoryEntry)(FEntries.getItem(Index))).Free();
		// The entry is freed before it is removed, so callers must not keep a reference to it.
		FEntries.removeAt(Index);
	}
	
	/**
	 * Records the offset of a persist id, extending an adjacent entry or adding a new one.
	 */
	public final void addPersistId(int PersistId, int Offset)
	{
		// An entry covers ids PersistId to PersistId + offsets - 1. For example, id 10 with 3
		// offsets covers ids 10 to 12.
		TElOfficePowerPointPersistDirectoryEntry Entry;
		TElOfficePowerPointPersistDirectoryEntry JRec;
		int[] Offsets = new int [0];
		int index = 0;
		int oldLength = 0;
		Entry = null;
		JRec = null;
		// persist ids are compared as unsigned values
		for (index = 0; index <= FEntries.getCount() - 1; index++)
		{
			JRec = ((TElOfficePowerPointPersistDirectoryEntry)(FEntries.getItem(index)));
			if (Integer.compareUnsigned(JRec.getPersistId(), PersistId) <= 0 && Integer.compareUnsigned(JRec.getPersistId() + (JRec.getPersistOffsets() != null ? JRec.getPersistOffsets().length : 0), PersistId) > 0)
			{
				// The slot is the id minus the entry's start. For example, id 11 in an entry
				// starting at 10 goes to slot 1.
				JRec.getPersistOffsets()[PersistId - JRec.getPersistId()] = Offset;
				return;
			}
		}
		for (index = 0; index <= FEntries.getCount() - 1; index++)
		{
			JRec = ((TElOfficePowerPointPersistDirectoryEntry)(FEntries.getItem(index)));
			if (PersistId + 1 == JRec.getPersistId())
			{
				Offsets = JRec.getPersistOffsets();
				oldLength = (Offsets != null ? Offsets.length : 0);
				Offsets = (int[])system.fpc_setlength_dynarr_generic(Offsets, new int[oldLength + 1], false, true);
				SBUtils.sbMove(Offsets, 0, Offsets, 1, oldLength << 2);
				Offsets[0] = Offset;
				JRec.setPersistOffsets(Offsets);
				JRec.setPersistId(PersistId);
				return;
			}
			// Extends an entry that ends right before this id. For example, id 13 grows the range
			// 10..12 to 10..13.
			if (JRec.getPersistId() + (JRec.getPersistOffsets() != null ? JRec.getPersistOffsets().length : 0) == PersistId)
			{
				Offsets = JRec.getPersistOffsets();
				oldLength = (Offsets != null ? Offsets.length : 0);
				Offsets = (int[])system.fpc_setlength_dynarr_generic(Offsets, new int[oldLength + 1], false, true);
				Offsets[oldLength] = Offset;
				JRec.setPersistOffsets(Offsets);
				return;
			}
		}
		// No entry covers or touches the id, so a new entry with a single offset is added at the
		// end. The list is kept in insertion order, not sorted.
		Entry = new TElOfficePowerPointPersistDirectoryEntry();
		Entry.setPersistId(PersistId);
		Offsets = (int[])system.fpc_setlength_dynarr_generic(Offsets, new int[1], false, true);
		Offsets[0] = Offset;
		Entry.setPersistOffsets(Offsets);
		add(Entry);
	}
	
	/**
	 * Returns the offset of the given persist id, or -1 if it is not present.
	 */
	public final int getOffsetById(int PersistId)
	{
		int result;
		TElOfficePowerPointPersistDirectoryEntry Entry;
		int index = 0;
		result = -1;
		Entry = null;
		for (index = 0; index <= FEntries.getCount() - 1; index++)
		{
			Entry = ((TElOfficePowerPointPersistDirectoryEntry)(FEntries.getItem(index)));
			// The loop does not stop at a match, so if ranges overlap, the last matching entry
			// wins.
			if (Integer.compareUnsigned(Entry.getPersistId(), PersistId) <= 0 && Integer.compareUnsigned(Entry.getPersistId() + (Entry.getPersistOffsets() != null ? Entry.getPersistOffsets().length : 0), PersistId) > 0)
			{
				result = Entry.getPersistOffsets()[PersistId - Entry.getPersistId()];
			}
		}
		return result;
	}
	
	public static void fpc_init_typed_consts_helper() {
	}

}
