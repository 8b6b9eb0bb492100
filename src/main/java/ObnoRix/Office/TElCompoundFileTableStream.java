/*
 * Moves single 32-bit integers through the virtual stream as four bytes, least significant first.
 * Each read or write uses its own four-byte buffer, and the count from the underlying byte read or
 * write is returned unchanged.
 */
package ObnoRix.Office;

import org.freepascal.rtl.system;

/// Compound file stream that reads and writes 32-bit little-endian table entries
public class TElCompoundFileTableStream extends TElCompoundFileVirtualStream
{
	public final int read(int[] value)
	{
		int result = 0;
		byte[] buf = new byte[0];
		buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[4], false, true);
		result =  this.read(buf, 0, 4);
		// The value is built from all four buffer bytes whatever count the read returned.
		value[0] = (buf[0] & 0xff) | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16 | (buf[3] & 0xff) << 24;
		
		return result;
	}
	
	public final int write(int value)
	{
		byte[] buf = new byte[0];
		buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[4], false, true);
		// For example, 0x01020304 is written as the bytes 04, 03, 02, 01.
		buf[0] = (byte)(value & 255);
		buf[1] = (byte)((value >>> 8) & 255);
		buf[2] = (byte)((value >>> 16) & 255);
		buf[3] = (byte)((value >>> 24) & 255);
		return this.write(buf, 4);
	}
	
	public TElCompoundFileTableStream(TElCompoundFileStorage Storage, TElCompoundFileStreamEntry StreamEntry)
	{
		super(Storage,StreamEntry);
	}
	
	public TElCompoundFileTableStream(TElCompoundFileStorage Storage)
	{
		super(Storage);
	}
	
	public TElCompoundFileTableStream()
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
