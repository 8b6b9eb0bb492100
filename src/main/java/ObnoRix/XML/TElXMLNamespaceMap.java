/*
 * Keeps prefix-to-namespace bindings in a map and gives them to XPath through a NamespaceContext,
 * which TElXMLDOMDocument.selectNodes installs; each lookup reads the map as it is at that moment.
 */
package ObnoRix.XML;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.freepascal.rtl.TObject;

/**
 * Prefix to namespace bindings for XPath expressions.
 */
public class TElXMLNamespaceMap extends TObject
{
	private final HashMap<String, String> FMap = new HashMap<String, String>();

	final NamespaceContext FContext = new NamespaceContext()
	{
		public String getNamespaceURI(String Prefix)
		{
			String result = FMap.get(Prefix);
			// An unbound prefix yields the empty no-namespace URI rather than null, as
			// NamespaceContext expects.
			return (result == null) ? XMLConstants.NULL_NS_URI : result;
		}

		public String getPrefix(String NamespaceURI)
		{
			// When several prefixes share one namespace, HashMap iteration order decides which is
			// returned.
			for (java.util.Map.Entry<String, String> E : FMap.entrySet())
				if (E.getValue().equals(NamespaceURI))
					return E.getKey();
			return null;
		}

		public Iterator<String> getPrefixes(String NamespaceURI)
		{
			String P = getPrefix(NamespaceURI);
			return (P == null) ? java.util.Collections.<String>emptyIterator() : java.util.Collections.singletonList(P).iterator();
		}
	};

	/**
	 * A prefix added again is bound to the new namespace.
	 */
	public void addNamespace(String Prefix, String NamespaceURI)
	{
		FMap.put(Prefix, NamespaceURI);
	}
}
