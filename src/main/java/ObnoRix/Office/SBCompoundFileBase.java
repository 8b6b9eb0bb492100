package ObnoRix.Office;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBUtils;

public final class SBCompoundFileBase
{
	// Reserved values for SIDs
	
	public static final int MAXREGSECT = 0xFFFFFFFA;  	// Maximum regular value
	/**
	 * All these markers lie above MAXREGSECT (0xFFFFFFFA). Held in a Java int they are negative,
	 * so ordering tests against them need unsigned comparison.
	 */
	public static final int DIFSECT = 0xFFFFFFFC;  	// Denotes a DIFAT sector in a FAT
	public static final int FATSECT = 0xFFFFFFFD;		// Denotes a FAT sector in a FAT
	public static final int ENDOFCHAIN = 0xFFFFFFFE;		// End of a virtual stream chain
	public static final int FREESECT = 0xFFFFFFFF;		// Free (unallocated) sector
    public static final int MAXREGSID = 0xFFFFFFFA; 	// Maximum regular value for SIDs
    /**
     * NOSTREAM has the same bit pattern as FREESECT; which meaning applies depends on whether the
     * field holds a SID or a sector number.
     */
    public static final int NOSTREAM = 0xFFFFFFFF; 		// Denotes an unused SID
    
    // Object types
    
    public static final byte STGTY_INVALID = (byte)0x00;
    public static final byte STGTY_STORAGE = (byte)0x01;
    public static final byte STGTY_STREAM = (byte)0x02;
    public static final byte STGTY_LOCKBYTES = (byte)0x03;
    public static final byte STGTY_PROPERTY = (byte)0x04;
    public static final byte STGTY_ROOT = (byte)0x05;
    
    // Node colors
    
    public static final byte DE_RED = (byte)0x00;
    public static final byte DE_BLACK = (byte)0x01;
    
    // Constants
    
    public static final short CFB_HEADER_SIZE = 512;
    /**
     * 128 does not fit a signed byte, so this holds -128; mask it with 0xff to get 128 back. The
     * codecs below use the literal 128 instead.
     */
    public static final byte CFB_DIR_ENTRY_SIZE = -128;
    /**
     * The on-disk Name field is 64 bytes; isValidDirectoryEntryName accepts at most 31 characters.
     */
    public static final byte CFB_DIR_ENTRY_MAX_NAME_LENGTH = 32;
    
	
	// Procedures to convert the Header to byte array in a platform-independent way (always use little endian)
	
