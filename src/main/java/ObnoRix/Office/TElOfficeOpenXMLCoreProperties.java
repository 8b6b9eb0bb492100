/*
 * Models the package's core document properties. Five are plain strings (category, content status,
 * last modified by, revision, version), and six are literal objects (creator, description,
 * identifier, language, subject, title) in the dc elements namespace. loadFromXML clears
 * everything, validates the coreProperties root and looks up each property as a child by name and
 * namespace, so input order does not matter and an absent child keeps its cleared value. saveToXML
 * writes a new root that declares the dc, dcterms and xsi prefixes and emits only non-empty
 * properties in a fixed order, through an optional formatter, by way of two static helpers.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLCoreProperties extends TElOfficeOpenXMLElement {
    /**
     * Plain-string properties are read with getStrictTextFromXMLElement and are written only when
     * they are non-null and non-empty.
     */
    String FCategory;
    java.lang.String FContentStatus;
    /**
     * Literal properties are owned objects that load and save their own element and keep their own
     * modified flag.
     */
    TElOfficeXMLDCSimpleLiteral FCreator;
    TElOfficeXMLDCSimpleLiteral FDescription;
    TElOfficeXMLDCSimpleLiteral FIdentifier;
    TElOfficeXMLDCSimpleLiteral FLanguage;
    java.lang.String FLastModifiedBy;
    java.lang.String FRevision;
    TElOfficeXMLDCSimpleLiteral FSubject;
    TElOfficeXMLDCSimpleLiteral FTitle;
    java.lang.String FVersion;

    public TElOfficeOpenXMLCoreProperties() {
    	super();
        FCategory = SBXMLDefs.EmptyXMLString;
        FContentStatus = SBXMLDefs.EmptyXMLString;
        // Each literal gets the same local name that loadFromXML later searches for.
        FCreator = new TElOfficeXMLDCSimpleLiteral("creator");
        FDescription = new TElOfficeXMLDCSimpleLiteral("description");
        FIdentifier = new TElOfficeXMLDCSimpleLiteral("identifier");
        FLanguage = new TElOfficeXMLDCSimpleLiteral("language");
        FLastModifiedBy = SBXMLDefs.EmptyXMLString;
        FRevision = SBXMLDefs.EmptyXMLString;
        FSubject = new TElOfficeXMLDCSimpleLiteral("subject");
        FTitle = new TElOfficeXMLDCSimpleLiteral("title");
        FVersion = SBXMLDefs.EmptyXMLString;
    }


    /**
     * Each string setter raises FModified even when the value is unchanged; the literals are
     * changed through their getters instead and flag themselves.
     */
    public final void setCategory(String value) {
        this.FCategory = value;
        this.FModified = true;
    }

    public final void setContentStatus( String value ) {
     FContentStatus = value;
     FModified = true;
    }

    public final void setLastModifiedBy( String value ) {
     FLastModifiedBy = value;
     FModified = true;
    }

    public final void setRevision( String value ) {
     FRevision = value;
     FModified = true;
    }

    public final void setVersion( String value ) {
     FVersion = value;
     FModified = true;
    }


    /**
     * Combines the own flag with the six literals' flags; the string fields count only through the
     * FModified their setters raise. Example: own flag false and only FTitle reporting modified
     * gives true.
     */
    public boolean getIsModified() {
        boolean result;
        result = super.getIsModified();
        if (!result)
            if (FCreator.getIsModified() || FDescription.getIsModified() || FIdentifier.getIsModified() || FLanguage.getIsModified() || FSubject.getIsModified() || FTitle.getIsModified()) {
                result = true;
                return result;
            }
        return result;
    }

    /**
     * As in the content-types class, only false cascades, and it resets all six literals.
     */
    public void setIsModified(boolean value) {
        super.setIsModified(value);
        if (!value) {
            FCreator.setIsModified(false);
            FDescription.setIsModified(false);
            FIdentifier.setIsModified(false);
            FLanguage.setIsModified(false);
            FSubject.setIsModified(false);
            FTitle.setIsModified(false);
        }
    }

    public void Destroy() {
        {
            // Each block hands a field to freeAndNil in a one-element array and writes back what
            // the helper leaves; the literals are handled in reverse order of construction.
            Object[] fTitle = new Object[] { FTitle };
            SBUtils.freeAndNil(fTitle);
            FTitle = (TElOfficeXMLDCSimpleLiteral)fTitle[0];
        }
        {
            Object[] fSubject = new Object[] { FSubject };
            SBUtils.freeAndNil(fSubject);
            FSubject = (TElOfficeXMLDCSimpleLiteral)fSubject[0];
        }
        {
            Object[] fLanguage = new Object[] { FLanguage };
            SBUtils.freeAndNil(fLanguage);
            FLanguage = (TElOfficeXMLDCSimpleLiteral)fLanguage[0];
        }
        {
            Object[] fIdentifier = new Object[] { FIdentifier };
            SBUtils.freeAndNil(fIdentifier);
            FIdentifier = (TElOfficeXMLDCSimpleLiteral)fIdentifier[0];
        }
        {
            Object[] fDescription = new Object[] { FDescription };
            SBUtils.freeAndNil(fDescription);
            FDescription = (TElOfficeXMLDCSimpleLiteral)fDescription[0];
        }
        {
            Object[] fCreator = new Object[] { FCreator };
            SBUtils.freeAndNil(fCreator);
            FCreator = (TElOfficeXMLDCSimpleLiteral)fCreator[0];
        }
        {
        	// The strings go through releaseString the same way, and super.Destroy runs after all
        	// of them.
        	String[] fCategory = new String[] { FCategory };
            SBUtils.releaseString(fCategory);
            FCategory = fCategory[0];
        }
        {
        	String[] fContentStatus = new String[] { FContentStatus };
            SBUtils.releaseString(fContentStatus);
            FContentStatus = fContentStatus[0];
        }
        {
        	String[] fLastModifiedBy = new String[] { FLastModifiedBy };
            SBUtils.releaseString(fLastModifiedBy);
            FLastModifiedBy = fLastModifiedBy[0];
        }
        {
        	String[] fRevision = new String[] { FRevision };
            SBUtils.releaseString(fRevision);
            FRevision = fRevision[0];
        }
        {
        	String[] fVersion = new String[] { FVersion };
            SBUtils.releaseString(fVersion);
            FVersion = fVersion[0];
        }
        super.Destroy();
    }

    /**
     * Strings go back to EmptyXMLString and each literal is cleared in place, so references
     * already handed out by the getters remain the objects in use.
     */
    public void clear() {
        super.clear();
        FCategory = SBXMLDefs.EmptyXMLString;
        FContentStatus = SBXMLDefs.EmptyXMLString;
        FCreator.clear();
        FDescription.clear();
        FIdentifier.clear();
        FLanguage.clear();
        FLastModifiedBy = SBXMLDefs.EmptyXMLString;
        FRevision = SBXMLDefs.EmptyXMLString;
        FSubject.clear();
        FTitle.clear();
        FVersion = SBXMLDefs.EmptyXMLString;
    }

    public void loadFromXML(TElXMLDOMElement element) {
        TElXMLDOMElement child;
        // Clearing first means a missing or rejected element leaves every property empty, and a
        // property absent from the input keeps no value from an earlier load.
        clear();
        if (element != null) {
            // A nonzero comparison result means unequal, so any other local name or namespace is
            // rejected.
            if (!(element instanceof TElXMLDOMElement)||(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)element).getLocalName() , "coreProperties")!=0)||(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)element).getNamespaceURI() , "http://schemas.openxmlformats.org/package/2006/metadata/core-properties")!=0))
                throw new EElOfficeXMLParseError("Invalid XML element");
            FXMLElement = element;
            // Each lookup stands alone, and an absent child leaves the cleared value in place.
            // Category, content status, last modified by, revision and version are sought in the
            // core-properties namespace; the literals are sought in the dc elements namespace.
            child = SBXMLUtils.findChildElement(element, "category", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (child != null)
            	FCategory = SBXMLUtils.getStrictTextFromXMLElement(child);
            child = SBXMLUtils.findChildElement(element, "contentStatus", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (child != null)
                FContentStatus = SBXMLUtils.getStrictTextFromXMLElement(child);
            child = SBXMLUtils.findChildElement(element, "creator", "http://purl.org/dc/elements/1.1/", "");
            if (child != null)
            	FCreator.loadFromXML(child);
            child = SBXMLUtils.findChildElement(element, "description", "http://purl.org/dc/elements/1.1/", "");
            if (child != null)
            	FDescription.loadFromXML(child);
            child = SBXMLUtils.findChildElement(element, "identifier", "http://purl.org/dc/elements/1.1/", "");
            if (child != null)
            	FIdentifier.loadFromXML(child);
            child = SBXMLUtils.findChildElement(element, "language", "http://purl.org/dc/elements/1.1/", "");
            if (child != null)
                FLanguage.loadFromXML(child);
            child = SBXMLUtils.findChildElement(element, "lastModifiedBy", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (child != null)
                FLastModifiedBy = SBXMLUtils.getStrictTextFromXMLElement(child);
            child = SBXMLUtils.findChildElement(element, "revision", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (child != null)
                FRevision = SBXMLUtils.getStrictTextFromXMLElement(child);
            child = SBXMLUtils.findChildElement(element, "subject", "http://purl.org/dc/elements/1.1/", "dc");
            if (child != null)
            	FSubject.loadFromXML(child);
            child = SBXMLUtils.findChildElement(element, "title", "http://purl.org/dc/elements/1.1/", "dc");
            if (child != null)
            	FTitle.loadFromXML(child);
            child = SBXMLUtils.findChildElement(element, "version", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (child != null)
            	FVersion = SBXMLUtils.getStrictTextFromXMLElement(child);
        }
        else
            throw new EElOfficeXMLParseError("No XML element available");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter formatter) {
    	// Packs the document and formatter into one object for the static helpers below.
    	SaveState state = new SaveState();
    	TElXMLDOMElement result;
		state.formatter = formatter;
		state.document = document;
        // A null document raises EElOfficeXMLError rather than the parse error used by
        // loadFromXML.
        if (state.document != null) {
            result = state.document.createElementNS("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "coreProperties");
            FXMLElement = result;
            result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
            result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dcterms", "http://purl.org/dc/terms/");
            result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // Output order is fixed here whatever the input order was. A null or empty string, or
            // an empty literal, writes no element. Example: with only the title set, the root gets
            // a single title child after the three prefix declarations.
            if (FCategory != null && FCategory.length() > 0)
                addStringElement(state, result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "category", FCategory);
            if (FContentStatus != null && FContentStatus.length() > 0)
                addStringElement(state, result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "contentStatus", FContentStatus);
            if (!FCreator.isEmpty())
                addCustomElement(state, result, FCreator);
            if (!FDescription.isEmpty())
                addCustomElement(state, result, FDescription);
            if (!FIdentifier.isEmpty())
                addCustomElement(state, result, FIdentifier);
            if (!FLanguage.isEmpty())
                addCustomElement(state, result, FLanguage);
            if (FLastModifiedBy != null && FLastModifiedBy.length() > 0)
                addStringElement(state, result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "lastModifiedBy", FLastModifiedBy);
            if (FRevision != null && FRevision.length() > 0)
                addStringElement(state, result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "revision", FRevision);
            if (!FSubject.isEmpty())
                addCustomElement(state, result, FSubject);
            if (!FTitle.isEmpty())
                addCustomElement(state, result, FTitle);
            if (FVersion != null && FVersion.length() > 0)
                addStringElement(state, result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "version", FVersion);
        }
        else
            throw new EElOfficeXMLError("No XML document available");
        return result;
    }

    // Document and formatter shared by the helpers of saveToXML
    private static class SaveState {
		TElXMLDOMDocument document;
		TElXMLCustomFormatter formatter;
	}

    /**
     * Creates the child in the given namespace. Without a formatter the text is added and the
     * child appended directly; otherwise the formatter appends the child together with the text.
     */
    private static void addStringElement(SaveState state, TElXMLDOMElement parent, String nsURI, String elementName, String value) {
        TElXMLDOMElement child;
        child = state.document.createElementNS(nsURI, elementName);
        if (state.formatter == null) {
            SBXMLUtils.addTextToXMLElement(value, child);
            ((TElXMLDOMNode)parent).appendChild(child);
        }
        else
            state.formatter.appendElementWithText(parent, child, value, (short)0);
    }

    /**
     * Makes the same choice for an element object: either it saves itself into the document and is
     * appended, or the formatter appends it.
     */
    private static void addCustomElement(SaveState state, TElXMLDOMElement parent, TElXMLCustomElement child) {
        TElXMLDOMElement element = null;
        if (state.formatter == null) {
            element = child.saveToXML(state.document);
            ((TElXMLDOMNode)parent).appendChild(element);
        }
        else
            state.formatter.appendElement(parent, child, state.document);
    }

    /**
     * Returns the field as stored; after setCategory(null) this is null, and saveToXML then writes
     * no category.
     */
    public String getCategory() {
        String result = "";
        result = FCategory;
        return result;
    }

    public String getContentStatus() {
        String result = null;
        result = FContentStatus;
        return result;
    }

    /**
     * Returns the owned literal itself, so edits made through it show up in getIsModified and in
     * the next saveToXML.
     */
    public TElOfficeXMLDCSimpleLiteral getCreator() {
        TElOfficeXMLDCSimpleLiteral result = null;
        result = FCreator;
        return result;
    }

    public TElOfficeXMLDCSimpleLiteral getDescription() {
        TElOfficeXMLDCSimpleLiteral result = null;
        result = FDescription;
        return result;
    }

    public TElOfficeXMLDCSimpleLiteral getIdentifier() {
        TElOfficeXMLDCSimpleLiteral result = null;
        result = FIdentifier;
        return result;
    }

    public TElOfficeXMLDCSimpleLiteral getLanguage() {
        TElOfficeXMLDCSimpleLiteral result = null;
        result = FLanguage;
        return result;
    }

    public String getLastModifiedBy() {
        String result = "";
        result = FLastModifiedBy;
        return result;
    }

    public String getRevision() {
        String result = "";
        result = FRevision;
        return result;
    }

    public TElOfficeXMLDCSimpleLiteral getSubject() {
        TElOfficeXMLDCSimpleLiteral result = null;
        result = FSubject;
        return result;
    }

    public TElOfficeXMLDCSimpleLiteral getTitle() {
        TElOfficeXMLDCSimpleLiteral result = null;
        result = FTitle;
        return result;
    }

    /**
     * Like the other string getters, this returns the stored value unchanged, which may be empty
     * or null.
     */
    public String getVersion() {
        String result = "";
        result = FVersion;
        return result;
    }

}
