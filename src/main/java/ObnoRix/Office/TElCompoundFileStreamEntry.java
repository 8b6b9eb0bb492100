/*
 * Represents one stream entry in a compound file storage and hands out a single shared virtual
 * stream for it, created on first request from the directory entry's starting sector and size.
 * Every hand-out raises the stream's instance count. updateDirectoryEntry copies the stream's
 * current size and first sector back into the directory entry and flags it changed, unless the
 * storage is read-only.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElCompoundFileStreamEntry extends TElCompoundFileCustomEntry
{
	TElCompoundFileVirtualStream FStream;
	
	final TElCompoundFileVirtualStream getVirtualStream()
	{
		TElCompoundFileVirtualStream Result = null;
		if (FStream == null)
		{
			Result = new TElCompoundFileVirtualStream(super.FStorage, this);
			// The cutoff is read as unsigned 32-bit and the flag is true only when the size is
			// strictly below it: cutoff 4096 with size 100 gives true, size 4096 gives false.
			Result.init(super.FDirEntry.StartingSector, super.FDirEntry.StreamSize, (super.FStorage.getMiniSectorCutoffSize() & 0xffffffffL) > super.FDirEntry.StreamSize);
			FStream = Result;
		}
		else
			Result = FStream;
		// Counted on every call, including the one that creates the stream.
		Result.FInstanceCount++;
		return Result;
	}
	
	final void updateDirectoryEntry()
	{
		if (FStream != null && !super.FStorage.getIsReadOnly())
		{
			if (((TElStream)FStream).getSize() != super.FDirEntry.StreamSize)
			{
				super.FDirEntry.StreamSize = ((TElStream)FStream).getSize();
				super.FChanged = true;
			}
			
			// Changes the starting sector only when it differs from the target: the stream's first
			// sector, or -2 when the stream holds no sectors.
			if ((FStream.FSectorsCount <= 0 || FStream.FSectors[0] != super.FDirEntry.StartingSector) && (FStream.FSectorsCount > 0 || super.FDirEntry.StartingSector != -2))
			{
				if (FStream.FSectorsCount <= 0)
					super.FDirEntry.StartingSector = -2;
				else
					
					super.FDirEntry.StartingSector = FStream.FSectors[0];
				super.FChanged = true;
			}
		}
	}
	
	public void Destroy()
	{
		FStream = null;
		super.Destroy();
	}
	
	public final TElCompoundFileVirtualStream getStream()
	{
		TElCompoundFileVirtualStream result = null;
		// Goes through getVirtualStream, so each call also raises the instance count.
		result = getVirtualStream();
		return result;
	}
	
	protected TElCompoundFileStreamEntry(TElCompoundFileStorage Storage)
	{
		super(Storage);
	}
	
	public TElCompoundFileStreamEntry()
	{
		super();
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
