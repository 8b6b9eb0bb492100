package ObnoRix.XML;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers over the DOM classes: child lookup, element text, base64, XML date-times, prefixes.
 */
public class SBXMLUtils
{
	/**
	 * Passed as the time zone of dateTimeToXMLString: the value is written without one.
	 */
	private static final int NoTimeZone = -1000;

	private static final Pattern DateTimePattern = Pattern.compile(
		"(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?)?)?(Z|[+-]\\d{2}:\\d{2})?");

	/**
	 * The first child element of Parent with this local name and namespace ("" = none). A
	 * non-empty Prefix also accepts a child made without a namespace whose name is Prefix:LocalName.
	 * Null when there is none, or when Parent is null.
	 */
	public static TElXMLDOMElement findChildElement(TElXMLDOMElement Parent, String LocalName, String NamespaceURI, String Prefix)
	{
		TElXMLDOMElement result = null;
		if (Parent == null)
			return result;
		for (Node N = Parent.FNode.getFirstChild(); (N != null) && (result == null); N = N.getNextSibling())
		{
			if (N.getNodeType() != Node.ELEMENT_NODE)
				continue;
			TElXMLDOMElement E = (TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(N);
			if (E.getNamespaceURI().equals(NamespaceURI) && E.getLocalName().equals(LocalName))
				result = E;
			else if ((Prefix != null) && (Prefix.length() > 0) && (N.getNamespaceURI() == null) && N.getNodeName().equals(Prefix + ":" + LocalName))
				result = E;
		}
		return result;
	}

	/**
	 * Element itself or its first descendant (document order) whose Id, ID or id attribute equals
	 * Id; null when there is none.
	 */
	public static TElXMLDOMElement findElementById(TElXMLDOMElement Element, String Id)
	{
		TElXMLDOMElement result = null;
		if (Element == null)
			return result;
		Element E = (Element)Element.FNode;
		if (Id.equals(attrOrNull(E, "Id")) || Id.equals(attrOrNull(E, "ID")) || Id.equals(attrOrNull(E, "id")))
			return Element;
		for (Node N = E.getFirstChild(); (N != null) && (result == null); N = N.getNextSibling())
			if (N.getNodeType() == Node.ELEMENT_NODE)
				result = findElementById((TElXMLDOMElement)TElXMLDOMNode.fromDOMNode(N), Id);
		return result;
	}

	private static String attrOrNull(Element E, String Name)
	{
		String result = null;
		if (E.hasAttribute(Name))
			result = E.getAttribute(Name);
		return result;
	}

	/**
	 * For a same-document reference "#Id": true, with Id in Id[0]. False for any other URI.
	 */
	public static boolean extractIdFromLocalURI(String URI, String[] Id)
	{
		boolean result = false;
		if ((URI != null) && URI.startsWith("#"))
		{
			Id[0] = URI.substring(1);
			result = true;
		}
		return result;
	}

	/**
	 * The element's own text: its text and CDATA children joined as they are, child elements and
	 * their text left out.
	 */
	public static String getStrictTextFromXMLElement(TElXMLDOMElement Element)
	{
		String result = "";
		StringBuilder Text = new StringBuilder();
		for (Node N = Element.FNode.getFirstChild(); N != null; N = N.getNextSibling())
			if ((N.getNodeType() == Node.TEXT_NODE) || (N.getNodeType() == Node.CDATA_SECTION_NODE))
				Text.append(N.getNodeValue());
		result = Text.toString();
		return result;
	}

	public static void addTextToXMLElement(String Text, TElXMLDOMElement Element)
	{
		Element.FNode.appendChild(Element.FNode.getOwnerDocument().createTextNode(Text));
	}

	/**
	 * Declares Prefix for NamespaceURI on Element (xmlns:Prefix) and gives the prefix to Element
	 * and to each of its descendants in that namespace that has none.
	 */
	public static void addPrefixes(TElXMLDOMElement Element, String Prefix, String NamespaceURI)
	{
		((Element)Element.FNode).setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + Prefix, NamespaceURI);
		setPrefixes(Element.FNode, Prefix, NamespaceURI);
	}

