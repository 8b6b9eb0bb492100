package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCBaseMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import java.security.Signature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates a ds:Signature. generateSignature (or generateSignatureAsync) fixes the signature's
 * setup; Objects and IDs may still be added; save then writes the element under a node, digests
 * the references and signs the canonical SignedInfo with the key data's private key.
 * Asynchronously, initiateAsyncSign writes the element without a signature value and returns a
 * PKCS#1 signing request for the SignedInfo hash, and completeAsyncSign puts the answer in.
 */
public class TElXMLSigner extends TElXMLSigProcessor
{
	private short FSignatureType;
	private boolean FIncludeKey;
	private boolean FGenerated;
	private boolean FAsync;

	public TElXMLSigner(Object Owner)
	{
	}

	/**
	 * The signature type (enveloped, enveloping, detached) of the caller's setup. The form of the
	 * signature follows from the references and objects the caller adds, so the type is only kept.
	 */
	public void setSignatureType(short Value)
	{
		FSignatureType = Value;
	}

	/** The canonicalization method of SignedInfo. */
	public void setCanonicalizationMethod(short Value)
	{
		SBXMLSec.c14nMethodToURI(Value);
		if (Value == SBXMLSec.xcmNone)
			throw new EElXMLError("SignedInfo needs a canonicalization method");
		FSignature.FSignedInfo.FCanonicalizationMethod = Value;
	}

	public void setSignatureMethod(short Value)
	{
		SBXMLSec.signatureMethodToURI(Value);
		FSignature.FSignedInfo.FSignatureMethod = Value;
	}

	/** Whether the key data is written to ds:KeyInfo. */
	public void setIncludeKey(boolean Value)
	{
		FIncludeKey = Value;
	}

	public void setXAdESProcessor(TElXAdESSigner Value)
	{
		FXAdESProcessor = Value;
	}

	/** Prepares a signature that save completes; needs key data with a private key. */
	public void generateSignature()
	{
		if (FKeyData == null || FKeyData.getPrivateKey() == null)
			throw new EElXMLError("No signing key");
		prepare(false);
	}

	/** Prepares a signature that initiateAsyncSign and completeAsyncSign complete. */
	public void generateSignatureAsync()
	{
		if (FSignature.FSignedInfo.FSignatureMethod == SBXMLSec.xsmDSS)
			throw new EElXMLError("Asynchronous signing needs an RSA signature method");
		prepare(true);
	}

	private void prepare(boolean Async)
	{
		TElXMLSignedInfo SI = FSignature.FSignedInfo;
		if (FXAdESProcessor instanceof TElXAdESSigner && SI.FSigPropRef == null)
		{
			SI.FSigPropRef = new TElXMLReference();
			SI.FSigPropRef.setRefType(TElXAdESProcessor.SIGNED_PROPERTIES_TYPE);
			SI.FSigPropRef.getTransformChain().add(new TElXMLC14NTransform());
			SI.FReferences.add(SI.FSigPropRef);
		}
		FAsync = Async;
		FGenerated = true;
	}

	/** Writes and signs the signature as the last child of Parent.value; Parent.value becomes the Signature element. */
	public void save(TSBObject Parent)
	{
		if (!FGenerated || FAsync)
			throw new EElXMLError("The signature is not generated");
		Node Target = SBXMLSec.toNode((TElXMLDOMNode)Parent.value);
		Node Last = Target.getLastChild();
		Element Sig;
		try
		{
			Sig = build(Target);
			Signature Engine = signatureEngine(FSignature.FSignedInfo.FSignatureMethod);
			Engine.initSign(FKeyData.getPrivateKey());
			Engine.update(SBXMLSec.canonicalize(FSignature.FSignedInfo.FXMLElement, FSignature.FSignedInfo.FCanonicalizationMethod));
			setSignatureValue(Sig, Engine.sign());
		}
		catch (java.security.GeneralSecurityException | RuntimeException e)
		{
			// A failed save leaves the caller's document as it found it.
			while (Target.getLastChild() != Last)
				Target.removeChild(Target.getLastChild());
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new EElXMLError("Signing failed: " + e.getMessage());
		}
		Parent.value = SBXMLSec.wrapElement(Sig);
	}

