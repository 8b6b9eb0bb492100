/*
 * Reads and writes one manifest:file-entry and holds its attributes together with the encryption
 * data created with it. loadFromXML fills the fields directly rather than through the setters, so
 * loading never calls changed(). TElOpenOfficeXMLManifest.add later links the entry to its
 * manifest through FManifest. Every setter calls changed(), which marks the manifest modified once
 * the entry is linked and does nothing before that. saveToXML writes the encryption-data subtree
 * only when getIsEncrypted() is true, so encryption settings without an algorithm name are dropped
 * on save.
 */
package ObnoRix.Office;

import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/**
 * A manifest:file-entry: a file (or "/" for the package itself) with its media type, and the
 * encryption data of an encrypted file. The entry counts as encrypted once its encryption
 * algorithm is named.
 */
public class TElOpenOfficeXMLManifestFileEntry extends TObject
{
    /**
     * Set by TElOpenOfficeXMLManifest.add. It is null for an entry not yet added, so changes to
     * such an entry mark nothing.
     */
    TElOpenOfficeXMLManifest FManifest;
    String FFullPath = "";
    String FMediaType = "";
    String FPreferredViewMode = "";
    String FVersion = "";
    int FSize;
    /**
     * Receives this, so its parts report their changes through this entry. It is never replaced.
     * An entry read without encryption-data keeps the defaults: empty names, key sizes 16 and 20,
     * and 0 iterations.
     */
    final TElOpenOfficeXMLEncryptionData FEncryptionData = new TElOpenOfficeXMLEncryptionData(this);

    /** Marks the owning manifest modified. */
    final void changed()
    {
        if (FManifest != null)
            FManifest.FIsModified = true;
    }

    public TElOpenOfficeXMLEncryptionData getEncryptionData()
    {
        TElOpenOfficeXMLEncryptionData result;
        result = FEncryptionData;
        return result;
    }

    public boolean getIsEncrypted()
    {
        boolean result;
        // An empty algorithm name, which is the default, means not encrypted, whatever the other
        // encryption fields hold.
        result = !FEncryptionData.getAlgorithm().getAlgorithmName().isEmpty();
        return result;
    }

    public String getFullPath()
    {
        String result;
        result = FFullPath;
        return result;
    }

    public void setFullPath(String Value)
    {
        FFullPath = Value;
        changed();
    }

    public String getMediaType()
    {
        String result;
        result = FMediaType;
        return result;
    }

    public void setMediaType(String Value)
    {
        FMediaType = Value;
        changed();
    }

    public String getPreferredViewMode()
    {
        String result;
        result = FPreferredViewMode;
        return result;
    }

    public void setPreferredViewMode(String Value)
    {
        FPreferredViewMode = Value;
        changed();
    }

    /** Size of the file before it was compressed and encrypted (0 when not given). */
    public int getSize()
    {
        int result;
        result = FSize;
        return result;
    }

    public void setSize(int Value)
    {
        FSize = Value;
        changed();
    }

    public String getVersion()
    {
        String result;
        result = FVersion;
        return result;
    }

    public void setVersion(String Value)
    {
        FVersion = Value;
        changed();
    }

