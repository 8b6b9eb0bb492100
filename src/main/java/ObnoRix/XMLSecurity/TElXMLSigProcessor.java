package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLError;

import java.security.Provider;
import java.security.Signature;

import org.freepascal.rtl.TObject;

/**
 * Common part of the signer and the verifier: the signature, the key data and the XAdES
 * processor.
 */
public class TElXMLSigProcessor extends TObject
{
	protected TElXMLSignature FSignature = new TElXMLSignature();
	protected TElXMLKeyInfoData FKeyData;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected TElXAdESProcessor FXAdESProcessor;
	private static Provider FFallbackProvider;

	public TElXMLSignature getSignature()
	{
		TElXMLSignature result = FSignature;
		return result;
	}

	public TElXMLReferenceList getReferences()
	{
		TElXMLReferenceList result = FSignature.FSignedInfo.FReferences;
		return result;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/** The key data that signs or verifies; not owned. */
	public void setKeyData(TElXMLKeyInfoData Value)
	{
		FKeyData = Value;
	}

	public TElXAdESProcessor getXAdESProcessor()
	{
		TElXAdESProcessor result = FXAdESProcessor;
		return result;
	}

	@Override
	public void Destroy()
	{
		FSignature.Free();
		super.Destroy();
	}

	/** A JDK signature object for the signature method (RIPEMD-160 from Bouncy Castle). */
	static Signature signatureEngine(short SignatureMethod)
	{
		String Name = SBXMLSec.signatureMethodToJCA(SignatureMethod);
		try
		{
			try
			{
				return Signature.getInstance(Name);
			}
			catch (java.security.NoSuchAlgorithmException e)
			{
				synchronized (TElXMLSigProcessor.class)
				{
					if (FFallbackProvider == null)
						FFallbackProvider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
				}
				return Signature.getInstance(Name, FFallbackProvider);
			}
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new EElXMLError("Unsupported signature method (" + Name + ")");
		}
	}
}