	/**
	 * Writes the signature without its value under Parent.value (which becomes the Signature
	 * element) and returns the request to sign the SignedInfo hash.
	 */
	public TElDCAsyncState initiateAsyncSign(TSBObject Parent)
	{
		if (!FGenerated || !FAsync)
			throw new EElXMLError("The signature is not generated for asynchronous signing");
		Element Sig = build(SBXMLSec.toNode((TElXMLDOMNode)Parent.value));
		TElXMLSignedInfo SI = FSignature.FSignedInfo;
		short DigestMethod = SBXMLSec.signatureMethodToDigestMethod(SI.FSignatureMethod);
		byte[] Hash = SBXMLSec.calculateDigest(SBXMLSec.canonicalize(SI.FXMLElement, SI.FCanonicalizationMethod), DigestMethod, FCryptoProviderManager);
		TElDCAsyncState result = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", Hash, SBXMLSec.digestMethodToHashAlgorithm(DigestMethod), false);
		Parent.value = SBXMLSec.wrapElement(Sig);
		return result;
	}

	/**
	 * Puts the signature value of a completed state into the signature of Document that has none
	 * yet, adds KeyInfo (key data with IncludeKey) and, for XAdES-T, the time-stamp.
	 */
	public void completeAsyncSign(TElXMLDOMDocument Document, TElDCAsyncState State)
	{
		TElDCBaseMessage Msg = (State == null) ? null : State.findMessageByType(TElDCOperationResponseMessage.class);
		if (Msg == null)
			throw new EElXMLError("Bad asynchronous operation state");
		Element Sig = findPendingSignature(SBXMLSec.toNode(Document));
		if (Sig == null)
			throw new EElXMLError("No signature waiting for its value");
		FSignature.FXMLElement = Sig;
		FSignature.FID = Sig.getAttribute("Id");
		String Prefix = (Sig.getPrefix() == null) ? "" : Sig.getPrefix();
		Element Value = SBXMLSec.findChild(Sig, SBXMLSec.DSIG_NS, "SignatureValue");
		Element KeyInfo = (SBXMLSec.findChild(Sig, SBXMLSec.DSIG_NS, "KeyInfo") == null) ? createKeyInfo(Sig.getOwnerDocument(), Prefix) : null;
		if (KeyInfo != null)
			Sig.insertBefore(KeyInfo, Value.getNextSibling());
		setSignatureValue(Sig, ((TElDCOperationResponseMessage)Msg).getOperationResult());
	}

	/** Sets the value, then adds the XAdES-T time-stamp over it. */
	private void setSignatureValue(Element Sig, byte[] Value)
	{
		Element ValueEl = SBXMLSec.findChild(Sig, SBXMLSec.DSIG_NS, "SignatureValue");
		ValueEl.setTextContent(SBXMLUtils.convertToBase64String(Value));
		FSignature.FSignatureValue = Value;
		Element QP = FSignature.findQualifyingProperties();
		if (QP != null && FXAdESProcessor instanceof TElXAdESSigner)
			((TElXAdESSigner)FXAdESProcessor).addTimeStamp(ValueEl, QP, idFor("SignatureTimeStamp"));
		SBXMLSec.declareNamespaces(Sig);
	}

	/** A ds:KeyInfo element with the key data (IncludeKey), or null when there is nothing to write. */
	private Element createKeyInfo(Document Doc, String Prefix)
	{
		Element result = null;
		if (FIncludeKey && FKeyData != null)
		{
			result = SBXMLSec.createDSElement(Doc, Prefix, "KeyInfo");
			FKeyData.saveToXML(result, Prefix);
			if (!result.hasChildNodes())
				result = null;
		}
		return result;
	}

	private String idFor(String Suffix)
	{
		String result = FSignature.FID.isEmpty() ? "id" + Suffix : FSignature.FID + "-" + Suffix;
		return result;
	}

