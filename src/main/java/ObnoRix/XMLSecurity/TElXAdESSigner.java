/*
 * Builds XAdES qualifying properties as a standalone DOM tree and later copies them into a
 * signature document. generate records the form and fills in the signing time if none was set. It
 * then builds QualifyingProperties, SignedProperties and SignedSignatureProperties with a
 * SigningTime and, when certificates are present, one Cert entry per certificate holding its
 * digest and issuer/serial. createQualifyingProperties imports that tree into the target document,
 * generating BES properties first if none exist, and sets Target and the SignedProperties Id on
 * the copy. addTimeStamp must run after the SignatureValue exists and acts only for form T. It
 * hashes the canonical SignatureValue, asks the TSP client for a token and appends it under
 * UnsignedProperties. One digest-method field serves both the certificate digests and the
 * time-stamp hash.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.math.BigInteger;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes XAdES qualifying properties: SignedProperties with the signing time and the digests
 * and issuer/serial of the signing certificates (BES) and, for form T, a SignatureTimeStamp
 * over the SignatureValue from a TSP client.
 */
public class TElXAdESSigner extends TElXAdESProcessor
{
	/**
	 * Owned by the caller unless FOwnSigningCertificates is set, in which case Destroy frees it.
	 */
	private TElMemoryCertStorage FSigningCertificates;
	private boolean FOwnSigningCertificates;
	/**
	 * Used for each CertDigest and also for the hash sent to the TSP client in addTimeStamp.
	 */
	private short FSigningCertificatesDigestMethod = SBXMLSec.xdmSHA1;
	private TElCustomTSPClient FTSPClient;
	private boolean FIgnoreTimestampFailure;

	/**
	 * Owner is not stored or used.
	 */
	public TElXAdESSigner(Object Owner)
	{
	}

	public TElMemoryCertStorage getSigningCertificates()
	{
		TElMemoryCertStorage result = FSigningCertificates;
		return result;
	}

	public void setSigningCertificates(TElMemoryCertStorage Value)
	{
		FSigningCertificates = Value;
	}

	/** When set, the signing certificates storage is freed with the signer. */
	public void setOwnSigningCertificates(boolean Value)
	{
		FOwnSigningCertificates = Value;
	}

	public void setSigningCertificatesDigestMethod(short Value)
	{
		// The returned URI is not kept; the field is set only after this call returns normally, so
		// a value it throws on leaves the previous method in place.
		SBXMLSec.digestMethodToURI(Value);
		FSigningCertificatesDigestMethod = Value;
	}

	public void setSigningTime(Date Value)
	{
		FSigningTime = Value;
	}

	public void setTSPClient(TElCustomTSPClient Value)
	{
		FTSPClient = Value;
	}

	/** When set, a failed time-stamp leaves the signature without one instead of failing it. */
	public void setIgnoreTimestampFailure(boolean Value)
	{
		FIgnoreTimestampFailure = Value;
	}

	public void setXAdESVersion(short Value)
	{
		FXAdESVersion = Value;
	}

	@Override
	public void Destroy()
	{
		// The storage is freed only when owned, but the reference is dropped in both cases.
		if (FOwnSigningCertificates && FSigningCertificates != null)
			FSigningCertificates.Free();
		FSigningCertificates = null;
		super.Destroy();
	}

	/** Makes XAdES-BES properties. */
	@Override
	public void generate()
	{
		generate(XAdES_BES);
	}

	/** Makes the signed properties of the given form (XAdES_BES or XAdES_T). */
	public void generate(short XAdESForm)
	{
		// None and EPES are rejected; T builds the same signed properties as BES, and its
		// time-stamp is added later by addTimeStamp.
		if (XAdESForm != XAdES_BES && XAdESForm != XAdES_T)
			throw new EElXMLError("Unsupported XAdES form (" + XAdESForm + ")");
		FXAdESForm = XAdESForm;
		// A caller-set time is kept; otherwise the current UTC time is stored in the field, so a
		// second generate call reuses the same time.
		if (FSigningTime == null)
			FSigningTime = SBUtils.utcNow();
		// The properties live in a document of their own; createQualifyingProperties imports a
		// deep copy into the signature document.
		Document Doc = (Document)SBXMLSec.toNode(new TElXMLDOMDocument());
		String NS = namespaceOf(FXAdESVersion);
		Element QP = Doc.createElementNS(NS, "xades:QualifyingProperties");
		// Both prefixes are declared on the root so the detached tree carries its own bindings for
		// xades and ds.
		QP.setAttributeNS(SBXMLSec.XMLNS_NS, "xmlns:xades", NS);
		QP.setAttributeNS(SBXMLSec.XMLNS_NS, "xmlns:ds", SBXMLSec.DSIG_NS);
		Doc.appendChild(QP);
		// append copies the namespace and prefix from its parent, so every nested element is in NS
		// with the xades prefix.
		Element SSP = append(append(QP, "SignedProperties", null), "SignedSignatureProperties", null);
		append(SSP, "SigningTime", SBXMLUtils.dateTimeToXMLString(FSigningTime, TSBXMLDateTimeFormat.xdfDateTimeWithSeconds));
		// With no storage, or an empty one, SigningCertificate is left out altogether.
		if (FSigningCertificates != null && FSigningCertificates.getCount() > 0)
		{
			Element SC = append(SSP, "SigningCertificate", null);
			for (int i = 0; i < FSigningCertificates.getCount(); i++)
			{
				TElX509Certificate Cert = FSigningCertificates.getCertificate(i);
				Element C = append(SC, "Cert", null);
				Element Digest = append(C, "CertDigest", null);
				SBXMLSec.appendDSElement(Digest, "ds", "DigestMethod", null).setAttributeNS(null, "Algorithm", SBXMLSec.digestMethodToURI(FSigningCertificatesDigestMethod));
				// The digest covers the certificate's binary encoding, which is what
				// certificateListed in the verifier recomputes from the DER certificate.
				SBXMLSec.appendDSElement(Digest, "ds", "DigestValue", SBXMLUtils.convertToBase64String(SBXMLSec.calculateDigest(Cert.getCertificateBinary(), FSigningCertificatesDigestMethod, null)));
				Element IS = append(C, "IssuerSerial", null);
				// The encoded issuer name is parsed by X500Principal and written in RFC 2253
				// string form.
				SBXMLSec.appendDSElement(IS, "ds", "X509IssuerName", new X500Principal(Cert.writeIssuer()).getName(X500Principal.RFC2253));
				// BigInteger reads the serial bytes as big-endian two's complement, so bytes 01 00
				// are written as 256.
				SBXMLSec.appendDSElement(IS, "ds", "X509SerialNumber", new BigInteger(Cert.getSerialNumber()).toString());
			}
		}
		// Assigned last, so an exception while building leaves the previous properties, or null,
		// in place.
		FQualifyingProperties = QP;
	}

