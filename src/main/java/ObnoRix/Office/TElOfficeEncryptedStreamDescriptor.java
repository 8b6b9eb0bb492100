/*
 * Reads and writes a descriptor for one encrypted stream. The layout is a 32-bit offset, a 32-bit
 * size, a 16-bit block value, a one-byte name length, a one-byte flags value, a reserved 32-bit
 * word, and then the stream name. loadFromStream and saveToStream use the same field order. The
 * name length is not kept as a field: it is checked against the name on load and derived from
 * FStreamName on save.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeEncryptedStreamDescriptor extends TElOfficeBinaryObject 
{
    String FStreamName = "";
    int FStreamOffset = 0;
    int FStreamSize = 0;
    short FBlock = 0;
    byte FFlags = 0;
    
    public void Destroy()
    {   
        String[] ss = new String[] { FStreamName };
        SBUtils.releaseString(ss);
        FStreamName = ss[0];
        super.Destroy();
    }

    public void loadFromStream(TElStream Stream)
    {   
        int NameLength = 0;
        if (Stream == null)
            throw new EElOfficeReadError("No Stream Available");
        FStreamOffset = readUInt32(Stream);
        FStreamSize = readUInt32(Stream);
        FBlock = readUInt16(Stream);
        // Masking with 0xFF reads the byte as unsigned, so a stored length of 200 compares as 200
        // rather than -56.
        NameLength = readUInt8(Stream) & 0xFF;
        FFlags = readUInt8(Stream);
        // reserved
        readUInt32(Stream);
        FStreamName = readUnicodeStringPtr(Stream);
        // A null name counts as length 0; a 7-character name with a stored length of 8 is
        // rejected.
        if ((FStreamName == null ? 0 : FStreamName.length()) != NameLength)
            throw new EElOfficeStructureError("Invalid encrypted stream name length");
    }

    public void saveToStream(TElStream Stream)
    {   
        if (Stream == null)
            throw new EElOfficeWriteError("No Stream Available");
        getBytes32(Stream, FStreamOffset);
        getBytes32(Stream, FStreamSize);
        getBytes16(Stream, FBlock);
        // The length comes from the current name and is written in one byte, matching the check in
        // loadFromStream.
        getBytes8(Stream, (byte)(((FStreamName == null ? 0 : FStreamName.length()))));
        getBytes8(Stream, FFlags);
        getBytes32(Stream, 0);
        writeUnicodeStringPtr(Stream, FStreamName);
    }

    public String getStreamName()
    {   
        String result = "";
        result = FStreamName;
        return result;
    }

    public void setStreamName(String value)
    {
        FStreamName = value;
    }

    public int getStreamOffset()
    {   
        int result = 0;
        result = FStreamOffset;
        return result;
    }

    public void setStreamOffset(int value)
    {
        FStreamOffset = value;
    }

    public int getStreamSize()
    {   
        int result = 0;
        result = FStreamSize;
        return result;
    }

    public void setStreamSize(int value)
    {
        FStreamSize = value;
    }

    public short getBlock()
    {   
        int result = 0;
        // Masking and casting back to short returns the same 16 bits that were stored; callers
        // wanting an unsigned value must widen it themselves.
        result = FBlock & (0xFFFF);
        return (short)(result);
    }

    public void setBlock(short value)
    {
        FBlock = (short)(value & 0xFFFF);
    }

    public byte getFlags()
    {   
        short result = 0;
        result = (short) (FFlags & 0xFF);
        return (byte)(result);
    }

    public void setFlags(byte value)
    {
        FFlags = (byte)(value & 0xFF);
    }

}
