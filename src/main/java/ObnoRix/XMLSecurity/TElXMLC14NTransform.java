/*
 * Canonicalizes the data, node or node list it is given and returns xtoData. Each transformData
 * overload drops the previous output first and stores the canonical bytes; the node overloads also
 * keep the reference node or nodes. The method comes from the setter or from the Algorithm URI
 * read by loadFromXML, defaults to xcmCanon, and clear resets it to that value.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

/**
 * Canonical XML transform (C14N 1.0/1.1, exclusive C14N, with or without comments): turns its
 * input into canonical octets (xtoData). The canonicalization itself is done by Santuario.
 */
public class TElXMLC14NTransform extends TElXMLTransform
{
	private short FCanonicalizationMethod = SBXMLSec.xcmCanon;

	public short getCanonicalizationMethod()
	{
		short result = FCanonicalizationMethod;
		return result;
	}

	public void setCanonicalizationMethod(short Value)
	{
		// The returned URI is not kept; the field changes only if this call returns normally.
		SBXMLSec.c14nMethodToURI(Value);
		FCanonicalizationMethod = Value;
		// Clears the URI kept in the base field, such as one read by loadFromXML;
		// getTransformAlgorithmURI derives the URI from the method instead.
		FTransformAlgorithmURI = "";
	}

	@Override
	public String getTransformAlgorithmURI()
	{
		// xcmNone is reported as the canonical C14N URI.
		String result = SBXMLSec.c14nMethodToURI(FCanonicalizationMethod == SBXMLSec.xcmNone ? SBXMLSec.xcmCanon : FCanonicalizationMethod);
		return result;
	}

	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class _cls)
	{
		String result = SBXMLSec.c14nMethodToURI(SBXMLSec.xcmCanon);
		return result;
	}

	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class _cls, String Algorithm)
	{
		// Only positive method values count, which is the same test loadFromXML applies, so the
		// registry picks this class only for URIs it can load.
		boolean result = SBXMLSec.uriToC14NMethod(Algorithm) > 0;
		return result;
	}

	@Override
	public void clear()
	{
		super.clear();
		FCanonicalizationMethod = SBXMLSec.xcmCanon;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		super.loadFromXML(Element);
		// Reads the URI that the base loadFromXML leaves in FTransformAlgorithmURI and rejects
		// zero or negative results.
		short Method = SBXMLSec.uriToC14NMethod(FTransformAlgorithmURI);
		if (Method <= 0)
			throw new EElXMLError("Unsupported canonicalization method (" + FTransformAlgorithmURI + ")");
		FCanonicalizationMethod = Method;
	}

	@Override
	public short transformData(byte[] Data)
	{
		// Output is dropped first, so a canonicalization error leaves no stale data from an
		// earlier call.
		clearData();
		FTransformedData = SBXMLSec.canonicalize(Data, FCanonicalizationMethod);
		return xtoData;
	}

	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		clearData();
		FTransformedData = SBXMLSec.canonicalize(SBXMLSec.toNode(Node), FCanonicalizationMethod);
		FReferenceNode = Reference;
		return xtoData;
	}

	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		clearData();
		FTransformedData = SBXMLSec.canonicalize(Nodes, FCanonicalizationMethod);
		FReferenceNodes = Reference;
		return xtoData;
	}
}
