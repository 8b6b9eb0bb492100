package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeXORObfuscation extends TElOfficeBinaryObject 
{

    short FKey;

    short FVerificationBytes;

static 
{
    fpc_init_typed_consts_helper();
}

public void loadFromStream(TElStream Stream)
{
    if (Stream != null)
    {
            // Reading order matters: the first word is the key and the second is the verification
            // bytes, so swapping these reads would exchange the fields.
            FKey = ((short) (readUInt16(Stream) & 65535));
            FVerificationBytes = ((short) (readUInt16(Stream) & 65535));
    }
    else
        throw new EElOfficeReadError("No Stream Available");
}

public void saveToStream(TElStream Stream)
{
    throw new EElOfficeWriteError("Not implemented");
}

public short getKey()
{
    int result;

    result = 0;
    result = FKey& 65535;

    return (short) (result);
}

public void setKey(short value)
{
    int newValue;

    newValue = value & 65535;
    FKey = (short) (newValue);
}

public short getVerificationBytes()
{
    int result;

    result = 0;
    result = FVerificationBytes& 65535;

    return (short) (result);
}

public void setVerificationBytes(short value)
{
    int newValue;

    newValue = value & 65535;
    FVerificationBytes = (short) (newValue);
}

public static void fpc_init_typed_consts_helper()
{
}


}
