/*
 * Turns a FixedDocumentSequence element into a list of reference strings. loadFromXML checks the
 * root's local name and namespace, then walks its children and keeps the Source of each
 * DocumentReference. getCount and getDocumentReference read that list back.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The FixedDocumentSequence root of an OpenXPS package: the Source of each DocumentReference,
 * in document order and as written (relative to the sequence part).
 */
public class TElOfficeXMLFixedDocumentSequence extends TObject
{
	TElStringList FDocumentReferences = new TElStringList();

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node;
		String Source;
		// Clearing before the checks means a rejected element leaves the list empty, not holding
		// an earlier load.
		FDocumentReferences.clear();
		if (Element == null)
			throw new EElOfficeXMLParseError("No XML element available");
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "FixedDocumentSequence") != 0 || !SBOfficeXMLCore.oxpsNamespace.isEqual(Element.getNamespaceURI()))
			throw new EElOfficeXMLParseError("Invalid XML element");
		Node = Element.getFirstChild();
		// Only direct children are visited; other elements, text nodes and nested
		// DocumentReference elements are skipped.
		while (Node != null)
		{
			// node type 1 is an element node
			if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "DocumentReference") == 0 && SBOfficeXMLCore.oxpsNamespace.isEqual(Node.getNamespaceURI()))
			{
				Source = ((TElXMLDOMElement) Node).getAttribStrings("Source");
				if (Source == null || Source.length() == 0)
					throw new EElOfficeXMLParseError("DocumentReference without Source");
				FDocumentReferences.add(Source);
			}
			Node = Node.getNextSibling();
		}
	}

	public int getCount()
	{
		int result;
		result = FDocumentReferences.getCount();
		return result;
	}

	public String getDocumentReference(int Index)
	{
		String result;
		// Valid indexes run from 0 to getCount()-1; with two references, Index 2 or -1 throws.
		if (Index < 0 || getCount() <= Index)
			throw new EElOfficeXMLError("Index out of bounds (%d).", new Object[] {Index});
		result = FDocumentReferences.getString(Index);
		return result;
	}
}
