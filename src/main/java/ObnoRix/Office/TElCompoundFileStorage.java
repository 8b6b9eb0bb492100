/*
 * Reads, creates and updates a compound file: a sector-based container held inside a host stream
 * from the stream's current position, with a 512-byte header, a FAT of sector chains reached
 * through the header's DIFAT slots and further DIFAT sectors, a mini FAT and mini stream for small
 * data, and a directory of 128-byte entries. open and createNew both call close first, then set up
 * the shared state: the host stream, sector sizes, the FAT, mini FAT, directory and mini streams,
 * and the SID-indexed entry table. open validates the header and rebuilds the entry tree through
 * readSiblings. The allocate and free methods edit chains in the FAT or mini FAT as streams grow
 * and shrink, calling allocateFATSector when the FAT itself runs out of entries. flush writes open
 * streams, directory records and changed header fields back to the host stream, and close flushes
 * before releasing everything.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds one compound file at a time; the fields below are shared by all methods and describe a
 * file only between a successful open or createNew and the next close.
 */
public class TElCompoundFileStorage extends TObject
{
	/**
	 * Host stream that holds the whole file; close frees it only when FOwnStream is set.
	 */
	protected TElStream FStream;
	/**
	 * Host-stream position where the header begins. Sector n lives at FStreamOffset + FSectorSize
	 * * (n + 1) because the header takes the first sector slot, so with 512-byte sectors and
	 * offset 0, sector 3 starts at byte 2048.
	 */
	protected long FStreamOffset;
	protected boolean FOwnStream;
	protected boolean FIsReadOnly;
	/**
	 * Set when header fields change, for example by allocateFATSector; flush rewrites the header
	 * only while this is true.
	 */
	protected boolean FHeaderChanged;
	protected TSBCompoundFileHeader FHeader = new TSBCompoundFileHeader();
	/**
	 * Sector sizes are powers of two taken from the header shifts, e.g. 512 for shift 9 and 4096
	 * for shift 12.
	 */
	protected int FSectorSize;
	protected int FMiniSectorSize;
	protected int FMiniSectorCutoffSize;
	/**
	 * Sector index of the last DIFAT sector in the chain, or 0xFFFFFFFE while the header's DIFAT
	 * slots are the only ones in use; allocateFATSector adds new FAT sector numbers to this
	 * sector.
	 */
	protected int FDIFSectorLast;
	/**
	 * Sector index from which allocateSectors starts its scan. freeSectors lowers it and
	 * allocateSectors moves it to the last sector it handed out; the scan still checks every entry
	 * it reads, so this only shortens the search.
	 */
	protected int FFirstFreeSector;
	/**
	 * Open virtual streams; flush flushes each one, and close detaches and frees them.
	 */
	protected ArrayList FStreamList = new ArrayList();
	protected TElCompoundFileTableStream FFATStream;
	protected TElCompoundFileTableStream FMiniFATStream;
	protected TElCompoundFileDirectoryStream FDirectoryStream;
	protected TElCompoundFileVirtualStream FMiniStream;
	protected TElCompoundFileStorageEntry FRootEntry;
	/**
	 * Directory entries indexed by SID, the entry's number in the directory stream. Null slots are
	 * unused SIDs, and slot 0 holds the root once open or createNew has got that far.
	 */
	protected TElCompoundFileCustomEntry[] FEntries = new TElCompoundFileCustomEntry[0];
	/**
	 * Major version from the header, read as an unsigned 16-bit value; 3 or 4 once open or
	 * createNew has succeeded.
	 */
	public final int getFileVersion()
	{
		int result = 0;
		result = FHeader.MajorVersion & 0xFFFF;
		return result;
	}

