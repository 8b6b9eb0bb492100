package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.io.ByteArrayOutputStream;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Algorithm tables of XML signatures (digest, signature and canonicalization methods: short codes,
 * URIs, hash algorithms of SBConstants) and the digest and canonicalization helpers.
 * Canonical XML is computed by Apache Santuario.
 */
public class SBXMLSec
{
	public static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	// digest methods
	public static final short xdmMD5 = 0;
	public static final short xdmSHA1 = 1;
	public static final short xdmSHA256 = 2;
	public static final short xdmSHA384 = 3;
	public static final short xdmSHA512 = 4;
	public static final short xdmRIPEMD160 = 5;

	private static final String[] DIGEST_URIS = {
		"http://www.w3.org/2001/04/xmldsig-more#md5",
		"http://www.w3.org/2000/09/xmldsig#sha1",
		"http://www.w3.org/2001/04/xmlenc#sha256",
		"http://www.w3.org/2001/04/xmldsig-more#sha384",
		"http://www.w3.org/2001/04/xmlenc#sha512",
		"http://www.w3.org/2001/04/xmlenc#ripemd160" };
	private static final int[] DIGEST_ALGORITHMS = {
		SBConstants.SB_ALGORITHM_DGST_MD5, SBConstants.SB_ALGORITHM_DGST_SHA1, SBConstants.SB_ALGORITHM_DGST_SHA256,
		SBConstants.SB_ALGORITHM_DGST_SHA384, SBConstants.SB_ALGORITHM_DGST_SHA512, SBConstants.SB_ALGORITHM_DGST_RIPEMD160 };

	// signature methods: the handlers sign DSA certificates with 0 and RSA certificates with 2
	public static final short xsmDSS = 0;
	public static final short xsmRSA_MD5 = 1;
	public static final short xsmRSA_SHA1 = 2;
	public static final short xsmRSA_SHA256 = 3;
	public static final short xsmRSA_SHA384 = 4;
	public static final short xsmRSA_SHA512 = 5;
	public static final short xsmRSA_RIPEMD160 = 6;

