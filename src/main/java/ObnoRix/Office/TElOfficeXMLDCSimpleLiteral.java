/*
 * Represents one Dublin Core element whose local name is fixed at construction, holding an
 * optional xml:lang language and a text value. loadFromXML accepts only an element with that name
 * in the Dublin Core namespace, then reads the language attribute and the text. saveToXML creates
 * the same-named element and writes the language and the text only when each is non-empty. The
 * setters mark the element modified, and clear resets the language and the text but keeps the
 * name.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElOfficeXMLDCSimpleLiteral extends TElOfficeOpenXMLElement {
	/**
	 * Used both to check loaded elements and to create saved ones. Only the constructor sets it.
	 */
	String FName;

	String FLanguage;

	String FValue;

	static {
		fpc_init_typed_consts_helper();
	}

	public final void setLanguage(String AValue) {
		FLanguage = AValue;
		FModified = true;
	}

	public final void setValue(String AValue) {
		FValue = AValue;
		FModified = true;
	}

	public TElOfficeXMLDCSimpleLiteral(String AName) {
		FName = AName;
		FLanguage = SBStrUtils.EmptyString;
		FValue = SBXMLDefs.EmptyXMLString;
	}

	/**
	 * Sets no fields, so the name, language and value stay null. isEmpty treats the null language
	 * and value as empty.
	 */
	public TElOfficeXMLDCSimpleLiteral() {}

	@Override
	public void Destroy() {
		String[] nameRef = new String[] { FName };
		SBUtils.releaseString(nameRef);
		FName = nameRef[0];
		String[] languageRef = new String[] { FLanguage };
		SBUtils.releaseString(languageRef);
		FLanguage = languageRef[0];
		String[] valueRef = new String[] { FValue };
		SBUtils.releaseString(valueRef);
		FValue = valueRef[0];
		super.Destroy();
	}

	@Override
	public void clear() {
		super.clear();
		// The name is kept, so the same object can be reloaded for the same element name.
		FLanguage = SBStrUtils.EmptyString;
		FValue = SBXMLDefs.EmptyXMLString;
	}

	public final boolean isEmpty() {
		boolean result = false;
		// The element is empty only when both the language and the value are null or zero length.
		// For example, xml:lang set with no text is not empty.
		result = ((FLanguage == null ? 0 == 0 : FLanguage.length() == 0) && (FValue == null ? 0 == 0 : FValue.length() == 0));
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		clear();
		if(Element == null) {
			throw new EElOfficeXMLParseError("No XML element available");
		}
		if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), FName) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://purl.org/dc/elements/1.1/") != 0)) {
			throw new EElOfficeXMLParseError("Invalid XML element");
		}
		FXMLElement = Element;
		// The language comes from the xml:lang attribute in the XML namespace.
		FLanguage = Element.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
		FValue = SBXMLUtils.getStrictTextFromXMLElement(Element);
	}


	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		if(Document == null) {
			throw new EElOfficeXMLError("No XML document available");
		}
		result = Document.createElementNS("http://purl.org/dc/elements/1.1/",FName);

		FXMLElement = result;
			// The attribute is written only when the language is non-empty, so an element with no
			// language is saved without one.
			if(FLanguage != null && FLanguage.length() > 0) {
				result.setAttributeNS("http://www.w3.org/XML/1998/namespace","xml:lang",FLanguage);
			}
			if(FValue != null && FValue.length() > 0) {
				if(Formatter == null) {
					SBXMLUtils.addTextToXMLElement(getValue(),result);
				}
				else {
					Formatter.appendText(result, FValue, (short) 0);
				}
			}
		return result;
	}

	public String getLanguage() {
		String result = "";
		result = FLanguage;
		return result;
	}

	public String getValue() {
		String result = "";
		result = FValue;
		return result;
	}

	public static void fpc_init_typed_consts_helper() {}
    
}
