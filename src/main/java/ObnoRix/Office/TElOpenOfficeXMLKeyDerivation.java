package ObnoRix.Office;

/**
 * The manifest:key-derivation of an encrypted file: how the key is derived from the start key
 * (e.g. "PBKDF2" with salt and iteration count) and its size in bytes.
 */
public class TElOpenOfficeXMLKeyDerivation
{
    final TElOpenOfficeXMLManifestFileEntry FEntry;
    String FKeyDerivationName = "";
    int FKeySize = 16;
    int FIterationCount;
    byte[] FSalt = new byte[0];

    TElOpenOfficeXMLKeyDerivation(TElOpenOfficeXMLManifestFileEntry Entry)
    {
        FEntry = Entry;
    }

    public void setKeyDerivationName(String Value)
    {
        FKeyDerivationName = Value;
        FEntry.changed();
    }

    public int getKeySize()
    {
        int result;
        result = FKeySize;
        return result;
    }

    public void setKeySize(int Value)
    {
        FKeySize = Value;
        FEntry.changed();
    }

    public int getIterationCount()
    {
        int result;
        result = FIterationCount;
        return result;
    }

    public void setIterationCount(int Value)
    {
        FIterationCount = Value;
        FEntry.changed();
    }

    public byte[] getSalt()
    {
        byte[] result;
        result = FSalt;
        return result;
    }

    public void setSalt(byte[] Value)
    {
        FSalt = Value;
        FEntry.changed();
    }
}
