package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * The transforms of a reference, applied in order (ds:Transforms). Whatever is left as a node
 * or node list at the end is canonicalized (C14N 1.0), as XML signatures require.
 */
public class TElXMLTransformChain extends TObject
{
	private final java.util.ArrayList<TElXMLTransform> FTransforms = new java.util.ArrayList<TElXMLTransform>();

	public void add(TElXMLTransform Transform)
	{
		FTransforms.add(Transform);
	}

	public void insert(int Index, TElXMLTransform Transform)
	{
		FTransforms.add(Index, Transform);
	}

	public int getCount()
	{
		int result = FTransforms.size();
		return result;
	}

	public TElXMLTransform getTransform(int Index)
	{
		TElXMLTransform result = FTransforms.get(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		for (TElXMLTransform T : FTransforms)
			T.Free();
		FTransforms.clear();
		super.Destroy();
	}

	/** The octets that the chain produces from binary data (Node == null) or from a node. */
	byte[] transform(byte[] Data, TElXMLDOMNode Node)
	{
		short Kind = (Node != null) ? TElXMLTransform.xtoNode : TElXMLTransform.xtoData;
		TElXMLDOMNodeList Nodes = null;
		TElXMLDOMNode[] Refs = null;
		for (TElXMLTransform T : FTransforms)
		{
			if (Kind == TElXMLTransform.xtoData)
				Kind = T.transformData(Data);
			else if (Kind == TElXMLTransform.xtoNode)
				Kind = T.transformData(Node, null);
			else
				Kind = T.transformData(Nodes, Refs);
			Data = T.FTransformedData;
			Node = T.FTransformedNode;
			Nodes = T.FTransformedNodes;
			Refs = T.FReferenceNodes;
			if ((Kind == TElXMLTransform.xtoData && Data == null) || (Kind == TElXMLTransform.xtoNode && Node == null) || (Kind == TElXMLTransform.xtoNodes && Nodes == null))
				throw new EElXMLError("Transform " + T.getTransformAlgorithmURI() + " failed");
		}
		if (Kind == TElXMLTransform.xtoNode)
			Data = SBXMLSec.canonicalize(SBXMLSec.toNode(Node), SBXMLSec.xcmCanon);
		else if (Kind == TElXMLTransform.xtoNodes)
			Data = SBXMLSec.canonicalize(Nodes, SBXMLSec.xcmCanon);
		return Data;
	}

	/** Fills the chain from a ds:Transforms element (transform classes of SBXMLTransform). */
	void loadFromXML(Element Transforms)
	{
		for (Element Child : SBXMLSec.childElements(Transforms, SBXMLSec.DSIG_NS, "Transform"))
		{
			String Algorithm = Child.getAttribute("Algorithm");
			TElXMLTransform T = SBXMLTransform.createTransform(Algorithm);
			if (T == null)
				throw new EElXMLError("Unsupported transform (" + Algorithm + ")");
			T.loadFromXML(SBXMLSec.wrapElement(Child));
			FTransforms.add(T);
		}
	}

	/** Appends a ds:Transforms element with every transform to Parent (nothing when empty). */
	void saveToXML(Element Parent, String Prefix)
	{
		if (FTransforms.isEmpty())
			return;
		Element Transforms = SBXMLSec.appendDSElement(Parent, Prefix, "Transforms", null);
		for (TElXMLTransform T : FTransforms)
		{
			Element El = (Element)SBXMLSec.toNode(T.saveToXML(SBXMLSec.wrapDocument(Parent.getOwnerDocument()), null));
			El.setPrefix((Prefix == null || Prefix.isEmpty()) ? null : Prefix);
			Transforms.appendChild(El);
		}
	}
}