	private static void setPrefixes(Node N, String Prefix, String NamespaceURI)
	{
		if (NamespaceURI.equals(N.getNamespaceURI()) && ((N.getPrefix() == null) || (N.getPrefix().length() == 0)))
			N.setPrefix(Prefix);
		for (Node C = N.getFirstChild(); C != null; C = C.getNextSibling())
			if (C.getNodeType() == Node.ELEMENT_NODE)
				setPrefixes(C, Prefix, NamespaceURI);
	}

	/**
	 * Null or no bytes give "".
	 */
	public static String convertToBase64String(byte[] Data)
	{
		String result = "";
		if (Data != null)
			result = Base64.getEncoder().encodeToString(Data);
		return result;
	}

	/**
	 * Line breaks and other characters outside the base64 alphabet are skipped; null or "" give no
	 * bytes.
	 */
	public static byte[] convertFromBase64String(String Text)
	{
		byte[] result = new byte[0];
		if (Text != null)
			result = Base64.getMimeDecoder().decode(Text);
		return result;
	}

	/**
	 * The layout as named in the W3C date-time profile, e.g. "YYYY-MM-DDThh:mm:ssTZD".
	 */
	public static String dateTimeFormatToString(TSBXMLDateTimeFormat Format)
	{
		String result = "";
		switch (Format)
		{
			case xdfYear: result = "YYYY"; break;
			case xdfDateTimeWithSeconds: result = "YYYY-MM-DDThh:mm:ssTZD"; break;
			default: result = "YYYY-MM-DDThh:mm:ss.sTZD"; break;
		}
		return result;
	}

	/**
	 * Writes a UTC date-time in Format, with the time zone "Z".
	 */
	public static String dateTimeToXMLString(Date Value, TSBXMLDateTimeFormat Format)
	{
		String result = "";
		result = dateTimeToXMLString(Value, Format, 0);
		return result;
	}

	/**
	 * Writes a UTC date-time in Format as the local time of the time zone TimeZone (minutes east of
	 * UTC: 0 is written "Z", 60 "+01:00"), or with no time zone at all for NoTimeZone (-1000). The
	 * fraction of a second is written in milliseconds; a year alone carries no time zone.
	 */
	public static String dateTimeToXMLString(Date Value, TSBXMLDateTimeFormat Format, int TimeZone)
	{
		String result = "";
		int Offset = (TimeZone == NoTimeZone) ? 0 : TimeZone;
		LocalDateTime Local = LocalDateTime.ofInstant(Value.toInstant(), ZoneOffset.ofTotalSeconds(Offset * 60));
		switch (Format)
		{
			case xdfYear: return String.format("%04d", Local.getYear());
			case xdfDateTimeWithSeconds: result = Local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")); break;
			default: result = Local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")); break;
		}
		if (TimeZone == 0)
			result = result + "Z";
		else if (TimeZone != NoTimeZone)
			result = result + String.format("%s%02d:%02d", (TimeZone < 0) ? "-" : "+", Math.abs(TimeZone) / 60, Math.abs(TimeZone) % 60);
		return result;
	}

	/**
	 * Reads any layout of the W3C date-time profile (YYYY up to YYYY-MM-DDThh:mm:ss.sTZD) as a
	 * UTC date-time; a value without a time zone is taken as UTC. Null for "" or a malformed value.
	 */
	public static Date xmlStringToDateTime(String Text)
	{
		Date result = null;
		Matcher M = (Text == null) ? null : DateTimePattern.matcher(Text.trim());
		if ((M == null) || !M.matches())
			return result;
		try
		{
			String Fraction = (M.group(7) == null) ? "0" : (M.group(7) + "00").substring(0, 3);
			LocalDateTime Local = LocalDateTime.of(Integer.parseInt(M.group(1)), intOr(M.group(2), 1), intOr(M.group(3), 1),
				intOr(M.group(4), 0), intOr(M.group(5), 0), intOr(M.group(6), 0), Integer.parseInt(Fraction) * 1000000);
			ZoneOffset Zone = ((M.group(8) == null) || M.group(8).equals("Z")) ? ZoneOffset.UTC : ZoneOffset.of(M.group(8));
			Instant At = Local.toInstant(Zone);
			result = Date.from(At);
		}
		catch (java.time.DateTimeException e)
		{
			result = null;
		}
		return result;
	}

	private static int intOr(String Digits, int Default)
	{
		int result = Default;
		if (Digits != null)
			result = Integer.parseInt(Digits);
		return result;
	}
}
