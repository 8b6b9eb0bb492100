package ObnoRix.Office;

import java.util.ArrayList;

import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/**
 * The manifest of an OpenDocument package (META-INF/manifest.xml): one file entry per file of
 * the package, each with its media type and, for an encrypted file, its encryption data.
 * Adding an entry or changing one marks the manifest modified.
 */
public class TElOpenOfficeXMLManifest extends TObject
{
    static final String NS = SBOfficeXMLCore.odfManifestNamespace;
    final ArrayList<TElOpenOfficeXMLManifestFileEntry> FEntries = new ArrayList<>();
    /** manifest:version of the root element, written back as read. */
    String FVersion = "";
    TElXMLDOMElement FXMLElement;
    boolean FIsModified;

    public void add(TElOpenOfficeXMLManifestFileEntry Entry)
    {
        Entry.FManifest = this;
        FEntries.add(Entry);
        FIsModified = true;
    }

    public void add(String FullPath, String MediaType)
    {
        TElOpenOfficeXMLManifestFileEntry entry;
        entry = new TElOpenOfficeXMLManifestFileEntry();
        entry.FFullPath = FullPath;
        entry.FMediaType = MediaType;
        add(entry);
    }

    /** Removes all entries; the manifest is then unmodified. */
    public void clear()
    {
        FEntries.clear();
        FVersion = "";
        FXMLElement = null;
        FIsModified = false;
    }

    public int getCount()
    {
        int result;
        result = FEntries.size();
        return result;
    }

    public TElOpenOfficeXMLManifestFileEntry getFileEntry(int Index)
    {
        TElOpenOfficeXMLManifestFileEntry result;
        result = FEntries.get(Index);
        return result;
    }

    /**
     * The entry whose full path is FullPath (case-sensitive, e.g. "content.xml" or "/"), or null.
     * A part name with a leading slash ("/content.xml", as the signature handler passes) finds
     * the same entry.
     */
    public TElOpenOfficeXMLManifestFileEntry getFileEntryByFullPath(String FullPath)
    {
        TElOpenOfficeXMLManifestFileEntry result;
        result = null;
        for (TElOpenOfficeXMLManifestFileEntry entry : FEntries)
        {
            if (entry.FFullPath.equals(FullPath) || ("/" + entry.FFullPath).equals(FullPath))
            {
                result = entry;
                break;
            }
        }
        return result;
    }

    public boolean getIsModified()
    {
        boolean result;
        result = FIsModified;
        return result;
    }

    public void setIsModified(boolean Value)
    {
        FIsModified = Value;
    }

    /** The element the manifest was last loaded from or saved to. */
    public void setXMLElement(TElXMLDOMElement Value)
    {
        FXMLElement = Value;
    }

    /**
     * Replaces the entries with those of a manifest:manifest element. The manifest is then
     * unmodified.
     */
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode node;
        TElOpenOfficeXMLManifestFileEntry entry;
        clear();
        if (Element == null || !isElement(Element, "manifest"))
            throw new EElOfficeXMLParseError("Invalid manifest element");
        FXMLElement = Element;
        FVersion = attribute(Element, "version");
        for (node = Element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (isElement(node, "file-entry"))
            {
                entry = new TElOpenOfficeXMLManifestFileEntry();
                entry.loadFromXML((TElXMLDOMElement) node);
                add(entry);
            }
        }
        FIsModified = false;
    }

    /** Builds the manifest:manifest element in Document; the caller appends it. */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document)
    {
        TElXMLDOMElement result;
        result = createElement(Document, "manifest");
        result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + SBOfficeXMLCore.odfManifestPrefix, NS);
        setAttribute(result, "version", FVersion);
        for (TElOpenOfficeXMLManifestFileEntry entry : FEntries)
            result.appendChild(entry.saveToXML(Document));
        FXMLElement = result;
        return result;
    }

    static boolean isElement(TElXMLDOMNode Node, String LocalName)
    {
        return Node.getNodeType() == 1 && LocalName.equals(Node.getLocalName()) && NS.equals(Node.getNamespaceURI());
    }

    /** The manifest: attribute of the element, or "" when it has none. */
    static String attribute(TElXMLDOMElement Element, String LocalName)
    {
        String result;
        result = Element.getAttributeNS(NS, LocalName);
        return result == null ? "" : result;
    }

    /** Sets a manifest: attribute unless Value is empty. */
    static void setAttribute(TElXMLDOMElement Element, String LocalName, String Value)
    {
        if (Value != null && !Value.isEmpty())
            Element.setAttributeNS(NS, SBOfficeXMLCore.odfManifestPrefix + ":" + LocalName, Value);
    }

    static TElXMLDOMElement createElement(TElXMLDOMDocument Document, String LocalName)
    {
        return Document.createElementNS(NS, SBOfficeXMLCore.odfManifestPrefix + ":" + LocalName);
    }
}
