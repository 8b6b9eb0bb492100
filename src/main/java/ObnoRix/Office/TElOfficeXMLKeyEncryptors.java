/*
 * Holds the key encryptors of an Agile keyEncryptors element in a list it owns. loadFromXML clears
 * the list, checks the element's name and namespace, and builds one password key encryptor for
 * each matching child. saveToXML creates a fresh keyEncryptors element and appends each
 * encryptor's element in list order. Both methods record their element in FXMLElement. clear frees
 * every encryptor before emptying the list, and Destroy calls it before freeing the list itself,
 * so an encryptor obtained from getKeyEncryptor must not be used after either call.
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

/**
 * The keyEncryptors element of the Agile encryption descriptor. It owns its key encryptors:
 * clear and Destroy free them. Only password key encryptors are read; other kinds are skipped.
 */
public class TElOfficeXMLKeyEncryptors extends TElXMLCustomElement
{
	/**
	 * Items stay in insertion or document order. add skips null, so every item can be cast and
	 * freed in clear.
	 */
	ArrayList FKeyEncryptors = new ArrayList();

	@Override
	public void Destroy()
	{
		// clear must run while the list still exists, so that its items are freed before the list
		// is.
		clear();
		// freeAndNil takes an array slot so it can null the reference, and reading Ref[0] back
		// carries that null into the field.
		Object[] Ref = new Object[] {FKeyEncryptors};
		SBUtils.freeAndNil(Ref);
		FKeyEncryptors = (ArrayList) Ref[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		int i;
		super.clear();
		for (i = 0; i < FKeyEncryptors.getCount(); i++)
		{
			((TElOfficeXMLKeyEncryptor) FKeyEncryptors.getItem(i)).Free();
			// The slot is nulled after freeing, so no freed encryptor stays reachable through the
			// list before FKeyEncryptors.clear() runs.
			FKeyEncryptors.setItem(i, null);
		}
		FKeyEncryptors.clear();
	}

	/** The list takes ownership; a null encryptor is ignored. */
	public final void add(TElOfficeXMLKeyEncryptor KeyEncryptor)
	{
		if (KeyEncryptor != null)
			FKeyEncryptors.add(KeyEncryptor);
	}

	public final int getCount()
	{
		int result;
		result = FKeyEncryptors.getCount();
		return result;
	}

	public final TElOfficeXMLKeyEncryptor getKeyEncryptor(int Index)
	{
		TElOfficeXMLKeyEncryptor result;
		// Index must lie in 0..getCount()-1. With 2 encryptors, index 2 throws here instead of
		// reaching the list.
		if (Index < 0 || getCount() <= Index)
			throw new EElOfficeXMLError("Index out of bounds (%d).", new Object[] {Index});
		result = (TElOfficeXMLKeyEncryptor) FKeyEncryptors.getItem(Index);
		return result;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node;
		TElOfficeXMLPasswordKeyEncryptor KeyEncryptor;
		// Clearing first discards the earlier encryptors even when the element then proves
		// invalid.
		clear();
		if (Element == null)
			throw new EElOfficeXMLParseError("No XML element available");
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "keyEncryptors") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), SBOfficeXMLCore.ooxmlOfficeEncryptionNamespace) != 0)
			throw new EElOfficeXMLParseError("Invalid XML element");
		FXMLElement = Element;
		Node = Element.getFirstChild();
		// A child that is not a keyEncryptor element in the encryption namespace with the password
		// uri is passed over without error.
		while (Node != null)
		{
			// node type 1 is an element node
			if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "keyEncryptor") == 0 && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), SBOfficeXMLCore.ooxmlOfficeEncryptionNamespace) == 0 && system.fpc_unicodestr_compare_equal(((TElXMLDOMElement) Node).getAttribStrings("uri"), SBOfficeXMLCore.ooxmlKeyEncryptorPasswordNamespace) == 0)
			{
				KeyEncryptor = new TElOfficeXMLPasswordKeyEncryptor();
				try
				{
					KeyEncryptor.loadFromXML((TElXMLDOMElement) Node);
					FKeyEncryptors.add(KeyEncryptor);
				}
				catch (Throwable e)
				{
					// The failed encryptor is not yet in the list, so it is freed here before the
					// exception is rethrown. Encryptors loaded from earlier siblings stay in the
					// list.
					SBUtils.freeAndNil(new Object[] {KeyEncryptor});
					throw e;
				}
			}
			Node = Node.getNextSibling();
		}
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		int i;
		if (Document == null)
			throw new EElOfficeXMLError("No XML document available");
		result = Document.createElementNS(SBOfficeXMLCore.ooxmlOfficeEncryptionNamespace, "keyEncryptors");
		FXMLElement = result;
		for (i = 0; i < getCount(); i++)
		{
			// Without a formatter each encryptor builds its own element; with one, the formatter
			// builds the child and appends it.
			if (Formatter == null)
				result.appendChild(getKeyEncryptor(i).saveToXML(Document));
			else
				Formatter.appendElement(result, getKeyEncryptor(i), Document);
		}
		return result;
	}
}
