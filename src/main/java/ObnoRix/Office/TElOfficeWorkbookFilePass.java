/*
 * Reads and writes a single 16-bit encryption type. A null stream throws EElOfficeReadError on
 * load and EElOfficeWriteError on save.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWorkbookFilePass extends TElOfficeBinaryObject 
{
	short FEncryptionType;
	
	public void loadFromStream(TElStream Stream) 
	{
		if (Stream != null) {
			FEncryptionType = (short)(readUInt16(Stream) & 0xFFFF);
		} else {
			throw(new EElOfficeReadError("No Stream Available"));
		}
	}
	
	public void saveToStream(TElStream Stream)
	{
		if (Stream != null) {
			getBytes16(Stream, (short)(FEncryptionType & 0xFFFF));
		} else {
			throw(new EElOfficeWriteError("No Stream Available"));
		}
		
	}
	
	/**
	 * Returns the stored bits as a signed short, so values above 32767 appear negative.
	 */
	public short getEncryptionType()
	{
		int result = 0;
		
		result = FEncryptionType & 0xFFFF;
		
	 	return (short) result;
	}
	
	public void setEncryptionType(short value)
	{
		int b = value & 0xFFFF;
		FEncryptionType = (short) b;
	}
	
	public static void fpc_init_typed_consts_helper() 
	{
		
	}
	
	static 
	{
		TElOfficeWorkbookFilePass.fpc_init_typed_consts_helper();
	}

}
