/*
 * Reads a FixedDocument element in the OXPS namespace into an owned list of page-content objects.
 * loadFromXML walks the direct children and loads one TElOfficeXMLPageContent for each PageContent
 * element. A page that fails to load is freed and the error rethrown. Items added through add
 * become owned by the list, because delete, clear and Destroy free every item they remove. Indexed
 * access and delete share one bounds check based on getCount.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeXMLFixedDocument extends TElXMLCustomElement {
	/**
	 * Owns its items: each one removed by delete, clear or Destroy is freed.
	 */
	ArrayList FPageContents;

	static {
		fpc_init_typed_consts_helper();
	}

	public final TElOfficeXMLPageContent getPageContent(int Index) {
		TElOfficeXMLPageContent result = null;
		// Valid indices run from 0 to getCount() - 1. For example, with 3 pages, index 3 throws.
		if((Index < 0) || (getCount() <= Index)) {
			throw new EElOfficeXMLError("Index out of bounds (%d).", new Object[] { Index });
		}
		result = ((TElOfficeXMLPageContent)FPageContents.getItem(Index));
		return result;
	}

	public final int getPageContentCount() {
		int result = 0;
		result = FPageContents.getCount();
		return result;
	}

	public TElOfficeXMLFixedDocument() {
		FPageContents = new ArrayList();
	}

	@Override
	public void Destroy() {
		// The pages are freed before the list itself is released.
		clear();
		Object[] pageContentsRef = new Object[] { FPageContents };
		SBUtils.freeAndNil(pageContentsRef);
		FPageContents = (ArrayList) pageContentsRef[0];
		super.Destroy();
	}

	public final int add(TElOfficeXMLPageContent PageContent) {
		int result = 0;
		// A null argument is not stored. The method returns -1 instead of an index.
		if(PageContent == null) {
			result = -1;
		}
		else {
			result = FPageContents.add(PageContent);
		}
		return result;
	}

	/**
	 * The item is freed before it is removed, so the caller must not use that object after delete.
	 */
	public final void delete(int Index) {
		if((Index < 0) || (getCount() <= Index)) {
			throw new EElOfficeXMLError("Index out of bounds (%d).", new Object[] { Index });
		}
		((TElOfficeXMLPageContent)FPageContents.getItem(Index)).Free();
		FPageContents.removeAt(Index);
	}

	@Override
	public void clear() {
		int Index = 0;
		super.clear();
		int last = FPageContents.getCount() - 1;
		for(Index = 0; Index <= last; Index++) {
			((TElOfficeXMLPageContent)FPageContents.getItem(Index)).Free();
			// Each slot is nulled after its item is freed, before the list is emptied.
			FPageContents.setItem(Index,null);
		}
		FPageContents.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMNode Node = null;
		TElOfficeXMLPageContent PageContent = null;
		clear();
		if(Element == null) {
			throw new EElOfficeXMLParseError("No XML element available");
		}
		// The namespace is checked through oxpsNamespace.isEqual rather than a string compare.
		if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "FixedDocument") != 0) || !SBOfficeXMLCore.oxpsNamespace.isEqual(Element.getNamespaceURI())) {
			throw new EElOfficeXMLParseError("Invalid XML element");
		}
		FXMLElement = Element;
		// Only direct children are examined. Nodes of other types or names are skipped.
		Node = Element.getFirstChild();
		while(!(Node == null)) {
			// node type 1 is an element node
			if (Node.getNodeType() == 1 &&
				system.fpc_unicodestr_compare_equal(Node.getLocalName(), "PageContent") == 0 &&
				SBOfficeXMLCore.oxpsNamespace.isEqual(Node.getNamespaceURI()) ) {
				PageContent = new TElOfficeXMLPageContent();
				try {
					PageContent.loadFromXML((TElXMLDOMElement)Node);
					// A page is added only after it loads. On failure only that page is freed, and
					// pages already added stay in the list.
					FPageContents.add(PageContent);
				}
				catch (Throwable e) {
					Object[] pageContentRef = new Object[] { PageContent };
					SBUtils.freeAndNil(pageContentRef);
					PageContent = (TElOfficeXMLPageContent) pageContentRef[0];
					throw e;
				}
			}
			Node = Node.getNextSibling();
		}
	}


	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		throw new EElOfficeXMLError("Not implemented");
	}

	/**
	 * Same value as getPageContentCount. The bounds checks use it.
	 */
	public final int getCount() {
		int result = 0;
		result = getPageContentCount();
		return result;
	}

	public static void fpc_init_typed_consts_helper() {}
    
}
