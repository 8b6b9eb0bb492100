package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * The child nodes of one node, as a live list: nodes appended to that node later are in it. A
 * transform builds its result this way under a placeholder element that it gives to the list
 * (OwnNode true); Destroy then detaches that node from any parent it was put under.
 */
public class TElXMLDOMNodeList extends TObject
{
	private TElXMLDOMNode FNode;
	private final boolean FOwnNode;

	public TElXMLDOMNodeList(TElXMLDOMNode Node, boolean OwnNode)
	{
		FNode = Node;
		FOwnNode = OwnNode;
	}

	public int getLength()
	{
		int result = 0;
		result = FNode.FNode.getChildNodes().getLength();
		return result;
	}

	public TElXMLDOMNode getItem(int Index)
	{
		TElXMLDOMNode result = null;
		result = TElXMLDOMNode.fromDOMNode(FNode.FNode.getChildNodes().item(Index));
		return result;
	}

	public void Destroy()
	{
		if (FOwnNode && (FNode.FNode.getParentNode() != null))
			FNode.FNode.getParentNode().removeChild(FNode.FNode);
		FNode = null;
		super.Destroy();
	}
}
