/*
 * Reads the QualifyingProperties element of a loaded signature and checks it against that
 * signature. loadFromXML stores the element, parses the signing time and infers the form: T when a
 * SignatureTimeStamp is present, otherwise BES. validate then requires the verifying certificate's
 * digest to match a listed Cert when SigningCertificate is present. It checks the signature
 * time-stamps in document order, stopping at the first failure. timeStampValid recomputes the
 * imprint over the canonical SignatureValue with the token's own hash algorithm, checks the
 * token's signature with the certificate matching its signer id, and records the generation time.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XAdES qualifying properties of a loaded signature and checks them: the digest of
 * the signing certificate and each signature time-stamp (its imprint over the canonical
 * SignatureValue and its signature by the TSA certificate it carries).
 */
public class TElXAdESVerifier extends TElXAdESProcessor
{
	/**
	 * Cleared by loadFromXML and set on each successful time-stamp check, so with several valid
	 * stamps it holds the last one checked.
	 */
	private Date FSignatureTimeStampTime;

	/**
	 * Owner is not stored or used.
	 */
	public TElXAdESVerifier(Object Owner)
	{
	}

	/** The time of the last signature time-stamp that validated, or null. */
	public Date getSignatureTimeStampTime()
	{
		Date result = FSignatureTimeStampTime;
		return result;
	}

	void loadFromXML(Element QP)
	{
		// Assigned first because child reads the properties namespace from this field.
		FQualifyingProperties = QP;
		FSigningTime = null;
		FSignatureTimeStampTime = null;
		// child returns null for a null parent, so the chain yields null as soon as any level is
		// missing.
		Element Time = child(child(child(QP, "SignedProperties"), "SignedSignatureProperties"), "SigningTime");
		if (Time != null)
			FSigningTime = Date.from(java.time.OffsetDateTime.parse(Time.getTextContent().trim()).toInstant());
		// Only T or BES is inferred here; EPES is never reported.
		FXAdESForm = (child(child(child(QP, "UnsignedProperties"), "UnsignedSignatureProperties"), "SignatureTimeStamp") != null) ? XAdES_T : XAdES_BES;
	}

	/**
	 * Checks the properties against the signature element and the DER certificate that verified
	 * it (null: unknown). True when there are no properties.
	 */
	boolean validate(Element Signature, byte[] Certificate)
	{
		boolean result = true;
		if (FQualifyingProperties == null)
			return result;
		Element SC = child(child(child(FQualifyingProperties, "SignedProperties"), "SignedSignatureProperties"), "SigningCertificate");
		// When certificates are listed, an unknown verifying certificate (null) fails the check.
		if (SC != null)
			result = (Certificate != null) && certificateListed(SC, Certificate);
		Element USP = child(child(FQualifyingProperties, "UnsignedProperties"), "UnsignedSignatureProperties");
		if (USP != null)
			for (Element TimeStamp : SBXMLSec.childElements(USP, USP.getNamespaceURI(), "SignatureTimeStamp"))
				if (result)
					result = timeStampValid(TimeStamp, SBXMLSec.findChild(Signature, SBXMLSec.DSIG_NS, "SignatureValue"));
		return result;
	}

	private boolean certificateListed(Element SigningCertificate, byte[] Certificate)
	{
		for (Node N = SigningCertificate.getFirstChild(); N != null; N = N.getNextSibling())
		{
			// Each child of SigningCertificate is treated as a Cert; text nodes and entries
			// missing CertDigest, DigestMethod or DigestValue are skipped.
			Element Digest = (N instanceof Element) ? child((Element)N, "CertDigest") : null;
			Element Method = (Digest == null) ? null : SBXMLSec.findChild(Digest, SBXMLSec.DSIG_NS, "DigestMethod");
			Element Value = (Digest == null) ? null : SBXMLSec.findChild(Digest, SBXMLSec.DSIG_NS, "DigestValue");
			if (Method == null || Value == null)
				continue;
			short DigestMethod = SBXMLSec.uriToDigestMethod(Method.getAttribute("Algorithm"));
			// A negative method means an unknown URI, so that entry is skipped and the loop goes
			// on; any single matching entry is enough.
			if (DigestMethod >= 0 && Arrays.equals(SBXMLSec.calculateDigest(Certificate, DigestMethod, null), SBXMLUtils.convertFromBase64String(Value.getTextContent())))
				return true;
		}
		return false;
	}

	private boolean timeStampValid(Element TimeStamp, Element SignatureValue)
	{
		boolean result = false;
		Element Method = SBXMLSec.findChild(TimeStamp, SBXMLSec.DSIG_NS, "CanonicalizationMethod");
		Element Encapsulated = child(TimeStamp, "EncapsulatedTimeStamp");
		// A missing method defaults to xcmCanon, as the signer writes; an unknown URI maps to zero
		// or less and fails the check.
		short C14N = (Method == null) ? SBXMLSec.xcmCanon : SBXMLSec.uriToC14NMethod(Method.getAttribute("Algorithm"));
		if (Encapsulated == null || SignatureValue == null || C14N <= 0)
			return result;
		try
		{
			// Any decoding, digest or validation exception from here on is caught below and turns
			// into false.
			TimeStampToken Token = new TimeStampToken(new CMSSignedData(SBXMLUtils.convertFromBase64String(Encapsulated.getTextContent())));
			TimeStampTokenInfo Info = Token.getTimeStampInfo();
			// The hash algorithm comes from the token itself, not from any digest method of this
			// processor.
			DigestCalculator Calc = new JcaDigestCalculatorProviderBuilder().build().get(Info.getHashAlgorithm());
			Calc.getOutputStream().write(SBXMLSec.canonicalize(SignatureValue, C14N));
			Calc.getOutputStream().close();
			// Only certificates embedded in the token that match its signer id are used, and the
			// first of them verifies it.
			Collection<X509CertificateHolder> Certs = Token.getCertificates().getMatches(Token.getSID());
			if (Arrays.equals(Calc.getDigest(), Info.getMessageImprintDigest()) && !Certs.isEmpty())
			{
				// validate throws on failure, so the time and true are recorded only after the
				// signature checks out.
				Token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(Certs.iterator().next()));
				FSignatureTimeStampTime = Info.getGenTime();
				result = true;
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}
}
