/*
 * STAND-IN: stands in for a time-stamp authority reached over HTTP (RFC 3161). Instead of sending
 * the request to a server, it makes the time-stamp token on this machine with Bouncy Castle's
 * TimeStampTokenGenerator, signed by a test TSA key and certificate generated when the client is
 * created. The tokens are real RFC 3161 tokens, but no one trusts this TSA.
 */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * A TSP client whose "authority" runs in-process: each timestamp call builds an RFC 3161 request
 * for the hash and answers it with a token signed by a test key (RSA 2048, SHA-256), the TSA
 * certificate included in the token.
 */
public class TElLocalTSPClient extends TElCustomTSPClient
{
	private final TimeStampTokenGenerator FGenerator;
	private long FSerial;

	public TElLocalTSPClient()
	{
		try
		{
			KeyPairGenerator KPG = KeyPairGenerator.getInstance("RSA");
			KPG.initialize(2048);
			KeyPair Keys = KPG.generateKeyPair();
			X500Name Name = new X500Name("CN=Local Test TSA");
			Date Now = new Date();
			JcaX509v3CertificateBuilder Builder = new JcaX509v3CertificateBuilder(Name, BigInteger.ONE,
				new Date(Now.getTime() - 3600000L), new Date(Now.getTime() + 86400000L * 365), Name, Keys.getPublic());
			Builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			X509CertificateHolder Cert = Builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(Keys.getPrivate()));
			FGenerator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", Keys.getPrivate(),
				new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(Cert)),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
			FGenerator.addCertificates(new JcaCertStore(java.util.Collections.singletonList(Cert)));
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Cannot create the local time-stamp authority: " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized byte[] timestamp(int HashAlgorithm, byte[] Hash)
	{
		byte[] result;
		try
		{
			TimeStampRequestGenerator ReqGen = new TimeStampRequestGenerator();
			ReqGen.setCertReq(true);
			TimeStampRequest Req = ReqGen.generate(hashOID(HashAlgorithm), Hash);
			result = FGenerator.generate(Req, BigInteger.valueOf(++FSerial), new Date()).getEncoded();
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Time-stamping failed: " + e.getMessage(), e);
		}
		return result;
	}

	private static ASN1ObjectIdentifier hashOID(int HashAlgorithm)
	{
		switch (HashAlgorithm)
		{
			case SBConstants.SB_ALGORITHM_DGST_SHA1: return OIWObjectIdentifiers.idSHA1;
			case SBConstants.SB_ALGORITHM_DGST_MD5: return PKCSObjectIdentifiers.md5;
			case SBConstants.SB_ALGORITHM_DGST_SHA256: return NISTObjectIdentifiers.id_sha256;
			case SBConstants.SB_ALGORITHM_DGST_SHA384: return NISTObjectIdentifiers.id_sha384;
			case SBConstants.SB_ALGORITHM_DGST_SHA512: return NISTObjectIdentifiers.id_sha512;
			case SBConstants.SB_ALGORITHM_DGST_RIPEMD160: return TeleTrusTObjectIdentifiers.ripemd160;
			default: throw new EObnoRixError("Unsupported hash algorithm (" + HashAlgorithm + ")");
		}
	}
}
