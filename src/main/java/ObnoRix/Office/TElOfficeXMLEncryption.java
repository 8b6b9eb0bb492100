/*
 * Models the encryption element as three child parts: key data, data integrity and key encryptors.
 * All three are created in the constructor and owned until Destroy frees them. loadFromXML
 * validates the root, then finds each child by name and namespace and loads it when present; a
 * missing child keeps its cleared state. saveToXML writes key data, then data integrity only when
 * either HMAC array holds bytes, then key encryptors. These are built either directly or through a
 * formatter.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElOfficeXMLEncryption extends TElXMLCustomElement {
	/**
	 * Never replaced after construction. Getters return these same instances, so callers fill them
	 * in place.
	 */
	TElOfficeXMLDataIntegrity FDataIntegrity;

	TElOfficeXMLKeyData FKeyData;

	TElOfficeXMLKeyEncryptors FKeyEncryptors;

	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * Creating the children here lets clear, load and save call them without null checks.
	 */
	public TElOfficeXMLEncryption() {
		FKeyData = new TElOfficeXMLKeyData();
		FKeyEncryptors = new TElOfficeXMLKeyEncryptors();
		FDataIntegrity = new TElOfficeXMLDataIntegrity();
	}

	@Override
	public void Destroy() {
		// Each child is freed through a one-element array, and the returned reference is stored
		// back.
		Object[] dataIntegrityRef = new Object[] { FDataIntegrity };
		SBUtils.freeAndNil(dataIntegrityRef);
		FDataIntegrity = (TElOfficeXMLDataIntegrity) dataIntegrityRef[0];
		Object[] keyDataRef = new Object[] { FKeyData };
		SBUtils.freeAndNil(keyDataRef);
		FKeyData = (TElOfficeXMLKeyData) keyDataRef[0];
		Object[] keyEncryptorsRef = new Object[] { FKeyEncryptors };
		SBUtils.freeAndNil(keyEncryptorsRef);
		FKeyEncryptors = (TElOfficeXMLKeyEncryptors) keyEncryptorsRef[0];
		super.Destroy();
	}

	@Override
	public void clear() {
		super.clear();
		// The children are reset in place rather than recreated.
		FDataIntegrity.clear();
		FKeyData.clear();
		FKeyEncryptors.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMElement TempElement = null;
		// Clearing first means a child element absent from the input leaves that part empty
		// instead of holding earlier data.
		clear();
		if(Element == null) {
			throw new EElOfficeXMLParseError("No XML element available");
		}
		if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "encryption") != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://schemas.microsoft.com/office/2006/encryption") != 0)) {
			throw new EElOfficeXMLParseError("Invalid XML element");
		}
		FXMLElement = Element;
		// Each child is looked up by local name and namespace. An absent child is skipped without
		// error.
		TempElement = SBXMLUtils.findChildElement(Element,"keyData","http://schemas.microsoft.com/office/2006/encryption","");
		if(TempElement != null) {
			FKeyData.loadFromXML(TempElement);
		}
		TempElement = SBXMLUtils.findChildElement(Element,"dataIntegrity","http://schemas.microsoft.com/office/2006/encryption","");
		if(TempElement != null) {
			FDataIntegrity.loadFromXML(TempElement);
		}
		TempElement = SBXMLUtils.findChildElement(Element,"keyEncryptors","http://schemas.microsoft.com/office/2006/encryption","");
		if(TempElement != null) {
			FKeyEncryptors.loadFromXML(TempElement);
		}
	}


	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		TElXMLDOMElement TempElement = null;
		if(Document == null) {
			throw new EElOfficeXMLError("No XML document available");
		}
		result = Document.createElementNS("http://schemas.microsoft.com/office/2006/encryption","encryption");
		FXMLElement = result;
		// Binds the prefix p to the password key-encryptor namespace on the encryption element.
		SBXMLUtils.addPrefixes(result,"p","http://schemas.microsoft.com/office/2006/keyEncryptor/password");
		if (Formatter == null) {
			// Without a formatter, each child builds its own element and is appended in the fixed
			// order key data, data integrity, key encryptors.
			TempElement = FKeyData.saveToXML(Document);
			result.appendChild(TempElement);
			// Data integrity is written only if the key or the value array has at least one byte.
			// Null arrays count as length 0, so after clear both lengths are 0 and the element is
			// omitted.
			if ((FDataIntegrity.getEncryptedHmacKey() != null ? FDataIntegrity.getEncryptedHmacKey().length : 0) > 0 || (FDataIntegrity.getEncryptedHmacValue() != null ? FDataIntegrity.getEncryptedHmacValue().length : 0) > 0) {
				TempElement = FDataIntegrity.saveToXML(Document);
				result.appendChild(TempElement);
			}
			TempElement = FKeyEncryptors.saveToXML(Document);
			result.appendChild(TempElement);
		}
		else {
			// The formatter path appends the same children in the same order and under the same
			// condition, passing the child objects themselves.
			Formatter.appendElement(result, FKeyData, Document);
			if ((FDataIntegrity.getEncryptedHmacKey() != null ? FDataIntegrity.getEncryptedHmacKey().length : 0) > 0 || (FDataIntegrity.getEncryptedHmacValue() != null ? FDataIntegrity.getEncryptedHmacValue().length : 0) > 0) {
				Formatter.appendElement(result, FDataIntegrity, Document);
			}
			Formatter.appendElement(result, FKeyEncryptors, Document);
		}
		return result;
	}

	public TElOfficeXMLDataIntegrity getDataIntegrity() {
		TElOfficeXMLDataIntegrity result = null;
		result = FDataIntegrity;
		return result;
	}

	public TElOfficeXMLKeyData getKeyData() {
		TElOfficeXMLKeyData result = null;
		result = FKeyData;
		return result;
	}

	public TElOfficeXMLKeyEncryptors getKeyEncryptors() {
		TElOfficeXMLKeyEncryptors result = null;
		result = FKeyEncryptors;
		return result;
	}

	public static void fpc_init_typed_consts_helper() {}
    
}