	/**
	 * Reads exactly 512 bytes at FStreamOffset and parses them into FHeader; a short read raises a
	 * read error instead of parsing a partial header, and the buffer is released whether or not
	 * parsing succeeds.
	 */
	protected final void readHeader()
	{
		byte[] Buf = new byte[0];
		try
		{
			FStream.setPosition(FStreamOffset);
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[512], false, true);
			int read = FStream.read(Buf, 0, ((Buf != null ? Buf.length : 0) - 1) + 1);
			if ((((Buf != null ? Buf.length : 0) - 1) + 1) != read)
			{
				throw new EElCompoundFileReadError("Failed to read header");
			}

			SBCompoundFileBase.getCompoundFileHeaderFromByteArray(Buf,
				0, FHeader);

		}
		finally
		{
			// The buffer reaches releaseArray inside a one-element holder so the callee can
			// replace the reference, and the variable is reloaded from the holder afterwards;
			// every finally block below repeats this pattern.
			byte[][] holder = new byte[1][];
			org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] FreeTmp0 = holder;
			FreeTmp0[0] = Buf;
			SBUtils.releaseArray(FreeTmp0);
			Buf = FreeTmp0[0];
		}

	}

	/**
	 * Serializes FHeader into a 512-byte buffer and writes it at FStreamOffset, over the
	 * placeholder sector that createNew reserves; any exception from the write is reported as a
	 * compound-file write error.
	 */
	protected final void writeHeader()
	{
		byte[] Buf = new byte[0];
		try
		{
			FStream.setPosition(FStreamOffset);
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[512], false, true);
			TSBCompoundFileHeader header = FHeader;
			byte[][] holder = new byte[1][];
			org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holderCopy = holder;
			holderCopy[0] = Buf;
			// The serializer also gets the buffer through a holder so it may replace it, which is
			// why Buf is reloaded before the write.
			SBCompoundFileBase.getByteArrayFromCompoundFileHeader(header, holderCopy, 0);
			Buf = holderCopy[0];


			try
			{
				FStream.write(Buf, 0, ((Buf != null ? Buf.length : 0) - 1) + 1);
			}
			catch (java.lang.Throwable e)
			{
				throw new EElCompoundFileWriteError("Failed to write header");
			}

		}
		finally
		{
			byte[][] holder = new byte[1][];
			org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] FreeTmp0 = holder;
			FreeTmp0[0] = Buf;
			SBUtils.releaseArray(FreeTmp0);
			Buf = FreeTmp0[0];
		}
	}

	/**
	 * Walks the directory's sibling tree from SID in preorder. Each entry found is attached to
	 * ParentStorage and registered in FEntries, then its left and right siblings are visited with
	 * the same parent. Storage entries first recurse into their own ChildID, so one call on the
	 * root's child loads the whole tree.
	 */
	protected final void readSiblings(TElCompoundFileStorageEntry ParentStorage, int SID)
	{
		TSBCompoundFileDirectoryEntry DirEntry = new TSBCompoundFileDirectoryEntry();
		TElCompoundFileCustomEntry ChildEntry = null;
		// 0xFFFFFFFF marks an absent link and ends this branch of the recursion.
		if (SID != 0xFFFFFFFF)
		{
			// XOR with 0x80000000 turns the signed comparison into an unsigned one, so any SID
			// above 0xFFFFFFFA is rejected: 0xFFFFFFFA (-6 as an int) passes, while 0xFFFFFFFB
			// (-5) fails.
			if ((SID ^ 0x80000000) > (0xFFFFFFFA ^ 0x80000000))
			{
				Object[] args = new Object[1];
				args[0] = SID;
				throw new EElCompoundFileStructureError(SBStrUtils.format("SID exceeds maximum limits (%d)", args));
			}
			((TElStream)FDirectoryStream).setPosition((SID << 7) & 0xFFFFFFFFL);
			// The position set just above is SID * 128 (shift by 7), since each directory record
			// is 128 bytes; SID 5 starts at byte 640. The mask keeps the offset unsigned.
			DirEntry.initialize();
			if (FDirectoryStream.read(DirEntry) != 128)
			{
				Object[] args = new Object[1];
				args[0] = SID;
				throw new EElCompoundFileReadError(SBStrUtils.format("Failed to read directory entry (%d)", args));
			}

			// Object type 1 is a storage, which has its own child tree; type 2 is a stream, which
			// has none. Every other type, including the root type 5, is rejected below the root.
			if ((DirEntry.ObjectType & 0xFF) == 1)
			{
				ChildEntry = new TElCompoundFileStorageEntry(this);
				ChildEntry.init(SID, DirEntry);
				ParentStorage.addChild(ChildEntry);
				readSiblings((TElCompoundFileStorageEntry)ChildEntry, DirEntry.ChildID);
			}
			else
			{
				if ((DirEntry.ObjectType & 0xFF) == 2)
				{
					ChildEntry = new TElCompoundFileStreamEntry(this);
					ChildEntry.init(SID, DirEntry);
					ParentStorage.addChild(ChildEntry);
				}
				else
				{
					Object[] args = new Object[1];
					args[0] = SID;
					throw new EElCompoundFileStructureError(SBStrUtils.format("Invalid object type for the directory entry (%d)", args));
				}

			}

			// setEntry throws if the SID is already registered, so an entry reached a second time
			// after it was registered stops the load with an error.
			setEntry(SID, ChildEntry);
			readSiblings(ParentStorage, DirEntry.LeftSiblingID);
			readSiblings(ParentStorage, DirEntry.RightSiblingID);
		}

	}

	/**
	 * Returns the lowest SID whose slot in FEntries is null, or FEntries.length when every slot is
	 * taken, in which case setEntry grows the array when that SID is registered. With slots [root,
	 * A, null, B] the result is 2.
	 */
	protected final int getNewSID()
	{
		int result = 0;
		result = 0;
		while ((result & 0xFFFFFFFFL) < (FEntries != null ? FEntries.length : 0) && (FEntries[result] != null))
		{
			result++;
		}

		return result;
	}

	/**
	 * Stores Entry at index SID, first growing FEntries when SID lies past its end: the length
	 * doubles, or becomes SID + 1 when doubling is not enough (unsigned comparison). From length
	 * 4, SID 5 gives 8 and SID 10 gives 11; from an empty table, SID 0 gives 1. An occupied slot
	 * raises an error and keeps its existing entry.
	 */
	protected final void setEntry(int SID, TElCompoundFileCustomEntry Entry)
	{
		int newSize = 0;
		if ((SID & 0xFFFFFFFFL) >= (FEntries != null ? FEntries.length : 0))
		{
			newSize = (FEntries != null ? FEntries.length : 0) << 1;
			if ((newSize ^ 0x80000000) <= (SID ^ 0x80000000))
			{
				newSize = SID + 1;
			}

			FEntries = (TElCompoundFileCustomEntry[]) system.fpc_setlength_dynarr_generic(FEntries, new TElCompoundFileCustomEntry[newSize], false, true);
		}

		if (FEntries[SID] == null)
		{
			FEntries[SID] = Entry;
		}
		else
		{
			Object[] args = new Object[1];
			args[0] = SID;
			throw new EElCompoundFileError(SBStrUtils.format("SID already in use (%d)", args));
		}

	}

	/**
	 * Adds one sector to the FAT. The new FAT sector takes the first unused slot at the end of the
	 * host stream and is listed in a free header DIFAT slot, in a free slot of the last DIFAT
	 * sector, or, when both are full, in a newly built DIFAT sector. The FAT then grows by one
	 * all-free sector and gets marker entries for the sectors just created.
	 */
	protected final void allocateFATSector()
	{
		int Sector = 0;
		int DIFSector = 0;
		int index = 0;
		byte[] Buf = new byte[0];
		byte[] SectBuf = new byte[0];
		byte[] TmpBuf = new byte[0];
		int k = 0;
		if (!FIsReadOnly)
		{
			try
			{
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FSectorSize], false, true);
				SBUtils.fillChar(Buf, FSectorSize, (byte)(0xFF), 0);
				// First sector slot at or past the end of the host stream: with offset 0, 512-byte
				// sectors and a 2048-byte stream, (2048 - 1) / 512 = 3, and sector 3 starts at 512
				// * 4 = 2048.
				Sector = (int)((FStream.getLength() - FStreamOffset - 1) / FSectorSize);
				// DIFSector stays 0xFFFFFFFF (-1) unless a DIFAT sector is created; k stays -1
				// unless a free DIFAT slot is found.
				DIFSector = 0xFFFFFFFF;
				k = -1;
				// A DIFAT chain already exists, so the new FAT sector is recorded in its last
				// sector.
				if (FDIFSectorLast != 0xFFFFFFFE)
				{
					SectBuf = (byte[]) system.fpc_setlength_dynarr_generic(SectBuf, new byte[FSectorSize], false, true);
					FStream.setPosition(FStreamOffset + (((long)FSectorSize) * ((FDIFSectorLast + 1) & 0xFFFFFFFFL)));
					if (FStream.read(SectBuf, 0, FSectorSize) != FSectorSize)
					{
						Object[] args2 = new Object[1];
						args2[0] = FDIFSectorLast;
						throw new EElCompoundFileReadError(SBStrUtils.format("Failed to read DIFAT sector (%d)", args2));
					}

					index = 0;
					// The scan stops before the last four bytes, which hold the link to the next
					// DIFAT sector; a slot of four 0xFF bytes is free.
					while (((SectBuf != null ? SectBuf.length : 0) - 4) > index)
					{
						if ((SectBuf[index] & 0xFF) == 0xFF && (SectBuf[index + 1] & 0xFF) == 0xFF && (SectBuf[index + 2] & 0xFF) == 0xFF && (SectBuf[index + 3] & 0xFF) == 0xFF)
						{
							k = index;
							break;
						}

						index += 4;
					}

					// With a free slot, the FAT sector number is stored there. Otherwise the same
					// number goes into the link field, making that sector the next DIFAT sector,
					// which is built further down because k is still negative.
					if (k >= 0)
					{
						byte[][] holder = new byte[1][];
						org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
						byte[][] holderCopy = holder;
						holderCopy[0] = SectBuf;
						SBUtils.placeIntToByteArray(holderCopy, k, Sector);
						SectBuf = holderCopy[0];

					}
					else
					{
						byte[][] holder = new byte[1][];
						org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
						byte[][] holderCopy = holder;
						holderCopy[0] = SectBuf;
						SBUtils.placeIntToByteArray(holderCopy, (SectBuf != null ? SectBuf.length : 0) - 4, Sector);
						SectBuf = holderCopy[0];

					}

					FStream.setPosition(FStreamOffset + (((long)FSectorSize) * ((FDIFSectorLast + 1) & 0xFFFFFFFFL)));
					try
					{
						FStream.write(SectBuf, 0, FSectorSize);
					}
					catch (java.lang.Throwable e2)
					{
						Object[] args3 = new Object[1];
						args3[0] = FDIFSectorLast;
						throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write DIFAT sector (%d)", args3));
					}

				}
				else
				{
					// Without a chain, the header's DIFAT slots 0 to 108 are searched for the
					// first free one.
					index = -1;
					do
					{
						index++;
						if (FHeader.DIFAT[index] == 0xFFFFFFFF)
						{
							k = index;
							break;
						}

					}
					while (index < 108);
					if (k >= 0)
					{
						FHeader.DIFAT[k] = Sector;
					}
					else
					{
						// Every header slot is taken, so a chain is started and this sector
						// becomes the first DIFAT sector.
						FHeader.FirstDIFATSector = Sector;
					}

				}

				// Builds a new DIFAT sector at Sector: it is filled with 0xFF so every slot is
				// free, its link is set to 0xFFFFFFFE to end the chain, and its first slot
				// receives the FAT sector that is then placed right after it.
				if (k < 0)
				{
					FHeader.DIFATSectorsCount++;
					FDIFSectorLast = Sector;
					FStream.setPosition(FStreamOffset + (((long)FSectorSize) * ((Sector + 1) & 0xFFFFFFFFL)));
					try
					{
						FStream.write(Buf, 0, FSectorSize);
					}
					catch (java.lang.Throwable e1)
					{
						Object[] args1 = new Object[1];
						args1[0] = Sector;
						throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write DIFAT sector (%d)", args1));
					}

					// Last four bytes of the new DIFAT sector: (Sector + 2) sectors past the
					// offset, minus 4.
					FStream.setPosition(FStreamOffset + ((((long)FSectorSize) * ((Sector + 2) & 0xFFFFFFFFL)) - 4));
					DIFSector = 0xFFFFFFFE;
					try
					{
						TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[4], false, true);
						byte[][] holder = new byte[1][];
						org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
						byte[][] holderCopy = holder;
						holderCopy[0] = TmpBuf;
						SBUtils.placeIntToByteArray(holderCopy, 0, DIFSector);
						TmpBuf = holderCopy[0];

						FStream.write(TmpBuf, 0, 4);
					}
					catch (java.lang.Throwable e3)
					{
						Object[] args4 = new Object[1];
						args4[0] = Sector;
						throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write DIFAT sector (%d)", args4));
					}

					DIFSector = Sector;
					// The file has just grown by the DIFAT sector, so recomputing gives the next
					// slot; that slot becomes the new FAT sector and is written into slot 0 of the
					// DIFAT sector.
					Sector = (int)((FStream.getLength() - FStreamOffset - 1) / FSectorSize);
					FStream.setPosition(FStreamOffset + (((long)FSectorSize) * ((DIFSector + 1) & 0xFFFFFFFFL)));
					try
					{
						TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[4], false, true);
						byte[][] holder = new byte[1][];
						org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
						byte[][] holderCopy = holder;
						holderCopy[0] = TmpBuf;
						SBUtils.placeIntToByteArray(holderCopy, 0, Sector);
						TmpBuf = holderCopy[0];

						FStream.write(TmpBuf, 0, 4);
					}
					catch (java.lang.Throwable e4)
					{
						Object[] args5 = new Object[1];
						args5[0] = DIFSector;
						throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write DIFAT sector (%d)", args5));
					}

				}

				FHeaderChanged = true;
				FHeader.FATSectorsCount++;
				((TElStream)FFATStream).setPosition(((TElStream)FFATStream).getSize());
				((TElCompoundFileVirtualStream)FFATStream).addSector(Sector);
				// The FAT stream gains the new sector and its size is set to cover every sector it
				// has, so the write below lands in the new sector and its all-0xFF content marks
				// each of its entries free.
				FFATStream.FSize = FFATStream.FSectorsCount * FSectorSize;
				if (((TElCompoundFileVirtualStream)FFATStream).write(Buf, FSectorSize) != FSectorSize)
				{
					Object[] args6 = new Object[1];
					args6[0] = Sector;
					throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write FAT sector (%d)", args6));
				}

				((TElStream)FFATStream).setPosition((Sector << 2) & 0xFFFFFFFFL);
				// The new FAT sector's own entry is then set to 0xFFFFFFFD, the marker for sectors
				// holding the FAT; this must come after the free-fill above, or the fill would
				// overwrite it.
				Sector = 0xFFFFFFFD;
				if (FFATStream.write(Sector) != 4)
				{
					Object[] args7 = new Object[1];
					args7[0] = Sector;
					throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write FAT (%d)", args7));
				}

				// A DIFAT sector created above gets 0xFFFFFFFC, the DIFAT-sector marker, so
				// neither new sector can later be handed out as free.
				if (DIFSector != -1)
				{
					((TElStream)FFATStream).setPosition((DIFSector << 2) & 0xFFFFFFFFL);
					Sector = 0xFFFFFFFC;
					if (FFATStream.write(Sector) != 4)
					{
						Object[] args8 = new Object[1];
						args8[0] = DIFSector;
						throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write FAT (%d)", args8));
					}

				}

			}
			finally
			{
				byte[][] holder = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] FreeTmp0 = holder;
				FreeTmp0[0] = Buf;
				SBUtils.releaseArray(FreeTmp0);
				Buf = FreeTmp0[0];
				holder = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] FreeTmp1 = holder;
				FreeTmp1[0] = SectBuf;
				SBUtils.releaseArray(FreeTmp1);
				SectBuf = FreeTmp1[0];
				holder = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] FreeTmp2 = holder;
				FreeTmp2[0] = TmpBuf;
				SBUtils.releaseArray(FreeTmp2);
				TmpBuf = FreeTmp2[0];
			}

		}
		else
		{
			throw new EElCompoundFileError("Cannot write data (storage is read-only)");
		}

	}

	/**
	 * Appends Count sectors to Stream's chain, taking free FAT entries in index order from the FAT
	 * sector that holds FFirstFreeSector. Each sector found is marked as the chain end, linked
	 * from the previous tail, added to Stream, and covered by lengthening the host stream. FAT
	 * sectors are read one at a time into Buf and written back when changed. The FAT stream itself
	 * is refused, since allocateFATSector handles its growth.
	 */
	protected final void allocateSectors(TElCompoundFileVirtualStream Stream, int Count)
	{
		int SectorIndex = 0;
		int LastSector = 0;
		int SQ = 0;
		int BufIndex = 0;
		int index = 0;
		long Pos = 0;
		boolean Changed = false;
		byte[] Buf = new byte[0];
		if (FFATStream != Stream)
		{
			if (!FIsReadOnly)
			{
				try
				{
					// LastSector is the chain's current tail, or -1 for an empty stream; -1 is
					// never linked.
					if (Stream.FSectorsCount <= 0)
					{
						LastSector = -1;
					}
					else
					{
						LastSector = Stream.FSectors[Stream.FSectorsCount - 1];
					}

					// SQ is the number of 4-byte FAT entries per sector: 128 for 512-byte sectors,
					// 1024 for 4096-byte ones.
					SQ = FSectorSize >>> 2;
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FSectorSize], false, true);
					// Starts at the FAT sector holding FFirstFreeSector. With SQ = 128 and
					// FFirstFreeSector = 300, that is FAT sector 2 at byte 1024, and BufIndex
					// becomes 256, the sector number described by Buf's first entry.
					BufIndex = (int)((FFirstFreeSector & 0xFFFFFFFFL) / (SQ & 0xFFFFFFFFL));
					FFATStream.FPosition = FSectorSize * (BufIndex & 0xFFFFFFFFL);
					BufIndex *= SQ;
					SectorIndex = -1;
					while (Count > 0)
					{
						// At the end of the FAT, a new FAT sector is added. The position is saved
						// and restored around allocateFATSector because it moves it, so the read
						// below lands on the new all-free sector.
						if (((TElStream)FFATStream).getSize() == FFATStream.FPosition)
						{
							Pos = ((TElStream)FFATStream).getPosition();
							allocateFATSector();
							((TElStream)FFATStream).setPosition(Pos);
						}

						// The read advances the FAT position by one sector, which the write-back
						// below undoes.
						if (((TElCompoundFileVirtualStream)FFATStream).read(Buf, FSectorSize) != FSectorSize)
						{
							Object[] args2 = new Object[1];
							args2[0] = (int)((BufIndex & 0xFFFFFFFFL) / (SQ & 0xFFFFFFFFL));
							throw new EElCompoundFileReadError(SBStrUtils.format("Failed to read FAT sector (%d)", args2));
						}

						Changed = false;
						index = 0;
						while ((Buf != null ? Buf.length : 0) > index)
						{
							// Four 0xFF bytes are a free entry. It becomes 0xFFFFFFFE, so the new
							// sector ends the chain until a later sector is linked from it.
							if ((Buf[index] & 0xFF) == 0xFF && (Buf[index + 1] & 0xFF) == 0xFF && (Buf[index + 2] & 0xFF) == 0xFF && (Buf[index + 3] & 0xFF) == 0xFF)
							{
								SectorIndex = BufIndex + (index >>> 2);
								byte[][] holder = new byte[1][];
								org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
								byte[][] holderCopy = holder;
								holderCopy[0] = Buf;
								SBUtils.placeIntToByteArray(holderCopy, index, 0xFFFFFFFE);
								Buf = holderCopy[0];

								Stream.addSector(SectorIndex);
								// Linking applies only when LastSector is a real sector number
								// (unsigned, at most 0xFFFFFFFA), which excludes -1. A tail entry
								// outside Buf is written straight into the FAT stream with the
								// position restored. Otherwise it is patched in Buf at byte
								// (LastSector - BufIndex) * 4, e.g. byte 16 for tail 260 with
								// BufIndex 256, so the write-back keeps it.
								if ((LastSector ^ 0x80000000) <= (0xFFFFFFFA ^ 0x80000000))
								{
									if ((LastSector ^ 0x80000000) < (BufIndex ^ 0x80000000) || ((LastSector & 0xFFFFFFFFL) - (BufIndex & 0xFFFFFFFFL)) >= (SQ & 0xFFFFFFFFL))
									{
										Pos = ((TElStream)FFATStream).getPosition();
										((TElStream)FFATStream).setPosition((LastSector << 2) & 0xFFFFFFFFL);
										if (FFATStream.write(SectorIndex) != 4)
										{
											Object[] args3 = new Object[1];
											args3[0] = LastSector;
											throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write FAT (%d)", args3));
										}

										((TElStream)FFATStream).setPosition(Pos);
									}
									else
									{
										holder = new byte[1][];
										org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
										holderCopy = holder;
										holderCopy[0] = Buf;
										SBUtils.placeIntToByteArray(holderCopy, ((LastSector - BufIndex) << 2), SectorIndex);
										Buf = holderCopy[0];

									}

								}

								// Pos is the end of the new sector, (SectorIndex + 2) sectors past
								// the offset. The host stream is lengthened to it; a position
								// beyond Pos is first moved back to Pos.
								Pos = FStreamOffset + (((long)FSectorSize) * ((SectorIndex + 2) & 0xFFFFFFFFL));
								if (FStream.getLength() < Pos)
								{
									if (FStream.getPosition() > Pos)
									{
										FStream.setPosition(Pos);
									}

									FStream.setLength(Pos);
								}

								LastSector = SectorIndex;
								// The hint follows each allocation, so the next call starts
								// scanning in this FAT sector instead of at zero.
								FFirstFreeSector = SectorIndex;
								Changed = true;
								Count--;
								if (Count <= 0)
								{
									break;
								}

							}

							index += 4;
						}

						// The changed buffer is written back over the sector just read, one sector
						// before the current position.
						if (Changed)
						{
							((TElStream)FFATStream).setPosition(((TElStream)FFATStream).getPosition() - FSectorSize);
							if (((TElCompoundFileVirtualStream)FFATStream).write(Buf, FSectorSize) != FSectorSize)
							{
								Object[] args4 = new Object[1];
								args4[0] = (int)((BufIndex & 0xFFFFFFFFL) / (SQ & 0xFFFFFFFFL));
								throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write FAT sector (%d)", args4));
							}

						}

						// BufIndex becomes the first sector number described by the next FAT
						// sector.
						BufIndex += SQ;
					}

					// zero the contents of the last allocated sector
					if (SectorIndex != 0xFFFFFFFF)
					{
						// Reached only when something was allocated. Buf is reused as the zero
						// buffer, which is possible because the last FAT write-back is already
						// done.
						system.fillchar(Buf, FSectorSize, (byte)0);
						// Sector SectorIndex starts (SectorIndex + 1) sectors past the offset.
						FStream.setPosition(FStreamOffset + (((long)FSectorSize) * ((SectorIndex + 1) & 0xFFFFFFFFL)));
						try
						{
							FStream.write(Buf, 0, FSectorSize);
						}
						catch (java.lang.Throwable e5)
						{
							Object[] args5 = new Object[1];
							args5[0] = SectorIndex;
							throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write sector (%d)", args5));
						}

					}

				}
				finally
				{
					byte[][] holder = new byte[1][];
					org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] FreeTmp0 = holder;
					FreeTmp0[0] = Buf;
					SBUtils.releaseArray(FreeTmp0);
					Buf = FreeTmp0[0];
				}

			}
			else
			{
				throw new EElCompoundFileError("Cannot write data (storage is read-only)");
			}

		}
		else
		{
			throw new EElCompoundFileError("Cannot allocate sectors for the FAT stream");
		}

	}

	/**
	 * Releases the last Count sectors of Stream's chain, or all of them when Count exceeds its
	 * length. Each freed sector's FAT entry becomes 0xFFFFFFFF (free), and the new tail, if any,
	 * becomes 0xFFFFFFFE. For sectors [7, 9, 12] and Count 2, entries 9 and 12 are freed, the
	 * stream keeps [7], and entry 7 ends the chain.
	 */
	protected final void freeSectors(TElCompoundFileVirtualStream Stream, int Count)
	{
		int Sector = 0;
		int index = 0;
		if (!FIsReadOnly)
		{
			if (Stream.FSectorsCount < Count)
			{
				Count = Stream.FSectorsCount;
			}

			Sector = -1;
			index = Stream.FSectorsCount - Count;
			while (Stream.FSectorsCount - 1 >= index)
			{
				// Lowers the allocation hint (unsigned comparison) so allocateSectors reaches the
				// freed sectors: in the example above, a hint of 20 becomes 9.
				if ((Stream.FSectors[index] ^ 0x80000000) < (FFirstFreeSector ^ 0x80000000))
				{
					FFirstFreeSector = Stream.FSectors[index];
				}

				((TElStream)FFATStream).setPosition((Stream.FSectors[index] << 2) & 0xFFFFFFFFL);
				if (FFATStream.write(Sector) != 4)
				{
					Object[] args2 = new Object[1];
					args2[0] = Stream.FSectors[index];
					throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write FAT (%d)", args2));
				}

				index++;
			}

			// The chain is shortened by lowering FSectorsCount.
			Stream.FSectorsCount -= Count;
			if (Stream.FSectorsCount > 0)
			{
				Sector = 0xFFFFFFFE;
				((TElStream)FFATStream).setPosition((Stream.FSectors[Stream.FSectorsCount - 1] << 2) & 0xFFFFFFFFL);
				if (FFATStream.write(Sector) != 4)
				{
					Object[] args3 = new Object[1];
					args3[0] = Stream.FSectors[Stream.FSectorsCount - 1];
					throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write FAT (%d)", args3));
				}

			}

		}
		else
		{
			throw new EElCompoundFileError("Cannot write data (storage is read-only)");
		}

	}

	/**
	 * Mini FAT counterpart of allocateSectors: each free mini FAT entry found is marked as the
	 * chain end, linked from Stream's previous tail and added to Stream. The scan always starts at
	 * the first mini FAT sector and keeps no hint. At the end of the mini FAT, an all-0xFF sector
	 * is written through the mini FAT stream. The host stream is neither lengthened nor zeroed
	 * here.
	 */
	protected final void allocateMiniSectors(TElCompoundFileVirtualStream Stream, int Count)
	{
		int SectorIndex = 0;
		int LastSector = 0;
		int SQ = 0;
		int BufIndex = 0;
		int index = 0;
		long Pos = 0;
		boolean Changed = false;
		byte[] Buf = new byte[0];
		if (!FIsReadOnly)
		{
			try
			{
				if (Stream.FSectorsCount <= 0)
				{
					LastSector = -1;
				}
				else
				{
					LastSector = Stream.FSectors[Stream.FSectorsCount - 1];
				}

				// Mini FAT entries are also 4 bytes, so SQ entries fit in each sector and BufIndex
				// counts mini sector numbers.
				SQ = FSectorSize >>> 2;
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FSectorSize], false, true);
				FMiniFATStream.FPosition = 0;
				BufIndex = 0;
				while (Count > 0)
				{
					// At the end, an all-free sector is written; like a read, this moves the
					// position forward one sector, so the write-back after the scan works the same
					// for both branches.
					if (((TElStream)FMiniFATStream).getSize() == FMiniFATStream.FPosition)
					{
						SBUtils.fillChar(Buf, FSectorSize, (byte)(0xFF), 0);
						if (((TElCompoundFileVirtualStream)FMiniFATStream).write(Buf, FSectorSize) != FSectorSize)
						{
							Object[] args1 = new Object[1];
							args1[0] = (int)((BufIndex & 0xFFFFFFFFL) / (SQ & 0xFFFFFFFFL));
							throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write Mini FAT sector (%d)", args1));
						}

					}
					else
					{
						if (((TElCompoundFileVirtualStream)FMiniFATStream).read(Buf, FSectorSize) != FSectorSize)
						{
							Object[] args2 = new Object[1];
							args2[0] = (int)((BufIndex & 0xFFFFFFFFL) / (SQ & 0xFFFFFFFFL));
							throw new EElCompoundFileReadError(SBStrUtils.format("Failed to read Mini FAT sector (%d)", args2));
						}

					}

					Changed = false;
					index = 0;
					while ((Buf != null ? Buf.length : 0) > index)
					{
						if ((Buf[index] & 0xFF) == 0xFF && (Buf[index + 1] & 0xFF) == 0xFF && (Buf[index + 2] & 0xFF) == 0xFF && (Buf[index + 3] & 0xFF) == 0xFF)
						{
							SectorIndex = BufIndex + (index >>> 2);
							byte[][] holder = new byte[1][];
							org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
							byte[][] holderCopy = holder;
							holderCopy[0] = Buf;
							SBUtils.placeIntToByteArray(holderCopy, index, 0xFFFFFFFE);
							Buf = holderCopy[0];

							Stream.addSector(SectorIndex);
							// Same linking as in allocateSectors: a tail outside Buf is written
							// through the mini FAT stream, and one inside Buf is patched in place.
							if ((LastSector ^ 0x80000000) <= (0xFFFFFFFA ^ 0x80000000))
							{
								if ((LastSector ^ 0x80000000) < (BufIndex ^ 0x80000000) || ((LastSector & 0xFFFFFFFFL) - (BufIndex & 0xFFFFFFFFL)) >= (SQ & 0xFFFFFFFFL))
								{
									Pos = ((TElStream)FMiniFATStream).getPosition();
									((TElStream)FMiniFATStream).setPosition((LastSector << 2) & 0xFFFFFFFFL);
									if (FMiniFATStream.write(SectorIndex) != 4)
									{
										Object[] args3 = new Object[1];
										args3[0] = LastSector;
										throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write Mini FAT (%d)", args3));
									}

									((TElStream)FMiniFATStream).setPosition(Pos);
								}
								else
								{
									holder = new byte[1][];
									org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
									holderCopy = holder;
									holderCopy[0] = Buf;
									SBUtils.placeIntToByteArray(holderCopy, ((LastSector - BufIndex) << 2), SectorIndex);
									Buf = holderCopy[0];

								}

							}

							LastSector = SectorIndex;
							Changed = true;
							Count--;
							if (Count <= 0)
							{
								break;
							}

						}

						index += 4;
					}

					if (Changed)
					{
						((TElStream)FMiniFATStream).setPosition(((TElStream)FMiniFATStream).getPosition() - FSectorSize);
						if (((TElCompoundFileVirtualStream)FMiniFATStream).write(Buf, FSectorSize) != FSectorSize)
						{
							Object[] args4 = new Object[1];
							args4[0] = (int)((BufIndex & 0xFFFFFFFFL) / (SQ & 0xFFFFFFFFL));
							throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write Mini FAT sector (%d)", args4));
						}

					}

					BufIndex += SQ;
				}

			}
			finally
			{
				byte[][] holder = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] FreeTmp0 = holder;
				FreeTmp0[0] = Buf;
				SBUtils.releaseArray(FreeTmp0);
				Buf = FreeTmp0[0];
			}

		}
		else
		{
			throw new EElCompoundFileError("Cannot write data (storage is read-only)");
		}

	}

	/**
	 * Same as freeSectors, applied to the mini FAT and leaving FFirstFreeSector alone: frees the
	 * last Count mini sectors of Stream and ends the rest of the chain with 0xFFFFFFFE.
	 */
	protected final void freeMiniSectors(TElCompoundFileVirtualStream Stream, int Count)
	{
		int Sector = 0;
		int index = 0;
		if (!FIsReadOnly)
		{
			if (Stream.FSectorsCount < Count)
			{
				Count = Stream.FSectorsCount;
			}

			Sector = -1;
			index = Stream.FSectorsCount - Count;
			while (Stream.FSectorsCount - 1 >= index)
			{
				((TElStream)FMiniFATStream).setPosition((Stream.FSectors[index] << 2) & 0xFFFFFFFFL);
				if (FMiniFATStream.write(Sector) != 4)
				{
					Object[] args2 = new Object[1];
					args2[0] = Stream.FSectors[index];
					throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write Mini FAT (%d)", args2));
				}

				index++;
			}

			Stream.FSectorsCount -= Count;
			if (Stream.FSectorsCount > 0)
			{
				Sector = 0xFFFFFFFE;
				((TElStream)FMiniFATStream).setPosition((Stream.FSectors[Stream.FSectorsCount - 1] << 2) & 0xFFFFFFFFL);
				if (FMiniFATStream.write(Sector) != 4)
				{
					Object[] args3 = new Object[1];
					args3[0] = Stream.FSectors[Stream.FSectorsCount - 1];
					throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write Mini FAT (%d)", args3));
				}

			}

		}
		else
		{
			throw new EElCompoundFileError("Cannot write data (storage is read-only)");
		}

	}

	/**
	 * Copies each registered entry's in-memory color and its left, right and child links (as SIDs)
	 * into its raw directory record, and sets FChanged where a link differs so that flush rewrites
	 * the record. Every entry's link fields must point to an object, such as the sentinel node
	 * that open and createNew give the root.
	 */
	protected final void updateDirectoryEntries()
	{
		TElCompoundFileCustomEntry Entry = null;
		int index;
		index = 0;
		while ((FEntries != null ? FEntries.length : 0) - 1 >= index)
		{
			if (FEntries[index] != null)
			{
				Entry = FEntries[index];
				if ((Entry.FDirEntry.ColorFlag & 0xFF) != (Entry.FColor & 0xFF))
				{
					Entry.FDirEntry.ColorFlag = (byte)(Entry.FColor & 0xFF);
					// A color change alone does not mark the root (SID 0) as changed; its record
					// still gets the new color and is written if another change marks it.
					if (Entry.FSID != 0)
					{
						Entry.FChanged = true;
					}

				}

				if (Entry.FLeftEntry.FSID != Entry.FDirEntry.LeftSiblingID)
				{
					Entry.FDirEntry.LeftSiblingID = Entry.FLeftEntry.FSID;
					Entry.FChanged = true;
				}

				if (Entry.FRightEntry.FSID != Entry.FDirEntry.RightSiblingID)
				{
					Entry.FDirEntry.RightSiblingID = Entry.FRightEntry.FSID;
					Entry.FChanged = true;
				}

				if (Entry.FChildEntry.FSID != Entry.FDirEntry.ChildID)
				{
					Entry.FDirEntry.ChildID = Entry.FChildEntry.FSID;
					Entry.FChanged = true;
				}

			}

			index++;
		}

	}

	/**
	 * close flushes and releases the file first; the stream list is freed only afterwards because
	 * close walks it.
	 */
	@Override
	public void Destroy()
	{
		close();
		Object[] args = new Object[1];
		args[0] = FStreamList;
		SBUtils.freeAndNil(args);
		FStreamList = (ArrayList)args[0];
		FEntries = new TElCompoundFileCustomEntry[0];
		super.Destroy();
	}

	/**
	 * Creates the file for read and write and passes the stream as owned, so close frees it.
	 */
	public final void createNew(String FileName, int Version)
	{
		TElFileStream Stream = null;
		Stream = new TElFileStream(FileName, "rw", true);
		createNew(Stream, Version, true);
	}

	/**
	 * The caller keeps ownership of Stream.
	 */
	public final void createNew(TElStream Stream, int Version)
	{
		createNew(Stream, Version, false);
	}

	/**
	 * Starts a new, empty compound file at Stream's current position after closing any current
	 * one. It fills in a version 3 (512-byte sectors) or version 4 (4096-byte sectors) header,
	 * reserves the header's sector slot, writes the root directory record, registers it as SID 0
	 * and writes the header. The license check runs before close, and any other version or a null
	 * stream raises an error.
	 */
	public final void createNew(TElStream Stream, int Version, boolean OwnStream)
	{
		String RootName = "";
		int index = 0;
		byte[] Buf = new byte[0];
		TSBCompoundFileDirectoryEntry DirEntry = new TSBCompoundFileDirectoryEntry();
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}

		close();
		if (Stream != null)
		{
			if ((Version == 3) || (Version == 4))
			{
				try
				{
					FStream = Stream;
					// The current position becomes the base for every sector address, so the file
					// can follow other data in the stream.
					FStreamOffset = Stream.getPosition();
					FOwnStream = OwnStream;
					FIsReadOnly = false;
					FHeader.initialize();
					SBUtils.sbMove(SBCompoundFile.CompoundFileSignature, 0, FHeader.Signature, 0, 8);
					FHeader.MinorVersion = 62;
					FHeader.MajorVersion = (short)(Version & 0xFFFF);
					FHeader.ByteOrder = (short)0xFFFE;
					if (Version != 3)
					{
						FHeader.SectorShift = 12;
					}
					else
					{
						FHeader.SectorShift = 9;
					}

					FHeader.MiniSectorShift = 6;
					FHeader.MiniStreamCutoffSize = 4096;
					// 1 << 9 = 512 or 1 << 12 = 4096 bytes per sector; mini sectors are 1 << 6 =
					// 64 bytes.
					FSectorSize = 1 << (FHeader.SectorShift & 0xFFFF);
					FMiniSectorSize = 1 << (FHeader.MiniSectorShift & 0xFFFF);
					FMiniSectorCutoffSize = FHeader.MiniStreamCutoffSize;
					// A zeroed sector is written first to reserve the header's slot, so sector 0
					// starts right after it; writeHeader later overwrites the first 512 bytes.
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FSectorSize], false, true);
					try
					{
						FStream.write(Buf, 0, FSectorSize);
					}
					catch (java.lang.Throwable e)
					{
						throw new EElCompoundFileWriteError("Failed to write first sector");
					}

					// All 109 header DIFAT slots start free, and every chain start is 0xFFFFFFFE,
					// meaning no sectors yet.
					for (index = 0; index <= 108; index++)
					{
						FHeader.DIFAT[index] = 0xFFFFFFFF;
					}

					FHeader.FirstDIFATSector = 0xFFFFFFFE;
					FHeader.FirstDirectorySector = 0xFFFFFFFE;
					FHeader.FirstMiniFATSector = 0xFFFFFFFE;
					FDIFSectorLast = 0xFFFFFFFE;
					FFATStream = new TElCompoundFileTableStream(this);
					FMiniFATStream = new TElCompoundFileTableStream(this);
					FDirectoryStream = new TElCompoundFileDirectoryStream(this);
					FMiniStream = new TElCompoundFileVirtualStream(this);
					DirEntry.initialize();
					RootName = "Root Entry";
					// NameLength counts two bytes per character plus a terminator: the 10
					// characters of the root name give 10 * 2 + 2 = 22.
					SBUtils.strCopyTo(RootName, 1, DirEntry.Name, 0, RootName == null ? 0 : RootName.length());
					DirEntry.NameLength = (short)(((RootName == null ? 0 : RootName.length()) << 1) + 2 & 0xFFFF);
					// Object type 5 is the root type that open requires at SID 0; every link
					// starts empty and the mini stream has no start sector.
					DirEntry.ObjectType = 5;
					DirEntry.ColorFlag = 1;
					DirEntry.LeftSiblingID = 0xFFFFFFFF;
					DirEntry.RightSiblingID = 0xFFFFFFFF;
					DirEntry.ChildID = 0xFFFFFFFF;
					DirEntry.StartingSector = 0xFFFFFFFE;
					// The header's FAT, directory and mini FAT fields are filled from the streams
					// only after this write, taking whatever sector counts and first sectors they
					// hold at that point.
					if (FDirectoryStream.write(DirEntry) != 128)
					{
						throw new EElCompoundFileWriteError("Failed to write root entry");
					}

					// The root's links start at the sentinel node, which updateDirectoryEntries
					// reads through.
					FRootEntry = new TElCompoundFileStorageEntry(this);
					FRootEntry.FLeftEntry = SBCompoundFile.SentinelNode;
					FRootEntry.FRightEntry = SBCompoundFile.SentinelNode;
					FRootEntry.FChildEntry = SBCompoundFile.SentinelNode;
					FRootEntry.init(0, DirEntry);
					setEntry(0, FRootEntry);
					FHeader.FATSectorsCount = FFATStream.FSectorsCount;
					if (FDirectoryStream.FSectorsCount > 0)
					{
						FHeader.FirstDirectorySector = FDirectoryStream.FSectors[0];
					}

					// Only version 4 headers carry the directory sector count.
					if (Version > 3)
					{
						FHeader.DirectorySectorsCount = FDirectoryStream.FSectorsCount;
					}

					FHeader.MiniFATSectorsCount = FMiniFATStream.FSectorsCount;
					if (FMiniFATStream.FSectorsCount > 0)
					{
						FHeader.FirstMiniFATSector = FMiniFATStream.FSectors[0];
					}

					writeHeader();
					// Everything pending has just been written, so the flag is cleared.
					FHeaderChanged = false;
				}
				finally
				{
					byte[][] holder = new byte[1][];
					org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] FreeTmp0 = holder;
					FreeTmp0[0] = Buf;
					SBUtils.releaseArray(FreeTmp0);
					Buf = FreeTmp0[0];
				}

			}
			else
			{
				throw new EElCompoundFileStructureError("Unsupported file version");
			}

		}
		else
		{
			throw new EElCompoundFileError("No Stream Available");
		}

	}

	/**
	 * Opens the file read-only or for read and write, following ReadOnly, and passes it as an
	 * owned stream.
	 */
	public final void open(String FileName, boolean ReadOnly)
	{
		TElFileStream Stream = null;
		close();
		if (!ReadOnly)
		{
			Stream = new TElFileStream(FileName, "rw", false);
		}
		else
		{
			Stream = new TElFileStream(FileName, "r", false);
		}

		open(Stream, true, ReadOnly);
	}

	public final void open(TElStream Stream)
	{
		open(Stream, false, false);
	}

	/**
	 * Opens for writing; Stream is freed by close only when OwnStream is true.
	 */
	public final void open(TElStream Stream, boolean OwnStream)
	{
		open(Stream, OwnStream, false);
	}

	/**
	 * Loads the compound file that starts at Stream's current position. It checks the header's
	 * size, signature, version, byte order and sector sizes, rebuilds the FAT sector list from the
	 * header's DIFAT slots and the DIFAT chain, checks each table's sector count against the
	 * header, opens the mini FAT, directory and mini stream, and loads the entry tree from the
	 * root. Stream is already held in the fields when a check fails.
	 */
	public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
	{
		int k = 0;
		int index = 0;
		int[] DIFBuf = new int[0];
		byte[] Buf = new byte[0];
		TSBCompoundFileDirectoryEntry DirEntry = new TSBCompoundFileDirectoryEntry();
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}

		close();
		if (Stream != null)
		{
			try
			{
				FStream = Stream;
				FStreamOffset = Stream.getPosition();
				FOwnStream = OwnStream;
				FIsReadOnly = ReadOnly;
				long position = Stream.getPosition();
				// At least 512 bytes must follow the start position to hold the header.
				if (Stream.getLength() - position < 512)
				{
					throw new EElCompoundFileReadError("File too small for compound file header");
				}

				readHeader();
				if (!SBUtils.compareMem(FHeader.Signature, SBCompoundFile.CompoundFileSignature) && !SBUtils.compareMem(FHeader.Signature, SBCompoundFile.CompoundFileSignatureBeta))
				{
					throw new EElCompoundFileStructureError("Invalid file signature");
				}

				if (((FHeader.MajorVersion & 0xFFFF) != 3) && ((FHeader.MajorVersion & 0xFFFF) != 4))
				{
					throw new EElCompoundFileStructureError("Unsupported file version");
				}

				if ((FHeader.ByteOrder & 0xFFFF) != 0xFFFE)
				{
					throw new EElCompoundFileStructureError("Unsupported byte order");
				}

				// The sector shift must be 9 to 30, giving 512 bytes up to 1 << 30, and one sector
				// must fit in the data after the start position.
				if (((FHeader.SectorShift & 0xFFFF) < 9) || ((FHeader.SectorShift & 0xFFFF) > 30) || ((1L << (FHeader.SectorShift & 0xFFFF)) > Stream.getLength() - position))
				{
					throw new EElCompoundFileStructureError("Invalid sector size");
				}

				if ((FHeader.MiniSectorShift & 0xFFFF) < 6)
				{
					throw new EElCompoundFileStructureError("Invalid mini sector size");
				}

				FSectorSize = 1 << (FHeader.SectorShift & 0xFFFF);
				FMiniSectorSize = 1 << (FHeader.MiniSectorShift & 0xFFFF);
				FMiniSectorCutoffSize = FHeader.MiniStreamCutoffSize;
				FFATStream = new TElCompoundFileTableStream(this);
				// The header lists up to 109 FAT sector numbers; only the first min(109,
				// FATSectorsCount) slots are read, and free slots are skipped.
				for (index = 0; index <= (int)(SBUtils.min(109L, FHeader.FATSectorsCount & 0xFFFFFFFFL) - 1L); index++)
				{
					if (FHeader.DIFAT[index] != 0xFFFFFFFF)
					{
						((TElCompoundFileVirtualStream)FFATStream).addSector(FHeader.DIFAT[index]);
					}

				}

				FDIFSectorLast = FHeader.FirstDIFATSector;
				k = 0;
				// Follows the DIFAT chain. Each sector holds SectorSize / 4 - 1 FAT sector
				// numbers, and its last slot holds the next DIFAT sector, with 0xFFFFFFFE ending
				// the chain; 512-byte sectors give 127 entries plus the link.
				if (FDIFSectorLast != 0xFFFFFFFE)
				{
					DIFBuf = (int[]) system.fpc_setlength_dynarr_generic(DIFBuf, new int[FSectorSize / 4], false, true);
					Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FSectorSize], false, true);
					do
					{
						k++;
						// k counts the DIFAT sectors visited; exceeding either the header's count
						// or the number of sectors the file can hold stops a chain that loops.
						if (((k & 0xFFFFFFFFL) > (FHeader.DIFATSectorsCount & 0xFFFFFFFFL)) || ((long)k > (FStream.getLength() - FStreamOffset) / FSectorSize))
						{
							throw new EElCompoundFileStructureError("Invalid number of DIFAT sectors");
						}
						FStream.setPosition(FStreamOffset + (((long)FSectorSize) * ((FDIFSectorLast + 1) & 0xFFFFFFFFL)));
						if (FStream.read(Buf, 0, FSectorSize) == FSectorSize)
						{
							// The raw bytes are copied into an int array so that each entry can be
							// read as one 32-bit value.
							SBUtils.sbMove(Buf, 0, DIFBuf, 0, FSectorSize);
							for (index = 0; index <= (DIFBuf != null ? DIFBuf.length : 0) - 2; index++)
							{
								if (DIFBuf[index] != 0xFFFFFFFF)
								{
									((TElCompoundFileVirtualStream)FFATStream).addSector(DIFBuf[index]);
								}

							}

							if (DIFBuf[(DIFBuf != null ? DIFBuf.length : 0) - 1] != 0xFFFFFFFE)
							{
								FDIFSectorLast = DIFBuf[(DIFBuf != null ? DIFBuf.length : 0) - 1];
							}
							else
							{
								break;
							}

						}
						else
						{
							Object[] args2 = new Object[1];
							args2[0] = FDIFSectorLast;
							throw new EElCompoundFileReadError(SBStrUtils.format("Failed to read DIFAT sector (%d)", args2));
						}

					}
					while (true);
				}

				// The chain must have exactly as many sectors as the header says; with no chain, k
				// is 0 and so the count must be 0.
				if (FHeader.DIFATSectorsCount != k)
				{
					throw new EElCompoundFileStructureError("Invalid number of DIFAT sectors");
				}

				// The FAT stream's size is set from its sector list, and that list must match the
				// header's FAT sector count.
				FFATStream.FSize = FFATStream.FSectorsCount * FSectorSize;
				if (((TElCompoundFileVirtualStream)FFATStream).FSectorsCount != (FHeader.FATSectorsCount & 0xFFFFFFFFL))
				{
					throw new EElCompoundFileStructureError("Invalid number of FAT sectors");
				}

				// The mini FAT stream is built from its first sector, and its sector count must
				// match the header.
				FMiniFATStream = new TElCompoundFileTableStream(this);
				((TElCompoundFileVirtualStream)FMiniFATStream).init(FHeader.FirstMiniFATSector);
				if (((TElCompoundFileVirtualStream)FMiniFATStream).FSectorsCount != (FHeader.MiniFATSectorsCount & 0xFFFFFFFFL))
				{
					throw new EElCompoundFileStructureError("Invalid number of Mini FAT sectors");
				}

				FDirectoryStream = new TElCompoundFileDirectoryStream(this);
				((TElCompoundFileVirtualStream)FDirectoryStream).init(FHeader.FirstDirectorySector);
				// Version 4 headers also record the directory sector count, which must match.
				if ((FHeader.MajorVersion & 0xFFFF) > 3)
				{
					if (((TElCompoundFileVirtualStream)FDirectoryStream).FSectorsCount != (FHeader.DirectorySectorsCount & 0xFFFFFFFFL))
					{
						throw new EElCompoundFileStructureError("Invalid number of directory entry sectors");
					}

				}

				((TElStream)FDirectoryStream).setPosition(0);
				// The root is the first 128-byte record and must have type 5.
				DirEntry.initialize();
				if (FDirectoryStream.read(DirEntry) != 128)
				{
					throw new EElCompoundFileReadError("Failed to read root entry");
				}

				if ((DirEntry.ObjectType & 0xFF) != 5)
				{
					throw new EElCompoundFileStructureError("Invalid object type for root entry");
				}

				// The root gets sentinel links before init, as in createNew.
				FRootEntry = new TElCompoundFileStorageEntry(this);
				FRootEntry.FLeftEntry = SBCompoundFile.SentinelNode;
				FRootEntry.FRightEntry = SBCompoundFile.SentinelNode;
				FRootEntry.FChildEntry = SBCompoundFile.SentinelNode;
				FRootEntry.init(0, DirEntry);
				setEntry(0, FRootEntry);
				// The mini stream starts at the root record's starting sector, and its size is the
				// root's stream size.
				FMiniStream = new TElCompoundFileVirtualStream(this);
				FMiniStream.init(DirEntry.StartingSector, DirEntry.StreamSize, false);
				// The root may have children but no siblings; its children are then loaded
				// recursively into the entry table.
				if ((DirEntry.LeftSiblingID != 0xFFFFFFFF) || (DirEntry.RightSiblingID != 0xFFFFFFFF))
				{
					throw new EElCompoundFileStructureError("Root entry has sibling entries");
				}

				readSiblings(FRootEntry, DirEntry.ChildID);
			}
			finally
			{
				// Both buffers are released whether loading succeeded or failed.
				int[][] holder = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder, 0);
				int[][] FreeTmp0 = holder;
				FreeTmp0[0] = DIFBuf;
				SBUtils.releaseArray(FreeTmp0, 0);
				DIFBuf = FreeTmp0[0];
				byte[][] holder2 = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(holder2, 0);
				byte[][] FreeTmp1 = holder2;
				FreeTmp1[0] = Buf;
				SBUtils.releaseArray(FreeTmp1);
				Buf = FreeTmp1[0];
			}

		}
		else
		{
			throw new EElCompoundFileError("No Stream Available");
		}

	}

	/**
	 * Writes pending changes through flush, then detaches each open virtual stream from its
	 * directory entry and from this storage before freeing it, frees every directory entry and
	 * clears the shared state. The host stream is freed only when owned; otherwise it is just
	 * dropped and stays open for the caller. With nothing open, flush does nothing and both loops
	 * find empty lists.
	 */
	public final void close()
	{
		int index = 0;
		TElCompoundFileVirtualStream Stream = null;
		flush();
		for (index = 0; index <= FStreamList.getCount() - 1; index++)
		{
			Stream = (TElCompoundFileVirtualStream)FStreamList.getItem(index);
			// Both directions of the stream-entry link are cleared before the stream is freed.
			if (Stream.FStreamEntry != null)
			{
				Stream.FStreamEntry.FStream = null;
				Stream.FStreamEntry = null;
			}

			Stream.FStorage = null;
			Object[] args = new Object[1];
			args[0] = Stream;
			SBUtils.freeAndNil(args);
			Stream = (TElCompoundFileVirtualStream)args[0];
		}

		FStreamList.clear();
		for (index = 0; index <= (FEntries != null ? FEntries.length : 0) - 1; index++)
		{
			if (FEntries[index] != null)
			{
				(FEntries[index]).Free();
				FEntries[index] = null;
			}

		}

		FEntries = new TElCompoundFileCustomEntry[0];
		FRootEntry = null;
		FFATStream = null;
		FMiniFATStream = null;
		FMiniStream = null;
		FDirectoryStream = null;
		// Reset to the same empty-chain value createNew uses, with the allocation hint back at 0.
		FDIFSectorLast = 0xFFFFFFFE;
		FFirstFreeSector = 0;
		if (!FOwnStream)
		{
			FStream = null;
		}
		else
		{
			Object[] args = new Object[1];
			args[0] = FStream;
			SBUtils.freeAndNil(args);
			FStream = (TElStream)args[0];
		}

		FStreamOffset = 0;
		FOwnStream = false;
		FIsReadOnly = false;
		FHeaderChanged = false;
	}

	/**
	 * Writes pending state back in dependency order: open virtual streams first, then the mini
	 * stream's location and size into the root record, then the tree links into the records, then
	 * each changed directory record, and last the header fields that follow the FAT, directory and
	 * mini FAT streams. Does nothing with no stream open or on a read-only storage.
	 */
	public final void flush()
	{
		int index = 0;
		TElCompoundFileVirtualStream Stream = null;
		if (FStream != null && !FIsReadOnly)
		{
			for (index = 0; index <= FStreamList.getCount() - 1; index++)
			{
				Stream = (TElCompoundFileVirtualStream)FStreamList.getItem(index);
				Stream.flush();
			}

			if (!((FRootEntry == null) || (FMiniStream == null)))
			{
				// The root record holds the mini stream's first sector and size. Both are
				// rewritten when either differs, with 0xFFFFFFFE as the start of an empty mini
				// stream.
				if ((((TElStream)FMiniStream).getSize() != FRootEntry.FDirEntry.StreamSize) || ((FMiniStream.FSectorsCount > 0) && (FRootEntry.FDirEntry.StartingSector != FMiniStream.FSectors[0])) || ((FMiniStream.FSectorsCount <= 0) && (FRootEntry.FDirEntry.StartingSector != 0xFFFFFFFE)))
				{
					if (FMiniStream.FSectorsCount <= 0)
					{
						FRootEntry.FDirEntry.StartingSector = 0xFFFFFFFE;
					}
					else
					{
						FRootEntry.FDirEntry.StartingSector = FMiniStream.FSectors[0];
					}

					FRootEntry.FDirEntry.StreamSize = ((TElStream)FMiniStream).getSize();
					FRootEntry.FChanged = true;
				}

			}

			updateDirectoryEntries();
			for (index = 0; index <= (FEntries != null ? FEntries.length : 0) - 1; index++)
			{
				if (FEntries[index] != null)
				{
					if (FEntries[index].FChanged)
					{
						// Records sit at SID * 128. When that offset lies past the directory's
						// size, the size is raised to it first, so the write appends the record:
						// SID 9 in a 1024-byte directory raises it to 1152, then bytes 1152 to
						// 1279 are written.
						if (((FEntries[index].FSID << 7) & 0xFFFFFFFFL) > ((TElStream)FDirectoryStream).getSize())
						{
							((TElStream)FDirectoryStream).setSize((FEntries[index].FSID << 7) & 0xFFFFFFFFL);
						}

						((TElStream)FDirectoryStream).setPosition((FEntries[index].FSID << 7) & 0xFFFFFFFFL);
						if (FDirectoryStream.write(FEntries[index].FDirEntry) != 128)
						{
							Object[] args2 = new Object[1];
							args2[0] = FEntries[index].FSID;
							throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write directory entry (%d)", args2));
						}

					}

				}

			}

			// Header fields are compared with the streams and set only where they differ, so an
			// unchanged file does not get its header rewritten.
			if ((FFATStream.FSectorsCount) != (FHeader.FATSectorsCount & 0xFFFFFFFFL))
			{
				FHeader.FATSectorsCount = FFATStream.FSectorsCount;
				FHeaderChanged = true;
			}

			if (FDirectoryStream != null)
			{
				if ((FDirectoryStream.FSectorsCount > 0) && (FDirectoryStream.FSectors[0] != FHeader.FirstDirectorySector))
				{
					FHeader.FirstDirectorySector = FDirectoryStream.FSectors[0];
					FHeaderChanged = true;
				}

			}

			// The directory sector count is kept only for version 4.
			if ((FHeader.MajorVersion & 0xFFFF) > 3)
			{
				if (FDirectoryStream != null)
				{
					if ((FDirectoryStream.FSectorsCount) != (FHeader.DirectorySectorsCount & 0xFFFFFFFFL))
					{
						FHeader.DirectorySectorsCount = FDirectoryStream.FSectorsCount;
						FHeaderChanged = true;
					}

				}

			}

			if (FMiniFATStream != null)
			{
				if ((FMiniFATStream.FSectorsCount) != (FHeader.MiniFATSectorsCount & 0xFFFFFFFFL))
				{
					FHeader.MiniFATSectorsCount = FMiniFATStream.FSectorsCount;
					FHeaderChanged = true;
				}

			}

			if (FMiniFATStream != null)
			{
				if ((FMiniFATStream.FSectorsCount > 0) && (FMiniFATStream.FSectors[0] != FHeader.FirstMiniFATSector))
				{
					FHeader.FirstMiniFATSector = FMiniFATStream.FSectors[0];
					FHeaderChanged = true;
				}

			}

			if (FHeaderChanged)
			{
				writeHeader();
				FHeaderChanged = false;
			}

		}

	}

	public boolean getIsReadOnly()
	{
		boolean result = false;
		result = FIsReadOnly;
		return result;
	}

	/**
	 * 0 until the first open or createNew, and kept unchanged by close.
	 */
	public int getSectorSize()
	{
		int result = 0;
		result = FSectorSize;
		return result;
	}

	public int getMiniSectorSize()
	{
		int result = 0;
		result = FMiniSectorSize;
		return result;
	}

	public int getMiniSectorCutoffSize()
	{
		int result = 0;
		result = FMiniSectorCutoffSize;
		return result;
	}

	public TElCompoundFileStorageEntry getRootEntry()
	{
		TElCompoundFileStorageEntry result = null;
		result = FRootEntry;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
