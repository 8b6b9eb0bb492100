/*
 * Models one ds:SignatureProperty with its Id, Target and property node. Loading keeps the
 * ds:SignatureProperty element itself as the node and marks it not owned. Saving creates a new
 * element under the parent and deep-imports each child of the node into that element's document,
 * so the node may belong to another document. The Id is written only when non-empty, while Target
 * is always written.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ds:SignatureProperty. When saved, the children of the property node become the children of
 * the SignatureProperty element; when loaded, the property node is that element.
 */
public class TElXMLProperty extends TObject
{
	private String FID = "";
	private String FTarget = "";
	private TElXMLDOMElement FPropertyNode;
	private boolean FOwnPropertyNode;

	public String getID()
	{
		String result = FID;
		return result;
	}

	public void setID(String Value)
	{
		FID = Value == null ? "" : Value;
	}

	public String getTarget()
	{
		String result = FTarget;
		return result;
	}

	public void setTarget(String Value)
	{
		FTarget = Value == null ? "" : Value;
	}

	public TElXMLDOMElement getPropertyNode()
	{
		TElXMLDOMElement result = FPropertyNode;
		return result;
	}

	public void setPropertyNode(TElXMLDOMNode Value)
	{
		// The cast fails with a ClassCastException here when a non-element node is passed.
		FPropertyNode = (TElXMLDOMElement)Value;
	}

	/** When set, the property node is released with the property. */
	public void setOwnPropertyNode(boolean Value)
	{
		FOwnPropertyNode = Value;
	}

	@Override
	public void Destroy()
	{
		// Releasing an owned node only clears the reference; nothing else is done with it.
		if (FOwnPropertyNode)
			FPropertyNode = null;
		super.Destroy();
	}

	void loadFromXML(Element El)
	{
		FID = El.getAttribute("Id");
		FTarget = El.getAttribute("Target");
		FPropertyNode = SBXMLSec.wrapElement(El);
		FOwnPropertyNode = false;
	}

	void saveToXML(Element Parent, String Prefix)
	{
		Element El = SBXMLSec.appendDSElement(Parent, Prefix, "SignatureProperty", null);
		if (!FID.isEmpty())
			El.setAttributeNS(null, "Id", FID);
		El.setAttributeNS(null, "Target", FTarget);
		// importNode with deep set to true copies each child and its subtree, so the property node
		// itself is left unchanged.
		if (FPropertyNode != null)
			for (Node Child = SBXMLSec.toNode(FPropertyNode).getFirstChild(); Child != null; Child = Child.getNextSibling())
				El.appendChild(El.getOwnerDocument().importNode(Child, true));
	}
}
