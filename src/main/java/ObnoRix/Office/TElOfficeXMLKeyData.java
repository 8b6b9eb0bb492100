/*
 * Maps a keyData element to typed fields and back. loadFromXML clears every field, checks the
 * local name and namespace, and reads four integer, three string and one base64 attribute.
 * saveToXML builds a new element in the same namespace and writes all eight attributes back. Both
 * methods point FXMLElement at the element they last handled. Each getter and setter reads or
 * replaces one field and does no checks.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * The keyData element of the Agile encryption descriptor: cipher, chaining, hash and sizes of
 * the package encryption, and the salt of the package key (base64 in the XML, bytes here).
 */
public class TElOfficeXMLKeyData extends TElXMLCustomElement
{
	/**
	 * After loadFromXML, a size of 0 stands both for a real "0" and for an attribute that is
	 * missing or not a number.
	 */
	int FSaltSize;
	int FBlockSize;
	int FKeyBits;
	int FHashSize;
	String FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
	String FCipherChaining = SBXMLDefs.EmptyXMLString;
	String FHashAlgorithm = SBXMLDefs.EmptyXMLString;
	/**
	 * Starts as an empty array rather than null, so a fresh object holds no salt bytes.
	 */
	byte[] FSaltValue = new byte[0];

	@Override
	public void clear()
	{
		super.clear();
		FSaltSize = 0;
		FBlockSize = 0;
		FKeyBits = 0;
		FHashSize = 0;
		FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherChaining = SBXMLDefs.EmptyXMLString;
		FHashAlgorithm = SBXMLDefs.EmptyXMLString;
		FSaltValue = new byte[0];
	}

	/**
	 * Numbers that do not parse read as 0; the handler then rejects them as invalid sizes.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first leaves every field at its default if the element check below throws.
		clear();
		if (Element == null)
			throw new EElOfficeXMLParseError("No XML element available");
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "keyData") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), SBOfficeXMLCore.ooxmlOfficeEncryptionNamespace) != 0)
			throw new EElOfficeXMLParseError("Invalid XML element");
		FXMLElement = Element;
		// For example, saltSize="16" gives 16, while saltSize="abc" or an absent attribute gives
		// 0.
		FSaltSize = SBStrUtils.strToIntDef(Element.getAttribStrings("saltSize"), 0);
		FBlockSize = SBStrUtils.strToIntDef(Element.getAttribStrings("blockSize"), 0);
		FKeyBits = SBStrUtils.strToIntDef(Element.getAttribStrings("keyBits"), 0);
		FHashSize = SBStrUtils.strToIntDef(Element.getAttribStrings("hashSize"), 0);
		// Kept as read, with no trimming and no check against a list of known names.
		FCipherAlgorithm = Element.getAttribStrings("cipherAlgorithm");
		FCipherChaining = Element.getAttribStrings("cipherChaining");
		FHashAlgorithm = Element.getAttribStrings("hashAlgorithm");
		// The decoded length is not compared with saltSize here.
		FSaltValue = SBXMLUtils.convertFromBase64String(Element.getAttribStrings("saltValue"));
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		if (Document == null)
			throw new EElOfficeXMLError("No XML document available");
		// A new element is created on each call and returned without being appended to Document.
		result = Document.createElementNS(SBOfficeXMLCore.ooxmlOfficeEncryptionNamespace, "keyData");
		FXMLElement = result;
		// Each size is written in decimal even when it is 0, so the element always carries all
		// four attributes.
		result.setAttribStrings("saltSize", SBStrUtils.intToStr(FSaltSize));
		result.setAttribStrings("blockSize", SBStrUtils.intToStr(FBlockSize));
		result.setAttribStrings("keyBits", SBStrUtils.intToStr(FKeyBits));
		result.setAttribStrings("hashSize", SBStrUtils.intToStr(FHashSize));
		result.setAttribStrings("cipherAlgorithm", FCipherAlgorithm);
		result.setAttribStrings("cipherChaining", FCipherChaining);
		result.setAttribStrings("hashAlgorithm", FHashAlgorithm);
		// Encoded back to base64, the reverse of the decoding in loadFromXML.
		result.setAttribStrings("saltValue", SBXMLUtils.convertToBase64String(FSaltValue));
		return result;
	}

	public int getSaltSize()
	{
		int result;
		result = FSaltSize;
		return result;
	}

	public void setSaltSize(int Value)
	{
		FSaltSize = Value;
	}

	public int getBlockSize()
	{
		int result;
		result = FBlockSize;
		return result;
	}

	public void setBlockSize(int Value)
	{
		FBlockSize = Value;
	}

	public int getKeyBits()
	{
		int result;
		result = FKeyBits;
		return result;
	}

	public void setKeyBits(int Value)
	{
		FKeyBits = Value;
	}

	public int getHashSize()
	{
		int result;
		result = FHashSize;
		return result;
	}

	public void setHashSize(int Value)
	{
		FHashSize = Value;
	}

	public String getCipherAlgorithm()
	{
		String result;
		result = FCipherAlgorithm;
		return result;
	}

	public void setCipherAlgorithm(String Value)
	{
		FCipherAlgorithm = Value;
	}

	public String getCipherChaining()
	{
		String result;
		result = FCipherChaining;
		return result;
	}

	public void setCipherChaining(String Value)
	{
		FCipherChaining = Value;
	}

	public String getHashAlgorithm()
	{
		String result;
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(String Value)
	{
		FHashAlgorithm = Value;
	}

	public byte[] getSaltValue()
	{
		// The held array itself is returned, with no copy made here.
		byte[] result;
		result = FSaltValue;
		return result;
	}

	public void setSaltValue(byte[] Value)
	{
		FSaltValue = SBUtils.cloneArray(Value);
	}
}
