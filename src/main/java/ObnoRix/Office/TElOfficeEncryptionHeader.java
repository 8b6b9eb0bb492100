/*
 * Reads and writes an encryption header. It holds a flags word, a size word that must be zero,
 * signed algorithm and hash algorithm identifiers, key size, provider type, two reserved words,
 * and a CSP name. The one-argument loadFromStream always reads the name. The overload taking
 * Length uses the header length to decide whether a name is present, and requires reading to end
 * exactly at that boundary. saveToStream writes one layout for both, with zero in the size and
 * reserved words.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeEncryptionHeader extends TElOfficeBinaryObject 
{
	int FFlags = 0;
    int FAlgID = 0;
    int FAlgIDHash = 0;
    int FKeySize = 0;
    int FProviderType = 0;
    String FCSPName = "";
    
    public void Destroy()
    {
    	String[] ss = new String[] { FCSPName };
    	SBUtils.releaseString(ss);
    	FCSPName = ss[0];
    	super.Destroy();
    }
    
    public void loadFromStream(TElStream Stream)
    {   
    	int Size = 0;
    	int Reserved2 = 0;
    	
        if (Stream == null)
            throw new EElOfficeReadError("No Stream Available");
        
        FFlags = readUInt32(Stream); //4
        Size = readUInt32(Stream);	//8
        // Any nonzero size word aborts loading before the algorithm fields are read.
        if (Size != 0)
            throw new EElOfficeReadError("Invalid EncryptionHeader size extra value");
        
        FAlgID = readInt32(Stream);		//12
        FAlgIDHash = readInt32(Stream);	//16
        FKeySize = readUInt32(Stream);	//20
        FProviderType = readUInt32(Stream);	//24
        // The first reserved word is read only to advance the stream; its value is neither checked
        // nor kept.
        readUInt32(Stream);		//28
        Reserved2 = readUInt32(Stream);		//32
        
        if (Reserved2 != 0)
            throw new EElOfficeReadError("Invalid reserved value");
        FCSPName = readUnicodeStringPtr(Stream);
    }

    public final void loadFromStream(TElStream Stream, int Length)
    {
    	int Size = 0;
    	int Reserved2 = 0;
    	long Pos = 0;
    
        if (Stream == null)
            throw new EElOfficeReadError("No Stream Available");
        // End offset of the header; masking with 0xFFFFFFFFL treats Length as unsigned, so a value
        // with the top bit set does not go negative. For example, Length 32 at position 100 gives
        // 132, exactly where the fixed fields end.
        Pos = (Length & 0xFFFFFFFFL) + Stream.getPosition();
        FFlags = readUInt32(Stream);
        Size = readUInt32(Stream);
        if (Size != 0)
            throw new EElOfficeReadError("Invalid EncryptionHeader size extra value");
        FAlgID = readInt32(Stream);
        FAlgIDHash = readInt32(Stream);
        FKeySize = readUInt32(Stream);
        FProviderType = readUInt32(Stream);
        readUInt32(Stream);
        Reserved2 = readUInt32(Stream);
        if (Reserved2 != 0)
            throw new EElOfficeReadError("Invalid reserved value");
        // If the fixed fields already reach the end, there is no name and FCSPName is set empty.
        // Otherwise the name must end exactly at Pos, so a Length of 60 requires the name to take
        // 28 bytes.
        if (Stream.getPosition() != Pos)
        {
            FCSPName = readUnicodeStringPtr(Stream);
            if (Stream.getPosition() != Pos)
                throw new EElOfficeReadError("Invalid EncryptionHeader length");
        }
        else
            FCSPName = "";
    }

    public void saveToStream(TElStream Stream)
    {   
        if (Stream == null)
            throw new EElOfficeWriteError("No Stream Available");
        getBytes32(Stream, FFlags);
        getBytes32(Stream, 0);
        writeInt32(Stream, FAlgID);
        writeInt32(Stream, FAlgIDHash);
        getBytes32(Stream, FKeySize);
        getBytes32(Stream, FProviderType);
        // Both reserved words are written as zero, whatever the first held when loaded.
        getBytes32(Stream, 0);
        getBytes32(Stream, 0);
        writeUnicodeStringPtr(Stream, getCSPName());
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

    public int getAlgID()
    {   
        int result = 0;
        result = FAlgID;
        return result;
    }

    public void setAlgID(int value)
    {
        FAlgID = value;
    }

    public int getAlgIDHash()
    {   
        int result = 0;
        result = FAlgIDHash;
        return result;
    }

    public void setAlgIDHash(int value)
    {
        FAlgIDHash = value;
    }

    public int getKeySize()
    {   
        int result = 0;
        result = FKeySize;
        return result;
    }

    public void setKeySize(int value)
    {
        FKeySize = value;
    }

    public int getProviderType()
    {   
        int result = 0;
        result = FProviderType;
        return result;
    }

    public void setProviderType(int value)
    {
        FProviderType = value;
    }

    public String getCSPName()
    {   
        String result = "";
        result = FCSPName;
        return result;
    }

    public void setCSPName(String value)
    {
        FCSPName = value;
    }

}
