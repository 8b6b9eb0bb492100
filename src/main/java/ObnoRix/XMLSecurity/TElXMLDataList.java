/*
 * Holds the content of a ds:Object as one ordered list of mixed items. loadFromXML turns
 * ds:Manifest and ds:SignatureProperties children into objects it creates and wraps every other
 * element as a node. saveToXML writes them back in the same order, with nodes copied in. Destroy
 * frees only the manifests and property sets, not the wrapped nodes.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The content of a ds:Object: manifests, signature properties and other nodes, in order.
 */
public class TElXMLDataList extends TObject
{
	/**
	 * Typed as Object because it holds three unrelated kinds of item, kept in document or
	 * insertion order.
	 */
	private final java.util.ArrayList<Object> FItems = new java.util.ArrayList<Object>();

	public void add(TElXMLDOMNode Node)
	{
		FItems.add(Node);
	}

	public void add(TElXMLManifest Manifest)
	{
		FItems.add(Manifest);
	}

	public void add(TElXMLSignatureProperties Properties)
	{
		FItems.add(Properties);
	}

	public int getCount()
	{
		int result = FItems.size();
		return result;
	}

	/** A TElXMLManifest, a TElXMLSignatureProperties or a TElXMLDOMNode. */
	public TObject getItem(int Index)
	{
		TObject result = (TObject)FItems.get(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		// Wrapped DOM nodes are not freed here.
		for (Object Item : FItems)
			if (Item instanceof TElXMLManifest || Item instanceof TElXMLSignatureProperties)
				((TObject)Item).Free();
		FItems.clear();
		super.Destroy();
	}

	/** Reads the child elements of a ds:Object element. */
	void loadFromXML(Element Obj)
	{
		for (Node Child = Obj.getFirstChild(); Child != null; Child = Child.getNextSibling())
		{
			// Text, comments and whitespace between elements are skipped, so saveToXML does not
			// write them back.
			if (!(Child instanceof Element))
				continue;
			if (SBXMLSec.DSIG_NS.equals(Child.getNamespaceURI()) && "Manifest".equals(Child.getLocalName()))
			{
				TElXMLManifest M = new TElXMLManifest();
				M.loadFromXML((Element)Child);
				FItems.add(M);
			}
			else if (SBXMLSec.DSIG_NS.equals(Child.getNamespaceURI()) && "SignatureProperties".equals(Child.getLocalName()))
			{
				TElXMLSignatureProperties P = new TElXMLSignatureProperties();
				P.loadFromXML((Element)Child);
				FItems.add(P);
			}
			else
				FItems.add(SBXMLSec.wrapNode(Child));
		}
	}

	/** Appends the items to a ds:Object element (nodes are copied). */
	void saveToXML(Element Obj, String Prefix)
	{
		for (Object Item : FItems)
		{
			if (Item instanceof TElXMLManifest)
				((TElXMLManifest)Item).saveToXML(Obj, Prefix);
			else if (Item instanceof TElXMLSignatureProperties)
				((TElXMLSignatureProperties)Item).saveToXML(Obj, Prefix);
			else
				Obj.appendChild(Obj.getOwnerDocument().importNode(SBXMLSec.toNode((TElXMLDOMNode)Item), true));
		}
	}
}
