package ObnoRix.XML;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One node of an XML document, over a JDK DOM node. Each DOM node has exactly one wrapper (kept in
 * the node's user data), so the same node always gives back the same object and callers may
 * compare nodes with ==. Names and values that the DOM reports as null come back as "".
 */
public class TElXMLDOMNode extends TObject
{
	static final String WrapperKey = "ObnoRix.XML.TElXMLDOMNode";

	protected Node FNode;

	protected TElXMLDOMNode(Node ANode)
	{
		setDOMNode(ANode);
	}

	final void setDOMNode(Node ANode)
	{
		FNode = ANode;
		FNode.setUserData(WrapperKey, this, null);
	}

	/**
	 * The wrapper of a JDK DOM node (made on first use); null for null. This and getDOMNode are the
	 * bridge for code that hands nodes to JDK or Santuario APIs.
	 */
	public static TElXMLDOMNode fromDOMNode(Node ANode)
	{
		TElXMLDOMNode result = null;
		if (ANode == null)
			return result;
		result = (TElXMLDOMNode)ANode.getUserData(WrapperKey);
		if (result == null)
		{
			if (ANode.getNodeType() == Node.ELEMENT_NODE)
				result = new TElXMLDOMElement((Element)ANode);
			else if (ANode.getNodeType() == Node.DOCUMENT_NODE)
				result = new TElXMLDOMDocument((Document)ANode);
			else
				result = new TElXMLDOMNode(ANode);
		}
		return result;
	}

	public Node getDOMNode()
	{
		Node result = null;
		result = FNode;
		return result;
	}

	public void appendChild(TElXMLDOMNode Child)
	{
		FNode.appendChild(Child.FNode);
	}

	public void removeChild(TElXMLDOMNode Child)
	{
		FNode.removeChild(Child.FNode);
	}

	public TElXMLDOMNode getFirstChild()
	{
		TElXMLDOMNode result = null;
		result = fromDOMNode(FNode.getFirstChild());
		return result;
	}

	public TElXMLDOMNode getNextSibling()
	{
		TElXMLDOMNode result = null;
		result = fromDOMNode(FNode.getNextSibling());
		return result;
	}

	public TElXMLDOMNode getParentNode()
	{
		TElXMLDOMNode result = null;
		result = fromDOMNode(FNode.getParentNode());
		return result;
	}

	/**
	 * Null for a document node itself.
	 */
	public TElXMLDOMDocument getOwnerDocument()
	{
		TElXMLDOMDocument result = null;
		result = (TElXMLDOMDocument)fromDOMNode(FNode.getOwnerDocument());
		return result;
	}

	/**
	 * The DOM node type: 1 element, 2 attribute, 3 text, 4 CDATA, 8 comment, 9 document...
	 */
	public int getNodeType()
	{
		int result = 0;
		result = FNode.getNodeType();
		return result;
	}

	/**
	 * For elements and attributes made without a namespace this is the whole name.
	 */
	public String getLocalName()
	{
		String result = "";
		result = FNode.getLocalName();
		if (result == null)
			result = ((FNode.getNodeType() == Node.ELEMENT_NODE) || (FNode.getNodeType() == Node.ATTRIBUTE_NODE)) ? FNode.getNodeName() : "";
		return result;
	}

	public String getNamespaceURI()
	{
		String result = "";
		result = FNode.getNamespaceURI();
		if (result == null)
			result = "";
		return result;
	}

	public String getNodeValue()
	{
		String result = "";
		result = FNode.getNodeValue();
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * "" stands for no namespace, as in the Pascal-style strings of the callers.
	 */
	static String nsOrNull(String NamespaceURI)
	{
		String result = null;
		result = ((NamespaceURI == null) || (NamespaceURI.length() == 0)) ? null : NamespaceURI;
		return result;
	}
}