	public static final void getByteArrayFromCompoundFileHeader(TSBCompoundFileHeader Header, byte[][] Dest, int Position)
	{
		// Writes the 512-byte header into Dest[0] starting at Position. Dest is a one-slot holder
		// whose array is written in place. Position is a local copy, so the caller's offset does
		// not move.
		byte[] Buf = new byte[0];
		int destLen = ((Dest[0] == null)?0:Dest[0].length);

		// Throws before writing anything if fewer than 512 bytes remain after Position; a null
		// Dest[0] counts as length 0.
		if (!(Position + 512 <= destLen))
			throw new EObnoRixError(SBCompoundFileResources.SCFBOutputBufferTooSmall);
        
		try
		{
			// Write signature
			SBUtils.sbMove(Header.Signature, 0, Dest[0], Position, 8);
			Position += 8;
			// Write CLSID
			Buf = SBUtils.guidToByteArray(Header.CLSID);
			SBUtils.sbMove(Buf, 0, Dest[0], Position, (Buf == null)?0:Buf.length);
			// The reader always takes 16 bytes here, so the version fields that follow start at
			// offset 24.
			Position += (Buf == null)?0:Buf.length;
			// Write MinorVersion
			SBUtils.getByteArrayFromWordLE((short)(Header.MinorVersion & 0xffff), Dest[0], Position);
			Position += 2;
			// Write MajorVersion
			SBUtils.getByteArrayFromWordLE((short)(Header.MajorVersion & 0xffff), Dest[0], Position);
			Position += 2;
			// Write ByteOrder
			SBUtils.getByteArrayFromWordLE((short)(Header.ByteOrder & 0xffff), Dest[0], Position);
			Position += 2;
			// Write SectorShift
			SBUtils.getByteArrayFromWordLE((short)(Header.SectorShift & 0xffff), Dest[0], Position);
			Position += 2;
			// Write MiniSectorShift
			SBUtils.getByteArrayFromWordLE((short)(Header.MiniSectorShift & 0xffff), Dest[0], Position);
			Position += 2;
			// Write Reserved1
			SBUtils.getByteArrayFromWordLE((short)(Header.Reserved1 & 0xffff), Dest[0], Position);
			Position += 2;
			// Write Reserved2
			SBUtils.getByteArrayFromDWordLE(Header.Reserved2, Dest[0], Position);
			Position += 4;
			// Write DirectorySectorsCount
			SBUtils.getByteArrayFromDWordLE(Header.DirectorySectorsCount, Dest[0], Position);
			Position += 4;
			// Write FATSectorsCount
			SBUtils.getByteArrayFromDWordLE(Header.FATSectorsCount, Dest[0], Position);
			Position += 4;
			// Write FirstDirectorySector
			SBUtils.getByteArrayFromDWordLE(Header.FirstDirectorySector, Dest[0], Position);
			Position += 4;
			// Write TransactionSignatureNumber
			SBUtils.getByteArrayFromDWordLE(Header.TransactionSignatureNumber, Dest[0], Position);
			Position += 4;
			// Write MiniStreamCutoffSize
			SBUtils.getByteArrayFromDWordLE(Header.MiniStreamCutoffSize, Dest[0], Position);
			Position += 4;
			// Write FirstMiniFATSector
			SBUtils.getByteArrayFromDWordLE(Header.FirstMiniFATSector, Dest[0], Position);
			Position += 4;
			// Write MiniFATSectorsCount
			SBUtils.getByteArrayFromDWordLE(Header.MiniFATSectorsCount, Dest[0], Position);
			Position += 4;
			// Write FirstDIFATSector
			SBUtils.getByteArrayFromDWordLE(Header.FirstDIFATSector, Dest[0], Position);
			Position += 4;
			// Write DIFATSectorsCount
			SBUtils.getByteArrayFromDWordLE(Header.DIFATSectorsCount, Dest[0], Position);
			// The fields so far total 8 + 16 + 6*2 + 10*4 = 76 bytes; the 436-byte DIFAT fills the
			// header to exactly 512.
			Position += 4;
			// Write DIFAT
			SBUtils.sbMove(Header.DIFAT, 0, Dest[0], Position, 436);
		}
		finally
		{
			// Releases the CLSID buffer whether or not a write above throws.
			byte[][] t_ = new byte[1][];
			t_[0] = Buf;
			SBUtils.releaseArray(t_);
			Buf = t_[0];
		}
	}
	
	// Procedures to read Compound File Header from array of bytes in a platform-independent way
	