	private static final String[] SIGNATURE_URIS = {
		"http://www.w3.org/2000/09/xmldsig#dsa-sha1",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-md5",
		"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
		"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160" };
	/** Digest method of each signature method. */
	private static final short[] SIGNATURE_DIGESTS = { xdmSHA1, xdmMD5, xdmSHA1, xdmSHA256, xdmSHA384, xdmSHA512, xdmRIPEMD160 };
	/** JDK names; DSA in the r||s form that XML signatures use. */
	private static final String[] SIGNATURE_JCA = { "SHA1withDSAinP1363Format", "MD5withRSA", "SHA1withRSA",
		"SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "RIPEMD160withRSA" };

	// canonicalization methods (0 = none)
	public static final short xcmNone = 0;
	public static final short xcmCanon = 1;
	public static final short xcmCanonComment = 2;
	public static final short xcmExclCanon = 3;
	public static final short xcmExclCanonComment = 4;
	public static final short xcmCanon11 = 5;
	public static final short xcmCanon11Comment = 6;

	private static final String[] C14N_URIS = { "",
		Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS,
		Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS,
		Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS };

	static
	{
		org.apache.xml.security.Init.init();
	}

	/** SHA-256 as OpenDocument manifests name it (start key generation, checksum of the first 1K). */
	private static final String[] ODF_SHA256_URIS = {
		"http://www.w3.org/2000/09/xmldsig#sha256",
		"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#sha256-1k" };

	/** The digest method of a digest URI, or -1 when the URI is unknown. */
	public static short uriToDigestMethod(String URI)
	{
		short result = (short)indexOf(DIGEST_URIS, URI);
		if (result < 0 && indexOf(ODF_SHA256_URIS, URI) >= 0)
			result = xdmSHA256;
		return result;
	}

	static String digestMethodToURI(short DigestMethod)
	{
		String result = DIGEST_URIS[checkIndex(DigestMethod, DIGEST_URIS.length, "digest")];
		return result;
	}

	/** The SBConstants.SB_ALGORITHM_DGST_* value of a digest method. */
	public static int digestMethodToHashAlgorithm(short DigestMethod)
	{
		int result = DIGEST_ALGORITHMS[checkIndex(DigestMethod, DIGEST_ALGORITHMS.length, "digest")];
		return result;
	}

	/** The signature method of a signature URI, or -1 when the URI is unknown. */
	static short uriToSignatureMethod(String URI)
	{
		short result = (short)indexOf(SIGNATURE_URIS, URI);
		return result;
	}

	static String signatureMethodToURI(short SignatureMethod)
	{
		String result = SIGNATURE_URIS[checkIndex(SignatureMethod, SIGNATURE_URIS.length, "signature")];
		return result;
	}

	static short signatureMethodToDigestMethod(short SignatureMethod)
	{
		short result = SIGNATURE_DIGESTS[checkIndex(SignatureMethod, SIGNATURE_DIGESTS.length, "signature")];
		return result;
	}

	static String signatureMethodToJCA(short SignatureMethod)
	{
		String result = SIGNATURE_JCA[checkIndex(SignatureMethod, SIGNATURE_JCA.length, "signature")];
		return result;
	}

	/** The canonicalization method of a URI, or -1 when the URI is unknown (an empty URI gives xcmNone). */
	static short uriToC14NMethod(String URI)
	{
		short result = (short)indexOf(C14N_URIS, URI == null ? "" : URI);
		return result;
	}

	static String c14nMethodToURI(short Method)
	{
		String result = C14N_URIS[checkIndex(Method, C14N_URIS.length, "canonicalization")];
		return result;
	}

	private static int indexOf(String[] Table, String Value)
	{
		int result = -1;
		for (int i = 0; i < Table.length; i++)
			if (Table[i].equals(Value))
			{
				result = i;
				break;
			}
		return result;
	}

	private static int checkIndex(short Code, int Count, String Kind)
	{
		if (Code < 0 || Code >= Count)
			throw new EElXMLError("Unsupported " + Kind + " method (" + Code + ")");
		return Code;
	}

	/** Digest of Count bytes of Stream from its position (Count = 0: up to the end). */
	public static byte[] calculateDigestStream(TElStream Stream, long Count, short DigestMethod, TElCustomCryptoProviderManager Manager, Object CryptoProvider)
	{
		byte[] result;
		TElHashFunction HashFunc = new TElHashFunction(digestMethodToHashAlgorithm(DigestMethod), (TElCPParameters)null, Manager, (TElCustomCryptoProvider)CryptoProvider);
		try
		{
			HashFunc.updateStream(Stream, Count);
			result = HashFunc.finish();
		}
		finally
		{
			HashFunc.Free();
		}
		return result;
	}

	static byte[] calculateDigest(byte[] Data, short DigestMethod, TElCustomCryptoProviderManager Manager)
	{
		byte[] result;
		TElHashFunction HashFunc = new TElHashFunction(digestMethodToHashAlgorithm(DigestMethod), (TElCPParameters)null, Manager, (TElCustomCryptoProvider)null);
		try
		{
			HashFunc.update(Data);
			result = HashFunc.finish();
		}
		finally
		{
			HashFunc.Free();
		}
		return result;
	}

	/** Canonical form of the subtree of Root (an element, or a whole document). */
	static byte[] canonicalize(Node Root, short Method)
	{
		byte[] result;
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		Element El = (Root instanceof org.w3c.dom.Document) ? ((org.w3c.dom.Document)Root).getDocumentElement() : (Root instanceof Element) ? (Element)Root : null;
		if (El != null)
			declareNamespaces(El);
		try
		{
			Canonicalizer.getInstance(c14nMethodToURI(Method == xcmNone ? xcmCanon : Method)).canonicalizeSubtree(Root, Out);
		}
		catch (Exception e)
		{
			throw new EElXMLError("Canonicalization failed: " + e.getMessage());
		}
		result = Out.toByteArray();
		return result;
	}

	/** Canonical forms of the nodes of a list (null: none), one after another. */
	static byte[] canonicalize(TElXMLDOMNodeList Nodes, short Method)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		for (int i = 0; Nodes != null && i < Nodes.getLength(); i++)
			Out.writeBytes(canonicalize(toNode(Nodes.getItem(i)), Method));
		byte[] result = Out.toByteArray();
		return result;
	}

	/** Canonical form of an XML document given as bytes. */
	static byte[] canonicalize(byte[] Data, short Method)
	{
		byte[] result;
		TElXMLDOMDocument Doc = SBXMLTransform.loadDocumentFromData(Data);
		try
		{
			result = canonicalize(Doc.getDOMNode(), Method);
		}
		finally
		{
			Doc.Free();
		}
		return result;
	}

