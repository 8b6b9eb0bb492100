/*
 * Loads XML parts of the sample .docx into the Office XML classes and checks that saving them and
 * loading the result gives the same values. entry pulls one part out of the ZIP resource, load
 * parses bytes into a DOM and returns the root element, and save writes an element into a fresh
 * DOM document. Each round trip therefore runs load, loadFromXML, save, load and loadFromXML
 * again. The last two tests cover namespace prefixes on saving and the conversion between XML
 * date-time strings and Date instants.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.bytes;
import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * The XML parts of a .docx written by LibreOffice (sample.docx) load into the Office XML classes,
 * and what those save loads back to the same values.
 */
class OpenXMLPartsXmlTest
{
	static byte[] entry(String Name) throws Exception
	{
		// The resource is read from the classpath root and scanned entry by entry; readAllBytes
		// returns only the current entry's data, because ZipInputStream ends each read at the
		// entry boundary.
		try (InputStream In = OpenXMLPartsXmlTest.class.getResourceAsStream("/sample.docx"); ZipInputStream Zip = new ZipInputStream(In))
		{
			for (ZipEntry E = Zip.getNextEntry(); E != null; E = Zip.getNextEntry())
				if (E.getName().equals(Name))
					return Zip.readAllBytes();
		}
		// Reached when no entry has exactly this name, so the calling test fails instead of
		// parsing empty data.
		throw new AssertionError("no entry " + Name);
	}

	static TElXMLDOMElement load(byte[] Data)
	{
		TElMemoryStream Stream = new TElMemoryStream();
		Stream.write(Data, 0, Data.length);
		// After write the position is at the end, so it is reset before the DOM document loads
		// from the stream.
		Stream.setPosition(0);
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.loadFromStream(Stream);
		return Doc.getDocumentElement();
	}

