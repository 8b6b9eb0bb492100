/*
 * Stores two byte arrays, an encrypted HMAC key and an encrypted HMAC value, carried as Base64
 * attributes of a dataIntegrity element in the Office 2006 encryption namespace. loadFromXML
 * validates the element and decodes both attributes, and saveToXML creates the element and encodes
 * both arrays. The setters store copies of their arguments, while the getters hand out the stored
 * arrays themselves. TElOfficeXMLEncryption reads the two lengths to decide whether this element
 * is written at all.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElOfficeXMLDataIntegrity extends TElXMLCustomElement {
	byte FEncryptedHmacKey[] = new byte[0];

	byte FEncryptedHmacValue[] = new byte[0];

	static {
		fpc_init_typed_consts_helper();
	}

	public final void setEncryptedHmacKey(byte Value[]) {
		// Stores a copy, so later changes to the caller's array do not reach this element.
		FEncryptedHmacKey = SBUtils.cloneArray(Value);
	}

	public final void setEncryptedHmacValue(byte Value[]) {
		FEncryptedHmacValue = SBUtils.cloneArray(Value);
	}

	@Override
	public void Destroy() {
		byte[][] keyRef = new byte[][] { FEncryptedHmacKey };
		SBUtils.releaseArray(keyRef);
		FEncryptedHmacKey = keyRef[0];
		byte[][] valueRef = new byte[][] { FEncryptedHmacValue };
		SBUtils.releaseArray(valueRef);
		FEncryptedHmacValue = valueRef[0];
		super.Destroy();
	}

	@Override
	public void clear() {
		super.clear();
		// Fresh zero-length arrays are used, which TElOfficeXMLEncryption treats as having no
		// integrity data.
		FEncryptedHmacKey = new byte[0];
		FEncryptedHmacValue = new byte[0];
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		// Clearing first means a rejected element leaves both arrays empty.
		clear();
		if(Element == null) {
			throw new EElOfficeXMLParseError("No XML element available");
		}
		if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "dataIntegrity") != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://schemas.microsoft.com/office/2006/encryption") != 0)) {
			throw new EElOfficeXMLParseError("Invalid XML element");
		}
		FXMLElement = Element;
		FEncryptedHmacKey = SBXMLUtils.convertFromBase64String(Element.getAttribStrings("encryptedHmacKey"));
		FEncryptedHmacValue = SBXMLUtils.convertFromBase64String(Element.getAttribStrings("encryptedHmacValue"));
	}


	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		if(Document == null) {
			throw new EElOfficeXMLError("No XML document available");
		}
		result = Document.createElementNS("http://schemas.microsoft.com/office/2006/encryption","dataIntegrity");
		FXMLElement = result;
		// Both attributes are always written, even for zero-length arrays.
		result.setAttribStrings("encryptedHmacKey",SBXMLUtils.convertToBase64String(FEncryptedHmacKey));
		result.setAttribStrings("encryptedHmacValue",SBXMLUtils.convertToBase64String(FEncryptedHmacValue));
		return result;
	}

	public byte[] getEncryptedHmacKey() {
		byte[] result = new byte[0];
		// Returns the stored array, not a copy, so changes the caller makes to it alter this
		// element's data.
		result = FEncryptedHmacKey;
		return result;
	}

	public byte[] getEncryptedHmacValue() {
		byte[] result = new byte[0];
		result = FEncryptedHmacValue;
		return result;
	}

	public static void fpc_init_typed_consts_helper() {}
}
