package ObnoRix.XMLSecurity;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * Key data of a signature: supplies the signing or verification key and writes its content to
 * ds:KeyInfo.
 */
public abstract class TElXMLKeyInfoData extends TObject
{
	/** The key that signs, or null when the data holds none. */
	abstract PrivateKey getPrivateKey();

	/** The key that verifies, or null when the data holds none. */
	abstract PublicKey getPublicKey();

	/** Appends the KeyInfo children describing this key data. */
	abstract void saveToXML(Element KeyInfo, String Prefix);
}
