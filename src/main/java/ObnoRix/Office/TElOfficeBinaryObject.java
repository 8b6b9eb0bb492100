/*
 * Abstract base for objects that are stored in a binary stream. Subclasses implement
 * loadFromStream and saveToStream using the protected helpers here. The helpers read and write
 * little-endian integers, a major/minor version pair, and strings in three layouts: a
 * length-prefixed UTF-16LE string, a zero-terminated UTF-16LE string, and a length-prefixed UTF-8
 * string. Each read helper throws EElOfficeReadError when the stream returns fewer bytes than it
 * asked for. Readers and writers must be called in the same order on both sides, because each call
 * advances the shared stream position.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

abstract public class TElOfficeBinaryObject extends TObject {
  public abstract void loadFromStream(TElStream Stream);
  public abstract void saveToStream(TElStream Stream);
  
  /**
   * Reads one byte. The 0xFF mask is undone by the cast back to byte, so stored values from 0x80
   * up come back negative, and callers that need 0..255 must mask again.
   */
  protected final byte readUInt8(TElStream Stream){		
	byte Buf [] = new byte[0];
	byte result = 0;
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[1], false, true);
	if (Stream.read(Buf, 0, 1) == 1)
	  result = (byte) ((int) Buf[0] & 0xFF);
	else
	  throw  new EElOfficeReadError("Failed to read value");
	return result;
  }
  
  /**
   * Two bytes with the low byte first: bytes 0x34, 0x12 give 0x1234. The result is a Java short,
   * so values above 0x7FFF come back negative.
   */
  protected final short readUInt16(TElStream Stream){
	byte Buf [] = new byte[0];
	short result = 0;
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[2], false, true);
	if (Stream.read(Buf, 0, 2) == 2)
	  result =  (short) ((((int) Buf[0] & 0xFF) | (((int) Buf[1] & 0xFF) << 8)) & 0xFFFF);
	else
	  throw  new EElOfficeReadError("Failed to read value");
	return result;
  }

  /**
   * Four bytes with the low byte first. It assembles the same bits as readUInt32.
   */
  protected final int readInt32(TElStream Stream){
	byte Buf [] = new byte[0];
	int result = 0;
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
	if (Stream.read(Buf, 0, 4) == 4)
	  result = ((int) Buf[0] & 0xFF) | (((int) Buf[1] & 0xFF) << 8) | 
		  (((int) Buf[2] & 0xFF) << 16) | (((int) Buf[3] & 0xFF) << 24);
	else
	  throw  new EElOfficeReadError("Failed to read value");
	return result;
  }

  /**
   * Same bytes and result as readInt32. The result is a Java int, so stored values of 2^31 and
   * above come back negative.
   */
  protected final int readUInt32(TElStream Stream){
	byte Buf [] = new byte[0];
	int result = 0;
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
	if (Stream.read(Buf, 0, 4) == 4)
	  result = ((int) Buf[0] & 0xFF) | (((int) Buf[1] & 0xFF) << 8) | 
		  (((int) Buf[2] & 0xFF) << 16) | (((int) Buf[3] & 0xFF) << 24);
	else
	  throw  new EElOfficeReadError("Failed to read value");
	return result;
  }
  
  /**
   * Each byte is widened to long before shifting. An int shift by 32 or more would wrap its
   * distance modulo 32 and corrupt the high bytes.
   */
  protected final long readInt64(TElStream Stream){
	byte Buf [] = new byte[0];
	long result = 0;
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[8], false, true);
	if (Stream.read(Buf, 0, 8) == 8)
	  result = ((long) Buf[0] & 0xFF) | (((long) Buf[1] & 0xFF) << 8) | 
		  (((long) Buf[2] & 0xFF) << 16) | (((long) Buf[3] & 0xFF) << 24) | 
		  (((long) Buf[4] & 0xFF) << 32) | (((long) Buf[5] & 0xFF) << 40) | 
		  (((long) Buf[6] & 0xFF) << 48) | (((long) Buf[7] & 0xFF) << 56);
	else
	  throw  new EElOfficeReadError("Failed to read value");
	return result;
  }

  /**
   * The prefix is a byte count, not a character count. It must be even because each UTF-16 unit is
   * two bytes, so an odd count throws before any text is read.
   */
  protected final String readUnicodeString(TElStream Stream){
	String result = "";
	byte Buf [] = new byte[0];
	int Len = 0;
	Len = readInt32(Stream);
	if ((Len & 1) > 0)
	  throw  new EElOfficeReadError("Failed to read value");
	else
	{
	  Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Len], false, true);
	  try 
	  {
		if (Len == Stream.read(Buf, 0, Len))
		  result = SBUtils.getStringUTF16LE(Buf, 0, Len);
		else
		  throw  new EElOfficeReadError("Failed to read value");
	  } 
	  finally 
	  {
		byte[] __tempBuf0 [] = new byte[1][];
		system.fpc_initialize_array_dynarr(__tempBuf0, 0);
		__tempBuf0[0] = Buf;
		SBUtils.releaseArray(__tempBuf0);
		Buf = __tempBuf0[0];
	  }
	}
	// Skips two pad bytes when the byte count is 2 mod 4, so the prefix, the text and the padding
	// together fill a multiple of 4. For "abc": prefix 4, text 6, padding 2, total 12. This
	// mirrors writeUnicodeString.
	if ((Len & 2) > 0)
	  Stream.setPosition(Stream.getPosition() + 2);
	return result;
  }

  /**
   * Reads two-byte little-endian units until a zero unit, with no length prefix. The terminator is
   * consumed but not added to the result, and running out of bytes before it throws.
   */
  protected final String readUnicodeStringPtr(TElStream Stream){
	String result = "";
	char Ch = '\0';
	byte Buf [] = new byte[0];
	result = "";
	while (true)
	{
	  Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[2], false, true);
	  if (Stream.read(Buf, 0, 2) == 2)
	  {
		Ch = (char)(((int) Buf[0] & 0xFF) | (((int) Buf[1] & 0xFF) << 8));
		{
		  if (Ch == 0)
			break;
		}
		{
		  String[] __tempstringtemp5 = new String[1];
		  system.fpc_initialize_array_unicodestring(__tempstringtemp5, 0);
		  __tempstringtemp5[0] = result;
		  system.fpc_unicodestr_concat(__tempstringtemp5, result, system.fpc_uchar_to_unicodestr(Ch));
		  result = __tempstringtemp5[0];
		}
	  }
	  else
		throw  new EElOfficeReadError("Failed to read value");
	}
	return result;
  }
  
  /**
   * A zero prefix returns "" without reading anything more, so no padding is skipped in that case.
   */
  protected final String readUTF8String(TElStream Stream){
	String result = "";
	byte Str [] = new byte[0];
	int Len = 0;
	Len = readInt32(Stream);
	if (Len == 0)
	  result = "";
	else
	{
	  Str = (byte[]) system.fpc_setlength_dynarr_generic(Str, new byte[Len], false, true);
	  try 
	  {
		if (Len == Stream.read(Str, 0, Len))
		  result = SBUtils.getStringUTF8(Str, 0, Len);
		else
		  throw  new EElOfficeReadError("Failed to read value");
		// Rounds the absolute stream position up to the next multiple of 4: position 9 gives
		// 9|3=11, then 12. The writer pads by string length instead, and the two agree only when
		// the length prefix starts at a 4-aligned position.
		if ((Len & 3) > 0)
		{
		  Stream.setPosition((Stream.getPosition() | ((long) 3)) + 1);
		}
	  } 
	  finally 
	  {
		byte[] __tempStr0 [] = new byte[1][];
		system.fpc_initialize_array_dynarr(__tempStr0, 0);
		__tempStr0[0] = Str;
		SBUtils.releaseArray(__tempStr0);
		Str = __tempStr0[0];
	  }
	}
	return result;
  }

  /**
   * Major is read from the first two bytes and Minor from the next two, each with the low byte
   * first.
   */
  protected final TSBOfficeVersion readVersion(TElStream Stream){
	TSBOfficeVersion result = new TSBOfficeVersion();
	byte Buf [] = new byte[0];
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
	if (Stream.read(Buf, 0, 4) == 4)
	{
	  result.Major = (short)(((int) Buf[0] & 0xFF) | (((int) Buf[1] & 0xFF) << 8));
	  result.Minor = (short)(((int) Buf[2] & 0xFF) | (((int) Buf[3] & 0xFF) << 8));
	}
	else
	  throw  new EElOfficeReadError("Failed to read value");
	return result;
  }
  
  /**
   * The widening to short and the cast back leave the byte unchanged. The result of the write is
   * not checked.
   */
  protected final void getBytes8(TElStream Stream, byte value8){
	short Value = (short) ((int) value8 & 0xFF);
	byte Buf [] = new byte[0];
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[1], false, true);
	Buf[0] = (byte) Value;
	Stream.write(Buf, 0, 1);
  }

  /**
   * Writes the low byte first, the inverse of readUInt16.
   */
  protected final void getBytes16(TElStream Stream, short value16){
	int Value = value16 & 0xFFFF;
	byte Buf [] = new byte[0];
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[2], false, true);
	Buf[0] = (byte) Value;
	Buf[1] = (byte)((Value >>> 8) & 0xFF);
	Stream.write(Buf, 0, 2);
  }
  
  /**
   * Writes the low byte first. It produces the same four bytes as getBytes32.
   */
  protected final void writeInt32(TElStream Stream, int Value){
	byte Buf [] = new byte[0];
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
	Buf[0] = (byte) Value;
	Buf[1] = (byte)((Value >>> 8) & 0xFF);
	Buf[2] = (byte)((Value >>> 16) & 0xFF);
	Buf[3] = (byte)((Value >>> 24) & 0xFF);
	Stream.write(Buf, 0, 4);
  }
  
  protected final void getBytes32(TElStream Stream, int Value){
	byte Buf [] = new byte[0];
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
	Buf[0] = (byte) Value;
	Buf[1] = (byte)((Value >>> 8) & 0xFF);
	Buf[2] = (byte)((Value >>> 16) & 0xFF);
	Buf[3] = (byte)((Value >>> 24) & 0xFF);
	Stream.write(Buf, 0, 4);
  }

  /**
   * Writes eight bytes with the low byte first, the inverse of readInt64.
   */
  protected final void writeInt64(TElStream Stream, long Value){
	byte Buf [] = new byte[0];
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[8], false, true);
	Buf[0] = (byte) Value;
	Buf[1] = (byte)((Value >>> 8) & 0xFF);
	Buf[2] = (byte)((Value >>> 16) & 0xFF);
	Buf[3] = (byte)((Value >>> 24) & 0xFF);
	Buf[4] = (byte)((Value >>> 32) & 0xFF);
	Buf[5] = (byte)((Value >>> 40) & 0xFF);
	Buf[6] = (byte)((Value >>> 48) & 0xFF);
	Buf[7] = (byte)((Value >>> 56) & 0xFF);
	Stream.write(Buf, 0, 8);
  }
  
  /**
   * The prefix is the UTF-16 unit count times two, which is the byte count. A null Value gets
   * prefix 0 and writes no text bytes.
   */
  protected final void writeUnicodeString(TElStream Stream, String Value)
	{
	  byte Buf [] = new byte[0];
	  int Len = 0;
	  {
		if (Value == null)
		  Len = 0;
		else
		  Len = Value.length();
	  }
	  Len = Len << 1;
	  writeInt32(Stream, Len);
	  Buf = SBUtils.getBytesUTF16LEStr(Value);
	  try 
	  {
		Stream.write(Buf, 0, Len);
	  } 
	  finally 
	  {
		byte[] __tempBuf0 [] = new byte[1][];
		system.fpc_initialize_array_dynarr(__tempBuf0, 0);
		__tempBuf0[0] = Buf;
		SBUtils.releaseArray(__tempBuf0);
		Buf = __tempBuf0[0];
	  }
	  // Writes two zero bytes when the length is 2 mod 4, matching the skip in readUnicodeString.
	  // For example, "ab" has 4 bytes and no padding, while "abc" has 6 bytes and gets 2.
	  if ((Len & 2) > 0)
		getBytes16(Stream, (short) 0);
	}

  /**
   * Writes the text with no prefix, then a two-byte zero terminator that readUnicodeStringPtr
   * stops on. A null buffer writes no text bytes.
   */
  protected final void writeUnicodeStringPtr(TElStream Stream, String Value)
	{
	  byte Buf [] = new byte[0];
	  Buf = SBUtils.getBytesUTF16LEStr(Value);
	  try 
	  {
		if (Buf == null)
		  Stream.write(Buf, 0, 0);
		else
		  Stream.write(Buf, 0, Buf.length);
	  } 
	  finally 
	  {
		byte[] __tempBuf0 [] = new byte[1][];
		system.fpc_initialize_array_dynarr(__tempBuf0, 0);
		__tempBuf0[0] = Buf;
		SBUtils.releaseArray(__tempBuf0);
		Buf = __tempBuf0[0];
	  }
	  getBytes16(Stream, (short) 0);
	}
  
  protected final void writeUTF8String(TElStream Stream, String Value)
	{
	  byte Buf [] = new byte[0];
	  int i = 0;
	  int Len = 0;
	  {
		if (Value == null)
		  Len = 0;
		else
		  Len = Value.length();
	  }
	  // Null and "" both write only a zero prefix, which readUTF8String reads back as "".
	  if (Len == 0)
		writeInt32(Stream, 0);
	  else
	  {
		try 
		{
		  Buf = SBUtils.getBytesUTF8Str(Value);
		  // The prefix is the UTF-8 byte count, which can exceed the character count for non-ASCII
		  // text.
		  writeInt32(Stream, Buf == null ? 0 : Buf.length);
		  Stream.write(Buf, 0, Buf == null ? 0 : Buf.length);
		  if (((Buf == null ? 0 : Buf.length) & 3) > 0)
		  {
			// Computes the pad size as 4 - (n & 3). For n=5 this gives 5&3=1 and 3 pad bytes, for
			// a total of 4+5+3=12. The buffer is grown to at least 4 and its first four bytes are
			// zeroed so the padding can be written from it.
			i = 4 - ((Buf == null ? 0 : Buf.length) & 3);
			if ((Buf == null ? 0 : Buf.length) < 4)
			  Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
			for (int _i = 0; _i <= 3; ++_i)
			  	Buf[_i] = 0;
			Stream.write(Buf, 0, i);
		  }
		} 
		finally 
		{
		  byte[] __tempBuf0 [] = new byte[1][];
		  system.fpc_initialize_array_dynarr(__tempBuf0, 0);
		  __tempBuf0[0] = Buf;
		  SBUtils.releaseArray(__tempBuf0);
		  Buf = __tempBuf0[0];
		}
	  }
	}

  
  /**
   * The inverse of readVersion: Major's two bytes first, then Minor's, each with the low byte
   * first.
   */
  protected final void writeVersion(TElStream Stream, TSBOfficeVersion Value){
	byte Buf [] = new byte[0];
	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
	Buf[0] = (byte) ((Value.Major & 0xFFFF) & 0xFF);
	Buf[1] = (byte) (((Value.Major & 0xFFFF) >>> 8) & 0xFF);
	Buf[2] = (byte) ((Value.Minor & 0xFFFF) & 0xFF);
	Buf[3] = (byte) (((Value.Minor & 0xFFFF) >>> 8) & 0xFF);
	Stream.write(Buf, 0, 4);
  }
  static
  {
	fpc_init_typed_consts_helper();
  }

  /**
   * This helper has an empty body, so the static block above has no further effect.
   */
  public static void fpc_init_typed_consts_helper()
  {
  }

}
