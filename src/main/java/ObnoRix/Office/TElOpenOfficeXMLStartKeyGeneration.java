package ObnoRix.Office;

/**
 * The manifest:start-key-generation of an encrypted file: the digest (e.g. "SHA1") that makes
 * the start key from the password, and the start key's size in bytes.
 */
public class TElOpenOfficeXMLStartKeyGeneration
{
    final TElOpenOfficeXMLManifestFileEntry FEntry;
    String FStartKeyGenerationName = "";
    int FKeySize = 20;

    TElOpenOfficeXMLStartKeyGeneration(TElOpenOfficeXMLManifestFileEntry Entry)
    {
        FEntry = Entry;
    }

    public String getStartKeyGenerationName()
    {
        String result;
        result = FStartKeyGenerationName;
        return result;
    }

    public void setStartKeyGenerationName(String Value)
    {
        FStartKeyGenerationName = Value;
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
}
