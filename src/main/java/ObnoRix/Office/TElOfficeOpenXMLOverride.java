/*
 * Models one Override entry of an Open XML content-types part, which maps a part name to a content
 * type. loadFromXML clears the entry, checks the element's local name and namespace, then reads
 * the PartName and ContentType attributes. saveToXML builds a new element in the same namespace
 * and writes both attributes. Both methods record the element last read or written in FXMLElement,
 * and the setters flag the entry as modified.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLOverride extends TElOfficeOpenXMLElement {
    String FContentType = SBXMLDefs.EmptyXMLString;
    String FPartName = SBXMLDefs.EmptyXMLString;

    static {
        fpc_init_typed_consts_helper();
    }

    public final void setContentType(String Value) {
        FContentType = Value;
        // The flag is set on every call, even when the new value equals the old one.
        FModified = true;
    }

    public final void setPartName(String Value) {
        FPartName = Value;
        FModified = true;
    }

    @Override
    public void Destroy() {
        { String[] arr = new String[1]; arr[0] = FPartName; SBUtils.releaseString(arr); FPartName = arr[0];};
        { String[] arr = new String[1]; arr[0] = FContentType; SBUtils.releaseString(arr); FContentType = arr[0];};
        super.Destroy();
    }

    @Override
    public void clear() {
        super.clear();
        FContentType = SBXMLDefs.EmptyXMLString;
        FPartName = SBXMLDefs.EmptyXMLString;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        // Clearing before the checks means a rejected element leaves the entry empty rather than
        // holding values from an earlier load.
        clear();
        if (Element == null) {
            throw new EElOfficeXMLParseError("No XML element available");
        }
        // A nonzero compare result means a mismatch, so the element must have local name Override
        // and the content-types namespace, or it is rejected.
        if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getLocalName(), "Override") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/content-types") != 0)) {
            throw new EElOfficeXMLParseError("Invalid XML element");
        }

        FXMLElement = Element;
        FPartName = Element.getAttribStrings("PartName");
        FContentType = Element.getAttribStrings("ContentType");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement result = null;

        if (Document == null) {
            throw new EElOfficeXMLError("No XML document available");
        }

        // A new element is made on every call and this method does not insert it anywhere; the
        // caller places the returned element.
        result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/content-types", "Override");
        FXMLElement = result;

        result.setAttribStrings("PartName", FPartName);
        result.setAttribStrings("ContentType", FContentType);
        return result;
    }

    public String getContentType() {
        String result = "";

        result = FContentType;

        return result;
    }

    public String getPartName() {
        String result = "";

        result = FPartName;

        return result;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
