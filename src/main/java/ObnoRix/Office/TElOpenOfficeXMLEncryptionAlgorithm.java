package ObnoRix.Office;

/**
 * The manifest:algorithm of an encrypted file: cipher name (e.g. "Blowfish CFB" or an algorithm
 * URI) and initialisation vector.
 */
public class TElOpenOfficeXMLEncryptionAlgorithm
{
    final TElOpenOfficeXMLManifestFileEntry FEntry;
    String FAlgorithmName = "";
    byte[] FIV = new byte[0];

    TElOpenOfficeXMLEncryptionAlgorithm(TElOpenOfficeXMLManifestFileEntry Entry)
    {
        FEntry = Entry;
    }

    public String getAlgorithmName()
    {
        String result;
        result = FAlgorithmName;
        return result;
    }

    public void setAlgorithmName(String Value)
    {
        FAlgorithmName = Value;
        FEntry.changed();
    }

    public byte[] getIV()
    {
        byte[] result;
        result = FIV;
        return result;
    }

    public void setIV(byte[] Value)
    {
        FIV = Value;
        FEntry.changed();
    }
}
