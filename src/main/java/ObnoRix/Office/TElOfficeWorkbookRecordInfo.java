/*
 * Reads and writes a 4-byte record header made of a 16-bit record type followed by a 16-bit record
 * size. saveToStream writes the two values in the same order as loadFromStream reads them. A null
 * stream throws the matching read or write error.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWorkbookRecordInfo extends TElOfficeBinaryObject 
{
	/**
	 * Declared size-first, but the stream order is type then size, as set by loadFromStream and
	 * saveToStream.
	 */
	short FRecordSize;
	short FRecordType;
	
	public void loadFromStream(TElStream Stream) 
	{
		if (Stream != null) {
			FRecordType = (short)(readUInt16(Stream) & 0xFFFF);
			FRecordSize = (short)(readUInt16(Stream) & 0xFFFF);
		} else {
			throw new EElOfficeReadError("No Stream Available");
		}
	}
	
	public void saveToStream(TElStream Stream)
	{
		if (Stream != null) {
			getBytes16(Stream, (short)(FRecordType & 0xFFFF));
			getBytes16(Stream, (short)(FRecordSize & 0xFFFF));
		} else {
			throw new EElOfficeWriteError("No Stream Available");
		}
		
	}
	
	public short getRecordType()
	{
		int result = 0;
		
		result = FRecordType & 0xFFFF;
		
		return (short) result;
	}
	
	public void setRecordType(short value)
	{
		int b = value & 0xFFFF;
		FRecordType = (short) b;
	}
	
	/**
	 * A size above 32767 comes back negative; apply & 0xFFFF before using it as a byte count.
	 */
	public short getRecordSize()
	{
		int result = 0;
		
		result = FRecordSize & 0xFFFF;
		
		return (short) result;
	}
	
	public void setRecordSize(short value)
	{
		int b = value & 0xFFFF;
		FRecordSize = (short) b;
	}
	
	public static void fpc_init_typed_consts_helper() 
	{
		
	}
	
	static 
	{
		TElOfficeWorkbookRecordInfo.fpc_init_typed_consts_helper();
	}

}
