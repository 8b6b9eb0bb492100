package ObnoRix.XML;

import org.w3c.dom.Element;

/**
 * An element node. Attributes are reached by plain name (getAttribStrings/setAttribStrings) or by
 * namespace and local name; a missing attribute reads as "".
 */
public class TElXMLDOMElement extends TElXMLDOMNode
{
	protected TElXMLDOMElement(Element AElement)
	{
		super(AElement);
	}

	public String getAttribStrings(String Name)
	{
		String result = "";
		result = ((Element)FNode).getAttribute(Name);
		return result;
	}

	/**
	 * Sets an attribute without a namespace; a null value is written as "".
	 */
	public void setAttribStrings(String Name, String Value)
	{
		((Element)FNode).setAttributeNS(null, Name, (Value == null) ? "" : Value);
	}

	public String getAttributeNS(String NamespaceURI, String LocalName)
	{
		String result = "";
		result = ((Element)FNode).getAttributeNS(nsOrNull(NamespaceURI), LocalName);
		return result;
	}

	/**
	 * QualifiedName may carry a prefix; without one, an attribute in a namespace gets a prefix
	 * made up when the document is saved.
	 */
	public void setAttributeNS(String NamespaceURI, String QualifiedName, String Value)
	{
		((Element)FNode).setAttributeNS(nsOrNull(NamespaceURI), QualifiedName, (Value == null) ? "" : Value);
	}

	public TElXMLDOMNamedNodeMap getAttributes()
	{
		TElXMLDOMNamedNodeMap result = null;
		result = new TElXMLDOMNamedNodeMap((Element)FNode);
		return result;
	}
}