	/**
	 * Writes the namespace declarations that the elements and attributes under Root need as
	 * xmlns attributes, so that the canonical form of a tree built in memory equals that of the
	 * same tree parsed back. Level 1 "xmlns" attributes become namespace attributes.
	 */
	static void declareNamespaces(Element Root)
	{
		NamedNodeMap Attrs = Root.getAttributes();
		java.util.ArrayList<Attr> Level1 = new java.util.ArrayList<Attr>();
		java.util.ArrayList<Attr> Prefixed = new java.util.ArrayList<Attr>();
		for (int i = 0; i < Attrs.getLength(); i++)
		{
			Attr A = (Attr)Attrs.item(i);
			if (A.getNamespaceURI() == null && A.getLocalName() == null && (A.getName().equals("xmlns") || A.getName().startsWith("xmlns:")))
				Level1.add(A);
			else if (A.getNamespaceURI() != null && A.getPrefix() != null && !XMLNS_NS.equals(A.getNamespaceURI()) && !"xml".equals(A.getPrefix()))
				Prefixed.add(A);
		}
		for (Attr A : Level1)
		{
			Root.removeAttributeNode(A);
			Root.setAttributeNS(XMLNS_NS, A.getName(), A.getValue());
		}
		if (Root.getLocalName() != null)
			declareNamespace(Root, Root.getPrefix(), Root.getNamespaceURI());
		for (Attr A : Prefixed)
			declareNamespace(Root, A.getPrefix(), A.getNamespaceURI());
		for (Node Child = Root.getFirstChild(); Child != null; Child = Child.getNextSibling())
			if (Child instanceof Element)
				declareNamespaces((Element)Child);
	}

	private static void declareNamespace(Element El, String Prefix, String NamespaceURI)
	{
		String Name = (Prefix == null || Prefix.isEmpty()) ? "xmlns" : "xmlns:" + Prefix;
		String Wanted = NamespaceURI == null ? "" : NamespaceURI;
		String InScope = null;
		for (Node N = El; N instanceof Element && InScope == null; N = N.getParentNode())
		{
			Attr A = ((Element)N).getAttributeNode(Name);
			if (A != null)
				InScope = A.getValue();
		}
		if (InScope == null ? Wanted.isEmpty() : InScope.equals(Wanted))
			return;
		El.setAttributeNS(XMLNS_NS, Name, Wanted);
	}

	static Node toNode(TElXMLDOMNode N)
	{
		Node result = (N == null) ? null : N.getDOMNode();
		return result;
	}

	static TElXMLDOMNode wrapNode(Node N)
	{
		TElXMLDOMNode result = TElXMLDOMNode.fromDOMNode(N);
		return result;
	}

	static TElXMLDOMElement wrapElement(Element El)
	{
		TElXMLDOMElement result = (TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(El);
		return result;
	}

	static TElXMLDOMDocument wrapDocument(org.w3c.dom.Document Doc)
	{
		TElXMLDOMDocument result = (TElXMLDOMDocument)TElXMLDOMNode.fromDOMNode(Doc);
		return result;
	}

	/** The first child element of Parent with the given namespace and local name, or null. */
	static Element findChild(Element Parent, String NamespaceURI, String LocalName)
	{
		Element result = (Element)toNode(SBXMLUtils.findChildElement(wrapElement(Parent), LocalName, NamespaceURI, null));
		return result;
	}

	/** The child elements of Parent with the given namespace and local name, in order. */
	static java.util.List<Element> childElements(Element Parent, String NamespaceURI, String LocalName)
	{
		java.util.List<Element> result = new java.util.ArrayList<Element>();
		for (Node Child = Parent.getFirstChild(); Child != null; Child = Child.getNextSibling())
			if (Child instanceof Element && LocalName.equals(Child.getLocalName()) && NamespaceURI.equals(Child.getNamespaceURI()))
				result.add((Element)Child);
		return result;
	}

	/** A new element of the signature namespace with the given prefix (empty: default namespace). */
	static Element createDSElement(org.w3c.dom.Document Doc, String Prefix, String LocalName)
	{
		Element result = Doc.createElementNS(DSIG_NS, (Prefix == null || Prefix.isEmpty()) ? LocalName : Prefix + ":" + LocalName);
		return result;
	}

	/** Appends a new signature-namespace child holding Text (or nothing when Text is null). */
	static Element appendDSElement(Element Parent, String Prefix, String LocalName, String Text)
	{
		Element result = createDSElement(Parent.getOwnerDocument(), Prefix, LocalName);
		if (Text != null)
			result.setTextContent(Text);
		Parent.appendChild(result);
		return result;
	}
}
