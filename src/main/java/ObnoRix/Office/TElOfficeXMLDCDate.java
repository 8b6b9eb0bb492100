/*
 * Holds the text of a date element in the Dublin Core elements namespace as a plain string, and
 * moves it between that string and the XML DOM. setValueUTC formats a Date into the string using
 * the chosen date-time format and time-zone flag, and getValueUTC parses the string back on each
 * call. loadFromXML and saveToXML copy the same string from and to the element without checking
 * that it is a valid date. Both value setters mark the element modified, and clear resets the text
 * to empty.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElOfficeXMLDCDate extends TElOfficeOpenXMLElement {
	String FValue;

	/**
	 * Read only by setValueUTC. Changing it does not rewrite a value that is already stored.
	 */
	TSBXMLDateTimeFormat FDateTimeFormat = TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction;

	/**
	 * Also read only at the moment setValueUTC runs, so toggling it later leaves the stored text
	 * unchanged.
	 */
	boolean FIncludeTimeZone = true;

	static {
		fpc_init_typed_consts_helper();
	}

	public final void setValue(String AValue) {
		FValue = AValue;
		FModified = true;
	}

	public final Date getValueUTC() {
		Date result = null;
		// Parses FValue on every call, so text stored through setValue or loadFromXML goes through
		// the same parser.
		result = SBXMLUtils.xmlStringToDateTime(FValue);
		return result;
	}

	public final void setValueUTC(Date AValue) {
		if(!FIncludeTimeZone) {
			// -1000: written without a time zone
			FValue = SBXMLUtils.dateTimeToXMLString(AValue,FDateTimeFormat,-1000);
		}
		else {
			// The overload without a zone argument is the one that writes the time zone.
			FValue = SBXMLUtils.dateTimeToXMLString(AValue,FDateTimeFormat);
		}
		FModified = true;
	}

	public TElOfficeXMLDCDate() {
		FValue = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void Destroy() {
		// The field is passed through a one-element array so releaseString can replace the
		// reference, and the result is stored back.
		String[] valueRef = new String[] { FValue };
		SBUtils.releaseString(valueRef);
		FValue = valueRef[0];
		super.Destroy();
	}

	@Override
	public void clear() {
		super.clear();
		FValue = SBXMLDefs.EmptyXMLString;
	}

	public final boolean isEmpty() {
		boolean result = false;
		// A null value and a zero-length value both count as empty.
		result = FValue == null ? 0 == 0 : FValue.length() == 0;
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		// Clearing comes before the checks, so a rejected element still leaves the value empty.
		clear();
		if(Element == null) {
			throw new EElOfficeXMLParseError("No XML element available");
		}
		// The element must be named date in the Dublin Core namespace. The compare helper returns
		// 0 on a match.
		if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "date") != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://purl.org/dc/elements/1.1/") != 0)) {
			throw new EElOfficeXMLParseError("Invalid XML element");
		}
		FXMLElement = Element;
		// The text is stored as it is and is not parsed here.
		FValue = SBXMLUtils.getStrictTextFromXMLElement(Element);
	}


	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		if(Document == null) {
			throw new EElOfficeXMLError("No XML document available");
		}
		result = Document.createElementNS("http://purl.org/dc/elements/1.1/","date");

		// FXMLElement points at the new element even when no text is added to it.
		FXMLElement = result;
			// An empty value produces a date element with no text.
			if(FValue != null && FValue.length() > 0) {
				if(Formatter == null) {
					SBXMLUtils.addTextToXMLElement(getValue(),result);
				}
				else {
					// When a formatter is given, it appends the text instead of the direct call.
					Formatter.appendText(result, FValue, (short) 0);
				}
			}
		return result;
	}

	public String getValue() {
		String result = "";
		result = FValue;
		return result;
	}

	public TSBXMLDateTimeFormat getDateTimeFormat() {
		TSBXMLDateTimeFormat result = TSBXMLDateTimeFormat.xdfYear;
		result = FDateTimeFormat;
		return result;
	}

	public void setDateTimeFormat(TSBXMLDateTimeFormat newValue) {
		FDateTimeFormat = newValue;
	}

	public boolean getIncludeTimeZone() {
		boolean result = false;
		result = FIncludeTimeZone;
		return result;
	}

	public void setIncludeTimeZone(boolean newValue) {
		FIncludeTimeZone = newValue;
	}

	public static void fpc_init_typed_consts_helper() {}
    
}
