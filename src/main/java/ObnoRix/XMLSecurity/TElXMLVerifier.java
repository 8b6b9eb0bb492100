package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Checks a loaded ds:Signature: validateSignature verifies the signature value over the
 * canonical SignedInfo with the key data's public key (and the XAdES properties when a XAdES
 * verifier is set); validateReference recomputes one reference's digest.
 */
public class TElXMLVerifier extends TElXMLSigProcessor
{
	private boolean FKeyDataNeeded;

	public TElXMLVerifier(Object Owner)
	{
	}

	public void setXAdESProcessor(TElXAdESVerifier Value)
	{
		FXAdESProcessor = Value;
	}

	/** True when the last validateSignature had no key to verify with. */
	public boolean getKeyDataNeeded()
	{
		boolean result = FKeyDataNeeded;
		return result;
	}

	/** Reads a ds:Signature element (and its XAdES properties when a XAdES verifier is set). */
	public void load(TElXMLDOMElement Element)
	{
		TElXMLSignature Sig = new TElXMLSignature();
		Sig.loadFromXML((Element)SBXMLSec.toNode(Element));
		FSignature.Free();
		FSignature = Sig;
		Element QP = Sig.findQualifyingProperties();
		if (QP != null && FXAdESProcessor instanceof TElXAdESVerifier)
			((TElXAdESVerifier)FXAdESProcessor).loadFromXML(QP);
	}

	/**
	 * Recomputes the digest of Ref from its URI node or stream, or from the element of its "#id"
	 * URI in the signature's document, and compares it with the digest Ref carries.
	 */
	public boolean validateReference(TElXMLReference Ref)
	{
		boolean result = false;
		try
		{
			byte[] Digest = referenceDigest(Ref, (FSignature.FXMLElement == null) ? null : FSignature.FXMLElement.getOwnerDocument().getDocumentElement());
			result = Digest != null && Arrays.equals(Digest, Ref.getDigestValue());
		}
		catch (RuntimeException e)
		{
			result = false;
		}
		return result;
	}

	/** Verifies the signature value; without a key it fails and KeyDataNeeded is set. */
	public boolean validateSignature()
	{
		boolean result = false;
		TElXMLSignedInfo SI = FSignature.FSignedInfo;
		PublicKey Key = (FKeyData == null) ? null : FKeyData.getPublicKey();
		FKeyDataNeeded = (Key == null);
		if (Key == null || SI.FXMLElement == null)
			return result;
		try
		{
			Signature Engine = signatureEngine(SI.FSignatureMethod);
			Engine.initVerify(Key);
			Engine.update(SBXMLSec.canonicalize(SI.FXMLElement, SI.FCanonicalizationMethod));
			result = Engine.verify(FSignature.FSignatureValue);
		}
		catch (Exception e)
		{
			result = false;
		}
		if (result && FXAdESProcessor instanceof TElXAdESVerifier)
			result = ((TElXAdESVerifier)FXAdESProcessor).validate(FSignature.FXMLElement,
				(FKeyData instanceof TElXMLKeyInfoX509Data) ? ((TElXMLKeyInfoX509Data)FKeyData).getKeyCertificateBinary() : null);
		return result;
	}
}
