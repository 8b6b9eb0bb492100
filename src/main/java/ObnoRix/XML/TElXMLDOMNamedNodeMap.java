package ObnoRix.XML;

import org.w3c.dom.Element;

/**
 * The attributes of one element, as returned by TElXMLDOMElement.getAttributes.
 */
public class TElXMLDOMNamedNodeMap
{
	private final Element FElement;

	TElXMLDOMNamedNodeMap(Element AElement)
	{
		FElement = AElement;
	}

	/**
	 * The attribute node, or null when the element has no such attribute.
	 */
	public TElXMLDOMNode getNamedItemNS(String NamespaceURI, String LocalName)
	{
		TElXMLDOMNode result = null;
		result = TElXMLDOMNode.fromDOMNode(FElement.getAttributeNodeNS(TElXMLDOMNode.nsOrNull(NamespaceURI), LocalName));
		return result;
	}
}
