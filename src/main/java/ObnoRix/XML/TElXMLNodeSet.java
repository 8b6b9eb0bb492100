package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * The nodes an XPath expression selected (TElXMLDOMDocument.selectNodes), in document order.
 */
public class TElXMLNodeSet extends TObject
{
	final java.util.ArrayList<TElXMLDOMNode> FNodes = new java.util.ArrayList<TElXMLDOMNode>();

	public int getCount()
	{
		int result = 0;
		result = FNodes.size();
		return result;
	}

	public TElXMLDOMNode getNode(int Index)
	{
		TElXMLDOMNode result = null;
		result = FNodes.get(Index);
		return result;
	}
}
