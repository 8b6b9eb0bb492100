/*
 * Holds a TSBOfficeVersion read from or written to a stream. Loading, the getter and the setter
 * all deep-copy into or out of FEncryptionVersionInfo, so callers never share its instance.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeEncryptionInfo extends TElOfficeBinaryObject 
{
	TSBOfficeVersion FEncryptionVersionInfo = new TSBOfficeVersion();
    
    public void loadFromStream(TElStream Stream)
    {   
        if (Stream == null)
            throw new EElOfficeReadError("No Stream Available");
        readVersion(Stream).fpcDeepCopy(FEncryptionVersionInfo);
    }

    public void saveToStream(TElStream Stream)
    {   
        if (Stream == null)
            throw new EElOfficeWriteError("No Stream Available");
        writeVersion(Stream, FEncryptionVersionInfo);
    }

    public TSBOfficeVersion getEncryptionVersionInfo()
    {   
    	TSBOfficeVersion result = new TSBOfficeVersion();
        FEncryptionVersionInfo.fpcDeepCopy(result);
        return result;
    }

    public void setEncryptionVersionInfo(TSBOfficeVersion value)
    {
        // The value must not be null; its fields are copied into the existing instance.
        value.fpcDeepCopy(FEncryptionVersionInfo);
    }

}
