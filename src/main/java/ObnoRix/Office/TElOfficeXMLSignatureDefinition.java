/*
 * Holds a signature definition and converts it to and from XML. SpotID and SignerName are stored
 * as attributes, a spot location is a child object, and Intent, SignBy and SigningLocation are
 * text child elements. loadFromXML resets the object, then checks the element's name and its
 * namespace through oxpsSignatureDefinitionsNamespace. It reads the attributes and any of the
 * optional children, looked up in the element's own namespace. saveToXML always writes in the
 * namespace's default version. The spot location object is created in the constructor and reused
 * by clear and loadFromXML, and Destroy frees it. SignBy is kept as a string; getSignByUTC and
 * setSignByUTC convert it to and from a date.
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
import ObnoRix.XML.TSBXMLDateTimeFormat;

import org.freepascal.rtl.system;

public class TElOfficeXMLSignatureDefinition extends TElXMLCustomElement
{
	String FIntent;
	String FSignBy;
	String FSigningLocation;
	String FSignerName;
	String FSpotID;
	TElOfficeXMLSpotLocation FSpotLocation;

	/**
	 * The stored SignBy string is parsed again on every call, so the result follows whatever
	 * setSignBy or loadFromXML last stored.
	 */
	final public java.util.Date getSignByUTC()
	{
		java.util.Date result = null;
		java.util.Date T;
		T = null;
		T = SBXMLUtils.xmlStringToDateTime(FSignBy);
		result = T;
		return result;
	}

	final public void setSignByUTC(java.util.Date Value)
	{
		// Formats the date as an XML date-time with a fraction of a second and replaces the stored
		// string.
		FSignBy = SBXMLUtils.dateTimeToXMLString(Value, TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
	}

	public TElOfficeXMLSignatureDefinition()
	{
		super();
		// The spot location object is created once. clear and loadFromXML fill it in place, so
		// references returned by getSpotLocation stay the same object across loads.
		FSpotLocation = new TElOfficeXMLSpotLocation();
		FIntent = SBXMLDefs.EmptyXMLString;
		FSignBy = SBXMLDefs.EmptyXMLString;
		FSignerName = SBXMLDefs.EmptyXMLString;
		FSigningLocation = SBXMLDefs.EmptyXMLString;
		FSpotID = SBXMLDefs.EmptyXMLString;
	}

	public void Destroy()
	{
		{
			Object[] refVal0 = new Object[1];
			refVal0[0] = FSpotLocation;
			// The spot location is freed by reference, and the field takes back whatever
			// freeAndNil leaves in the slot.
			SBUtils.freeAndNil(refVal0);
			FSpotLocation = (TElOfficeXMLSpotLocation) refVal0[0];
		}
		{
			String[] refVal1 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal1, 0);
			refVal1[0] = FIntent;
			SBUtils.releaseString(refVal1);
			FIntent = refVal1[0];
		}
		{
			String[] refVal2 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal2, 0);
			refVal2[0] = FSignBy;
			SBUtils.releaseString(refVal2);
			FSignBy = refVal2[0];
		}
		{
			String[] refVal3 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal3, 0);
			refVal3[0] = FSignerName;
			SBUtils.releaseString(refVal3);
			FSignerName = refVal3[0];
		}
		{
			String[] refVal4 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal4, 0);
			refVal4[0] = FSigningLocation;
			SBUtils.releaseString(refVal4);
			FSigningLocation = refVal4[0];
		}
		{
			String[] refVal5 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal5, 0);
			refVal5[0] = FSpotID;
			SBUtils.releaseString(refVal5);
			FSpotID = refVal5[0];
		}
		super.Destroy();
	}

	public void clear()
	{
		super.clear();
		// Resets the owned spot location in place instead of replacing it.
		FSpotLocation.clear();
		FIntent = SBXMLDefs.EmptyXMLString;
		FSignBy = SBXMLDefs.EmptyXMLString;
		FSignerName = SBXMLDefs.EmptyXMLString;
		FSigningLocation = SBXMLDefs.EmptyXMLString;
		FSpotID = SBXMLDefs.EmptyXMLString;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement L;
		L = null;
		// Resetting comes before validation, so a failed load still leaves empty fields.
		clear();
		if (Element == null)
		{
			throw new EElOfficeXMLParseError("No XML element available");
		}
		// The namespace is accepted through isEqual on the namespace definition rather than
		// through a fixed string comparison.
		if ( !(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureDefinition") != 0 || !SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(Element.getNamespaceURI()) )
		{
			throw new EElOfficeXMLParseError("Invalid XML element");
		}
		super.FXMLElement = Element;
		FSpotID = Element.getAttribStrings("SpotID");
		FSignerName = Element.getAttribStrings("SignerName");
		// Each child is looked up in the same namespace URI as the parent element. A missing child
		// leaves the value set by clear().
		L = SBXMLUtils.findChildElement(Element, "SpotLocation", Element.getNamespaceURI(), "");
		if (L != null)
		{
			FSpotLocation.loadFromXML(L);
		}
		L = SBXMLUtils.findChildElement(Element, "Intent", Element.getNamespaceURI(), "");
		if (L != null)
		{
			// The element's text is taken through getStrictTextFromXMLElement.
			FIntent = SBXMLUtils.getStrictTextFromXMLElement(L);
		}
		L = SBXMLUtils.findChildElement(Element, "SignBy", Element.getNamespaceURI(), "");
		if (L != null)
		{
			FSignBy = SBXMLUtils.getStrictTextFromXMLElement(L);
		}
		L = SBXMLUtils.findChildElement(Element, "SigningLocation", Element.getNamespaceURI(), "");
		if (L != null)
		{
			FSigningLocation = SBXMLUtils.getStrictTextFromXMLElement(L);
		}
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Result = null;
		TElXMLDOMElement L;
		String LocalStr;
		Result = null;
		L = null;
		if (Document == null)
		{
			throw new EElOfficeXMLError("No XML document available");
		}
		// Output always uses the namespace's default version, even if the definition was loaded
		// from an element in another namespace accepted by isEqual.
		Result = Document.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(),
			"SignatureDefinition");
		super.FXMLElement = Result;
		Result.setAttribStrings("SpotID", FSpotID);
		Result.setAttribStrings("SignerName", FSignerName);
		LocalStr = FSpotLocation.getPageURI();
		// The spot location is written only when its page URI is non-empty; a null URI counts as
		// empty.
		if (((LocalStr == null) ? 0 : LocalStr.length()) > 0)
		{
			if (Formatter == null)
			{
				((TElXMLDOMNode) Result).appendChild(FSpotLocation.saveToXML(Document));
			}
			else
			{
				// This formatter overload takes the spot location object and the document and does
				// the appending itself.
				Formatter.appendElement(Result, FSpotLocation, Document);
			}
		}
		// Intent, SignBy and SigningLocation are always written, even when empty. A round trip can
		// therefore add empty elements that were absent in the input.
		L = Document.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(),
			"Intent");
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(FIntent, L);
			((TElXMLDOMNode) Result).appendChild(L);
		}
		else
		{
			// With a formatter, the text is passed to the formatter instead of being added to the
			// element directly.
			Formatter.appendElementWithText(Result, L, FIntent, (short) 0);
		}
		L = Document.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(),
			"SignBy");
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(FSignBy, L);
			((TElXMLDOMNode) Result).appendChild(L);
		}
		else
		{
			Formatter.appendElementWithText(Result, L, FSignBy, (short) 0);
		}
		L = Document.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(),
			"SigningLocation");
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(FSigningLocation, L);
			((TElXMLDOMNode) Result).appendChild(L);
		}
		else
		{
			Formatter.appendElementWithText(Result, L, FSigningLocation, (short) 0);
		}
		return Result;
	}

	public String getIntent()
	{
		String result = "";
		result = FIntent;
		return result;
	}

	public void setIntent(String value)
	{
		FIntent = value;
	}

	public String getSignBy()
	{
		String result = "";
		result = FSignBy;
		return result;
	}

	public void setSignBy(String value)
	{
		// The string is stored without parsing; an invalid value only shows up when getSignByUTC
		// parses it.
		FSignBy = value;
	}

	public String getSigningLocation()
	{
		String result = "";
		result = FSigningLocation;
		return result;
	}

	public void setSigningLocation(String value)
	{
		FSigningLocation = value;
	}

	public String getSignerName()
	{
		String result = "";
		result = FSignerName;
		return result;
	}

	public void setSignerName(String value)
	{
		FSignerName = value;
	}

	public String getSpotID()
	{
		String result = "";
		result = FSpotID;
		return result;
	}

	public void setSpotID(String value)
	{
		FSpotID = value;
	}

	/**
	 * Returns the owned spot location itself, so changes a caller makes to it are written by the
	 * next saveToXML.
	 */
	public TElOfficeXMLSpotLocation getSpotLocation()
	{
		TElOfficeXMLSpotLocation result = null;
		result = FSpotLocation;
		return result;
	}
	
	static {
		fpc_init_typed_consts_helper();	
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
