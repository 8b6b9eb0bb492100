package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.SBXMLUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Element;

/**
 * X.509 key data: a certificate or a certificate storage. Signing uses the private key of the
 * certificate (or of the first certificate of the storage that has one); ds:KeyInfo gets the
 * public key (IncludeKeyValue) and the certificates (IncludeDataParams bit xkidX509Certificate).
 */
public class TElXMLKeyInfoX509Data extends TElXMLKeyInfoData
{
	/** IncludeDataParams bit: write the certificates as ds:X509Certificate. */
	public static final short xkidX509Certificate = 8;

	private TElX509Certificate FCertificate;
	private TElCustomCertStorage FCertStorage;
	private short FIncludeDataParams = xkidX509Certificate;
	private boolean FIncludeKeyValue;
	private boolean FOwnData;

	/** OwnData: the certificate and storage set or loaded later are freed with this object. */
	public TElXMLKeyInfoX509Data(boolean OwnData, TElCustomCryptoProviderManager Manager, Object CryptoProvider)
	{
		FOwnData = OwnData;
	}

	public TElX509Certificate getCertificate()
	{
		TElX509Certificate result = FCertificate;
		return result;
	}

	public void setCertificate(TElX509Certificate Value)
	{
		FCertificate = Value;
	}

	public TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result = FCertStorage;
		return result;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public void setIncludeDataParams(short Value)
	{
		FIncludeDataParams = Value;
	}

	public void setIncludeKeyValue(boolean Value)
	{
		FIncludeKeyValue = Value;
	}

	@Override
	public void Destroy()
	{
		if (FOwnData)
		{
			if (FCertificate != null)
				FCertificate.Free();
			if (FCertStorage != null)
				FCertStorage.Free();
		}
		FCertificate = null;
		FCertStorage = null;
		super.Destroy();
	}

	/**
	 * The certificate whose key signs and verifies: of the certificate and then the storage's
	 * certificates, the first with a private key, else the first one.
	 */
	private TElX509Certificate keyCertificate()
	{
		java.util.ArrayList<TElX509Certificate> Certs = new java.util.ArrayList<TElX509Certificate>();
		if (FCertificate != null)
			Certs.add(FCertificate);
		for (int i = 0; FCertStorage != null && i < FCertStorage.getCount(); i++)
			Certs.add(FCertStorage.getCertificate(i));
		TElX509Certificate result = Certs.isEmpty() ? null : Certs.get(0);
		for (TElX509Certificate Cert : Certs)
			if (keys(Cert).getPrivate() != null)
			{
				result = Cert;
				break;
			}
		return result;
	}

	private static KeyPair keys(TElX509Certificate Certificate)
	{
		return (KeyPair)Certificate.getKeyMaterial();
	}

	@Override
	PrivateKey getPrivateKey()
	{
		TElX509Certificate Cert = keyCertificate();
		PrivateKey result = (Cert == null) ? null : keys(Cert).getPrivate();
		return result;
	}

	@Override
	PublicKey getPublicKey()
	{
		TElX509Certificate Cert = keyCertificate();
		PublicKey result = (Cert == null) ? null : keys(Cert).getPublic();
		return result;
	}

	/** The DER certificate that verifies the signature (for XAdES), or null. */
	byte[] getKeyCertificateBinary()
	{
		TElX509Certificate Cert = keyCertificate();
		byte[] result = (Cert == null) ? null : Cert.getCertificateBinary();
		return result;
	}

	@Override
	void saveToXML(Element KeyInfo, String Prefix)
	{
		PublicKey Key = getPublicKey();
		if (FIncludeKeyValue && Key != null)
		{
			Element Value = SBXMLSec.appendDSElement(KeyInfo, Prefix, "KeyValue", null);
			if (Key instanceof RSAPublicKey)
			{
				Element RSA = SBXMLSec.appendDSElement(Value, Prefix, "RSAKeyValue", null);
				appendInteger(RSA, Prefix, "Modulus", ((RSAPublicKey)Key).getModulus());
				appendInteger(RSA, Prefix, "Exponent", ((RSAPublicKey)Key).getPublicExponent());
			}
			else if (Key instanceof DSAPublicKey)
			{
				DSAPublicKey DSAKey = (DSAPublicKey)Key;
				Element DSA = SBXMLSec.appendDSElement(Value, Prefix, "DSAKeyValue", null);
				appendInteger(DSA, Prefix, "P", DSAKey.getParams().getP());
				appendInteger(DSA, Prefix, "Q", DSAKey.getParams().getQ());
				appendInteger(DSA, Prefix, "G", DSAKey.getParams().getG());
				appendInteger(DSA, Prefix, "Y", DSAKey.getY());
			}
		}
		if ((FIncludeDataParams & xkidX509Certificate) != 0 && (FCertificate != null || (FCertStorage != null && FCertStorage.getCount() > 0)))
		{
			Element Data = SBXMLSec.appendDSElement(KeyInfo, Prefix, "X509Data", null);
			if (FCertificate != null)
				SBXMLSec.appendDSElement(Data, Prefix, "X509Certificate", SBXMLUtils.convertToBase64String(FCertificate.getCertificateBinary()));
			for (int i = 0; FCertStorage != null && i < FCertStorage.getCount(); i++)
				SBXMLSec.appendDSElement(Data, Prefix, "X509Certificate", SBXMLUtils.convertToBase64String(FCertStorage.getCertificate(i).getCertificateBinary()));
		}
	}

	/** ds:CryptoBinary: the unsigned big-endian value in base64. */
	private static void appendInteger(Element Parent, String Prefix, String Name, BigInteger Value)
	{
		byte[] Bytes = Value.toByteArray();
		if (Bytes.length > 1 && Bytes[0] == 0)
			Bytes = java.util.Arrays.copyOfRange(Bytes, 1, Bytes.length);
		SBXMLSec.appendDSElement(Parent, Prefix, Name, SBXMLUtils.convertToBase64String(Bytes));
	}

	/** Reads a ds:X509Data element: one certificate, or a storage when it holds several. */
	void loadFromXML(Element El)
	{
		java.util.ArrayList<TElX509Certificate> Certs = new java.util.ArrayList<TElX509Certificate>();
		for (Element Child : SBXMLSec.childElements(El, SBXMLSec.DSIG_NS, "X509Certificate"))
		{
			byte[] Der = SBXMLUtils.convertFromBase64String(Child.getTextContent());
			TElX509Certificate Cert = new TElX509Certificate(null);
			Cert.loadFromBuffer(Der, 0, Der.length);
			Certs.add(Cert);
		}
		FOwnData = true;
		if (Certs.size() == 1)
			FCertificate = Certs.get(0);
		else if (Certs.size() > 1)
		{
			TElMemoryCertStorage Storage = new TElMemoryCertStorage(null);
			for (TElX509Certificate Cert : Certs)
				Storage.add(Cert, false);
			FCertStorage = Storage;
		}
	}
}
