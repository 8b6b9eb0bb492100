/*
 * Holds the parts of a ds:Signature and reads them from a DOM element; the signer fills the
 * package fields directly and stores the element it builds in FXMLElement. loadFromXML checks the
 * element's name and namespace and requires SignedInfo and SignatureValue. It reads KeyInfo when
 * present and every ds:Object child, and records the element's prefix. findQualifyingProperties
 * walks FXMLElement, so it needs a prior load or build.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ds:Signature: Id, SignedInfo, signature value, KeyInfo and Objects. The prefix of the
 * signature elements is "ds" unless set ("#default": the default namespace).
 */
public class TElXMLSignature extends TObject
{
	String FID = "";
	String FSignaturePrefix = "ds";
	final TElXMLSignedInfo FSignedInfo = new TElXMLSignedInfo();
	final TElXMLKeyInfo FKeyInfo = new TElXMLKeyInfo();
	final TElXMLObjectList FObjects = new TElXMLObjectList();
	byte[] FSignatureValue = new byte[0];
	/** The Signature element once saved or loaded. */
	Element FXMLElement;

	public String getID()
	{
		String result = FID;
		return result;
	}

	public void setID(String Value)
	{
		FID = Value == null ? "" : Value;
	}

	public void setSignaturePrefix(String Value)
	{
		// null becomes "", which prefix() returns unchanged, just as it returns "" for "#default".
		FSignaturePrefix = Value == null ? "" : Value;
	}

	public TElXMLSignedInfo getSignedInfo()
	{
		TElXMLSignedInfo result = FSignedInfo;
		return result;
	}

	public TElXMLKeyInfo getKeyInfo()
	{
		TElXMLKeyInfo result = FKeyInfo;
		return result;
	}

	public TElXMLObjectList getObjects()
	{
		TElXMLObjectList result = FObjects;
		return result;
	}

	public TElXMLDOMElement getXMLElement()
	{
		TElXMLDOMElement result = (FXMLElement == null) ? null : SBXMLSec.wrapElement(FXMLElement);
		return result;
	}

	@Override
	public void Destroy()
	{
		FSignedInfo.Free();
		FKeyInfo.Free();
		FObjects.Free();
		super.Destroy();
	}

	/** The prefix to write elements with ("" for the default namespace). */
	String prefix()
	{
		// Both "#default" and "" give "", and any other value, such as the preset "ds", is
		// returned as it is.
		String result = "#default".equals(FSignaturePrefix) ? "" : FSignaturePrefix;
		return result;
	}

	void loadFromXML(Element El)
	{
		if (!"Signature".equals(El.getLocalName()) || !SBXMLSec.DSIG_NS.equals(El.getNamespaceURI()))
			throw new EElXMLError("Signature element not found");
		FID = El.getAttribute("Id");
		// A null DOM prefix means the element was unprefixed, and storing "#default" lets prefix()
		// reproduce that.
		FSignaturePrefix = (El.getPrefix() == null) ? "#default" : El.getPrefix();
		Element SignedInfo = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "SignedInfo");
		Element Value = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "SignatureValue");
		if (SignedInfo == null || Value == null)
			throw new EElXMLError("Invalid Signature element");
		FSignedInfo.loadFromXML(SignedInfo);
		FSignatureValue = SBXMLUtils.convertFromBase64String(Value.getTextContent());
		Element KeyInfo = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "KeyInfo");
		if (KeyInfo != null)
			FKeyInfo.loadFromXML(KeyInfo);
		for (Element Child : SBXMLSec.childElements(El, SBXMLSec.DSIG_NS, "Object"))
		{
			TElXMLObject Obj = new TElXMLObject();
			Obj.loadFromXML(SBXMLSec.wrapElement(Child));
			FObjects.add(Obj);
		}
		// A load that throws does not replace FXMLElement, but fields set before the failure keep
		// their new values.
		FXMLElement = El;
	}

	/** The xades:QualifyingProperties element among the Objects, or null. */
	Element findQualifyingProperties()
	{
		// Only the direct children of each ds:Object are checked, in document order, and the first
		// QualifyingProperties whose namespace passes isXAdESNamespace is returned.
		for (Element Child : SBXMLSec.childElements(FXMLElement, SBXMLSec.DSIG_NS, "Object"))
			for (Node N = Child.getFirstChild(); N != null; N = N.getNextSibling())
				if (N instanceof Element && "QualifyingProperties".equals(N.getLocalName()) && TElXAdESProcessor.isXAdESNamespace(N.getNamespaceURI()))
					return (Element)N;
		return null;
	}
}
