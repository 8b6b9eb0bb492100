package ObnoRix.XML;

import ObnoRix.Base.TElStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * A namespace-aware XML document over the JDK's DOM: parsed from and written to a TElStream.
 */
public class TElXMLDOMDocument extends TElXMLDOMNode
{
	public TElXMLDOMDocument()
	{
		super(newBuilder().newDocument());
	}

	TElXMLDOMDocument(Document ADocument)
	{
		super(ADocument);
	}

	private static DocumentBuilder newBuilder()
	{
		DocumentBuilder result = null;
		try
		{
			DocumentBuilderFactory Factory = DocumentBuilderFactory.newInstance();
			Factory.setNamespaceAware(true);
			// A DOCTYPE (old ODF manifests have one) is kept but its DTD is never fetched, and no
			// external entity is read.
			Factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			Factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			result = Factory.newDocumentBuilder();
		}
		catch (javax.xml.parsers.ParserConfigurationException e)
		{
			throw new EElXMLError(e.getMessage());
		}
		return result;
	}

	private Document getDocument()
	{
		Document result = null;
		result = (Document)FNode;
		return result;
	}

	public TElXMLDOMElement getDocumentElement()
	{
		TElXMLDOMElement result = null;
		result = (TElXMLDOMElement)fromDOMNode(getDocument().getDocumentElement());
		return result;
	}

	/**
	 * Makes an element without a namespace. Any name is taken, as transforms use such elements
	 * only as containers (for example named " "); a name that is not an XML name cannot be saved.
	 */
	public TElXMLDOMNode createElement(String Name)
	{
		TElXMLDOMNode result = null;
		boolean Strict = getDocument().getStrictErrorChecking();
		getDocument().setStrictErrorChecking(false);
		try
		{
			result = fromDOMNode(getDocument().createElementNS(null, Name));
		}
		finally
		{
			getDocument().setStrictErrorChecking(Strict);
		}
		return result;
	}

	/**
	 * QualifiedName may carry a prefix. An element made without one is written with a default
	 * namespace declaration where its parent's namespace differs (see SBXMLUtils.addPrefixes).
	 */
	public TElXMLDOMElement createElementNS(String NamespaceURI, String QualifiedName)
	{
		TElXMLDOMElement result = null;
		result = (TElXMLDOMElement)fromDOMNode(getDocument().createElementNS(nsOrNull(NamespaceURI), QualifiedName));
		return result;
	}

	public TElXMLDOMNode createTextNode(String Data)
	{
		TElXMLDOMNode result = null;
		result = fromDOMNode(getDocument().createTextNode(Data));
		return result;
	}

	/**
	 * Parses the stream from its current position to its end; the parsed document replaces the
	 * current one. Malformed XML raises EElXMLError.
	 */
	public void loadFromStream(TElStream Stream)
	{
		ByteArrayOutputStream Data = new ByteArrayOutputStream();
		byte[] Buf = new byte[65536];
		int Read = Stream.read(Buf, 0, Buf.length);
		while (Read > 0)
		{
			Data.write(Buf, 0, Read);
			Read = Stream.read(Buf, 0, Buf.length);
		}
		try
		{
			setDOMNode(newBuilder().parse(new ByteArrayInputStream(Data.toByteArray())));
		}
		catch (org.xml.sax.SAXException | java.io.IOException e)
		{
			throw new EElXMLError("XML parse error: " + e.getMessage());
		}
	}

	/**
	 * Writes the document as UTF-8 without a byte order mark, at the stream's position.
	 */
	public void saveToStream(TElStream Stream)
	{
		saveToStream(Stream, (short)0, null);
	}

	/**
	 * Writes the document in the codec's encoding, preceded by a byte order mark when the codec
	 * asks for one; a null codec writes UTF-8 without one. Options: no option is defined, callers
	 * pass 0. Namespace declarations missing from the tree are added to the output only.
	 */
	public void saveToStream(TElStream Stream, short Options, TElXMLCodec Codec)
	{
		Charset Encoding = (Codec == null) ? StandardCharsets.UTF_8 : Codec.getCharset();
		ByteArrayOutputStream Data = new ByteArrayOutputStream();
		if ((Codec != null) && Codec.FWriteBOM)
			Data.writeBytes("\uFEFF".getBytes(Encoding));
		DOMImplementationLS Impl = (DOMImplementationLS)getDocument().getImplementation();
		LSSerializer Serializer = Impl.createLSSerializer();
		LSOutput Output = Impl.createLSOutput();
		Output.setEncoding(Encoding.name());
		Output.setByteStream(Data);
		Serializer.write(getDocument(), Output);
		byte[] Bytes = Data.toByteArray();
		Stream.write(Bytes, 0, Bytes.length);
	}

	/**
	 * Evaluates an XPath 1.0 expression on the document; Namespaces binds its prefixes.
	 */
	public TElXMLNodeSet selectNodes(String Expression, TElXMLNamespaceMap Namespaces)
	{
		TElXMLNodeSet result = null;
		XPath Path = XPathFactory.newInstance().newXPath();
		if (Namespaces != null)
			Path.setNamespaceContext(Namespaces.FContext);
		NodeList Nodes;
		try
		{
			Nodes = (NodeList)Path.evaluate(Expression, getDocument(), XPathConstants.NODESET);
		}
		catch (javax.xml.xpath.XPathExpressionException e)
		{
			throw new EElXMLError("Invalid XPath expression: " + Expression);
		}
		result = new TElXMLNodeSet();
		for (int i = 0; i < Nodes.getLength(); i++)
			result.FNodes.add(fromDOMNode(Nodes.item(i)));
		return result;
	}
}