	/** Appends an element holding Text (null: none) in the namespace and with the prefix of its xades Parent. */
	private static Element append(Element Parent, String LocalName, String Text)
	{
		// When the parent has no prefix, the child gets an unprefixed name in the parent's
		// namespace.
		Element result = Parent.getOwnerDocument().createElementNS(Parent.getNamespaceURI(), Parent.getPrefix() == null ? LocalName : Parent.getPrefix() + ":" + LocalName);
		if (Text != null)
			result.setTextContent(Text);
		Parent.appendChild(result);
		return result;
	}

	/** A copy of the qualifying properties for the signature Target, in Doc. */
	Element createQualifyingProperties(Document Doc, String Target, String SignedPropertiesId)
	{
		// Only BES is generated lazily; generate(XAdES_T) has to be called beforehand for
		// addTimeStamp to add anything.
		if (FQualifyingProperties == null)
			generate();
		// The stored tree is left unchanged, so Target and Id are set only on this copy and each
		// call returns a fresh one.
		Element result = (Element)Doc.importNode(FQualifyingProperties, true);
		result.setAttributeNS(null, "Target", Target);
		SBXMLSec.findChild(result, result.getNamespaceURI(), "SignedProperties").setAttributeNS(null, "Id", SignedPropertiesId);
		return result;
	}

	/**
	 * For form T: adds a SignatureTimeStamp over the canonical SignatureValue element to the
	 * UnsignedSignatureProperties of QP.
	 */
	void addTimeStamp(Element SignatureValue, Element QP, String Id)
	{
		// For BES this does nothing.
		if (FXAdESForm != XAdES_T)
			return;
		byte[] Token;
		try
		{
			// A missing client is thrown inside the try so FIgnoreTimestampFailure covers it like
			// any other time-stamp failure.
			if (FTSPClient == null)
				throw new EElXMLError("No TSP client for the XAdES-T time-stamp");
			// The imprint is taken over the SignatureValue element canonicalized with xcmCanon,
			// which is the method the verifier also assumes when CanonicalizationMethod is absent.
			byte[] Hash = SBXMLSec.calculateDigest(SBXMLSec.canonicalize(SignatureValue, SBXMLSec.xcmCanon), FSigningCertificatesDigestMethod, null);
			Token = FTSPClient.timestamp(SBXMLSec.digestMethodToHashAlgorithm(FSigningCertificatesDigestMethod), Hash);
		}
		catch (RuntimeException e)
		{
			// Only runtime exceptions reach here; when ignored, QP is left without a time-stamp.
			if (FIgnoreTimestampFailure)
				return;
			throw e;
		}
		String NS = QP.getNamespaceURI();
		// Existing containers are reused, so a second time-stamp joins the same
		// UnsignedSignatureProperties.
		Element UP = SBXMLSec.findChild(QP, NS, "UnsignedProperties");
		if (UP == null)
			UP = append(QP, "UnsignedProperties", null);
		Element USP = SBXMLSec.findChild(UP, NS, "UnsignedSignatureProperties");
		if (USP == null)
			USP = append(UP, "UnsignedSignatureProperties", null);
		Element TS = append(USP, "SignatureTimeStamp", null);
		TS.setAttributeNS(null, "Id", Id);
		// Created directly in the ds namespace, because append would place it in the xades
		// namespace.
		Element Method = QP.getOwnerDocument().createElementNS(SBXMLSec.DSIG_NS, "ds:CanonicalizationMethod");
		Method.setAttributeNS(null, "Algorithm", SBXMLSec.c14nMethodToURI(SBXMLSec.xcmCanon));
		TS.appendChild(Method);
		append(TS, "EncapsulatedTimeStamp", SBXMLUtils.convertToBase64String(Token));
		SBXMLSec.declareNamespaces(QP);
	}
}
