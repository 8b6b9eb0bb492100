package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import java.security.Provider;
import java.security.Signature;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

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

	/**
	 * The digest of Ref over its URI node or stream, else over the element its "#id" URI names,
	 * searched in each of Roots in turn; null when the URI names no element found there.
	 */
	byte[] referenceDigest(TElXMLReference Ref, Element... Roots)
	{
		byte[] result = null;
		String[] Id = new String[1];
		if (Ref.getURINode() != null || Ref.getURIStream() != null)
			result = Ref.calculateDigest(FCryptoProviderManager, null);
		else if (SBXMLUtils.extractIdFromLocalURI(Ref.getURI(), Id) && !Id[0].isEmpty())
		{
			TElXMLDOMElement Target = null;
			for (int i = 0; i < Roots.length && Target == null; i++)
				Target = SBXMLUtils.findElementById(SBXMLSec.wrapElement(Roots[i]), Id[0]);
			if (Target != null)
				result = Ref.calculateDigest(FCryptoProviderManager, Target);
		}
		return result;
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
