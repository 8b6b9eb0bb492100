/*
 * Groups an entry's checksum with its algorithm, key-derivation and start-key-generation parts.
 * All three parts are created with the same owning entry, so every setter on them, like
 * setChecksum and setChecksumType here, marks that entry's manifest modified.
 */
package ObnoRix.Office;

/**
 * The manifest:encryption-data of a file entry: the checksum of the file's first encrypted
 * bytes, and how the file is encrypted and its key made.
 */
public class TElOpenOfficeXMLEncryptionData
{
    final TElOpenOfficeXMLManifestFileEntry FEntry;
    String FChecksumType = "";
    byte[] FChecksum = new byte[0];
    /**
     * Created once in the constructor and never replaced. The entry's loadFromXML writes their
     * fields directly and bypasses the setters, so loading does not mark the manifest modified.
     */
    final TElOpenOfficeXMLEncryptionAlgorithm FAlgorithm;
    final TElOpenOfficeXMLKeyDerivation FKeyDerivation;
    final TElOpenOfficeXMLStartKeyGeneration FStartKeyGeneration;

    TElOpenOfficeXMLEncryptionData(TElOpenOfficeXMLManifestFileEntry Entry)
    {
        FEntry = Entry;
        FAlgorithm = new TElOpenOfficeXMLEncryptionAlgorithm(Entry);
        FKeyDerivation = new TElOpenOfficeXMLKeyDerivation(Entry);
        FStartKeyGeneration = new TElOpenOfficeXMLStartKeyGeneration(Entry);
    }

    public TElOpenOfficeXMLEncryptionAlgorithm getAlgorithm()
    {
        TElOpenOfficeXMLEncryptionAlgorithm result;
        result = FAlgorithm;
        return result;
    }

    public TElOpenOfficeXMLKeyDerivation getKeyDerivation()
    {
        TElOpenOfficeXMLKeyDerivation result;
        result = FKeyDerivation;
        return result;
    }

    public TElOpenOfficeXMLStartKeyGeneration getStartKeyGeneration()
    {
        TElOpenOfficeXMLStartKeyGeneration result;
        result = FStartKeyGeneration;
        return result;
    }

    public byte[] getChecksum()
    {
        byte[] result;
        result = FChecksum;
        return result;
    }

    public void setChecksum(byte[] Value)
    {
        FChecksum = Value;
        FEntry.changed();
    }

    /** E.g. "SHA1/1K" or a digest URI. */
    public String getChecksumType()
    {
        String result;
        result = FChecksumType;
        return result;
    }

    public void setChecksumType(String Value)
    {
        FChecksumType = Value;
        FEntry.changed();
    }
}
