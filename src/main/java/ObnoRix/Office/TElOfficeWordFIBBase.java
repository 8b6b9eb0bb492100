/*
 * Holds a fixed 32-byte header: seven 16-bit fields, a 32-bit key, two single bytes and three
 * 32-bit reserved values. loadFromStream fills every field in on-disk order and saveToStream
 * writes them back in the same order, so a loaded header round-trips byte for byte. FUnused, FEnvr
 * and the reserved values have no accessors but are still kept so that they survive a save.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWordFIBBase extends TElOfficeBinaryObject 
{
	/**
	 * The 16-bit fields are stored in signed Java shorts, so unsigned values above 32767 are held
	 * as negative numbers with the same bit pattern.
	 */
	short FIdent;
	short FFIB;
	short FUnused;
	short FLID;
	short FNext;
	short FFlags;
	short FFibBack;
	int FKey;
	byte FEnvr;
	byte FFlags2;
	int FReserved3;
	int FReserved5;
	int FReserved6;
	
	/**
	 * Throws EElOfficeReadError on a null stream before anything is read.
	 */
	public void loadFromStream(TElStream Stream) 
	{
		if (Stream != null) {
			FIdent = ((short)(readUInt16(Stream) & 0xFFFF));
			FFIB = ((short)(readUInt16(Stream) & 0xFFFF));
			FUnused = ((short)(readUInt16(Stream) & 0xFFFF));
			FLID = ((short)(readUInt16(Stream) & 0xFFFF));
			FNext = ((short)(readUInt16(Stream) & 0xFFFF));
			FFlags = ((short)(readUInt16(Stream) & 0xFFFF));
			FFibBack = ((short)(readUInt16(Stream) & 0xFFFF));
			// A 32-bit value above 2147483647 comes back as a negative int with the same bits.
			FKey = readUInt32(Stream);
			FEnvr = ((byte)(readUInt8(Stream) & 0xFF));
			FFlags2 = ((byte)(readUInt8(Stream) & 0xFF));
			FReserved3 = readUInt32(Stream);
			FReserved5 = readUInt32(Stream);
			FReserved6 = readUInt32(Stream);
		} else {
			throw new EElOfficeReadError("No Stream Available");
		}
	}
	
	/**
	 * The field order here must match loadFromStream exactly, otherwise a saved header would not
	 * load back into the same fields.
	 */
	public void saveToStream(TElStream Stream) 
	{
		if (Stream != null) {
			getBytes16(Stream, (short)(FIdent & 0xFFFF));
			getBytes16(Stream, (short)(FFIB & 0xFFFF));
			getBytes16(Stream, (short)(FUnused & 0xFFFF));
			getBytes16(Stream, (short)(FLID & 0xFFFF));
			getBytes16(Stream, (short)(FNext & 0xFFFF));
			getBytes16(Stream, (short)(FFlags & 0xFFFF));
			getBytes16(Stream, (short)(FFibBack & 0xFFFF));
			getBytes32(Stream, FKey);
			getBytes8(Stream, (byte)(FEnvr & 0xFF));
			getBytes8(Stream, (byte)(FFlags2 & 0xFF));
			getBytes32(Stream, FReserved3);
			getBytes32(Stream, FReserved5);
			getBytes32(Stream, FReserved6);
		} 
		else {
			throw new EElOfficeWriteError("No Stream Available");
		}
	}
	
	/**
	 * Masking and then casting back to short leaves the bit pattern unchanged. For example, a
	 * stored 0xA5EC is held and returned as -23060, and the caller must apply & 0xFFFF to get
	 * 42476.
	 */
	public short getIdent()
	{
		int result = 0;
		
		result = FIdent & 0xFFFF;
		
		return (short)result;
	}
	
	public void setIdent(short value)
	{
		int b = value & 0xFFFF;
		FIdent = ((short)b);
	}
	
	public short getFIB()
	{
		int result = 0;
	
		result = FFIB & 0xFFFF;
	
		return (short)result;
	}

	public void setFIB(short value)
	{
		int b = value & 0xFFFF;
		FFIB = ((short)b);
	}
	
	public short getLID()
	{
		int result = 0;
	
		result = FLID & 0xFFFF;
	
		return (short)result;
	}

	public void setLID(short value)
	{
		int b = value & 0xFFFF;
		FLID = ((short)b);
	}
	
	public short getNext()
	{
	int result = 0;
	
	result = FNext & 0xFFFF;
	
	return (short)result;
	}

	public void setNext(short value)
	{
		int b = value & 0xFFFF;
		FNext = ((short)b);
	}

	public short getFlags()
	{
		int result = 0;
		
		result = FFlags & 0xFFFF;
		
		return (short)result;
	}
	
	public void setFlags(short value)
	{
		int b = value & 0xFFFF;
		FFlags = ((short)b);	
	}
	
	public short getFibBack()
	{
		int result = 0;
		
		result = FFibBack & 0xFFFF;
		
		return (short)result;
	}

	public void setFibBack(short value)
	{
		int b = value & 0xFFFF;
		FFibBack = (short) b;
	}
	
	public int getKey()
	{
		int result = 0;
		
		result = FKey;
		
		return result;
	}

	public void setKey(int value)
	{
		FKey = value;
	}
	
	/**
	 * Works like the 16-bit getters with an 8-bit mask, so values above 127 return as negative
	 * bytes.
	 */
	public byte getFlags2() 
	{
		short result = 0;
		
		result = (short)(FFlags2 & 0xFF);
		
		return (byte) result;
	}
	
	public void setFlags2(byte value)
	{
		int b = value & 0xFF;
		FFlags2 = (byte) b;
	}
	
	public static void fpc_init_typed_consts_helper() 
	{
		
	}
	
	static 
	{
		TElOfficeWordFIBBase.fpc_init_typed_consts_helper();
	}

}