	private static Element findPendingSignature(Node Root)
	{
		for (Node N = Root.getFirstChild(); N != null; N = N.getNextSibling())
		{
			if (!(N instanceof Element))
				continue;
			if ("Signature".equals(N.getLocalName()) && SBXMLSec.DSIG_NS.equals(N.getNamespaceURI()))
			{
				Element Value = SBXMLSec.findChild((Element)N, SBXMLSec.DSIG_NS, "SignatureValue");
				if (Value != null && Value.getTextContent().trim().isEmpty())
					return (Element)N;
			}
			else
			{
				Element result = findPendingSignature(N);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/** Builds the Signature element under Parent and fills in the reference digests. */
	private Element build(Node Parent)
	{
		Document Doc = (Parent instanceof Document) ? (Document)Parent : Parent.getOwnerDocument();
		String P = FSignature.prefix();
		TElXMLSignedInfo SI = FSignature.FSignedInfo;
		Element Sig = SBXMLSec.createDSElement(Doc, P, "Signature");
		if (FXAdESProcessor instanceof TElXAdESSigner && FSignature.FID.isEmpty())
			FSignature.FID = idFor("Signature");
		if (!FSignature.FID.isEmpty())
			Sig.setAttributeNS(null, "Id", FSignature.FID);
		Element SIEl = SBXMLSec.appendDSElement(Sig, P, "SignedInfo", null);
		SBXMLSec.appendDSElement(SIEl, P, "CanonicalizationMethod", null).setAttributeNS(null, "Algorithm", SBXMLSec.c14nMethodToURI(SI.FCanonicalizationMethod));
		SBXMLSec.appendDSElement(SIEl, P, "SignatureMethod", null).setAttributeNS(null, "Algorithm", SBXMLSec.signatureMethodToURI(SI.FSignatureMethod));
		String SignedPropertiesId = idFor("SignedProperties");
		if (SI.FSigPropRef != null)
			SI.FSigPropRef.setURI("#" + SignedPropertiesId);
		Element[] DigestValues = new Element[SI.FReferences.getCount()];
		for (int i = 0; i < DigestValues.length; i++)
			DigestValues[i] = SI.FReferences.getReference(i).saveToXML(SIEl, P);
		SBXMLSec.appendDSElement(Sig, P, "SignatureValue", null);
		Element KeyInfo = createKeyInfo(Doc, P);
		if (KeyInfo != null)
			Sig.appendChild(KeyInfo);
		for (int i = 0; i < FSignature.FObjects.getCount(); i++)
			FSignature.FObjects.getObject(i).saveToXML(Sig, P);
		if (FXAdESProcessor instanceof TElXAdESSigner)
			SBXMLSec.appendDSElement(Sig, P, "Object", null).appendChild(((TElXAdESSigner)FXAdESProcessor).createQualifyingProperties(Doc, "#" + FSignature.FID, SignedPropertiesId));
		Parent.appendChild(Sig);
		SBXMLSec.declareNamespaces(Sig);
		FSignature.FXMLElement = Sig;
		SI.FXMLElement = SIEl;
		for (int i = 0; i < DigestValues.length; i++)
		{
			TElXMLReference Ref = SI.FReferences.getReference(i);
			Ref.setDigestValue(digest(Ref, Sig));
			DigestValues[i].setTextContent(SBXMLUtils.convertToBase64String(Ref.getDigestValue()));
		}
		return Sig;
	}

	/** The digest of a reference: its node or stream, else the element of its "#id" URI, else the digest it carries. */
	private byte[] digest(TElXMLReference Ref, Element Sig)
	{
		byte[] result = referenceDigest(Ref, Sig, Sig.getOwnerDocument().getDocumentElement());
		String URI = Ref.getURI();
		if (result == null && URI.startsWith("#"))
			throw new EElXMLError("Reference target not found (" + URI + ")");
		if (result == null && Ref.getDigestValue().length > 0)
			result = Ref.getDigestValue();
		if (result == null)
			throw new EElXMLError("No data to digest for reference \"" + URI + "\"");
		return result;
	}
}
