/*
 * Static helpers for a compound-file storage tree. One checks a directory entry name's length and
 * characters. One orders two names by length and then case-insensitively. One recursively copies
 * every stream and sub-storage from one storage entry into another. A static initializer fills two
 * eight-byte signature arrays and creates a shared sentinel entry, which finalizeUnit releases.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public final class SBCompoundFile
{
	/**
	 * A name is valid only with 1 to 31 characters and none of '/', '\\', ':' or '!'; a null name
	 * counts as length 0 and fails. Example: "Data" passes, "a:b" fails at its second character,
	 * and a 32-character name fails the length test before the loop runs.
	 */
	public static final boolean isValidDirectoryEntryName(String EntryName)
	{
		boolean result = false;
		int i = 0;
		
    	if (((EntryName == null)?0:EntryName.length()) >= ((short)1 & 0xffff))
    		result = (((EntryName == null)?0:EntryName.length()) < ((short)32 & 0xffff)); 
    	else
    		result = false;
        
        if (result)
        	for (i = ((short)1 & 0xffff); i <= ((EntryName == null)?0:EntryName.length()); i++)
	            if ((EntryName.charAt(i-1) == '/') || (EntryName.charAt(i-1) == '\\') || (EntryName.charAt(i-1) == ':') || (EntryName.charAt(i-1) == '!'))
	            {
	                result = false;
	                break;
	            }
    
    	return result;
	}
    
	
	/**
	 * Names of different length are ordered by length alone, so "Z" sorts before "AA" (1 - 2 =
	 * -1). Names of equal length compare their upper-cased characters in turn and return the
	 * difference at the first mismatch, e.g. "abc" vs "ABD" gives 'C' - 'D' = -1; 0 means equal
	 * ignoring case.
	 */
	public static final int compareDirectoryEntryNames(String X, String Y)
	{
		int result = 0;
		int i = 0;
	
		result = ((X == null)?0:X.length()) - ((Y == null)?0:Y.length());
		if (result == 0)
		{
			X = X.toUpperCase();
			Y = Y.toUpperCase();
			
			for (i = ((short)1 & 0xffff); i <= ((X == null)?0:X.length()); i++)
			{
				result = X.charAt(i-1) - Y.charAt(i-1);
				if (result != 0)
					break;
			}
		}
		
		return result;
	}

	
	/**
	 * Walks the source's children depth-first. Each non-storage child's data is copied into a new
	 * stream of the same name under DestStorage, and each storage child gets a same-named
	 * sub-storage filled by a recursive call.
	 */
	public static final void copyStorage(TElCompoundFileStorageEntry SourceStorage, TElCompoundFileStorageEntry DestStorage)
	{
		TElCompoundFileCustomEntry CustomEntry = null;
		TElCompoundFileVirtualStream SrcVS = null;
		TElCompoundFileVirtualStream DstVS = null;
		
		CustomEntry = SourceStorage.getFirstChild();
		
		while (CustomEntry != null)
		{
			// Anything that is not a storage is cast to a stream entry, so another entry type here
			// would throw ClassCastException.
			if (!(CustomEntry instanceof TElCompoundFileStorageEntry))
			{
				SrcVS = ((TElCompoundFileStreamEntry) (CustomEntry)).getStream();
				try
				{
					DstVS = DestStorage.createStream(CustomEntry.getName()).getStream();
					try
					{
						SBStreams.copyStream(SrcVS, DstVS, 0L, ((TElStream)(SrcVS)).getSize(), true);
						// Flushed inside the try so it runs before the finally frees DstVS.
						DstVS.flush();
					}
					finally
					{
						// freeAndNil takes a one-element holder so it can clear the reference, and
						// the variable is then read back from the holder; the outer finally
						// releases SrcVS the same way even if the copy throws.
						Object[] t_ = new Object[1];
						t_[0] = DstVS;
						SBUtils.freeAndNil(t_);
						DstVS = (TElCompoundFileVirtualStream) (t_[0]);
					}
				}
				finally
				{
					Object[] t_ = new Object[1];
					t_[0] = SrcVS;
					SBUtils.freeAndNil(t_);
					SrcVS = (TElCompoundFileVirtualStream) (t_[0]);
				}
			}
			else
				copyStorage((TElCompoundFileStorageEntry) (CustomEntry), DestStorage.createSubStorage(CustomEntry.getName()));
			
			// The next sibling is fetched only after the current child, including any recursive
			// copy, is finished.
			CustomEntry = SourceStorage.getNextEntry(CustomEntry);
		}
	}
	
    
	/**
	 * Both arrays are public and mutable, and the static initializer fills them, so any later
	 * change is seen by every user of these fields.
	 */
	public static byte[] CompoundFileSignature = new byte[8];
	public static byte[] CompoundFileSignatureBeta = new byte[8];
	static TElCompoundFileCustomEntry SentinelNode;
	
	
	/**
	 * Runs once when the class loads, before any of its static members are used.
	 */
	static
	{
		org.freepascal.rtl.system.fpc_tcon_byte_array_from_string("\ud0cf\u11e0\ua1b1\u1ae1", CompoundFileSignature, 0, 8);
		org.freepascal.rtl.system.fpc_tcon_byte_array_from_string("\u0e11\ufc0d\ud0cf\u11e0", CompoundFileSignatureBeta, 0, 8);
		SentinelNode = TElCompoundFileStorageEntry.createSentinel(TElCompoundFileStorageEntry.class);
	}
	
	/**
	 * Releases the sentinel through the same holder pattern and leaves SentinelNode as the holder
	 * returns it.
	 */
	private static final void finalizeUnit()
	{
		Object[] t_ = new Object[1];
		t_[0] = SentinelNode;
		SBUtils.freeAndNil(t_);
		SentinelNode = (TElCompoundFileCustomEntry) (t_[0]);
	}
}
