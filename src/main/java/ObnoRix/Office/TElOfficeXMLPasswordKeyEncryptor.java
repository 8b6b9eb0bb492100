/*
 * Holds the settings of a password-based key encryptor and converts them to and from a two-level
 * XML structure: an outer keyEncryptor element with a uri attribute, and an encryptedKey child
 * whose attributes carry every value. loadFromXML first resets all fields through clear(). It then
 * checks the outer element's name, namespace and uri, and reads the child's attributes. Numbers
 * are parsed with defaults, strings are kept as they are, and the four byte fields are
 * base64-decoded. saveToXML builds the same structure from the current fields. Both methods record
 * the outer element in FXMLElement, and Destroy releases every field before handing off to the
 * base class.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeXMLPasswordKeyEncryptor extends TElOfficeXMLKeyEncryptor
{
	/**
	 * The four byte fields hold the decoded contents of the base64 attributes of encryptedKey. The
	 * constructor and clear() start them as empty arrays, not null.
	 */
	byte[] FEncryptedVerifierHashInput;
	byte[] FEncryptedKeyValue;
	byte[] FSaltValue;
	byte[] FEncryptedVerifierHashValue;
	/**
	 * Integer settings parsed from encryptedKey. A missing or unparsable attribute becomes 0,
	 * except spinCount, which becomes -1.
	 */
	int FHashSize;
	int FSpinCount;
	int FBlockSize;
	int FSaltSize;
	int FKeyBits;
	String FHashAlgorithm;
	String FCipherAlgorithm;
	String FCipherChaining;

	final public void setSaltValue(byte[] Value)
	{
		FSaltValue = SBUtils.cloneArray(Value);
	}

	final public void setEncryptedVerifierHashInput(byte[] Value)
	{
		FEncryptedVerifierHashInput = SBUtils.cloneArray(Value);
	}

	final public void setEncryptedVerifierHashValue(byte[] Value)
	{
		FEncryptedVerifierHashValue = SBUtils.cloneArray(Value);
	}

	final public void setEncryptedKeyValue(byte[] Value)
	{
		FEncryptedKeyValue = SBUtils.cloneArray(Value);
	}

	public TElOfficeXMLPasswordKeyEncryptor()
	{
		super();
		// The URI set here is written as the uri attribute by saveToXML. loadFromXML also requires
		// it, so an element carrying any other uri is rejected.
		super.FURI = "http://schemas.microsoft.com/office/2006/keyEncryptor/password";
		FSaltValue = new byte[0];
		FEncryptedVerifierHashInput = new byte[0];
		FEncryptedVerifierHashValue = new byte[0];
		FEncryptedKeyValue = new byte[0];
		FHashSize = 0;
		FKeyBits = 0;
		FSaltSize = 0;
		FBlockSize = 0;
		// -1 is the same default that loadFromXML uses for a missing spinCount, so a new object
		// and one loaded without that attribute hold the same value.
		FSpinCount = -1;
		FHashAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherChaining = SBXMLDefs.EmptyXMLString;
	}

	/**
	 * Each field is placed in a one-element array so that releaseArray or releaseString can
	 * replace it by reference; the result is then copied back into the field. The base class is
	 * destroyed only after all of this class's fields are released.
	 */
	public void Destroy()
	{
		{
			byte[][] refVal0 = new byte[1][];
			system.fpc_initialize_array_dynarr(refVal0, 0);
			refVal0[0] = FSaltValue;
			SBUtils.releaseArray(refVal0);
			FSaltValue = refVal0[0];
		}
		{
			byte[][] refVal1 = new byte[1][];
			system.fpc_initialize_array_dynarr(refVal1, 0);
			refVal1[0] = FEncryptedVerifierHashInput;
			SBUtils.releaseArray(refVal1);
			FEncryptedVerifierHashInput = refVal1[0];
		}
		{
			byte[][] refVal2 = new byte[1][];
			system.fpc_initialize_array_dynarr(refVal2, 0);
			refVal2[0] = FEncryptedVerifierHashValue;
			SBUtils.releaseArray(refVal2);
			FEncryptedVerifierHashValue = refVal2[0];
		}
		{
			byte[][] refVal3 = new byte[1][];
			system.fpc_initialize_array_dynarr(refVal3, 0);
			refVal3[0] = FEncryptedKeyValue;
			SBUtils.releaseArray(refVal3);
			FEncryptedKeyValue = refVal3[0];
		}
		{
			String[] refVal4 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal4, 0);
			refVal4[0] = FHashAlgorithm;
			SBUtils.releaseString(refVal4);
			FHashAlgorithm = refVal4[0];
		}
		{
			String[] refVal5 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal5, 0);
			refVal5[0] = FCipherAlgorithm;
			SBUtils.releaseString(refVal5);
			FCipherAlgorithm = refVal5[0];
		}
		{
			String[] refVal6 = new String[1];
			system.fpc_initialize_array_unicodestring(refVal6, 0);
			refVal6[0] = FCipherChaining;
			SBUtils.releaseString(refVal6);
			FCipherChaining = refVal6[0];
		}
		super.Destroy();
	}

	/**
	 * Restores exactly the constructor's defaults after the base reset. loadFromXML depends on
	 * this so that no value from an earlier load survives.
	 */
	public void clear()
	{
		super.clear();
		FSaltValue = new byte[0];
		FEncryptedVerifierHashInput = new byte[0];
		FEncryptedVerifierHashValue = new byte[0];
		FEncryptedKeyValue = new byte[0];
		FHashSize = 0;
		FKeyBits = 0;
		FSaltSize = 0;
		FBlockSize = 0;
		FSpinCount = -1;
		FHashAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherChaining = SBXMLDefs.EmptyXMLString;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement L;
		L = null;
		// clear() runs before any check, so a load that throws still leaves the object reset
		// rather than half-filled.
		clear();
		if (Element == null)
		{
			throw new EElOfficeXMLParseError("No XML element available");
		}
		// The element must be named keyEncryptor in the encryption namespace. A non-zero result
		// from the string comparison means a mismatch.
		if ( !(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "keyEncryptor") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(),"http://schemas.microsoft.com/office/2006/encryption") != 0 )
		{
			throw new EElOfficeXMLParseError("Invalid XML element");
		}
		// The uri attribute must equal this class's URI, which keeps other kinds of key encryptor
		// from being parsed as a password one.
		if (system.fpc_unicodestr_compare_equal(Element.getAttribStrings( "uri"), super.FURI) != 0)
		{
			throw new EElOfficeXMLParseError("Invalid key encryptor XML element");
		}
		// The element is recorded only after all checks on the outer element have passed.
		super.FXMLElement = Element;
		L = SBXMLUtils.findChildElement(Element, "encryptedKey", "http://schemas.microsoft.com/office/2006/keyEncryptor/password",
			"p");
		// A keyEncryptor without an encryptedKey child in the password namespace fails here,
		// before any field is filled.
		if (L == null)
		{
			throw new EElOfficeXMLParseError("Invalid key encryptor XML element");
		}
		// For example, hashSize="64" gives 64, while a missing or non-numeric hashSize gives 0.
		// The same rule applies to the next three lines.
		FHashSize = SBStrUtils.strToIntDef(L.getAttribStrings("hashSize"), 0);
		FKeyBits = SBStrUtils.strToIntDef(L.getAttribStrings("keyBits"), 0);
		FSaltSize = SBStrUtils.strToIntDef(L.getAttribStrings("saltSize"), 0);
		FBlockSize = SBStrUtils.strToIntDef(L.getAttribStrings("blockSize"), 0);
		FSpinCount = SBStrUtils.strToIntDef(L.getAttribStrings("spinCount"), -1);
		FHashAlgorithm = L.getAttribStrings("hashAlgorithm");
		FCipherAlgorithm = L.getAttribStrings("cipherAlgorithm");
		FCipherChaining = L.getAttribStrings("cipherChaining");
		// Each attribute string is base64-decoded into the matching byte field.
		FSaltValue = SBXMLUtils.convertFromBase64String(L.getAttribStrings("saltValue"));
		FEncryptedVerifierHashInput = SBXMLUtils.convertFromBase64String(L.getAttribStrings("encryptedVerifierHashInput"));
		FEncryptedVerifierHashValue = SBXMLUtils.convertFromBase64String(L.getAttribStrings("encryptedVerifierHashValue"));
		FEncryptedKeyValue = SBXMLUtils.convertFromBase64String(L.getAttribStrings("encryptedKeyValue"));
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Result = null;
		TElXMLDOMElement L, res;
		Result = null;
		L = null;
		res = null;
		if (Document == null)
		{
			throw new EElOfficeXMLError("No XML document available");
		}
		// Each call makes a new outer element and points FXMLElement at it, replacing any element
		// from an earlier load or save.
		Result = Document.createElementNS("http://schemas.microsoft.com/office/2006/encryption", "keyEncryptor");
		super.FXMLElement = Result;
		Result.setAttribStrings("uri", super.FURI);
		L = Document.createElementNS("http://schemas.microsoft.com/office/2006/keyEncryptor/password",
			"encryptedKey");
		L.setAttribStrings("hashSize", SBStrUtils.intToStr(FHashSize));
		L.setAttribStrings("keyBits", SBStrUtils.intToStr(FKeyBits));
		L.setAttribStrings("saltSize", SBStrUtils.intToStr(FSaltSize));
		L.setAttribStrings("blockSize", SBStrUtils.intToStr(FBlockSize));
		// Every numeric field is written even when it still holds its default, so an unset spin
		// count is saved as "-1".
		L.setAttribStrings("spinCount", SBStrUtils.intToStr(FSpinCount));
		L.setAttribStrings("hashAlgorithm", FHashAlgorithm);
		L.setAttribStrings("cipherAlgorithm", FCipherAlgorithm);
		L.setAttribStrings("cipherChaining", FCipherChaining);
		// Byte fields are base64-encoded, mirroring the decoding in loadFromXML.
		L.setAttribStrings("saltValue", SBXMLUtils.convertToBase64String(FSaltValue));
		L.setAttribStrings( "encryptedVerifierHashInput", SBXMLUtils.convertToBase64String(FEncryptedVerifierHashInput));
		L.setAttribStrings( "encryptedVerifierHashValue", SBXMLUtils.convertToBase64String(FEncryptedVerifierHashValue));
		L.setAttribStrings("encryptedKeyValue", SBXMLUtils.convertToBase64String(FEncryptedKeyValue));
		// With no formatter the child is appended directly; otherwise Formatter.appendElement does
		// the appending.
		if (Formatter == null)
		{
			((TElXMLDOMNode) Result).appendChild(L);
		}
		else
		{
			res = Result;
			Formatter.appendElement(res, L);
		}
		return Result;
	}

	public int getSaltSize()
	{
		int result = 0;
		result = FSaltSize;
		return result;
	}

	public void setSaltSize(int value)
	{
		FSaltSize = value;
	}

	public int getBlockSize()
	{
		int result = 0;
		result = FBlockSize;
		return result;
	}

	public void setBlockSize(int value)
	{
		FBlockSize = value;
	}

	public int getKeyBits()
	{
		int result = 0;
		result = FKeyBits;
		return result;
	}

	public void setKeyBits(int value)
	{
		FKeyBits = value;
	}

	public int getHashSize()
	{
		int result = 0;
		result = FHashSize;
		return result;
	}

	public void setHashSize(int value)
	{
		FHashSize = value;
	}

	public String getCipherAlgorithm()
	{
		String result = "";
		result = FCipherAlgorithm;
		return result;
	}

	public void setCipherAlgorithm(String value)
	{
		FCipherAlgorithm = value;
	}

	public String getCipherChaining()
	{
		String result = "";
		result = FCipherChaining;
		return result;
	}

	public void setCipherChaining(String value)
	{
		FCipherChaining = value;
	}

	public String getHashAlgorithm()
	{
		String result = "";
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(String value)
	{
		FHashAlgorithm = value;
	}

	/**
	 * The getters return the stored arrays themselves, so a caller that modifies the returned
	 * array also changes this object's data.
	 */
	public byte[] getSaltValue()
	{
		byte[] result = null;
		result = FSaltValue;
		return result;
	}

	public int getSpinCount()
	{
		int result = 0;
		result = FSpinCount;
		return result;
	}

	public void setSpinCount(int value)
	{
		FSpinCount = value;
	}

	public byte[] getEncryptedVerifierHashInput()
	{
		byte[] result = null;
		result = FEncryptedVerifierHashInput;
		return result;
	}

	public byte[] getEncryptedVerifierHashValue()
	{
		byte[] result = null;
		result = FEncryptedVerifierHashValue;
		return result;
	}

	public byte[] getEncryptedKeyValue()
	{
		byte[] result = null;
		result = FEncryptedKeyValue;
		return result;
	}
	
	static {
		fpc_init_typed_consts_helper();	
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
