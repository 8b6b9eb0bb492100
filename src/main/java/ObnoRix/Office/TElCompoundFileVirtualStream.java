/*
 * Presents one stream stored in a compound-file storage as a seekable stream. Its content is
 * located by a chain of sector numbers that is followed through the FAT or the mini FAT. Regular
 * streams are read and written directly in the storage's underlying stream, turning each position
 * into a sector plus an offset. Mini streams are held entirely in memory in FData and are written
 * back to the storage's mini stream only by flush. setLength moves content between the two forms
 * when the size crosses the mini-sector cutoff. An init overload must build the sector chain
 * before any data is accessed.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.system;

public class TElCompoundFileVirtualStream extends TElStream 
{
	/**
	 * Owning storage; supplies the FAT, mini FAT, mini stream, underlying stream and sector sizes,
	 * and lists this instance in FStreamList from construction until Destroy.
	 */
	protected TElCompoundFileStorage FStorage;
	protected TElCompoundFileStreamEntry FStreamEntry;
	/**
	 * Kept within 0..FSize, because every position change goes through seek.
	 */
	protected long FPosition;
	protected long FSize;
	/**
	 * Decremented by close; the stream is freed once this is zero or below.
	 */
	protected int FInstanceCount;
	/**
	 * Sector numbers in stream order; only the first FSectorsCount entries are valid, and the
	 * array may be longer than that.
	 */
	protected int[] FSectors;
	protected int FSectorsCount;
	/**
	 * Whole content of a mini stream; it may be longer than FSize, and only the first FSize bytes
	 * count.
	 */
	protected byte[] FData;
	protected boolean FIsMiniStream;
	/**
	 * Set by write and by a size change; flush writes back only while this is set.
	 */
	protected boolean FChanged;
	static 
	{
		fpc_init_typed_consts_helper();
	}

	
	/**
	 * Rejects any sector number already in the chain, so a FAT whose links loop raises an error
	 * instead of growing the chain forever; the check is a linear scan.
	 */
	protected final void addSector(int Sector) {
		int i = 0;
		// sector numbers are unsigned; anything above 0xFFFFFFFA is a special marker
		if (Integer.compareUnsigned(Sector, 0xFFFFFFFA) > 0) {
			Object[] tempVar = new Object[1];
			tempVar[0] = Sector;
			throw new EElCompoundFileStructureError(SBStrUtils.format("Sector exceeds maximum limits (%d)", tempVar));
		}
		for (i = 0; i <= FSectorsCount - 1; i++) {
			if (this.FSectors[i] == Sector) {
				Object[] tempVar2 = new Object[1];
				tempVar2[0] = Sector;
				throw new EElCompoundFileStructureError(SBStrUtils.format("Cyclic sector (%d)", tempVar2));
			}
		}
		// Capacity grows from 0 to 4, then doubles (8, 16, ...), so appends are amortised.
		if (((this.FSectors != null) ? this.FSectors.length : 0) <= this.FSectorsCount) {
			i = ((this.FSectors != null) ? this.FSectors.length : 0);
			if (i <= 0) {
				i = 4;
			} else {
				i = i << 1;
			}
			FSectors = (int[]) system.fpc_setlength_dynarr_generic(
						FSectors, new int[i],
						false, true);
		}
		this.FSectors[FSectorsCount] = Sector;
		FSectorsCount++;
	}

	
	protected final void init(int Sector) {
		FIsMiniStream = false;
		FChanged = false;
		while (true) {
			// -2 marks the end of the sector chain
			if (Sector == -2) {
				break;
			}
			addSector(Sector);
			// Each FAT entry is 4 bytes, so sector 10's link is at offset 40; the mask keeps the
			// offset unsigned.
			FStorage.FFATStream.setPosition((((long)Sector) << 2) & 0xFFFFFFFFL);
			int [] o_1 = new int [1];
			o_1[ 0 ] = Sector;
			// The read overwrites Sector with the next link in the chain and must deliver all 4
			// bytes.
			int tempVar = FStorage.FFATStream.read(o_1);
			Sector = o_1[ 0 ];
			if (!(((tempVar) == 4))) {
				Object[] tempVar2 = new Object[1];
				tempVar2[0] = Sector;
				throw new EElCompoundFileReadError(SBStrUtils.format("Failed to read FAT (%d)", tempVar2));
			}
		}
		// The size is whole sectors only (3 sectors of 512 bytes give 1536); the sized overload
		// trims it to the real length.
		FSize = FSectorsCount * FStorage.getSectorSize();
	}

	
	protected final void init(int Sector, long ASize, boolean AIsMiniStream) {
		int Count = 0;
		int Index = 0;
		int SectIdx = 0;
		int PrevSectIdx = 0;
		int tempVar;
		FIsMiniStream = AIsMiniStream;
		FChanged = false;
		if (FIsMiniStream) {
			while (true) {
				// -2 marks the end of the sector chain
				if (Sector == -2) {
					break;
				}
				addSector(Sector);
				FStorage.FMiniFATStream.setPosition((((long)Sector) << 2) & 0xFFFFFFFFL);
				int [] o_1 = new int [1];
				o_1[ 0 ] = Sector;
				int tempVar2 = FStorage.FMiniFATStream.read(o_1);
				Sector = o_1[ 0 ];
				if (!(((tempVar2) == 4))) {
					Object[] tempVar3 = new Object[1];
					tempVar3[0] = Sector;
					throw new EElCompoundFileReadError(SBStrUtils.format("Failed to read Mini FAT (%d)", tempVar3));
				}
			}
			// The chain must cover ASize: with 64-byte mini sectors, 200 bytes need at least 4
			// sectors.
			if ((FSectorsCount * FStorage.getMiniSectorSize()) < ASize) {
				throw new EElCompoundFileStructureError("Stream size mismatch");
			}
			FData = (byte[])system.fpc_setlength_dynarr_generic(
						FData, new byte[(int)ASize],
						false, true);
			FSize = ASize;
			Index = 0;
			SectIdx = 0;
			while (ASize > 0) {
				if (!(SectIdx < FSectorsCount)) {
					throw new EElCompoundFileStructureError("Invalid stream size");
				}
				FStorage.FMiniStream.setPosition((((long)this.FSectors[SectIdx]) & 0xFFFFFFFFL) * ((long)FStorage.getMiniSectorSize()));
				Count = FStorage.getMiniSectorSize();
				if (Count > ASize) {
					Count = (int)ASize;
				}
				PrevSectIdx = SectIdx;
				// Merges runs of consecutive sector numbers into one read while the run still fits
				// the remaining size. With sectors 5, 6, 7, 12 and 200 bytes in 64-byte sectors,
				// one read takes 192 bytes from 5-7, then 8 bytes come from sector 12.
				while (((PrevSectIdx + 1) < FSectorsCount) && ((Count + FStorage.getMiniSectorSize()) <= ASize) && ((this.FSectors[PrevSectIdx] + 1) == this.FSectors[PrevSectIdx + 1])) {
					Count += FStorage.getMiniSectorSize();
					PrevSectIdx++;
				}
				tempVar = FStorage.FMiniStream.read(FData, Index, Count);
				if (!(tempVar == Count)) {
					throw new EElCompoundFileReadError("Failed to read data from mini stream");
				}
				Index += Count;
				ASize -= Count;
				SectIdx = PrevSectIdx + 1;
			}
		} else {
			init(Sector);
			if (FSize < ASize) {
				throw new EElCompoundFileStructureError("Stream size mismatch");
			}
			FSize = ASize;
		}
	}

	
	@Override
	public long getLength()
	{
		long result = 0;
		result = FSize;
		return result;
	}

	@Override
	public void setLength(long NewSize)
	{
		long NeededCount = 0;
		long Pos = 0;
		int Count = 0;
		if (FSize != NewSize)
		{
			if (FStorage.getIsReadOnly())
				throw new EElCompoundFileError("Cannot write data (storage is read-only)");
			FChanged = true;
			// The first branch handles a stream with no entry, an existing mini stream, or a new
			// size at or above the cutoff. Any other case is a regular stream with an entry
			// shrinking below the cutoff, which becomes a mini stream further down.
			if (FStreamEntry == null || FIsMiniStream || ((FStorage.getMiniSectorCutoffSize() & 0xFFFFFFFFL) <= NewSize))
			{
				if (FIsMiniStream)
				{
					// Growing a mini stream to the cutoff or beyond: its mini sectors are released
					// and ceil(NewSize/SectorSize) regular sectors are allocated, e.g. 5000 bytes
					// with 512-byte sectors gives 10.
					if ((FStorage.getMiniSectorCutoffSize() & 0xFFFFFFFFL) <= NewSize)
					{
						if (FSectorsCount > 0)
							FStorage.freeMiniSectors(this, FSectorsCount);
						FStorage.allocateSectors(this, (int)(((NewSize + ((long)FStorage.getSectorSize())) - 1) / (long)FStorage.getSectorSize()));
						// Must be cleared before the write below, so that write takes the sector
						// path; the write stays within the old FSize, so it does not re-enter
						// setLength.
						FIsMiniStream = false;
						Pos = FPosition;
						if (FSize > 0)
						{
							NeededCount = NewSize;
							if (FSize < NeededCount)
								NeededCount = FSize;

							setPosition(0);
							if (write(FData, (int)NeededCount) != NeededCount)
								throw new EElCompoundFileWriteError("Failed to write data to standard stream");
							FData = SBUtils.emptyByteArray();
						}
						FSize = NewSize;
						setPosition(Pos);
					}
					else
					{
						// Below the cutoff the buffer is enlarged once to the full cutoff size, so
						// later growth under the cutoff needs no reallocation; setPosition
						// re-clamps the position.
						if (((FData != null) ? FData.length : 0) < NewSize)
							FData = (byte[])system.fpc_setlength_dynarr_generic(
														FData, new byte[FStorage.getMiniSectorCutoffSize()],
														false, true);
						FSize = NewSize;
						setPosition(FPosition);
					}
				}
				else
				{
					// FSize is updated before setPosition so the position clamps to the new
					// length; then sectors are freed from, or added to, the chain to match
					// ceil(NewSize/SectorSize).
					Count = (int)(((NewSize + ((long)FStorage.getSectorSize())) - 1) / (long)FStorage.getSectorSize());
					FSize = NewSize;
					setPosition(FPosition);
					if (FSectorsCount != Count)
					{
						if (FSectorsCount >= Count)
							FStorage.freeSectors(this, FSectorsCount - Count);
						else
							FStorage.allocateSectors(this, Count - FSectorsCount);
					}
				}
			}
			else
			{
				// Converting to a mini stream: up to min(old, new) bytes are read back through the
				// sector path while FIsMiniStream is still false, then all regular sectors are
				// freed and the flag is set last.
				Pos = FPosition;
				if (NewSize > 0)
				{
					FData = (byte[])system.fpc_setlength_dynarr_generic(
											FData, new byte[FStorage.getMiniSectorCutoffSize()],
											false, true);
					NeededCount = NewSize;
					if (FSize < NeededCount)
						NeededCount = FSize;

					setPosition(0);
					if (read(FData, (int)NeededCount) != NeededCount)
						throw new EElCompoundFileReadError("Failed to read data from standard stream");
				}
				FStorage.freeSectors(this, FSectorsCount);
				FSize = NewSize;
				setPosition(Pos);
				FIsMiniStream = true;
			}
		}
	}

	
	/**
	 * Registers the new instance in the storage's stream list, so Storage must be non-null.
	 */
	public TElCompoundFileVirtualStream(TElCompoundFileStorage Storage)
	{
		super();
		FStorage = Storage;
		FStreamEntry = null;
		FPosition = 0;
		FSize = 0;
		FStorage.FStreamList.add(this);
		FSectorsCount = 0;
		FData = new byte[0];
		FSectors = new int[0];
		FIsMiniStream = false;
		FChanged = false;
	}

	
	/**
	 * Same as the storage-only constructor, but ties the stream to a directory entry, which lets
	 * it become a mini stream.
	 */
	public TElCompoundFileVirtualStream(TElCompoundFileStorage Storage, TElCompoundFileStreamEntry StreamEntry)
	{
		super();
		FStorage = Storage;
		FStreamEntry = StreamEntry;
		FPosition = 0;
		FSize = 0;
		FStorage.FStreamList.add(this);
		FSectorsCount = 0;
		FData = new byte[0];
		FSectors = new int[0];
		FIsMiniStream = false;
		FChanged = false;
	}

	/**
	 * Detaches from the entry and from the storage's list so that neither keeps a reference, then
	 * releases both buffers.
	 */
	@Override
	public void Destroy()
	{
		if (FStreamEntry != null)
		{
			FStreamEntry.FStream = null;
			FStreamEntry = null;
		}
		if (FStorage != null)
		{
			FStorage.FStreamList.remove(this);
			FStorage = null;
		}
		byte [][] o_2 = new byte [1][];
		o_2[0] = FData;
		SBUtils.releaseArray(o_2);
		FData = o_2[0];
		int [][] o_3 = new int [1][];
		o_3[0] = FSectors;
		SBUtils.releaseArray(o_3, 0);
		FSectors = o_3[0];
		super.Destroy();
	}

	
	/**
	 * Regular streams were already written by write, so for them only the directory entry is
	 * updated; mini content is copied from FData into mini sectors.
	 */
	public final void flush()
	{
		long miniSectorSize = 0;
		byte [] Buf = new byte [0];
		long curSize = 0;
		int Count = 0;
		int Index = 0;
		int SectIdx = 0;
		int PrevSectIdx = 0;
		if (FChanged && (FStorage != null) && !FStorage.getIsReadOnly())
		{
			try
			{
				if (FIsMiniStream)
				{
					miniSectorSize = FStorage.getMiniSectorSize();
					// Sectors needed, rounded up: 200 bytes in 64-byte mini sectors give 4.
					Count = (int)(((FSize + miniSectorSize) - 1) / (long)FStorage.getMiniSectorSize());
					if (FSectorsCount >= Count)
					{
						if (FSectorsCount > Count)
							FStorage.freeMiniSectors(this, FSectorsCount - Count);
					}
					else
					{
						FStorage.allocateMiniSectors(this, Count - FSectorsCount);
					}
					Index = 0;
					SectIdx = 0;
					while (FSize - Index > 0)
					{
						if (!(SectIdx < FSectorsCount))
							throw new EElCompoundFileError("Invalid stream size");
						// Extends the mini stream to at least the start of the target sector
						// before positioning there.
						if (FStorage.FMiniStream.getSize() < ((((long)this.FSectors[SectIdx]) & 0xFFFFFFFFL) * ((long)FStorage.getMiniSectorSize())))
							FStorage.FMiniStream.setSize((((long)this.FSectors[SectIdx]) & 0xFFFFFFFFL) * ((long)FStorage.getMiniSectorSize()));
						FStorage.FMiniStream.setPosition((((long)this.FSectors[SectIdx]) & 0xFFFFFFFFL) * ((long)FStorage.getMiniSectorSize()));
						Count = FStorage.getMiniSectorSize();
						if (Count > (FSize - Index))
							Count = (int)(FSize - Index);
						PrevSectIdx = SectIdx;
						// Same contiguous-run merging as in init, so each run of adjacent mini
						// sectors is written in one call.
						while ((PrevSectIdx + 1)< (FSectorsCount))
						{
							curSize = Count + FStorage.getMiniSectorSize();
							if (FSize - Index < curSize)
								break;
							if ((this.FSectors[PrevSectIdx] + 1) == this.FSectors[PrevSectIdx + 1])
								Count += FStorage.getMiniSectorSize();
							else
								break;
							PrevSectIdx++;
						}
						try
						{
							FStorage.FMiniStream.write(FData, Index, Count);
							Index += Count;
							SectIdx = PrevSectIdx + 1;
						}
						catch (Throwable e)
						{
							throw new EElCompoundFileWriteError("Failed to write data to mini stream");
						}
					}
					// Pads the last mini sector with zeros: 200 bytes in 64-byte sectors leave 8,
					// so 56 zero bytes follow the final run.
					Count = (int)(FSize % ((long)FStorage.getMiniSectorSize()));
					if (Count > 0)
					{
						Count = FStorage.getMiniSectorSize() - Count;
						Buf = (byte[])system.fpc_setlength_dynarr_generic(
										Buf, new byte[Count],
										false, true);
						if (FStorage.FMiniStream.write(Buf, Count) != Count)
							throw new EElCompoundFileWriteError("Failed to write data to mini stream");
					}
				}
				if (FStreamEntry != null)
					FStreamEntry.updateDirectoryEntry();
				// Cleared only after everything succeeded; an exception leaves it set, so a later
				// flush tries again.
				FChanged = false;
			}
			finally
			{
				byte [][] o_14 = new byte [1][];
				o_14[0] = Buf;
				SBUtils.releaseArray(o_14);
				Buf = o_14[0];
			}
		}
	}

	
	public final void close()
	{
		close(true);
	}

	/**
	 * Flushing is optional; the count is decremented, and the stream is freed only when it reaches
	 * zero.
	 */
	public final void close(boolean FlushData)
	{
		if (FlushData)
			flush();
		if (FInstanceCount > 0)
			FInstanceCount--;
		if (FInstanceCount <= 0)
			Free();
	}

	
	
	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		int result = 0;
		long Pos = 0;
		int SectIdx = 0;
		int SectPos = 0;
		int ReadCount = 0;
		int NeededCount = 0;
		int PrevSectIdx = 0;
		result = 0;
		// Count is clamped to the bytes left before FSize, so reads never pass the logical end.
		if ((FSize - FPosition) < Count)
			Count = (int)(FSize - FPosition);
		if (!FIsMiniStream)
		{
			// The data area starts one sector past FStreamOffset, so sector n lies at base +
			// n*SectorSize.
			Pos = FStorage.FStreamOffset + FStorage.FSectorSize;
			while (Count > 0)
			{
				// With 512-byte sectors, position 1300 is in chain entry 2 at offset 276, so at
				// most 236 bytes come from that sector before runs are merged.
				SectIdx = (int)(FPosition / (long)FStorage.FSectorSize);
				SectPos = (int)(FPosition % (long)FStorage.FSectorSize);
				if (FSectorsCount <= SectIdx)
					break;
				FStorage.FStream.setPosition(Pos + (FStorage.FSectorSize * (((long)this.FSectors[SectIdx]) & 0xFFFFFFFFL)) + ((long)SectPos));
				NeededCount = FStorage.FSectorSize - SectPos;
				if (Count < NeededCount)
					NeededCount = Count;
				PrevSectIdx = SectIdx;
				while (((PrevSectIdx + 1) < FSectorsCount) && ((NeededCount + FStorage.FSectorSize) <= Count) && ((this.FSectors[PrevSectIdx] + 1) == this.FSectors[PrevSectIdx + 1]))
				{
					NeededCount += FStorage.FSectorSize;
					PrevSectIdx++;
				}
				ReadCount = FStorage.FStream.read(Buffer, result + Offset, NeededCount);
				setPosition(ReadCount + FPosition);
				result += ReadCount;
				Count -= ReadCount;
				// A short read from the underlying stream ends the loop, and result reports only
				// the bytes delivered.
				if (NeededCount > ReadCount)
					break;
			}
		}
		else
		{
			SBUtils.sbMove(FData, (int)FPosition, Buffer, Offset, Count);
			FPosition += Count;
			result = Count;
		}
		return result;
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		long Pos = 0;
		int SectIdx = 0;
		int SectPos = 0;
		int WriteCount = 0;
		int NeededCount = 0;
		int PrevSectIdx = 0;
		int Res = 0;
		if (!FStorage.getIsReadOnly())
		{
			// The length is extended first, which may turn a mini stream into a regular one. With
			// a cutoff of 4096, writing 200 bytes at the end of a 4000-byte mini stream takes the
			// sector path below, so the branch is chosen after the resize.
			if ((FPosition + Count) > FSize)
				setLength(Count + FPosition);
			FChanged = true;
			if (!FIsMiniStream)
			{
				Res = Offset;
				Pos = FStorage.FStreamOffset + FStorage.FSectorSize;
				while (Count > 0)
				{
					SectIdx = (int)(FPosition / (long)FStorage.FSectorSize);
					SectPos = (int)(FPosition % (long)FStorage.FSectorSize);
					if (FSectorsCount <= SectIdx)
						break;
					FStorage.FStream.setPosition(Pos + (FStorage.FSectorSize * (((long)this.FSectors[SectIdx]) & 0xFFFFFFFFL)) + ((long)SectPos));
					NeededCount = FStorage.FSectorSize - SectPos;
					if (Count < NeededCount)
						NeededCount = Count;
					PrevSectIdx = SectIdx;
					while (((PrevSectIdx + 1) < FSectorsCount) && ((NeededCount + FStorage.FSectorSize) <= Count) && (this.FSectors[PrevSectIdx] + 1) == (this.FSectors[PrevSectIdx + 1]))
					{
						NeededCount += FStorage.FSectorSize;
						PrevSectIdx++;
					}
					FStorage.FStream.write(Buffer, Res, NeededCount);
					WriteCount = NeededCount;
					setPosition(WriteCount + FPosition);
					Res += WriteCount;
					Count -= WriteCount;
					if (NeededCount > WriteCount)
						break;
				}
			}
			else
			{
				SBUtils.sbMove(Buffer, Offset, FData, (int)FPosition, Count);
				FPosition += Count;
			}
		}
		else
			throw new EElCompoundFileError("Cannot write data (storage is read-only)");
	}

	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		long result = 0;
		// Ordinal 0 is from the start, 1 from the current position, and any other value from the
		// end; the result is clamped to 0..FSize, so seeking -10 from the start gives 0.
		switch (Origin.fpcOrdinal())
		{
			case 0/*soFromBeginning*/:
				FPosition = Offset;
				break;
			case 1/*soFromCurrent*/:
				FPosition += Offset;
				break;
			default:
				FPosition = FSize + Offset;
				break;
		}
		if (FPosition < 0)
			FPosition = 0;
		if (FSize < FPosition)
			FPosition = FSize;
		result = FPosition;
		return result;
	}

	
	
	public final int read(byte[] Buffer, int Count)
	{
		int result = 0;
		result = read(Buffer, 0, Count);
		return result;
	}

	/**
	 * Returns Count on success and 0 if the write throws; a Count of zero or less writes nothing
	 * and is returned unchanged.
	 */
	public final int write(byte[] Buffer, int Count)
	{
		int result = 0;
		try
		{
			if (Count > 0)
				write(Buffer, 0, Count);
			result = Count;
		}
		catch (Throwable e)
		{
			result = 0;
		}
		return result;
	}

	
	@Override
	public long getPosition()
	{
		long result = 0;
		result = FPosition;
		return result;
	}

	@Override
	public void setPosition(long Pos)
	{
		// Goes through seek, so out-of-range positions are clamped rather than rejected.
		seek(Pos, TSBSeekOrigin.soFromBeginning);
	}

	public boolean getIsMiniStream()
	{
		boolean result = false;
		result = FIsMiniStream;
		return result;
	}

	public TElCompoundFileVirtualStream()
	{
	}

	
	public static void fpc_init_typed_consts_helper() 
	{
	}

}
