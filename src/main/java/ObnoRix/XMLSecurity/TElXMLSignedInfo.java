/*
 * Holds a ds:SignedInfo's canonicalization and signature methods and its references. Loading maps
 * the Algorithm URIs to codes and throws on unknown ones. The loaded reference typed as XAdES
 * SignedProperties becomes FSigPropRef. The signer sets these fields directly and stores the
 * element it builds in FXMLElement.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * The ds:SignedInfo of a signature: canonicalization and signature methods and the references;
 * SigPropRef is the reference to the XAdES SignedProperties (null without XAdES).
 */
public class TElXMLSignedInfo extends TObject
{
	short FCanonicalizationMethod = SBXMLSec.xcmCanon;
	short FSignatureMethod = SBXMLSec.xsmRSA_SHA1;
	final TElXMLReferenceList FReferences = new TElXMLReferenceList();
	TElXMLReference FSigPropRef;
	/** The SignedInfo element once saved or loaded. */
	Element FXMLElement;

	public TElXMLReference getSigPropRef()
	{
		TElXMLReference result = FSigPropRef;
		return result;
	}

	@Override
	public void Destroy()
	{
		FReferences.Free();
		super.Destroy();
	}

	void loadFromXML(Element El)
	{
		Element C14N = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "CanonicalizationMethod");
		Element Method = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "SignatureMethod");
		if (C14N == null || Method == null)
			throw new EElXMLError("Invalid SignedInfo element");
		FCanonicalizationMethod = SBXMLSec.uriToC14NMethod(C14N.getAttribute("Algorithm"));
		FSignatureMethod = SBXMLSec.uriToSignatureMethod(Method.getAttribute("Algorithm"));
		// Canonicalization codes of 0 or below are rejected, but signature method codes only below
		// 0.
		if (FCanonicalizationMethod <= 0)
			throw new EElXMLError("Unsupported canonicalization method (" + C14N.getAttribute("Algorithm") + ")");
		if (FSignatureMethod < 0)
			throw new EElXMLError("Unsupported signature method (" + Method.getAttribute("Algorithm") + ")");
		FReferences.loadFromXML(El);
		// When several references carry the SignedProperties type, the last one is kept. A value
		// set before is kept when none matches.
		for (int i = 0; i < FReferences.getCount(); i++)
			if (TElXAdESProcessor.SIGNED_PROPERTIES_TYPE.equals(FReferences.getReference(i).getRefType()))
				FSigPropRef = FReferences.getReference(i);
		FXMLElement = El;
	}
}
