package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * A ds:Reference: URI, type, transforms, digest method and digest value. The data it digests
 * is given by the caller as a node (setURINode) or a stream (setURIStream); references to
 * "#id" inside the signature are resolved by the signer and the verifier.
 */
public class TElXMLReference extends TObject
{
	private String FID = "";
	private String FURI = "";
	private String FRefType = "";
	private short FDigestMethod = SBXMLSec.xdmSHA1;
	private byte[] FDigestValue = new byte[0];
	private final TElXMLTransformChain FTransformChain = new TElXMLTransformChain();
	private TElXMLDOMElement FURINode;
	private TElStream FURIStream;

	public String getURI()
	{
		String result = FURI;
		return result;
	}

	public void setURI(String Value)
	{
		FURI = Value == null ? "" : Value;
	}

	String getRefType()
	{
		String result = FRefType;
		return result;
	}

	public void setRefType(String Value)
	{
		FRefType = Value == null ? "" : Value;
	}

	public short getDigestMethod()
	{
		short result = FDigestMethod;
		return result;
	}

	public void setDigestMethod(short Value)
	{
		SBXMLSec.digestMethodToURI(Value);
		FDigestMethod = Value;
	}

	public byte[] getDigestValue()
	{
		byte[] result = FDigestValue;
		return result;
	}

	public void setDigestValue(byte[] Value)
	{
		FDigestValue = Value == null ? new byte[0] : Value.clone();
	}

	public TElXMLTransformChain getTransformChain()
	{
		TElXMLTransformChain result = FTransformChain;
		return result;
	}

	TElXMLDOMElement getURINode()
	{
		TElXMLDOMElement result = FURINode;
		return result;
	}

	/** The node whose subtree this reference digests (null: none). */
	public void setURINode(TElXMLDOMElement Value)
	{
		FURINode = Value;
	}

	TElStream getURIStream()
	{
		TElStream result = FURIStream;
		return result;
	}

	/** The stream whose whole content this reference digests (null: none). */
	public void setURIStream(TElStream Value)
	{
		FURIStream = Value;
	}

	/** Computes the digest of the URI node or stream through the transform chain into DigestValue. */
	public void updateDigestValue(TElCustomCryptoProviderManager Manager, Object CryptoProvider)
	{
		FDigestValue = calculateDigest(Manager, null);
	}

	@Override
	public void Destroy()
	{
		FTransformChain.Free();
		super.Destroy();
	}

	/** The digest of the URI node, else the URI stream, else Target, through the transforms. */
	byte[] calculateDigest(TElCustomCryptoProviderManager Manager, TElXMLDOMNode Target)
	{
		byte[] result;
		byte[] Data = null;
		TElXMLDOMNode Node = (FURINode != null) ? FURINode : (FURIStream == null) ? Target : null;
		if (Node == null)
		{
			if (FURIStream == null)
				throw new EElXMLError("No data to digest for reference \"" + FURI + "\"");
			ByteArrayOutputStream Out = new ByteArrayOutputStream();
			byte[] Buf = new byte[65536];
			FURIStream.setPosition(0);
			int Read;
			while ((Read = FURIStream.read(Buf, 0, Buf.length)) > 0)
				Out.write(Buf, 0, Read);
			Data = Out.toByteArray();
		}
		result = SBXMLSec.calculateDigest(FTransformChain.transform(Data, Node), FDigestMethod, Manager);
		return result;
	}

	/** Reads a ds:Reference element. */
	void loadFromXML(Element El)
	{
		FID = El.getAttribute("Id");
		FURI = El.getAttribute("URI");
		FRefType = El.getAttribute("Type");
		Element Transforms = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "Transforms");
		if (Transforms != null)
			FTransformChain.loadFromXML(Transforms);
		Element Method = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "DigestMethod");
		Element Value = SBXMLSec.findChild(El, SBXMLSec.DSIG_NS, "DigestValue");
		if (Method == null || Value == null)
			throw new EElXMLError("Invalid Reference element");
		FDigestMethod = SBXMLSec.uriToDigestMethod(Method.getAttribute("Algorithm"));
		if (FDigestMethod < 0)
			throw new EElXMLError("Unsupported digest method (" + Method.getAttribute("Algorithm") + ")");
		FDigestValue = SBXMLUtils.convertFromBase64String(Value.getTextContent());
	}

	/** Appends a ds:Reference element to Parent and returns its DigestValue element. */
	Element saveToXML(Element Parent, String Prefix)
	{
		Element El = SBXMLSec.appendDSElement(Parent, Prefix, "Reference", null);
		if (!FID.isEmpty())
			El.setAttributeNS(null, "Id", FID);
		El.setAttributeNS(null, "URI", FURI);
		if (!FRefType.isEmpty())
			El.setAttributeNS(null, "Type", FRefType);
		FTransformChain.saveToXML(El, Prefix);
		SBXMLSec.appendDSElement(El, Prefix, "DigestMethod", null).setAttributeNS(null, "Algorithm", SBXMLSec.digestMethodToURI(FDigestMethod));
		Element result = SBXMLSec.appendDSElement(El, Prefix, "DigestValue", SBXMLUtils.convertToBase64String(FDigestValue));
		return result;
	}
}
