/*
 * Holds a ds:Object's Id and data list, converts them to and from DOM, and remembers the element
 * last read or written in FXMLElement. The public saveToXML always uses the "ds" prefix: it builds
 * the element under a temporary "holder" in the given document and then detaches it. The
 * package-level saveToXML appends the element directly under a parent with the caller's prefix.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.w3c.dom.Element;

/**
 * A ds:Object with its data list. After saving or loading, getXMLElement is the ds:Object element.
 */
public class TElXMLObject extends TElXMLCustomElement
{
	private String FID = "";
	private final TElXMLDataList FDataList = new TElXMLDataList();

	public String getID()
	{
		String result = FID;
		return result;
	}

	public void setID(String Value)
	{
		// null is stored as "", so the isEmpty check in saveToXML leaves the Id attribute out.
		FID = Value == null ? "" : Value;
	}

	public TElXMLDataList getDataList()
	{
		TElXMLDataList result = FDataList;
		return result;
	}

	@Override
	public void Destroy()
	{
		FDataList.Free();
		super.Destroy();
	}

	/** Reads a ds:Object element. */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		Element El = (Element)SBXMLSec.toNode(Element);
		FID = El.getAttribute("Id");
		FXMLElement = Element;
		FDataList.loadFromXML(El);
	}

	/** Builds a ds:Object element in Document (not attached to it). */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		Element Holder = ((org.w3c.dom.Document)SBXMLSec.toNode(Document)).createElementNS(null, "holder");
		saveToXML(Holder, "ds");
		// This works because the inner saveToXML has just set FXMLElement to the element it
		// appended to Holder.
		Holder.removeChild(SBXMLSec.toNode(FXMLElement));
		TElXMLDOMElement result = FXMLElement;
		return result;
	}

	void saveToXML(Element Parent, String Prefix)
	{
		Element El = SBXMLSec.appendDSElement(Parent, Prefix, "Object", null);
		if (!FID.isEmpty())
			El.setAttributeNS(null, "Id", FID);
		FDataList.saveToXML(El, Prefix);
		FXMLElement = SBXMLSec.wrapElement(El);
	}
}
