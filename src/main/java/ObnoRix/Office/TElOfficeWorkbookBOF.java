/*
 * Parses a fixed 16-byte record: four 16-bit values, a 32-bit flags value, two single-byte
 * versions and a trailing 16-bit value that is read but not kept. Writing is not supported,
 * because saveToStream always throws. The setters therefore only change the values held in memory.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWorkbookBOF extends TElOfficeBinaryObject 
{
	/**
	 * 16-bit values are kept in signed shorts, so values above 32767 read as negative with the
	 * same bits.
	 */
	short FVers;
	short FDT;
	short FRupBuild;
	short FRupYear;
	int FFlags;
	byte FVerLowestBiff;
	byte FVerLastXLSaved;
	
	public void loadFromStream(TElStream Stream) 
	{
		if (Stream != null) {
			FVers = (short)(readUInt16(Stream) & 0xFFFF);
			FDT = (short)(readUInt16(Stream) & 0xFFFF);
			FRupBuild = (short)(readUInt16(Stream) & 0xFFFF);
			FRupYear = (short)(readUInt16(Stream) & 0xFFFF);
			FFlags = readUInt32(Stream);
			FVerLowestBiff = (byte)(readUInt8(Stream) & 0xFF);
			FVerLastXLSaved = (byte)(readUInt8(Stream) & 0xFF);
			// Consumes the last two bytes so the stream ends up positioned just past the record.
			readUInt16(Stream);
		} else {
			throw new EElOfficeReadError("No Stream Available");
		}
	}
	
	/**
	 * Always throws EElOfficeWriteError, whatever stream is passed, including null.
	 */
	public void saveToStream(TElStream Stream)
	{
		throw new EElOfficeWriteError("Not implemented");
	}
	
	/**
	 * Returns the stored bit pattern unchanged; mask with 0xFFFF to get the unsigned value.
	 */
	public short getVersion()
	{
		int result = 0;
		
		result = FVers & 0xFFFF;
		
		return (short) result;
	}
	
	public void setVersion(short value)
	{
		int b = value & 0xFFFF;
		FVers = (short) b;
	}
	
	public short getDocumentType()
	{
		int result = 0;
		
		result = FDT & 0xFFFF;
		
		return (short) result;
	}
	
	public void setDocumentType(short value)
	{
		int b = value & 0xFFFF;
		FDT = (short) b;
	}
	
	public short getRupBuild()
	{
		int result = 0;
		
		result = FRupBuild & 0xFFFF;
		
		return (short) result;
	}
	
	public void setRupBuild(short value)
	{
		int b = value & 0xFFFF;
		FRupBuild = (short) b;
	}
	
	public short getRupYear()
	{
		int result = 0;
		
		result = FRupYear & 0xFFFF;
		
		return (short) result;
	}
	
	public void setRupYear(short value)
	{
		int b = value & 0xFFFF;
		FRupYear = (short) b;
	}

	public int getFlags()
	{	
		int result = 0;
		
		result = FFlags;
		
		return result;
	}
	
	public void setFlags(int value)
	{
		FFlags = value;
	}
	
	/**
	 * Bytes above 127 come back negative; mask with 0xFF for the unsigned value.
	 */
	public byte getVersionLowestBiff()
	{
		short result = 0;
		
		result = (short)(FVerLowestBiff & 0xFF);
		
		return (byte) result;
	}
	
	public void setVersionLowestBiff(byte value)
	{
		int b = value & 0xFF;
		FVerLowestBiff = (byte) b;
	}

	public byte getVersionLastXLSaved()
	{
		short result = 0;
		
		result = (short)(FVerLastXLSaved & 0xFF);
		
		return (byte) result;
	}
	
	public void setVersionLastXLSaved(byte value)
	{
		int b = value & 0xFF;
		FVerLastXLSaved = (byte) b;
	}
	
	public static void fpc_init_typed_consts_helper() 
	{
		
	}
	
	static 
	{
		TElOfficeWorkbookBOF.fpc_init_typed_consts_helper();
	}

}