    final void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode node, child;
        TElXMLDOMElement e;
        TElOpenOfficeXMLEncryptionData data;
        FFullPath = TElOpenOfficeXMLManifest.attribute(Element, "full-path");
        FMediaType = TElOpenOfficeXMLManifest.attribute(Element, "media-type");
        FPreferredViewMode = TElOpenOfficeXMLManifest.attribute(Element, "preferred-view-mode");
        FVersion = TElOpenOfficeXMLManifest.attribute(Element, "version");
        FSize = number(TElOpenOfficeXMLManifest.attribute(Element, "size"), 0);
        data = FEncryptionData;
        // Only manifest:encryption-data children are read. If several appear, each one overwrites
        // the fields set by the one before.
        for (node = Element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (!TElOpenOfficeXMLManifest.isElement(node, "encryption-data"))
                continue;
            e = (TElXMLDOMElement) node;
            data.FChecksumType = TElOpenOfficeXMLManifest.attribute(e, "checksum-type");
            data.FChecksum = SBXMLUtils.convertFromBase64String(TElOpenOfficeXMLManifest.attribute(e, "checksum"));
            for (child = e.getFirstChild(); child != null; child = child.getNextSibling())
            {
                // Text, comments and other non-element children are skipped before the cast below.
                if (child.getNodeType() != 1)
                    continue;
                // e is reused for the child, so from here on only the children's attributes are
                // read.
                e = (TElXMLDOMElement) child;
                if (TElOpenOfficeXMLManifest.isElement(child, "algorithm"))
                {
                    data.FAlgorithm.FAlgorithmName = TElOpenOfficeXMLManifest.attribute(e, "algorithm-name");
                    data.FAlgorithm.FIV = SBXMLUtils.convertFromBase64String(TElOpenOfficeXMLManifest.attribute(e, "initialisation-vector"));
                }
                else if (TElOpenOfficeXMLManifest.isElement(child, "start-key-generation"))
                {
                    data.FStartKeyGeneration.FStartKeyGenerationName = TElOpenOfficeXMLManifest.attribute(e, "start-key-generation-name");
                    // These defaults equal the field initialisers (20 bytes here, 16 for key
                    // derivation), so a missing key-size gives the same value as a fresh entry.
                    data.FStartKeyGeneration.FKeySize = number(TElOpenOfficeXMLManifest.attribute(e, "key-size"), 20);
                }
                else if (TElOpenOfficeXMLManifest.isElement(child, "key-derivation"))
                {
                    data.FKeyDerivation.FKeyDerivationName = TElOpenOfficeXMLManifest.attribute(e, "key-derivation-name");
                    data.FKeyDerivation.FKeySize = number(TElOpenOfficeXMLManifest.attribute(e, "key-size"), 16);
                    data.FKeyDerivation.FIterationCount = number(TElOpenOfficeXMLManifest.attribute(e, "iteration-count"), 0);
                    data.FKeyDerivation.FSalt = SBXMLUtils.convertFromBase64String(TElOpenOfficeXMLManifest.attribute(e, "salt"));
                }
            }
        }
    }

    final TElXMLDOMElement saveToXML(TElXMLDOMDocument Document)
    {
        TElXMLDOMElement result, data, e;
        TElOpenOfficeXMLEncryptionData d;
        result = TElOpenOfficeXMLManifest.createElement(Document, "file-entry");
        TElOpenOfficeXMLManifest.setAttribute(result, "full-path", FFullPath);
        TElOpenOfficeXMLManifest.setAttribute(result, "version", FVersion);
        TElOpenOfficeXMLManifest.setAttribute(result, "media-type", FMediaType);
        TElOpenOfficeXMLManifest.setAttribute(result, "preferred-view-mode", FPreferredViewMode);
        // An encrypted entry of size 0 still gets size="0". An unencrypted entry with size 0 omits
        // the attribute.
        if (FSize > 0 || getIsEncrypted())
            TElOpenOfficeXMLManifest.setAttribute(result, "size", String.valueOf(FSize));
        if (getIsEncrypted())
        {
            d = FEncryptionData;
            data = TElOpenOfficeXMLManifest.createElement(Document, "encryption-data");
            // setAttribute skips empty values, so an empty checksum type is left out.
            TElOpenOfficeXMLManifest.setAttribute(data, "checksum-type", d.FChecksumType);
            TElOpenOfficeXMLManifest.setAttribute(data, "checksum", SBXMLUtils.convertToBase64String(d.FChecksum));
            e = TElOpenOfficeXMLManifest.createElement(Document, "algorithm");
            TElOpenOfficeXMLManifest.setAttribute(e, "algorithm-name", d.FAlgorithm.FAlgorithmName);
            TElOpenOfficeXMLManifest.setAttribute(e, "initialisation-vector", SBXMLUtils.convertToBase64String(d.FAlgorithm.FIV));
            data.appendChild(e);
            // start-key-generation is optional and written only when its name is set. algorithm
            // and key-derivation are always written inside encryption-data.
            if (!d.FStartKeyGeneration.FStartKeyGenerationName.isEmpty())
            {
                e = TElOpenOfficeXMLManifest.createElement(Document, "start-key-generation");
                TElOpenOfficeXMLManifest.setAttribute(e, "start-key-generation-name", d.FStartKeyGeneration.FStartKeyGenerationName);
                TElOpenOfficeXMLManifest.setAttribute(e, "key-size", String.valueOf(d.FStartKeyGeneration.FKeySize));
                data.appendChild(e);
            }
            e = TElOpenOfficeXMLManifest.createElement(Document, "key-derivation");
            TElOpenOfficeXMLManifest.setAttribute(e, "key-derivation-name", d.FKeyDerivation.FKeyDerivationName);
            // String.valueOf never gives an empty string, so key-size and iteration-count are
            // written even when 0.
            TElOpenOfficeXMLManifest.setAttribute(e, "key-size", String.valueOf(d.FKeyDerivation.FKeySize));
            TElOpenOfficeXMLManifest.setAttribute(e, "iteration-count", String.valueOf(d.FKeyDerivation.FIterationCount));
            TElOpenOfficeXMLManifest.setAttribute(e, "salt", SBXMLUtils.convertToBase64String(d.FKeyDerivation.FSalt));
            data.appendChild(e);
            result.appendChild(data);
        }
        return result;
    }

    static int number(String Value, int Default)
    {
        // Only an exactly empty value takes the default. attribute() never returns null. "  42 "
        // gives 42, while "   " trims to "" and makes Integer.parseInt throw
        // NumberFormatException, as does "1.5".
        return Value.isEmpty() ? Default : Integer.parseInt(Value.trim());
    }
}