	public static final void getCompoundFileHeaderFromByteArray(byte[] Source, int Position, TSBCompoundFileHeader Header)
	{
		// Fills Header from the 512 bytes at Source[Position]. Field order and widths must match
		// the writer above byte for byte.
		byte[] Buf = new byte[0];

		// Throws before touching Header if the input is shorter than Position + 512; a null Source
		// counts as length 0.
		if (!(((Source == null)?0:Source.length) >= Position + 512))
			throw new EObnoRixError(SBCompoundFileResources.SCFBInputBufferTooSmall);
        
		try
		{
			// Read Signature
			Header.initialize();
			// Header was reset by initialize() first, so no field from an earlier read survives.
			SBUtils.sbMove(Source, Position, Header.Signature, 0, 8);
			Position += 8;
			// Read CLSID
			Buf = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Buf, new byte[16], false, true);
			SBUtils.sbMove(Source, Position, Buf, 0, (Buf == null)?0:Buf.length);
			Header.CLSID = SBUtils.bytesToGUID(Buf);
			Position += (Buf == null)?0:Buf.length;
			// Read MinorVersion
			Header.MinorVersion = (short)(SBUtils.getWordLEFromByteArray(Source, Position) & 0xffff);
			Position += 2;
			// Read MajorVersion
			Header.MajorVersion = (short)(SBUtils.getWordLEFromByteArray(Source, Position) & 0xffff);
			Position += 2;
			// Read ByteOrder
			Header.ByteOrder = (short)(SBUtils.getWordLEFromByteArray(Source, Position) & 0xffff);
			Position += 2;
			// Read SectorShift
			Header.SectorShift = (short)(SBUtils.getWordLEFromByteArray(Source, Position) & 0xffff);
			Position += 2;
			// Read MiniSectorShift
			Header.MiniSectorShift = (short)(SBUtils.getWordLEFromByteArray(Source, Position) & 0xffff);
			Position += 2;
			// Read Reserved1
			Header.Reserved1 = (short)(SBUtils.getWordLEFromByteArray(Source, Position) & 0xffff);
			Position += 2;
			// Read Reserved2
			Header.Reserved2 = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read DirectorySectorsCount
			Header.DirectorySectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read FATSectorsCount
			Header.FATSectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read FirstDirectorySector
			Header.FirstDirectorySector = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read TransactionSignatureNumber
			Header.TransactionSignatureNumber = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read MiniStreamCutoffSize
			Header.MiniStreamCutoffSize = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read FirstMiniFATSector
			Header.FirstMiniFATSector = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read MiniFATSectorsCount
			Header.MiniFATSectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read FirstDIFATSector
			Header.FirstDIFATSector = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read DIFATSectorsCount
			Header.DIFATSectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// Read DIFAT
			SBUtils.sbMove(Source, Position, Header.DIFAT, 0, 436);
		}
		finally
		{
			byte[][] t_ = new byte[1][];
			t_[0] = Buf;
			SBUtils.releaseArray(t_);
			Buf = t_[0];
		}
	}
	
	
	// Procedures to convert Directory Entry to byte array in a platform-independent way (always use little endian)
    
    public static final void getByteArrayFromCompoundFileDirectoryEntry(TSBCompoundFileDirectoryEntry Entry, byte[][] Dest, int Position)
    {
    	// Writes one 128-byte directory entry into Dest[0] at Position, in the layout the reader
    	// below expects. Position is local, so the caller must advance by 128 itself.
    	byte[] Buf = new byte[0];
    	int destLen = ((Dest[0]== null)?0:Dest[0].length);
    	
    	// Nothing is written unless 128 bytes fit after Position.
    	if (!(Position + 128 <= destLen))
    		throw new EObnoRixError(SBCompoundFileResources.SCFBOutputBufferTooSmall);
        

    	try
    	{
    		// write Name
    		SBUtils.sbMove(Entry.Name, 0, Dest[0], Position, 64);
    		Position += 64;
            // write NameLength
            SBUtils.getByteArrayFromWordLE((short)(Entry.NameLength & 0xffff), Dest[0], Position);
            Position += 2;
            // write ObjectType
            Dest[0][Position] = (byte)(Entry.ObjectType & 0xff);
            Position++;
            // write ColorFlag
            Dest[0][Position] = (byte)(Entry.ColorFlag & 0xff);
            Position++;
            // write LeftSiblingID
            SBUtils.getByteArrayFromDWordLE(Entry.LeftSiblingID, Dest[0], Position);
            Position += 4;
            // write RightSiblingID
            SBUtils.getByteArrayFromDWordLE(Entry.RightSiblingID, Dest[0], Position);
            Position += 4;
            // write ChildID
            SBUtils.getByteArrayFromDWordLE(Entry.ChildID, Dest[0], Position);
            Position += 4;
      	    // write CLSID
            Buf = SBUtils.guidToByteArray(Entry.CLSID);
            SBUtils.sbMove(Buf, 0, Dest[0], Position, (Buf == null)?0:Buf.length);  
            Position += (Buf == null)?0:Buf.length;
            // write StateBits
            SBUtils.getByteArrayFromDWordLE(Entry.StateBits, Dest[0], Position);
            Position += 4;
            // write CreationTime
            SBUtils.getByteArrayFromInt64LE(Entry.CreationTime, Dest[0], Position);
            Position += 8;
            // write ModifiedTime
            SBUtils.getByteArrayFromInt64LE(Entry.ModifiedTime, Dest[0], Position);
            Position += 8;
            // write StartingSector
            SBUtils.getByteArrayFromDWordLE(Entry.StartingSector, Dest[0], Position);
            // StartingSector sits at offset 116 (64+2+1+1+12+16+4+16); the 8-byte StreamSize after
            // it ends the entry at exactly 128.
            Position += 4;
            // write StreamSize
            SBUtils.getByteArrayFromInt64LE(Entry.StreamSize, Dest[0], Position);
    	}
    	finally
    	{
    		byte[][] t_ = new byte[1][];
    		t_[0] = Buf;
    		SBUtils.releaseArray(t_);
    		Buf = t_[0];
    	}
    }

    
    // Procedures to read Directory Entry from byte array in a platform-independent way
    
    public static final void getCompoundFileDirectoryEntryFromByteArray(byte[] Source, int Position, TSBCompoundFileDirectoryEntry Entry)
    {
    	// Fills Entry from the 128 bytes at Source[Position], after resetting it with
    	// initialize().
    	byte[] Buf = new byte[0];
    
    	// Throws if fewer than 128 bytes are available from Position; a null Source counts as
    	// length 0.
    	if (!(((Source == null)?0:Source.length) >= Position + 128))
    		throw new EObnoRixError(SBCompoundFileResources.SCFBInputBufferTooSmall);

    	try
    	{
    		// Read Name
    		Entry.initialize();
    		SBUtils.sbMove(Source, Position, Entry.Name, 0, 64);
    		Position += 64;
            // Read NameLength
            Entry.NameLength = (short)(SBUtils.getWordLEFromByteArray(Source, Position) & 0xffff);
            Position += 2;
            // Read ObjectType
            Entry.ObjectType = (byte)(Source[Position] & 0xff);
            Position++;
            // Read ColorFlag
            Entry.ColorFlag = (byte)(Source[Position] & 0xff);
            Position++;
            // Read LeftSiblingID
            Entry.LeftSiblingID = SBUtils.getDWordLEFromByteArray(Source, Position);
            Position += 4;
            // Read RightSiblingID
            Entry.RightSiblingID = SBUtils.getDWordLEFromByteArray(Source, Position);
            Position += 4;
            // Read ChildID
            Entry.ChildID = SBUtils.getDWordLEFromByteArray(Source, Position);
            Position += 4;
            // Read CLSID
            Buf = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Buf, new byte[16], false, true);
            SBUtils.sbMove(Source, Position, Buf, 0, (Buf == null)?0:Buf.length);
            Entry.CLSID = SBUtils.bytesToGUID(Buf);
            Position += (Buf == null)?0:Buf.length;
            // Read StateBits
            Entry.StateBits = SBUtils.getDWordLEFromByteArray(Source, Position);
            Position += 4;
            // Read CreationTime
            Entry.CreationTime = SBUtils.getInt64LEFromByteArray(Source, Position);
            Position += 8;
            // Read ModifiedTime
            Entry.ModifiedTime = SBUtils.getInt64LEFromByteArray(Source, Position);
            Position += 8;
            // Read StartingSector
            Entry.StartingSector = SBUtils.getDWordLEFromByteArray(Source, Position);
            Position += 4;
            // Read StreamSize
            Entry.StreamSize = SBUtils.getInt64LEFromByteArray(Source, Position);
    	}
    	finally
    	{
    		byte[][] t_ = new byte[1][];
    		t_[0] = Buf;
    		SBUtils.releaseArray(t_);
    		Buf = t_[0];
    	}
    }
    
}
