package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * XAdES qualifying properties of a signature (xades:QualifyingProperties in a ds:Object):
 * made by TElXAdESSigner, read and checked by TElXAdESVerifier.
 */
public class TElXAdESProcessor extends TObject
{
	// XAdES versions (namespaces)
	public static final short XAdES_v1_1_1 = 1;
	public static final short XAdES_v1_2_2 = 2;
	public static final short XAdES_v1_3_2 = 3;

	// XAdES forms; the signer makes BES and T
	public static final short XAdES_None = 0;
	public static final short XAdES_BES = 1;
	public static final short XAdES_EPES = 2;
	public static final short XAdES_T = 3;

	/** Type of the SignedInfo reference to the SignedProperties element. */
	public static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

	private static final String[] NAMESPACES = { "http://uri.etsi.org/01903/v1.1.1#", "http://uri.etsi.org/01903/v1.2.2#", "http://uri.etsi.org/01903/v1.3.2#" };

	protected short FXAdESVersion = XAdES_v1_3_2;
	protected short FXAdESForm = XAdES_None;
	protected Date FSigningTime;
	protected Element FQualifyingProperties;

	/** Makes the qualifying properties with the current settings (signers only). */
	public void generate()
	{
		throw new EElXMLError("Only a XAdES signer generates qualifying properties");
	}

	/** The xades:QualifyingProperties element, or null when none was generated or loaded. */
	public Object getQualifyingProperties()
	{
		Object result = (FQualifyingProperties == null) ? null : SBXMLSec.wrapElement(FQualifyingProperties);
		return result;
	}

	public short getXAdESForm()
	{
		short result = FXAdESForm;
		return result;
	}

	public Date getSigningTime()
	{
		Date result = FSigningTime;
		return result;
	}

	static String namespaceOf(short Version)
	{
		String result = NAMESPACES[(Version >= XAdES_v1_1_1 && Version <= XAdES_v1_3_2) ? Version - 1 : XAdES_v1_3_2 - 1];
		return result;
	}

	static boolean isXAdESNamespace(String NamespaceURI)
	{
		boolean result = java.util.Arrays.asList(NAMESPACES).contains(NamespaceURI);
		return result;
	}

	/** The child of Parent with this local name in the namespace of the properties. */
	Element child(Element Parent, String LocalName)
	{
		Element result = (Parent == null) ? null : SBXMLSec.findChild(Parent, FQualifyingProperties.getNamespaceURI(), LocalName);
		return result;
	}
}