	static byte[] save(TElXMLCustomElement Element)
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		// saveToXML builds the element in Doc, so it can become that document's root.
		Doc.appendChild(Element.saveToXML(Doc));
		TElMemoryStream Stream = new TElMemoryStream();
		Doc.saveToStream(Stream);
		return bytes(Stream);
	}

	static String rels(TElOfficeOpenXMLRelationships R)
	{
		StringBuilder S = new StringBuilder();
		// Writes one line per relationship with ID, type, target and target mode; comparing these
		// strings checks order and all four fields at once.
		for (int i = 0; i < R.getCount(); i++)
			S.append(R.getRelationship(i).getID()).append(' ').append(R.getRelationship(i).getRelationshipType()).append(' ')
				.append(R.getRelationship(i).getTarget()).append(' ').append(R.getRelationship(i).getTargetMode()).append('\n');
		return S.toString();
	}

	@Test
	void relationshipsRoundTrip() throws Exception
	{
		for (String Name : new String[] { "_rels/.rels", "word/_rels/document.xml.rels" })
		{
			TElOfficeOpenXMLRelationships R = new TElOfficeOpenXMLRelationships();
			R.loadFromXML(load(entry(Name)));
			// Both relationship parts of the sample hold three relationships.
			assertEquals(3, R.getCount(), Name);
			TElOfficeOpenXMLRelationships Back = new TElOfficeOpenXMLRelationships();
			Back.loadFromXML(load(save(R)));
			assertEquals(rels(R), rels(Back), Name);
		}
		TElOfficeOpenXMLRelationships R = new TElOfficeOpenXMLRelationships();
		R.loadFromXML(load(entry("_rels/.rels")));
		// getRelationshipByType looks up the package relationship whose type is the main document
		// type and returns its target.
		assertEquals("word/document.xml", R.getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").getTarget());
	}

	@Test
	void contentTypesRoundTrip() throws Exception
	{
		TElOfficeOpenXMLContentTypes T = new TElOfficeOpenXMLContentTypes();
		T.loadFromXML(load(entry("[Content_Types].xml")));
		TElOfficeOpenXMLContentTypes Back = new TElOfficeOpenXMLContentTypes();
		Back.loadFromXML(load(save(T)));
		assertEquals(4, T.getDefaults().getCount());
		assertEquals(8, T.getOverrides().getCount());
		// Defaults and overrides are compared position by position, so save must keep their order.
		assertEquals(T.getDefaults().getCount(), Back.getDefaults().getCount());
		for (int i = 0; i < T.getDefaults().getCount(); i++)
		{
			assertEquals(T.getDefaults().getDefault(i).getExtension(), Back.getDefaults().getDefault(i).getExtension());
			assertEquals(T.getDefaults().getDefault(i).getContentType(), Back.getDefaults().getDefault(i).getContentType());
		}
		assertEquals(T.getOverrides().getCount(), Back.getOverrides().getCount());
		for (int i = 0; i < T.getOverrides().getCount(); i++)
		{
			assertEquals(T.getOverrides().getOverride(i).getPartName(), Back.getOverrides().getOverride(i).getPartName());
			assertEquals(T.getOverrides().getOverride(i).getContentType(), Back.getOverrides().getOverride(i).getContentType());
		}
		// Index 4 is the fifth override, expected to carry the main document part's content type.
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
			Back.getOverrides().getOverride(4).getContentType());
	}

	@Test
	void corePropertiesRoundTrip() throws Exception
	{
		TElOfficeOpenXMLCoreProperties P = new TElOfficeOpenXMLCoreProperties();
		// An xml:lang attribute is added to the title before loading, so the round trip also
		// covers the title's language.
		P.loadFromXML(load(new String(entry("docProps/core.xml"), StandardCharsets.UTF_8).replace("<dc:title>", "<dc:title xml:lang=\"en-US\">").getBytes(StandardCharsets.UTF_8)));
		TElOfficeOpenXMLCoreProperties Back = new TElOfficeOpenXMLCoreProperties();
		Back.loadFromXML(load(save(P)));
		// The same checks run on the loaded and on the reloaded object, so a value lost by save
		// fails on the second pass.
		for (TElOfficeOpenXMLCoreProperties C : new TElOfficeOpenXMLCoreProperties[] { P, Back })
		{
			assertEquals("Ada Lovelace", C.getCreator().getValue());
			assertEquals("Sample title", C.getTitle().getValue());
			assertEquals("en-US", C.getTitle().getLanguage());
			assertEquals("Sample subject", C.getSubject().getValue());
			assertEquals("A tiny sample document.", C.getDescription().getValue());
			assertEquals("en-GB", C.getLanguage().getValue());
			assertEquals("Ada Lovelace", C.getLastModifiedBy());
			assertEquals("0", C.getRevision());
		}
	}

	/** An element in another namespace than its parent, with and without a prefix, survives save and load. */
	@Test
	void namespacesAndPrefixesSurviveSaving()
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		TElXMLDOMElement Root = Doc.createElementNS("urn:a", "Root");
		Doc.appendChild(Root);
		TElOfficeXMLDCDate Date = new TElOfficeXMLDCDate();
		Date.setValue("2024");
		TElXMLDOMElement El = Date.saveToXML(Doc);
		Root.appendChild(El);
		// Confirms that appendChild attached El to Root before the prefix is applied.
		assertSame(Root, El.getParentNode());
		Root.appendChild(Doc.createElementNS("urn:a", "Other"));
		// The prefix is applied after El is in the tree; the saved text must show the dc namespace
		// declared on the date element itself.
		SBXMLUtils.addPrefixes(El, "dc", "http://purl.org/dc/elements/1.1/");
		TElMemoryStream Stream = new TElMemoryStream();
		Doc.saveToStream(Stream);
		byte[] Data = bytes(Stream);
		assertTrue(new String(Data, StandardCharsets.UTF_8).contains("<dc:date xmlns:dc=\"http://purl.org/dc/elements/1.1/\">2024</dc:date>"));
		TElXMLDOMElement Loaded = load(Data);
		assertEquals("urn:a", Loaded.getNamespaceURI());
		TElOfficeXMLDCDate Back = new TElOfficeXMLDCDate();
		Back.loadFromXML(SBXMLUtils.findChildElement(Loaded, "date", "http://purl.org/dc/elements/1.1/", "dc"));
		assertEquals("2024", Back.getValue());
		// The sibling is still in urn:a, so the dc declaration did not spread beyond El; reaching
		// it as the first child's next sibling expects no text node between the two.
		assertEquals("urn:a", Loaded.getFirstChild().getNextSibling().getNamespaceURI());
	}

	/** XML date-times as the signature and Dublin Core dates write and read them. */
	@Test
	void dateTimesKeepTheirInstant()
	{
		// 1700000000123 ms is a whole-second instant plus 123 ms.
		Date T = new Date(1700000000123L);
		TElOfficeXMLDCDate D = new TElOfficeXMLDCDate();
		D.setValueUTC(T);
		assertEquals("2023-11-14T22:13:20.123Z", D.getValue());
		assertEquals(T, D.getValueUTC());
		// With the seconds-only format and no time zone, the fraction and the Z are dropped when
		// writing.
		D.setDateTimeFormat(TSBXMLDateTimeFormat.xdfDateTimeWithSeconds);
		D.setIncludeTimeZone(false);
		D.setValueUTC(T);
		assertEquals("2023-11-14T22:13:20", D.getValue());
		// Reading back gives the instant without its 123 ms, 1700000000000.
		assertEquals(new Date(1700000000000L), D.getValueUTC());
		// 00:43:20 at +02:30 is 22:13:20 UTC on the previous day, so subtracting the offset yields
		// the same instant as the seconds-only value.
		assertEquals(new Date(1700000000000L), SBXMLUtils.xmlStringToDateTime("2023-11-15T00:43:20+02:30"));
	}
}
