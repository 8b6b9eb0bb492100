/*
 * Reads and writes three 16-byte values in order: a salt, an encrypted verifier and an encrypted
 * verifier hash. loadFromStream allocates fresh arrays and requires each read to fill all 16
 * bytes. saveToStream writes the arrays at whatever length they currently have.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeEncryptionInfoV1 extends TElOfficeBinaryObject 
{
	byte [] FSalt = {};
    byte [] FEncryptedVerifier = {};
    byte [] FEncryptedVerifierHash = {};
    
    public final void setSalt(byte [] Value)
    {
        FSalt = SBUtils.cloneArray(Value);
    }

    public final void setEncryptedVerifier(byte [] Value)
    {
        FEncryptedVerifier = SBUtils.cloneArray(Value);
    }

    public final void setEncryptedVerifierHash(byte [] Value)
    {
        FEncryptedVerifierHash = SBUtils.cloneArray(Value);
    }

    public void Destroy()
    {
        // Each array goes in a one-element wrapper so releaseArray can replace the reference,
        // which the field then takes back.
        byte[][] bs = new byte[][] { FSalt };
        SBUtils.releaseArray(bs);
        FSalt = bs[0];
        byte[][] bs1 = new byte[][] { FEncryptedVerifier };
        SBUtils.releaseArray(bs1);
        FEncryptedVerifier = bs1[0];
        byte[][] bs2 = new byte[][] { FEncryptedVerifierHash };
        SBUtils.releaseArray(bs2);
        FEncryptedVerifierHash = bs2[0];
        super.Destroy();
    }

    public void loadFromStream(TElStream Stream)
    {
        if (Stream == null)
            throw new EElOfficeReadError("No Stream Available");
        FSalt = new byte[16];
        // A short read, for example 10 bytes near the end of the stream, aborts loading; fields
        // read before it keep their new values.
        if (Stream.read(FSalt, 0, 16) != 16)
            throw new EElOfficeReadError("Failed to read value");
        FEncryptedVerifier = new byte[16];
        if (Stream.read(FEncryptedVerifier, 0, 16) != 16)
            throw new EElOfficeReadError("Failed to read value");
        FEncryptedVerifierHash = new byte[16];
        if (Stream.read(FEncryptedVerifierHash, 0, 16) != 16)
            throw new EElOfficeReadError("Failed to read value");
    }

    public void saveToStream(TElStream Stream)
    {   
        if (Stream == null)
            throw new EElOfficeWriteError("No Stream Available");
        // A null array writes nothing. Loading reads exactly 16 bytes per field, so values set to
        // any other length will not load back in the same positions.
        Stream.write(FSalt, 0, (FSalt == null ? 0 : FSalt.length));
        Stream.write(FEncryptedVerifier, 0, (FEncryptedVerifier == null ? 0 : FEncryptedVerifier.length));
        Stream.write(FEncryptedVerifierHash, 0, (FEncryptedVerifierHash == null ? 0 : FEncryptedVerifierHash.length));
    }

    public byte [] getSalt()
    {   
    	byte [] result = {};
        // Returns the field itself rather than a copy, so changing the returned array changes this
        // object's salt.
        result = FSalt;
        return result;
    }

    public byte [] getEncryptedVerifier()
    {   
    	byte [] result = {};
        result = FEncryptedVerifier;
        return result;
    }

    public byte [] getEncryptedVerifierHash()
    {   
    	byte [] result = {};
        result = FEncryptedVerifierHash;
        return result;
    }

}
