/*
 * Holds the constants and string helpers that the Office package code shares. The constants are
 * namespace, relationship-type and content-type strings for OOXML, XPS and ODF packages. The
 * helpers validate, convert, normalize, resolve and split part names, which travel either as IRIs
 * (Unicode text) or as URIs (ASCII with %HH escapes). normalizePartIRI goes from IRI to URI,
 * normalizes there and returns to IRI, and both resolve routines end in these normalizers. Other
 * helpers encode and decode XML entities and escaped names, read and write logical-item suffixes,
 * map content types to document kinds and pick free relationship ids. The static initializer
 * builds three versioned URI objects and then calls initialize, which passes
 * TElOfficeOpenXMLRelationshipTransform to SBXMLTransform.registerTransformClass.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElVersionURI;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XMLSecurity.SBXMLTransform;

import org.freepascal.rtl.system;

public final class SBOfficeXMLCore
{
	/**
	 * Fixed namespace strings for the package-level XML vocabularies; each is an exact string, so
	 * any comparison against one is sensitive to every character.
	 */
	public static final String ooxmlRelationshipsNamespace = "http://schemas.openxmlformats.org/package/2006/relationships";
	public static final String ooxmlOfficeRelationshipsNamespace = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	public static final String ooxmlContentTypesNamespace = "http://schemas.openxmlformats.org/package/2006/content-types";
	public static final String ooxmlCorePropertiesNamespace = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties";
	public static final String ooxmlDigitalSignatureNamespace = "http://schemas.openxmlformats.org/package/2006/digital-signature";
	public static final String ooxmlMarkupCompatibilityNamespace = "http://schemas.openxmlformats.org/markup-compatibility/2006";
	public static final String ooxmlDublinCoreTermsNamespace = "http://purl.org/dc/terms/";
	public static final String ooxmlDublinCoreNamespace = "http://purl.org/dc/elements/1.1/";
	public static final String ooxmlOfficeEncryptionNamespace = "http://schemas.microsoft.com/office/2006/encryption";
	public static final String ooxmlKeyEncryptorPasswordNamespace = "http://schemas.microsoft.com/office/2006/keyEncryptor/password";
	public static final String ooxmlOfficeDigitalSignatureNamespace = "http://schemas.microsoft.com/office/2006/digsig";
	/**
	 * The XPS namespace has two known variants; the _Latest constant holds the same text as the
	 * 200506 one, and the static block puts both variants into oxpsNamespace.
	 */
	public static final String oxpsNamespace_200506 = "http://schemas.microsoft.com/xps/2005/06";
	public static final String oxpsNamespace_V1 = "http://schemas.openxps.org/oxps/v1.0";
	public static final String oxpsNamespace_Latest = "http://schemas.microsoft.com/xps/2005/06";
	/**
	 * The signature-definitions namespace has the same two variants, and the static block collects
	 * them into oxpsSignatureDefinitionsNamespace.
	 */
	public static final String oxpsSignatureDefinitionsNamespace_200506 = "http://schemas.microsoft.com/xps/2005/06/signature-definitions";
	public static final String oxpsSignatureDefinitionsNamespace_V1 = "http://schemas.openxps.org/oxps/v1.0/signature-definitions";
	public static final String oxpsSignatureDefinitionsNamespace_Latest = "http://schemas.microsoft.com/xps/2005/06/signature-definitions";
	public static final String ooxmlMSVMLNamespace = "urn:schemas-microsoft-com:vml";
	public static final String ooxmlMSOfficeNamespace = "urn:schemas-microsoft-com:office:office";
	public static final String ooxmlMSOfficeWordNamespace = "urn:schemas-microsoft-com:office:word";
	public static final String ooxmlMSOfficeExcelNamespace = "urn:schemas-microsoft-com:office:excel";
	public static final String ooxmlMSOfficePowerpointNamespace = "urn:schemas-microsoft-com:office:powerpoint";
	public static final String odfManifestNamespace = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";
	public static final String odfSignatureNamespace = "urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0";
	public static final String odfPackageNamespace = "http://docs.oasis-open.org/ns/office/1.2/meta/pkg#";
	/**
	 * Prefixes for written elements; unlike the others, the key-encryptor prefix is held as a byte
	 * containing the character 'p' rather than as a String.
	 */
	public static final String ooxmlDublinCoreTermsPrefix = "dcterms";
	public static final String ooxmlDublinCorePrefix = "dc";
	public static final byte ooxmlKeyEncryptorPasswordPrefix = (byte)'p';
	public static final String odfManifestPrefix = "manifest";
	/**
	 * Relationship type strings, matched as whole strings; the XPS ones below share their base
	 * with the 200506 XPS namespace.
	 */
	public static final String ooxmlOfficeDocumentRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";
	public static final String ooxmlCorePropertiesRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties";
	public static final String ooxmlDigitalSignatureRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature";
	public static final String ooxmlDigitalSignatureOriginRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin";
	public static final String ooxmlDigitalSignatureCertificateRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate";
	public static final String ooxmlThumbnailRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail";
	public static final String ooxmlApplicationPropertiesRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
	public static final String ooxmlCustomXMLPropertiesRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";
	public static final String ooxmlCustomXMLRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";
	/**
	 * Content types of package parts; the main-document ones are the same strings that
	 * getOpenXMLDocumentTypeFromContentType tests, each standard type paired with a macro-enabled
	 * variant.
	 */
	public static final String ooxmlCorePropertiesContentType = "application/vnd.openxmlformats-package.core-properties+xml";
	public static final String ooxmlApplicationPropertiesContentType = "application/vnd.openxmlformats-officedocument.extended-properties+xml";
	public static final String ooxmlDigitalSignatureCertificateContentType = "application/vnd.openxmlformats-package.digital-signature-certificate";
	public static final String ooxmlDigitalSignatureOriginContentType = "application/vnd.openxmlformats-package.digital-signature-origin";
	public static final String ooxmlDigitalSignatureXMLSignatureContentType = "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml";
	public static final String ooxmlRelationshipsContentType = "application/vnd.openxmlformats-package.relationships+xml";
	public static final String ooxmlCustomXMLPropertiesContentType = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";
	public static final String ooxmlWordprocessingMLContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
	public static final String ooxmlWordMacroEnabledContentType = "application/vnd.ms-word.document.macroEnabled.main+xml";
	public static final String ooxmlWordprocessingMLTemplateContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.template.main+xml";
	public static final String ooxmlWordTemplateMacroEnabledContentType = "application/vnd.ms-word.template.macroEnabledTemplate.main+xml";
	public static final String ooxmlSpreadsheetMLContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
	public static final String ooxmlSpreadsheetMLWorksheetContentType = "application/vnd.openxmlformatsofficedocument.spreadsheetml.worksheet+xml";
	public static final String ooxmlExcelMacroEnabledContentType = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
	public static final String ooxmlSpreadsheetMLTemplateContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml";
	public static final String ooxmlExcelTemplateMacroEnabledContentType = "application/vnd.ms-excel.template.macroEnabled.main+xml";
	public static final String ooxmlExcelBinaryMacroEnabledContentType = "application/vnd.ms-excel.sheet.binary.macroEnabled.main";
	public static final String ooxmlExcelAddInMacroEnabledContentType = "application/vnd.ms-excel.addin.macroEnabled.main+xml";
	public static final String ooxmlPresentationMLContentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";
	public static final String ooxmlPowerPointMacroEnabledContentType = "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml";
	public static final String ooxmlPresentationMLTemplateContentType = "application/vnd.openxmlformats-officedocument.presentationml.template.main+xml";
	public static final String ooxmlPowerPointTemplateMacroEnabledContentType = "application/vnd.ms-powerpoint.template.macroEnabled.main+xml";
	public static final String ooxmlPresentationMLSlideshowContentType = "application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml";
	public static final String ooxmlPowerPointSlideshowMacroEnabledContentType = "application/vnd.ms-powerpoint.slideshow.macroEnabled.main+xml";
	public static final String ooxmlPowerPointAddInMacroEnabledContentType = "application/vnd.ms-powerpoint.addin.macroEnabled.main+xml";
	/**
	 * XPS part content types, also used as whole-string values.
	 */
	public static final String oxpsSignatureDefinitionsContentType = "application/vnd.ms-package.xpssignaturedefinitions+xml";
	public static final String oxpsFixedDocumentContentType = "application/vnd.ms-package.xps-fixeddocument+xml";
	public static final String oxpsFixedDocumentSequenceContentType = "application/vnd.ms-package.xpsfixeddocumentsequence+xml";
	public static final String oxpsFixedPageContentType = "application/vnd.ms-package.xps-fixedpage+xml";
	public static final String oxpsDiscardControlContentType = "application/vnd.ms-package.xps-discard-control+xml";
	public static final String oxpsDocumentStructureContentType = "application/vnd.ms-package.xpsdocumentstructure+xml";
	public static final String oxpsFontContentType = "application/vnd.ms-opentype";
	public static final String oxpsICCProfileContentType = "application/vnd.ms-color.iccprofile";
	public static final String oxpsObfuscatedFontContentType = "application/vnd.ms-package.obfuscated-opentype";
	public static final String oxpsStoryFragmentsContentType = "application/vnd.ms-package.xps-storyfragments+xml";
	public static final String oxpsPrintTicketContentType = "application/vnd.ms-printing.printticket+xml";
	/**
	 * XPS relationship types; the signature-definitions one has the same text as
	 * oxpsSignatureDefinitionsNamespace_200506.
	 */
	public static final String oxpsDigitalSignatureDefinitionsRelationshipType = "http://schemas.microsoft.com/xps/2005/06/signature-definitions";
	public static final String oxpsDiscardControlRelationshipType = "http://schemas.microsoft.com/xps/2005/06/discard-control";
	public static final String oxpsDocumentStructureRelationshipType = "http://schemas.microsoft.com/xps/2005/06/documentstructure";
	public static final String oxpsPrintTicketRelationshipType = "http://schemas.microsoft.com/xps/2005/06/printticket";
	public static final String oxpsRequiredResourceRelationshipType = "http://schemas.microsoft.com/xps/2005/06/required-resource";
	public static final String oxpsRestrictedFontRelationshipType = "http://schemas.microsoft.com/xps/2005/06/restricted-font";
	public static final String oxpsStartPartRelationshipType = "http://schemas.microsoft.com/xps/2005/06/fixedrepresentation";
	public static final String oxpsStoryFragmentsRelationshipType = "http://schemas.microsoft.com/xps/2005/06/storyfragments";
	/**
	 * Two versions of the relationship transform URI; _Latest repeats the 2006 text, and the
	 * static block puts both into ooxmlTransformRelationship.
	 */
	public static final String ooxmlTransformRelationship_2006 = "http://schemas.openxmlformats.org/package/2006/RelationshipTransform";
	public static final String ooxmlTransformRelationship_200506 = "http://schemas.openxmlformats.org/package/2005/06/RelationshipTransform";
	public static final String ooxmlTransformRelationship_Latest = "http://schemas.openxmlformats.org/package/2006/RelationshipTransform";
	/**
	 * Plain image media types, shared by the OOXML and XPS code.
	 */
	public static final String oxJPEGImageContentType = "image/jpeg";
	public static final String oxPNGImageContentType = "image/png";
	public static final String oxTIFFImageContentType = "image/tiff";
	/**
	 * ODF mime types, matched one to one by getOpenDocumentTypeFromMimeType.
	 */
	public static final String odfOpenDocumentTextMimeType = "application/vnd.oasis.opendocument.text";
	public static final String odfOpenDocumentTextTemplateMimeType = "application/vnd.oasis.opendocument.text-template";
	public static final String odfOpenDocumentTextMasterMimeType = "application/vnd.oasis.opendocument.text-master";
	public static final String odfOpenDocumentTextWebMimeType = "application/vnd.oasis.opendocument.text-web";
	public static final String odfOpenDocumentSpreadsheetMimeType = "application/vnd.oasis.opendocument.spreadsheet";
	public static final String odfOpenDocumentSpreadsheetTemplateMimeType = "application/vnd.oasis.opendocument.spreadsheet-template";
	public static final String odfOpenDocumentDrawingMimeType = "application/vnd.oasis.opendocument.graphics";
	public static final String odfOpenDocumentDrawingTemplateMimeType = "application/vnd.oasis.opendocument.graphics-template";
	public static final String odfOpenDocumentPresentationMimeType = "application/vnd.oasis.opendocument.presentation";
	public static final String odfOpenDocumentPresentationTemplateMimeType = "application/vnd.oasis.opendocument.presentation-template";
	public static final String odfOpenDocumentChartMimeType = "application/vnd.oasis.opendocument.chart";
	public static final String odfOpenDocumentChartTemplateMimeType = "application/vnd.oasis.opendocument.chart-template";
	public static final String odfOpenDocumentImageMimeType = "application/vnd.oasis.opendocument.image";
	public static final String odfOpenDocumentImageTemplateMimeType = "application/vnd.oasis.opendocument.image-template";
	public static final String odfOpenDocumentFormulaMimeType = "application/vnd.oasis.opendocument.formula";
	public static final String odfOpenDocumentFormulaTemplateMimeType = "application/vnd.oasis.opendocument.formula-template";
	public static final String odfOpenDocumentDatabaseMimeType = "application/vnd.oasis.opendocument.base";
	/**
	 * ODF manifest algorithm identifiers, each being the manifest namespace URI with a fragment
	 * that names the algorithm.
	 */
	public static final String odfEncryptionMethodBlowfish = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#blowfish";
	public static final String odfDigestMethodSHA1 = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#sha1";
	public static final String odfDerivationMethodPBKDF2 = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#pbkdf2";
	/**
	 * Versioned URI objects that the static block builds from the two known variants of each
	 * string; the finalize routine releases them and sets the fields from the slots it hands out.
	 */
	public static TElVersionURI ooxmlTransformRelationship;
	public static TElVersionURI oxpsNamespace;
	public static TElVersionURI oxpsSignatureDefinitionsNamespace;
	/**
	 * Guards initialize; the first call sets it, and every later call returns without registering
	 * again.
	 */
	static boolean Initialized = false;

	/**
	 * Registers the relationship transform class with SBXMLTransform. The static block already
	 * calls this, so a later public call only finds Initialized true and returns.
	 */
	public static final void initialize()
	{
		if (!Initialized)
		{
			Initialized = true;
			SBXMLTransform.registerTransformClass(TElOfficeOpenXMLRelationshipTransform.class);
		}
	}

	/**
	 * Checks that IRI is an absolute part name. The name must start with '/' and must not end with
	 * one. It may have no empty segment and no segment ending in '.'. Only pchar, allowed
	 * non-ASCII code points or %HH escapes may appear, and an escape may not stand for '/', '\' or
	 * an unreserved ASCII character. The string is walked one code point at a time through
	 * utf16ToUCS, so a surrogate pair counts as one character.
	 */
	public static final boolean isValidPartIRI(String IRI)
	{
		boolean result = false;
		int UCS = 0;
		int PctChar = 0;
		int pos = 0;
		int PctEncoded = 0;
		boolean SegmentStarted = false;
		boolean SegmentLastIsDot = false;
		int[] I_ = new int[1];
		// Null or empty input, a first character other than '/', or a trailing '/' (so "/" on its
		// own as well) makes result false and skips the loop.
		if (((IRI == null) ? 0 : IRI.length()) > 0 && (IRI.charAt(0) == (char)47))
        {
			result = (IRI.charAt(((IRI == null) ? 0 : IRI.length()) - 1) != (char)47);
        }
		else
        {
			result = false;
        }
		// Scanning starts at the second character because the first is the leading '/';
		// SegmentStarted true means the current segment is still empty, so "//a" fails at the
		// second '/'.
		pos = 2;
		PctEncoded = 0;
		PctChar = 0;
		SegmentStarted = true;
		SegmentLastIsDot = false;
		while (result)
		{
			if (((IRI == null) ? 0 : IRI.length()) >= pos)
			{
				// utf16ToUCS advances the 1-based position through the one-element array, by two
				// for a surrogate pair.
				I_[0] = pos;
				UCS = utf16ToUCS(IRI, I_);
				pos = I_[0];
			}
			else
            {
				break;
            }
			// Inside an escape, each of the two following characters must be an ASCII hex digit,
			// and PctChar collects them high nibble first; an escape cut short by the end of input
			// leaves the loop without this final check.
			if (PctEncoded > 0)
			{
				// Flipping the sign bit on both sides makes the signed comparison act as an
				// unsigned one, so negative values count as huge and fail the below-0x80 test.
				result = ((UCS ^ 0x80000000) < (0x80000000 ^ 0x80) && is_hexchar((char)UCS));
				if (result)
                {
					PctChar = (PctChar << 4) + SBMath.hexToDecDigit((char)UCS);
                }
				--PctEncoded;
				// With both digits read, the escaped value is judged, and "%2F" ('/') and "%5C"
				// ('\') are refused outright.
				if (result && (PctEncoded == 0))
				{
					if (PctChar == (char)47 || PctChar == (char)92)
                    {
						result = false;
                    }
					else
                    {
						result = true;
                    }
					// An escaped octet of 0x80 or more must pass is_ucschar as one value, built
					// from its own two digits.
					if ((PctChar ^ 0x80000000) >= (0x80000000 ^ 0x80))
                    {
						if (!result || !is_ucschar(PctChar))
                        {
							result = false;
                        }
						else
                        {
							result = true;
                        }
                    }
					else
                    {
						// An escaped ASCII octet must be one that needs escaping: "%41" for 'A'
						// fails, while "%20" for a space passes because a space is not unreserved.
						if (!result || is_unreserved((char)PctChar))
                        {
							result = false;
                        }
						else
                        {
							result = true;
                        }
                    }
                }
            }
			else
            {
				// Unescaped code points of 0x80 or more need is_ucschar; the marker values that
				// utf16ToUCS returns for byte-order marks and broken surrogates fall outside its
				// ranges and fail here.
				if ((UCS ^ 0x80000000) >= (0x80000000 ^ 0x80))
                {
					result = is_ucschar(UCS);
					SegmentStarted = false;
					SegmentLastIsDot = false;
                }
				else
                {
					switch (((char)UCS))
					{
						// '%' opens an escape of exactly two hex digits, and the segment now
						// counts as having content.
						case (char)37:
							PctEncoded = 2;
							PctChar = 0;
							SegmentStarted = false;
							SegmentLastIsDot = false;
							break;
						// '/' closes a segment and fails if that segment was empty or ended in
						// '.', as in "/a//b" or "/a./b".
						case (char)47:
							if (SegmentStarted || SegmentLastIsDot)
                            {
								result = false;
                            }
							else
                            {
								result = true;
                            }
							SegmentStarted = true;
							SegmentLastIsDot = false;
							break;
						// '.' is allowed anywhere but marks the segment as dot-ended until another
						// character follows; in "/a.b" the 'b' clears the mark.
						case (char)46:
							SegmentStarted = false;
							SegmentLastIsDot = true;
							break;
						// Any other ASCII character must be pchar (unreserved, sub-delims, ':' or
						// '@'), so '?', '#' and a space fail.
						default:
							result = is_pchar((char)UCS);
							SegmentStarted = false;
							SegmentLastIsDot = false;
							break;
					}
                }
            }
        }
		// The last segment gets the same checks as one closed by '/': "/word/document." fails on
		// its trailing dot.
		if (!result || SegmentStarted || SegmentLastIsDot)
        {
			result = false;
        }
		else
        {
			result = true;
        }
		return result;
	}

	/**
	 * Uses the same walk as isValidPartIRI but over single UTF-16 units, and refuses any character
	 * of 0x80 or more outright, so only ASCII plus %HH escapes pass. Example: "/word/document.xml"
	 * is valid, "/a/./b" fails at the second '/', and "/a%41" fails because 'A' is unreserved.
	 */
	public static final boolean isValidPartURI(String URI)
	{
		boolean result = false;
		int PctChar = 0;
		int pos = 0;
		int PctEncoded = 0;
		char c = '\0';
		boolean SegmentStarted = false;
		boolean SegmentLastIsDot = false;
		if (((URI == null) ? 0 : URI.length()) > 0 && (URI.charAt(0) == (char)47))
        {
			result = (URI.charAt(((URI == null) ? 0 : URI.length()) - 1) != (char)47);
        }
		else
        {
			result = false;
        }
		pos = 2;
		PctEncoded = 0;
		PctChar = 0;
		SegmentStarted = true;
		SegmentLastIsDot = false;
		while (result)
        {
			if (((URI == null) ? 0 : URI.length()) >= pos)
            {
				// pos is 1-based, so charAt(pos - 1) reads the character at pos before pos moves
				// on.
				c = URI.charAt(pos - 1);
				++pos;
            }
			else
            {
				break;
            }
			if (PctEncoded > 0)
			{
				// Each escape digit must be ASCII and hex; PctChar gains one nibble per digit, so
				// "%2f" builds 2 and then 0x2F.
				result = ((c ^ 0x80000000) < (0x80000000 ^ 0x80) && is_hexchar(c));
				if (result)
                {
					PctChar = (PctChar << 4) + SBMath.hexToDecDigit(c);
                }
				--PctEncoded;
				if (result && (PctEncoded == 0))
				{
					// '/' and '\' may not be hidden inside an escape.
					if (PctChar == (char)47 || PctChar == (char)92)
                    {
						result = false;
                    }
					else
                    {
						result = true;
                    }
					// escaped non-ASCII octets are accepted without further checks
					if ((PctChar ^ 0x80000000) < (0x80000000 ^ 0x80))
                    {
						// An escaped ASCII octet must be one that needs escaping: "%20" passes,
						// and "%7E" for '~' fails.
						if (!result || is_unreserved((char)PctChar))
                        {
							result = false;
                        }
						else
                        {
							result = true;
                        }
                    }
                }
            }
			else
            {
				// An unescaped non-ASCII character makes the name invalid here;
				// convertPartIRIToURI produces the escaped form that this routine accepts.
				if ((c ^ 0x80000000) >= (0x80000000 ^ 0x80))
                {
					result = false;
                }
				else
                {
					switch (c)
					{
						case (char)37:
							PctEncoded = 2;
							PctChar = 0;
							SegmentStarted = false;
							SegmentLastIsDot = false;
							break;
						// A segment closed by '/' must be non-empty and must not end in '.'.
						case (char)47:
							if (SegmentStarted || SegmentLastIsDot)
                            {
								result = false;
                            }
							else
                            {
								result = true;
                            }
							SegmentStarted = true;
							SegmentLastIsDot = false;
							break;
						case (char)46:
							SegmentStarted = false;
							SegmentLastIsDot = true;
							break;
						default:
							result = is_pchar(c);
							SegmentStarted = false;
							SegmentLastIsDot = false;
							break;
					}
                }
            }
        }
		// The final segment must likewise be non-empty and not dot-ended.
		if (!result || SegmentStarted || SegmentLastIsDot)
        {
			result = false;
        }
		else
        {
			result = true;
        }
		return result;
	}

	/**
	 * Turns an IRI into a URI. It UTF-8 encodes the IRI and writes each byte of 0x80 or more as
	 * '%' plus two hex digits, copying every ASCII byte as a character. ASCII, '%' included,
	 * passes untouched, so existing escapes survive. "é" (U+00E9) becomes the bytes C3 and A9 and
	 * therefore two escapes. The output holds no character above 0x7F.
	 */
	public static final String convertPartIRIToURI(String IRI)
	{
		String result = "";
		byte[] Tmp = new byte[0];
		int pos = 0;
		Tmp = SBStrUtils.strToUTF8(IRI);
		try
		{
			result = "";
			pos = 0;
			{
				// _stop is the last byte index; an empty byte array skips the loop and the result
				// stays "".
				int _stop = ((Tmp == null) ? 0 : Tmp.length) - 1;
				if (_stop >= pos)
				{
					// The do-while increments before use, so stepping back once makes the first
					// pass land on index 0.
					--pos;
					do {
						++pos;
						// Masking with 0xff reads the signed Java byte as 0..255, so bytes of
						// UTF-8 multi-byte sequences test as 128 or more.
						if (((int)Tmp[pos] & 0xff) >= 128)
						{
							{
								String str1 = "";
								{
									// Each append goes through a one-element array that receives
									// the joined string, and result is reassigned from that slot;
									// the same pattern recurs throughout this class.
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									{
										String[] s__ = new String[3];
										system.fpc_initialize_array_unicodestring(s__, 0);
										s__[0] = result;
										s__[1] = "%";
										s__[2] = SBUtils.intToHex((int)Tmp[pos] & 0xff, 2);
										system.fpc_unicodestr_concat_multi(s_, s__);
									}
									str1 = s_[0];
								}
								result = str1;
							}
						}
						else
                        {
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr((char)((int)Tmp[pos] & 0xff)));
									str1 = s_[0];
								}
								result = str1;
							}
                        }
					}
					while (_stop > pos);
				}
			}
		}
		finally
		{
			// The byte buffer goes to SBUtils.releaseArray on every exit path, including an
			// exception thrown during the loop.
			byte[][] b_ = new byte[1][];
			system.fpc_initialize_array_dynarr(b_, 0);
			b_[0] = Tmp;
			SBUtils.releaseArray(b_);
			Tmp = b_[0];
		}
        return result;
	}

	/**
	 * Turns a URI back into an IRI in two passes. The first pass builds source, whose characters
	 * stand for octets. Escapes of unreserved or non-ASCII octets are decoded to one character of
	 * that value, other ASCII escapes are kept as written, and a '%' without two hex digits
	 * becomes "%25". The second pass keeps runs that form valid UTF-8 lead and continuation
	 * patterns, re-escapes every other octet of 0x80 or more, and decodes the result as UTF-8.
	 * Example: "/%C3%A9" gives '/', 0xC3, 0xA9, which pass as a two-octet run and decode to "/é".
	 */
	public static final String convertPartURIToIRI(String URI)
	{
		String result = "";
		String source = "";
		String dest = "";
		int pos = 0;
		char c = '\0';
		char PctChar = '\0';
		int w = 0;
		source = "";
		try
		{
			// first pass: unescape unreserved and non-ASCII octets
			for (pos = 1; pos <= ((URI == null) ? 0 : URI.length()); pos++)
			{
				c = URI.charAt(pos - 1);
				if (c != (char)37)
				{
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							system.fpc_unicodestr_concat(s_, source, system.fpc_uchar_to_unicodestr(c));
							str1 = s_[0];
						}
						source = str1;
					}
				}
				else if (((pos + 2) > ((URI == null) ? 0 : URI.length())) || !is_hexchar(URI.charAt((pos + 1) - 1)) || !is_hexchar(URI.charAt((pos + 2) - 1)))
                {
					{
						// A '%' with fewer than two following characters, or with a non-hex digit
						// after it, is written as an escaped percent, so "%zz" becomes "%25zz".
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							system.fpc_unicodestr_concat(s_, source, "%25");
							str1 = s_[0];
						}
						source = str1;
					}
                }
				else
				{
					// The two hex digits make one octet value in 0..255: "%41" gives 65.
					PctChar = (char)((SBMath.hexToDecDigit(URI.charAt((pos + 1) - 1)) << 4) + SBMath.hexToDecDigit(URI.charAt((pos + 2) - 1)));
					// ASCII octets that are not unreserved, such as "%2F" or "%20", stay escaped
					// exactly as written, with the hex case unchanged.
					if (!is_unreserved(PctChar) && PctChar < (char)128)
					{
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[4];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = source;
									s__[1] = system.fpc_uchar_to_unicodestr(c);
									s__[2] = system.fpc_uchar_to_unicodestr(URI.charAt((pos + 1) - 1));
									s__[3] = system.fpc_uchar_to_unicodestr(URI.charAt((pos + 2) - 1));
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							source = str1;
						}
					}
					else
					{
						{
							// Unreserved octets ("%41" becomes 'A') and every octet of 0x80 or
							// more become one character of that value for the second pass.
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, source, system.fpc_uchar_to_unicodestr(PctChar));
								str1 = s_[0];
							}
							source = str1;
						}
					}
					// Skips the two hex digits; the for loop's own increment then steps past the
					// '%'.
					pos += 2;
				}
			}
			// second pass: keep well-formed UTF-8 sequences, escape stray octets
			dest = "";
			pos = 1;
			while (pos <= ((source == null) ? 0 : source.length()))
			{
				c = source.charAt(pos - 1);
				// w is the octet value from the first pass; a character that was already unescaped
				// in the input is also read here by its code.
				w = (int)c;
				if (w < 128)
				{
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							system.fpc_unicodestr_concat(s_, dest, system.fpc_uchar_to_unicodestr(c));
							str1 = s_[0];
						}
						dest = str1;
					}
				}
				else if (w >= 194 && w <= 223)
				{
					// 194..223 (C2..DF) leads a two-octet sequence and is kept only if one
					// continuation in 128..191 follows; both are then consumed by pos += 2 and
					// continue, which bypasses the ++pos at the bottom.
					if ((pos + 1) <= ((source == null) ? 0 : source.length()) && (source.charAt((pos + 1) - 1) >= (char)128) && (source.charAt((pos + 1) - 1) <= (char)191))
					{
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[3];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = dest;
									s__[1] = system.fpc_uchar_to_unicodestr(c);
									s__[2] = system.fpc_uchar_to_unicodestr(source.charAt((pos + 1) - 1));
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							dest = str1;
							pos += 2;
							continue;
						}
					}
					else
					{
						{
							// A lead without its continuations is escaped on its own, and the
							// octets after it are judged one by one in later rounds.
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[3];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = dest;
									s__[1] = "%";
									s__[2] = SBUtils.intToHex((int)c, 2);
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							dest = str1;
						}
					}
				}
				else if (w >= 224 && w <= 239)
				{
					// 224..239 (E0..EF) needs two continuations and 240..244 (F0..F4) needs three;
					// 192, 193 and 245..255 can never lead and go to the final else.
					if (pos + 2 <= ((source == null) ? 0 : source.length()) && (source.charAt((pos + 1) - 1) >= (char)128) && (source.charAt((pos + 1) - 1) <= (char)191) && (source.charAt((pos + 2) - 1) >= (char)128) && (source.charAt((pos + 2) - 1) <= (char)191))
					{
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[4];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = dest;
									s__[1] = system.fpc_uchar_to_unicodestr(c);
									s__[2] = system.fpc_uchar_to_unicodestr(source.charAt((pos + 1) - 1));
									s__[3] = system.fpc_uchar_to_unicodestr(source.charAt((pos + 2) - 1));
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							dest = str1;
							pos += 3;
							continue;
						}
					}
					else
					{
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[3];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = dest;
									s__[1] = "%";
									s__[2] = SBUtils.intToHex((int)c, 2);
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							dest = str1;
						}
					}
				}
				else if (w >= 240 && w <= 244)
				{
					if (pos + 3 <= ((source == null) ? 0 : source.length()) && (source.charAt((pos + 1) - 1) >= (char)128) && (source.charAt((pos + 1) - 1) <= (char)191) && (source.charAt((pos + 2) - 1) >= (char)128) && (source.charAt((pos + 2) - 1) <= (char)191) && (source.charAt((pos + 3) - 1) >= (char)128) && (source.charAt((pos + 3) - 1) <= (char)191))
					{
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[5];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = dest;
									s__[1] = system.fpc_uchar_to_unicodestr(c);
									s__[2] = system.fpc_uchar_to_unicodestr(source.charAt((pos + 1) - 1));
									s__[3] = system.fpc_uchar_to_unicodestr(source.charAt((pos + 2) - 1));
									s__[4] = system.fpc_uchar_to_unicodestr(source.charAt((pos + 3) - 1));
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							dest = str1;
							pos += 4;
							continue;
						}
					}
					else
					{
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[3];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = dest;
									s__[1] = "%";
									s__[2] = SBUtils.intToHex((int)c, 2);
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							dest = str1;
						}
					}
				}
				else
                {
					{
						// Continuation octets met without a lead, and 192, 193 and 245 and above,
						// are written here as "%HH".
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							{
								String[] s__ = new String[3];
								system.fpc_initialize_array_unicodestring(s__, 0);
								s__[0] = dest;
								s__[1] = "%";
								s__[2] = SBUtils.intToHex((int)c, 2);
								system.fpc_unicodestr_concat_multi(s_, s__);
							}
							str1 = s_[0];
						}
						dest = str1;
					}
                }
				++pos;
			}
			// dest now holds only ASCII and octet runs that passed the checks above;
			// SBUtils.bytesOfString and SBStrUtils.utf8ToStr turn it into the returned text.
			result = SBStrUtils.utf8ToStr(SBUtils.bytesOfString(dest));
		}
		finally
		{
			// Both working strings go to SBUtils.releaseString whether the conversion finishes or
			// throws.
			String[] s_ = new String[1];
			system.fpc_initialize_array_unicodestring(s_, 0);
			s_[0] = source;
			SBUtils.releaseString(s_);
			source = s_[0];
			String[] s__ = new String[1];
			system.fpc_initialize_array_unicodestring(s__, 0);
			s__[0] = dest;
			SBUtils.releaseString(s__);
			dest = s__[0];
		}
        return result;
	}

	/**
	 * Compares the two strings without case, using Java's compareToIgnoreCase on them as given.
	 * Nothing is normalized, so "/A%41" and "/AA" compare unequal until both are normalized. Null
	 * for either argument throws NullPointerException.
	 */
	public static final int comparePartIRI(String X, String Y)
	{
		int result = 0;
		result = X.compareToIgnoreCase(Y);
		return result;
	}

	/**
	 * Same case-insensitive comparison for URIs; getRelativePartURI uses it for its prefix test,
	 * so that test ignores case too.
	 */
	public static final int comparePartURI(String X, String Y)
	{
		int result = 0;
		result = X.compareToIgnoreCase(Y);
		return result;
	}

	/**
	 * Normalizes an IRI by the URI route. convertPartIRIToURI escapes every non-ASCII character as
	 * UTF-8 octets, normalizePartURI fixes separators, escapes and dot segments, and
	 * convertPartURIToIRI decodes valid UTF-8 back. The order matters: given a raw non-ASCII
	 * character, normalizePartURI would escape it as one '%' plus its character code rather than
	 * as its UTF-8 octets.
	 */
	public static final String normalizePartIRI(String IRI)
	{
		String result = "";
		result = convertPartURIToIRI(normalizePartURI(convertPartIRIToURI(IRI)));
		return result;
	}

	/**
	 * Rewrites a part URI into canonical form in three steps. One pass builds current: it turns
	 * '\' and escaped '/' or '\' into '/', collapses repeated separators, decodes escaped
	 * unreserved characters, keeps other valid escapes and escapes every other character that is
	 * not unreserved. current is then split on '/', and finally dot segments are resolved and the
	 * non-empty segments rejoined. Examples: "\a\\b" gives "/a/b", "/a/../b" gives "/b", "/A%41"
	 * gives "/AA", "a/b/" gives "/a/b", and "" or "/" gives "/".
	 */
	public static final String normalizePartURI(String URI)
	{
		String result = "";
		String[] segments = new String[0];
		system.fpc_initialize_array_unicodestring(segments, 0);
		String current = "";
		int pos = 0;
		int I = 0;
		int segCount = 0;
		char c = '\0';
		char PctChar = '\0';
		boolean HasNonDot = false;
		current = "";
		segCount = 0;
		try
		{
			for (pos = 1; pos <= ((URI == null) ? 0 : URI.length()); pos++)
            {
				c = URI.charAt(pos - 1);
				switch (c)
				{
					case (char)37:
						// Only '%' followed by two hex digits counts as an escape; anything else
						// goes to the else branch, where the '%' becomes "%25".
						if (pos + 2 <= ((URI == null) ? 0 : URI.length()) && is_hexchar(URI.charAt((pos + 1) - 1)) && is_hexchar(URI.charAt((pos + 2) - 1)))
						{
							I = SBMath.hexToDecDigit(URI.charAt((pos + 2) - 1));
							PctChar = (char)((SBMath.hexToDecDigit(URI.charAt((pos + 1) - 1)) << 4) + I);
							if (!is_unreserved(PctChar))
							{
								// Reserved or non-ASCII octets stay escaped as written, while
								// escaped '/' and '\' become a real separator, so "/a%2Fb" splits
								// into segments a and b.
								if (PctChar != (char)47 && PctChar != (char)92)
								{
									{
										String str1 = "";
										{
											String[] s_ = new String[1];
											system.fpc_initialize_array_unicodestring(s_, 0);
											s_[0] = str1;
											{
												String[] s__ = new String[4];
												system.fpc_initialize_array_unicodestring(s__, 0);
												s__[0] = current;
												s__[1] = system.fpc_uchar_to_unicodestr(c);
												s__[2] = system.fpc_uchar_to_unicodestr(URI.charAt((pos + 1) - 1));
												s__[3] = system.fpc_uchar_to_unicodestr(URI.charAt((pos + 2) - 1));
												system.fpc_unicodestr_concat_multi(s_, s__);
											}
											str1 = s_[0];
										}
										current = str1;
									}
								}
								else if (((current == null) ? 0 : current.length()) == 0 || current.charAt(((current == null) ? 0 : current.length()) - 1) != (char)47)
								{
									{
										// A separator is added only if current does not already
										// end in '/', so runs like "//" or "/%2F" collapse to one;
										// segCount counts each '/' actually written.
										String str1 = "";
										{
											String[] s_ = new String[1];
											system.fpc_initialize_array_unicodestring(s_, 0);
											s_[0] = str1;
											system.fpc_unicodestr_concat(s_, current, "/");
											str1 = s_[0];
										}
										current = str1;
									}
									++segCount;
								}
							}
							else
							{
								{
									// Escaped unreserved characters are written plainly, so "%7E"
									// becomes '~'.
									String str1 = "";
									{
										String[] s_ = new String[1];
										system.fpc_initialize_array_unicodestring(s_, 0);
										s_[0] = str1;
										system.fpc_unicodestr_concat(s_, current, system.fpc_uchar_to_unicodestr(PctChar));
										str1 = s_[0];
									}
									current = str1;
								}
							}
							// Skips both hex digits; the for loop's pos++ then steps past the '%'.
							pos += 2;
						}
						else
						{
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, current, "%25");
									str1 = s_[0];
								}
								current = str1;
							}
						}
						break;
					// '[' and ']' are escaped as '%' plus their two-digit code, the same treatment
					// the default branch gives every other character that is neither unreserved
					// nor a separator.
					case (char)91:
                    case (char)93:
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								{
									String[] s__ = new String[3];
									system.fpc_initialize_array_unicodestring(s__, 0);
									s__[0] = current;
									s__[1] = "%";
									s__[2] = SBUtils.intToHex((int)c, 2);
									system.fpc_unicodestr_concat_multi(s_, s__);
								}
								str1 = s_[0];
							}
							current = str1;
						}
						break;
					// '/' and '\' both act as separators under the same collapsing rule.
					case (char)47:
						if (((current == null) ? 0 : current.length()) == 0 || current.charAt(((current == null) ? 0 : current.length()) - 1) != (char)47)
                        {
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, current, "/");
									str1 = s_[0];
								}
								current = str1;
							}
							++segCount;
                        }
						break;
					case (char)92:
						if (((current == null) ? 0 : current.length()) == 0 || current.charAt(((current == null) ? 0 : current.length()) - 1) != (char)47)
                        {
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, current, "/");
									str1 = s_[0];
								}
								current = str1;
							}
							++segCount;
                        }
						break;
					// Unreserved characters are kept, and all others, including sub-delims such as
					// '!' and ':', are escaped as '%' plus two hex digits of the character code,
					// so a space becomes "%20".
					default:
						if (is_unreserved(c))
						{
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, current, system.fpc_uchar_to_unicodestr(c));
									str1 = s_[0];
								}
								current = str1;
							}
						}
						else
						{
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									{
										String[] s__ = new String[3];
										system.fpc_initialize_array_unicodestring(s__, 0);
										s__[0] = current;
										s__[1] = "%";
										s__[2] = SBUtils.intToHex((int)c, 2);
										system.fpc_unicodestr_concat_multi(s_, s__);
									}
									str1 = s_[0];
								}
								current = str1;
							}
						}
						break;
				}
            }
			{
				// Every '/' in current was counted in segCount, so current splits into exactly
				// segCount + 1 pieces and the array fits them.
				String[] tmp2 = new String[segCount + 1];
				system.fpc_initialize_array_unicodestring(tmp2, 0);
				segments = (String[]) system.fpc_setlength_dynarr_generic(segments, tmp2, false, true);
			}
			segCount = 0;
			pos = 1;
			I = pos;
			while (pos <= ((current == null) ? 0 : current.length()))
            {
				if (current.charAt(pos - 1) == (char)47)
                {
					segments[segCount] = SBStrUtils.stringSubstring(current, I, pos - I);
					++segCount;
					I = pos + 1;
                }
				++pos;
            }
			// The text after the last '/' is the final segment, and it is empty when current ends
			// in '/'.
			segments[segCount] = SBStrUtils.stringSubstring(current, I);
			result = "";
			// resolve "." and ".." segments; trailing dots are dropped from other segments
			for (pos = 0; pos <= ((segments == null) ? 0 : segments.length) - 1; pos++)
            {
				// Only segments ending in '.' need work; the others are left as they are.
				if ((((segments[pos] == null) ? 0 : segments[pos].length()) == 0) || (segments[pos].charAt(((segments[pos] == null) ? 0 : segments[pos].length()) - 1) != (char)46))
                {
					continue;
                }
				current = segments[pos];
				HasNonDot = false;
				// A segment made only of dots is a dot segment, while "a." and ".a." are not.
				for (I = 1; I <= ((current == null) ? 0 : current.length()); I++)
                {
					if (current.charAt(I - 1) != (char)46)
                    {
						HasNonDot = true;
						break;
                    }
                }
				if (!HasNonDot)
                {
					if ((((current == null) ? 0 : current.length()) == 2) && (pos > 0))
                    {
						for (I = pos - 1; I >= 1; I--)
                        {
							if (((segments[I] == null) ? 0 : segments[I].length()) != 0)
                            {
								break;
                            }
                        }
						segments[I] = "";
                    }
					// The dot segment itself is dropped, so ".", "..." and longer runs of dots
					// vanish without touching earlier segments.
					segments[pos] = "";
                }
				else
                {
					// Any other segment loses only its one final character, so "a.." becomes "a."
					// and not "a".
					segments[pos] = SBStrUtils.stringRemove(segments[pos], ((current == null) ? 0 : current.length()), 1);
                }
            }
			// Empty segments, whether from a leading or collapsed separator or from a cleared dot
			// segment, are skipped, so the join never produces "//".
			for (pos = 0; pos <= ((segments == null) ? 0 : segments.length) - 1; pos++)
            {
				if (((segments[pos] == null) ? 0 : segments[pos].length()) > 0)
                {
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							{
								String[] s__ = new String[3];
								system.fpc_initialize_array_unicodestring(s__, 0);
								s__[0] = result;
								s__[1] = "/";
								s__[2] = segments[pos];
								system.fpc_unicodestr_concat_multi(s_, s__);
							}
							str1 = s_[0];
						}
						result = str1;
					}
                }
            }
			// With nothing left, the result is the root "/".
			if (((result == null) ? 0 : result.length()) == 0)
            {
				result = "/";
            }
		}
		finally
		{
			// The segment array and current go to the SBUtils release helpers on every exit path.
			String[][] a_ = new String[1][];
			system.fpc_initialize_array_dynarr(a_, 0);
			a_[0] = segments;
			SBUtils.releaseArray(a_);
			segments = a_[0];
			String[] s_ = new String[1];
			system.fpc_initialize_array_unicodestring(s_, 0);
			s_[0] = current;
			SBUtils.releaseString(s_);
			current = s_[0];
		}
        return result;
	}

	/**
	 * Joins a relative target to BaseIRI and normalizes the result. BaseIRI is treated as the
	 * folder to resolve against, not as a part name. Base "/word" with target "media/a.png" gives
	 * "/word/media/a.png", while base "/word/document.xml" would give
	 * "/word/document.xml/media/a.png". An empty base, an empty target or a target starting with
	 * '/' uses the target alone.
	 */
	public static final String resolveRelativePartIRI(String BaseIRI, String TargetIRI)
	{
		String result = "";
		if ((((TargetIRI == null) ? 0 : TargetIRI.length()) > 0) && (((BaseIRI == null) ? 0 : BaseIRI.length()) > 0) && (TargetIRI.charAt(0) != (char)47))
        {
			// A '/' is inserted only when the base does not already end in one, so "/word" and
			// "/word/" give the same join.
			if (BaseIRI.charAt(((BaseIRI == null) ? 0 : BaseIRI.length()) - 1) != (char)47)
            {
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						{
							String[] s__ = new String[3];
							system.fpc_initialize_array_unicodestring(s__, 0);
							s__[0] = BaseIRI;
							s__[1] = "/";
							s__[2] = TargetIRI;
							system.fpc_unicodestr_concat_multi(s_, s__);
						}
						str1 = s_[0];
					}
					result = str1;
				}
            }
			else
            {
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						system.fpc_unicodestr_concat(s_, BaseIRI, TargetIRI);
						str1 = s_[0];
					}
					result = str1;
				}
            }
        }
		else
        {
			result = TargetIRI;
        }
		// Normalizing resolves any ".." the target brings: base "/word" with target
		// "../docProps/core.xml" gives "/docProps/core.xml".
		result = normalizePartIRI(result);
		return result;
	}

	/**
	 * Same join as resolveRelativePartIRI, but it finishes with normalizePartURI, so the result is
	 * an escaped ASCII URI rather than an IRI.
	 */
	public static final String resolveRelativePartURI(String BaseURI, String TargetURI)
	{
		String result = "";
		if ((((TargetURI == null) ? 0 : TargetURI.length()) > 0) && (((BaseURI == null) ? 0 : BaseURI.length()) > 0) && (TargetURI.charAt(0) != (char)47))
        {
			if (BaseURI.charAt(((BaseURI == null) ? 0 : BaseURI.length()) - 1) != (char)47)
            {
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						{
							String[] s__ = new String[3];
							system.fpc_initialize_array_unicodestring(s__, 0);
							s__[0] = BaseURI;
							s__[1] = "/";
							s__[2] = TargetURI;
							system.fpc_unicodestr_concat_multi(s_, s__);
						}
						str1 = s_[0];
					}
					result = str1;
				}
            }
			else
            {
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						system.fpc_unicodestr_concat(s_, BaseURI, TargetURI);
						str1 = s_[0];
					}
					result = str1;
				}
            }
        }
		else
        {
			result = TargetURI;
        }
		result = normalizePartURI(result);
		return result;
	}

	/**
	 * Builds the path from the folder BaseURI to URI, the reverse of resolveRelativePartURI. It
	 * strips one trailing '/' from the base and then tests whether the base plus '/' is a
	 * case-insensitive prefix of URI. Each failed test drops the base's last segment and adds
	 * "../". Example: URI "/docProps/core.xml" from base "/word" fails, the base shrinks to "",
	 * and the result is "../docProps/core.xml".
	 */
	public static final String getRelativePartURI(String URI, String BaseURI)
	{
		String result = "";
		String basePath = "";
		result = "";
		basePath = BaseURI;
		try
		{
			if (((basePath == null) ? 0 : basePath.length()) > 0)
			{
				// One trailing '/' is removed so that "/word/" and "/word" behave alike; a base of
				// "/" becomes empty, and the result is then URI without its leading '/'.
				if (basePath.charAt(((basePath == null) ? 0 : basePath.length()) - 1) == (char)47)
				{
					basePath = SBStrUtils.stringRemove(basePath, ((basePath == null) ? 0 : basePath.length()), 1);
				}
			}
			// climb up the base path until it is a prefix of the target
			while (((basePath == null) ? 0 : basePath.length()) > 0)
			{
				// A prefix test can only succeed while the base is shorter than URI; otherwise the
				// base is shortened straight away.
				if (((basePath == null) ? 0 : basePath.length()) < ((URI == null) ? 0 : URI.length()))
                {
					String baseWithSlash = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = baseWithSlash;
						system.fpc_unicodestr_concat(s_, basePath, "/");
						baseWithSlash = s_[0];
					}
					// Compares the first length+1 characters of URI with the base plus '/'. For
					// base "/word" and URI "/word/media/a.png", the six characters "/word/" match,
					// and the rest, "media/a.png", is appended after any "../" already collected.
					if (comparePartURI(SBStrUtils.stringSubstring(URI, 1, ((basePath == null) ? 0 : basePath.length()) + 1), baseWithSlash) == 0)
					{
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, result, SBStrUtils.stringSubstring(URI, ((basePath == null) ? 0 : basePath.length()) + 2));
								str1 = s_[0];
							}
							result = str1;
						}
						return result;
					}
                }
				// getPartURIPath cuts at the last '/', so "/word/sub" becomes "/word" and then "",
				// at which point the loop ends.
				basePath = getPartURIPath(basePath);
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						system.fpc_unicodestr_concat(s_, result, "../");
						str1 = s_[0];
					}
					result = str1;
				}
			}
			// When no prefix matched down to the root, the whole URI minus its leading '/' follows
			// the "../" steps.
			basePath = URI;
			if ((((basePath == null) ? 0 : basePath.length()) > 0) && (basePath.charAt(0) == (char)47))
            {
				basePath = SBStrUtils.stringSubstring(basePath, 2);
            }
			{
				String str1 = "";
				{
					String[] s_ = new String[1];
					system.fpc_initialize_array_unicodestring(s_, 0);
					s_[0] = str1;
					system.fpc_unicodestr_concat(s_, result, basePath);
					str1 = s_[0];
				}
				result = str1;
			}
		}
		finally
		{
			String[] s_ = new String[1];
			system.fpc_initialize_array_unicodestring(s_, 0);
			s_[0] = basePath;
			SBUtils.releaseString(s_);
			basePath = s_[0];
		}
        return result;
	}

	/**
	 * Names the relationships part for a part: its folder, then "/_rels/", then its name, then
	 * ".rels". "/word/document.xml" gives "/word/_rels/document.xml.rels", and the root "/" gives
	 * "/_rels/.rels" because both its folder and its name are empty.
	 */
	public static final String getRelationshipURI(String PartURI)
	{
		String result = "";
		{
			String str1 = "";
			{
				String[] s_ = new String[1];
				system.fpc_initialize_array_unicodestring(s_, 0);
				s_[0] = str1;
				{
					String[] s__ = new String[4];
					system.fpc_initialize_array_unicodestring(s__, 0);
					s__[0] = getPartURIPath(PartURI);
					s__[1] = "/_rels/";
					s__[2] = getPartURIName(PartURI);
					s__[3] = ".rels";
					system.fpc_unicodestr_concat_multi(s_, s__);
				}
				str1 = s_[0];
			}
			result = str1;
		}
		return result;
	}

	/**
	 * Returns the text after the last '.' in the final segment, or "" when that segment has no
	 * dot. "/word/document.xml" gives "xml"; "/a.b/c" gives "" because the backward scan reaches
	 * '/' first; "/file." gives "".
	 */
	public static final String getPartURIExtension(String URI)
	{
		String result = "";
		int pos = 0;
		result = "";
		pos = ((URI == null) ? 0 : URI.length());
		if (pos >= 1)
        {
			// pos starts one past the end because the loop decrements before reading; the
			// character at position 1 is still examined before the pos <= 1 stop.
			++pos;
			do {
				--pos;
				if (URI.charAt(pos - 1) == (char)46)
				{
					result = SBStrUtils.stringSubstring(URI, pos + 1);
					return result;
				}
				if (URI.charAt(pos - 1) == (char)47 || pos <= 1)
                {
					break;
                }
			}
			while (true);
        }
		return result;
	}

	/**
	 * Returns everything before the last '/'. "/word/document.xml" gives "/word", "/x" gives ""
	 * because the separator is at position 1, and text without any '/' also gives "".
	 */
	public static final String getPartURIPath(String URI)
	{
		String result = "";
		int Pos = 0;
		Pos = partURILastSeparatorPosition(URI);
		if (Pos < 1)
        {
			result = "";
        }
		else
        {
			result = SBStrUtils.stringSubstring(URI, 1, Pos - 1);
        }
        return result;
	}

	/**
	 * Returns everything after the last '/'. "/word/document.xml" gives "document.xml", text
	 * without a '/' is returned whole, and a trailing '/' gives "".
	 */
	public static final String getPartURIName(String URI)
	{
		String result = "";
		int Pos = 0;
		Pos = partURILastSeparatorPosition(URI);
		if (Pos < 1)
        {
			result = URI;
        }
		else
        {
			result = SBStrUtils.stringSubstring(URI, Pos + 1);
        }
		return result;
	}

	/**
	 * Returns the text after the first '?', or "" if there is none; "/a?x=1?y" gives "x=1?y".
	 */
	public static final String getPartURIQueryComponent(String URI)
	{
		String result = "";
		int pos = 0;
		result = "";
		for (pos = 1; pos <= ((URI == null) ? 0 : URI.length()); pos++)
        {
			if (URI.charAt(pos - 1) == (char)63)
            {
				result = SBStrUtils.stringSubstring(URI, pos + 1);
				return result;
            }
        }
		return result;
	}

	/**
	 * Cuts at the last '.' in the final segment and drops the dot, so "/word/document.xml" gives
	 * "/word/document"; without such a dot the input comes back unchanged.
	 */
	public static final String removePartURIExtension(String URI)
	{
		String result = "";
		int pos = 0;
		result = URI;
		pos = ((URI == null) ? 0 : URI.length());
		if (pos >= 1)
        {
			++pos;
			do {
				--pos;
				if (URI.charAt(pos - 1) == (char)46)
				{
					result = SBStrUtils.stringSubstring(URI, 1, pos - 1);
					return result;
				}
				if (URI.charAt(pos - 1) == (char)47 || pos <= 1)
                {
					break;
                }
			}
			while (true);
        }
		return result;
	}

	/**
	 * Returns the text before the first '?'. The result starts as "" and is set only when a '?' is
	 * found, so input without a query gives "".
	 */
	public static final String removePartIRIQueryComponent(String IRI)
	{
		String result = "";
		int pos = 0;
		result = "";
		for (pos = 1; pos <= ((IRI == null) ? 0 : IRI.length()); pos++)
        {
			if (IRI.charAt(pos - 1) == (char)63)
            {
				result = SBStrUtils.stringSubstring(IRI, 1, pos - 1);
				break;
            }
        }
		return result;
	}

	/**
	 * Same as removePartIRIQueryComponent: "/a?x" gives "/a", and input with no '?' gives "".
	 */
	public static final String removePartURIQueryComponent(String URI)
	{
		String result = "";
		int pos = 0;
		result = "";
		for (pos = 1; pos <= ((URI == null) ? 0 : URI.length()); pos++)
        {
			if (URI.charAt(pos - 1) == (char)63)
            {
				result = SBStrUtils.stringSubstring(URI, 1, pos - 1);
				return result;
            }
        }
		return result;
	}

	/**
	 * Finds Key in a query of the form "k1=v1&k2=v2" and returns its value up to the next '&' or
	 * the end, or "" when the key is absent. A key that is not first must follow '&', so searching
	 * "ab=1&b=2" for "b" skips "ab=1". Example: in "a=1&b=2", key "b" is found as "&b=" at 4, and
	 * the value starts at 7 and is "2".
	 */
	public static final String getValueFromQueryComponent(String Query, String Key)
	{
		String result = "";
		String prefix = "";
		int pos = 0;
		int I = 0;
		{
			String str1 = "";
			{
				String[] s_ = new String[1];
				system.fpc_initialize_array_unicodestring(s_, 0);
				s_[0] = str1;
				system.fpc_unicodestr_concat(s_, Key, "=");
				str1 = s_[0];
			}
			prefix = str1;
		}
		// I = 1 is the position used when Query starts with "Key="; otherwise stringIndexOf
		// supplies it, and a value below 1 means the key was not found.
		I = 1;
		try
		{
			if (!SBStrUtils.stringStartsWith(Query, prefix))
			{
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						system.fpc_unicodestr_concat(s_, "&", prefix);
						str1 = s_[0];
					}
					prefix = str1;
				}
				I = SBStrUtils.stringIndexOf(Query, prefix);
			}
			if (I >= 1)
			{
				// Moves past the matched prefix to the first character of the value.
				I += ((prefix == null) ? 0 : prefix.length());
				pos = I;
				while (pos <= ((Query == null) ? 0 : Query.length()))
                {
					if (Query.charAt(pos - 1) == (char)38)
                    {
						break;
                    }
					++pos;
                }
				result = SBStrUtils.stringSubstring(Query, I, pos - I);
			}
			else
            {
				result = "";
            }
		}
		finally
		{
			// prefix goes to SBUtils.releaseString on every exit path.
			String[] s_ = new String[1];
			system.fpc_initialize_array_unicodestring(s_, 0);
			s_[0] = prefix;
			SBUtils.releaseString(s_);
			prefix = s_[0];
		}
        return result;
	}

	/**
	 * Checks the "[n].piece" or "[n].last.piece" suffix form, with an optional leading '/', and
	 * matches the ending text without case. n is either "0" or a number with no leading zero, so
	 * "[01].piece" fails. The length floor of 9 is the size of "[0].piece", the shortest valid
	 * form.
	 */
	public static final boolean isLogicalItemSuffixName(String SuffixName)
	{
		String suffix = "";
		boolean result = false;
		int pos = 0;
		if (((SuffixName == null) ? 0 : SuffixName.length()) < 9)
        {
			result = false;
        }
		else
        {
			result = true;
        }
		if (result)
		{
			pos = 1;
			// A leading '/' is skipped, since formatLogicalItemSuffixName writes one unless
			// SkipSlash is set.
			if (SuffixName.charAt(pos - 1) == (char)47)
            {
				++pos;
            }
			if (SuffixName.charAt(pos - 1) == (char)91)
			{
				++pos;
				// '0' must stand alone; any other first digit must be 1..9 and may be followed by
				// more digits, which are consumed here with no limit on their count.
				if (SuffixName.charAt(pos - 1) != (char)48)
				{
					if (SuffixName.charAt(pos - 1) < (char)49 || SuffixName.charAt(pos - 1) > (char)57)
					{
						result = false;
						return result;
					}
					++pos;
					while (pos <= ((SuffixName == null) ? 0 : SuffixName.length()) && SuffixName.charAt(pos - 1) >= (char)48 && SuffixName.charAt(pos - 1) <= (char)57)
                    {
						++pos;
                    }
				}
				else
                {
					++pos;
                }
				// The rest, lowercased, must be exactly one of the two endings: "[3].Last.Piece"
				// passes and "[3].piece.x" fails.
				suffix = SBStrUtils.stringToLower(SBStrUtils.stringSubstring(SuffixName, pos));
				if (system.fpc_unicodestr_compare_equal(suffix, "].piece") != 0 && system.fpc_unicodestr_compare_equal(suffix, "].last.piece") != 0)
                {
					result = false;
                }
				else
                {
					result = true;
                }
				String[] s_ = new String[1];
				system.fpc_initialize_array_unicodestring(s_, 0);
				s_[0] = suffix;
				SBUtils.releaseString(s_);
				suffix = s_[0];
			}
			else
            {
				result = false;
            }
        }
		return result;
	}

	/**
	 * Parses the same form as isLogicalItemSuffixName, returns n and sets IsLast[0] for the
	 * ".last.piece" ending. Any mismatch throws EElOfficeXMLParseError with the whole input in its
	 * message. Example: "/[12].last.piece" returns 12 with IsLast[0] true. IsLast[0] is cleared
	 * first, so it is false after a throw.
	 */
	public static final int parseLogicalItemSuffixName(String SuffixName, boolean[] IsLast)
	{
		String suffix = "";
		int result = 0;
		int pos = 0;
		result = 0;
		IsLast[0] = false;
		if (((SuffixName == null) ? 0 : SuffixName.length()) < 9)
        {
			Object[] exArgs = new Object[1];
			exArgs[0] = SuffixName;
			throw new EElOfficeXMLParseError("Invalid suffix name for a logical item (%s)", exArgs);
        }
		pos = 1;
		if (SuffixName.charAt(pos - 1) == (char)47)
        {
			++pos;
        }
		if (SuffixName.charAt(pos - 1) != (char)91)
        {
            Object[] exArgs = new Object[1];
			exArgs[0] = SuffixName;
			throw new EElOfficeXMLParseError("Invalid suffix name for a logical item (%s)", exArgs);
        }
		++pos;
		if (SuffixName.charAt(pos - 1) != (char)48)
		{
			if (SuffixName.charAt(pos - 1) < (char)49 || SuffixName.charAt(pos - 1) > (char)57)
			{
				Object[] exArgs_1 = new Object[1];
				exArgs_1[0] = SuffixName;
				throw new EElOfficeXMLParseError("Invalid suffix name for a logical item (%s)", exArgs_1);
			}
			// Digits accumulate in an int as result * 10 + digit, so "[12]" gives 1 and then 12; a
			// run of digits long enough to pass the int range wraps around without an error.
			result = SuffixName.charAt(pos - 1) - (char)48;
			++pos;
			while (pos <= ((SuffixName == null) ? 0 : SuffixName.length()) && SuffixName.charAt(pos - 1) >= (char)48 && SuffixName.charAt(pos - 1) <= (char)57)
            {
				result = result * 10 + (SuffixName.charAt(pos - 1) - (char)48);
				++pos;
            }
		}
		else
        {
			++pos;
        }
		suffix = SBStrUtils.stringToLower(SBStrUtils.stringSubstring(SuffixName, pos));
		// ".last.piece" is checked first and ".piece" second, and only a mismatch on both throws.
		if (system.fpc_unicodestr_compare_equal(suffix, "].last.piece") != 0)
		{
			if (system.fpc_unicodestr_compare_equal(suffix, "].piece") != 0)
			{
				String[] s_ = new String[1];
				system.fpc_initialize_array_unicodestring(s_, 0);
				s_[0] = suffix;
				SBUtils.releaseString(s_);
				suffix = s_[0];
				Object[] exArgs_2 = new Object[1];
				exArgs_2[0] = SuffixName;
				throw new EElOfficeXMLParseError("Invalid suffix name for a logical item (%s)", exArgs_2);
			}
		}
		else
        {
			IsLast[0] = true;
        }
		String[] s_ = new String[1];
		system.fpc_initialize_array_unicodestring(s_, 0);
		s_[0] = suffix;
		SBUtils.releaseString(s_);
		suffix = s_[0];
		return result;
	}

	/**
	 * Writes the form that the two routines above read: (3, false, false) gives "/[3].piece", and
	 * with IsLast and SkipSlash both true it gives "[3].last.piece". For 0 or any positive
	 * PieceNumber, parseLogicalItemSuffixName reads the same number back from the result.
	 */
	public static final String formatLogicalItemSuffixName(int PieceNumber, boolean IsLast, boolean SkipSlash)
	{
		String result = "";
		result = "";
		if (!SkipSlash)
        {
			result = "/";
        }
		{
			String str1 = "";
			{
				String[] s_ = new String[1];
				system.fpc_initialize_array_unicodestring(s_, 0);
				s_[0] = str1;
				{
					String[] s__ = new String[3];
					system.fpc_initialize_array_unicodestring(s__, 0);
					s__[0] = result;
					s__[1] = "[";
					s__[2] = SBStrUtils.intToStr(PieceNumber);
					system.fpc_unicodestr_concat_multi(s_, s__);
				}
				str1 = s_[0];
			}
			result = str1;
		}
		if (!IsLast)
        {
			{
				String str1 = "";
				{
					String[] s_ = new String[1];
					system.fpc_initialize_array_unicodestring(s_, 0);
					s_[0] = str1;
					system.fpc_unicodestr_concat(s_, result, "].piece");
					str1 = s_[0];
				}
				result = str1;
			}
        }
		else
        {
			{
				String str1 = "";
				{
					String[] s_ = new String[1];
					system.fpc_initialize_array_unicodestring(s_, 0);
					s_[0] = str1;
					system.fpc_unicodestr_concat(s_, result, "].last.piece");
					str1 = s_[0];
				}
				result = str1;
			}
        }
		return result;
	}

	/**
	 * Replaces the five predefined XML entities and the numeric references "&#N;" and "&#xH;".
	 * Unknown names, and numbers that fail to parse, are written back unchanged as "&name;".
	 * Nothing between "&" and ";" is copied until the ";" arrives, so a second "&" there becomes
	 * part of the name: "&a&amp;" stays "&a&amp;".
	 */
	public static final String decodeXMLEntities(String Str)
	{
		String result = "";
		String entity = "";
		int pos = 0;
		int entityStart = 0;
		int I = 0;
		result = "";
		try
		{
			// entityStart is -1 outside an entity and otherwise the 1-based position of the '&';
			// characters after it are held back until a ';' arrives.
			entityStart = -1;
			pos = 1;
			while (pos <= ((Str == null) ? 0 : Str.length()))
            {
				if (entityStart >= 0)
                {
					if (Str.charAt(pos - 1) == (char)59)
                    {
						// The name is the text strictly between '&' and ';': for "&lt;",
						// entityStart is 1 and pos is 4, and the two characters from position 2
						// give "lt".
						entity = SBStrUtils.stringSubstring(Str, entityStart + 1, pos - entityStart - 1);
						if (system.fpc_unicodestr_compare_equal(entity, "apos") == 0)
                        {
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, result, "\'");
									str1 = s_[0];
								}
								result = str1;
							}
                        }
						else if (system.fpc_unicodestr_compare_equal(entity, "amp") == 0)
						{
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, result, "&");
									str1 = s_[0];
								}
								result = str1;
							}
						}
						else if (system.fpc_unicodestr_compare_equal(entity, "lt") == 0)
                        {
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, result, "<");
									str1 = s_[0];
								}
								result = str1;
							}
                        }
						else if (system.fpc_unicodestr_compare_equal(entity, "gt") == 0)
                        {
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, result, ">");
									str1 = s_[0];
								}
								result = str1;
							}
                        }
						else if (system.fpc_unicodestr_compare_equal(entity, "quot") == 0)
                        {
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									system.fpc_unicodestr_concat(s_, result, "\"");
									str1 = s_[0];
								}
								result = str1;
							}
                        }
						else if (((entity == null) ? 0 : entity.length()) > 0 && (entity.charAt(0) == (char)35))
						{
							// numeric character reference; "x" becomes the "$" hex prefix
							I = SBStrUtils.strToIntDef(SBStrUtils.replaceStr(SBStrUtils.stringSubstring(entity, 2), "x", "$"), -1);
							// strToIntDef returns -1 when the text does not parse, and the
							// reference is then written back unchanged, so "&#;" and "&#zz;" both
							// stay as they are.
							if (I < 0)
							{
								{
									String str1 = "";
									{
										String[] s_ = new String[1];
										system.fpc_initialize_array_unicodestring(s_, 0);
										s_[0] = str1;
										{
											String[] s__ = new String[4];
											system.fpc_initialize_array_unicodestring(s__, 0);
											s__[0] = result;
											s__[1] = "&";
											s__[2] = entity;
											s__[3] = ";";
											system.fpc_unicodestr_concat_multi(s_, s__);
										}
										str1 = s_[0];
									}
									result = str1;
								}
							}
							else
							{
								{
									String str1 = "";
									{
										String[] s_ = new String[1];
										system.fpc_initialize_array_unicodestring(s_, 0);
										s_[0] = str1;
										// The (char) cast keeps only the low 16 bits of I, so only
										// values up to 0xFFFF map onto one whole UTF-16 unit;
										// "&#x41;" gives 'A'.
										system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr((char)I));
										str1 = s_[0];
									}
									result = str1;
								}
							}
						}
						else
						{
							{
								String str1 = "";
								{
									String[] s_ = new String[1];
									system.fpc_initialize_array_unicodestring(s_, 0);
									s_[0] = str1;
									{
										String[] s__ = new String[4];
										system.fpc_initialize_array_unicodestring(s__, 0);
										s__[0] = result;
										s__[1] = "&";
										s__[2] = entity;
										s__[3] = ";";
										system.fpc_unicodestr_concat_multi(s_, s__);
									}
									str1 = s_[0];
								}
								result = str1;
							}
						}
						// Resets the state so scanning resumes with ordinary text after the ';'.
						entityStart = -1;
                    }
                }
				else
                {
					if (Str.charAt(pos - 1) == (char)38)
                    {
						// The '&' itself is not copied here; it is rebuilt only if the name turns
						// out unknown or the input ends first.
						entityStart = pos;
                    }
					else
                    {
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr(Str.charAt(pos - 1)));
								str1 = s_[0];
							}
							result = str1;
						}
                    }
                }
				++pos;
            }
			// An '&' with no ';' before the end is copied back together with everything after it,
			// so "a&b" stays "a&b".
			if (entityStart >= 0)
            {
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						system.fpc_unicodestr_concat(s_, result, SBStrUtils.stringSubstring(Str, entityStart));
						str1 = s_[0];
					}
					result = str1;
				}
            }
		}
		finally
		{
			// entity goes to SBUtils.releaseString on every exit path.
			String[] s_ = new String[1];
			system.fpc_initialize_array_unicodestring(s_, 0);
			s_[0] = entity;
			SBUtils.releaseString(s_);
			entity = s_[0];
		}
        return result;
	}

	/**
	 * Escapes text for XML: '&', '<', '>' and '"' become entity references, and every character
	 * below 32, tab and newline included, becomes a hexadecimal reference "&#x...;". All other
	 * characters, '\'' among them, are copied as they are, so "a<b" gives "a&lt;b".
	 * decodeXMLEntities reads every form written here.
	 */
	public static final String encodeXMLEntities(String Str)
	{
		String result = "";
		int pos = 0;
		result = "";
		pos = 1;
		while (pos <= ((Str == null) ? 0 : Str.length()))
        {
			// Only characters from 32 upward can be one of the four special ones; anything lower
			// takes the numeric-reference branch below.
			if (Str.charAt(pos - 1) >= (char)32)
			{
				switch (Str.charAt(pos - 1))
				{
					case (char)38:
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, result, "&amp;");
								str1 = s_[0];
							}
							result = str1;
						}
						break;
					case (char)60:
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, result, "&lt;");
								str1 = s_[0];
							}
							result = str1;
						}
						break;
					case (char)62:
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, result, "&gt;");
								str1 = s_[0];
							}
							result = str1;
						}
						break;
					case (char)34:
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, result, "&quot;");
								str1 = s_[0];
							}
							result = str1;
						}
						break;
					default:
						{
							String str1 = "";
							{
								String[] s_ = new String[1];
								system.fpc_initialize_array_unicodestring(s_, 0);
								s_[0] = str1;
								system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr(Str.charAt(pos - 1)));
								str1 = s_[0];
							}
							result = str1;
						}
						break;
				}
			}
			else
			{
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						{
							String[] s__ = new String[4];
							system.fpc_initialize_array_unicodestring(s__, 0);
							s__[0] = result;
							s__[1] = "&#x";
							s__[2] = SBUtils.intToHex((int)Str.charAt(pos - 1), 0);
							s__[3] = ";";
							system.fpc_unicodestr_concat_multi(s_, s__);
						}
						str1 = s_[0];
					}
					result = str1;
				}
			}
			++pos;
        }
		return result;
	}

	/**
	 * Reverses encodeXMLNameSimple. The short form yields one UTF-16 unit, and the long form
	 * yields two, the first four digits and then the last four, which is how a surrogate pair is
	 * written. Anything else, including a '_' that does not open such an escape, is copied
	 * unchanged. Example: "A_x0020_B" gives "A B".
	 */
	public static final String decodeXMLName(String Str)
	{
		String result = "";
		char c = '\0';
		int pos = 0;
		result = "";
		pos = 1;
		while (pos <= ((Str == null) ? 0 : Str.length()))
        {
			// "_xHHHH_" or "_xHHHHHHHH_" escapes
			if (((pos + 6) <= ((Str == null) ? 0 : Str.length())) && (Str.charAt(pos - 1) == (char)95) && (Str.charAt((pos + 1) - 1) == (char)120) && is_hexchar(Str.charAt((pos + 2) - 1)) && is_hexchar(Str.charAt((pos + 3) - 1)) && is_hexchar(Str.charAt((pos + 4) - 1)) && is_hexchar(Str.charAt((pos + 5) - 1)))
			{
				// With four hex digits read, a '_' as the seventh character closes the short form,
				// and pos += 7 jumps past the whole escape.
				if (Str.charAt((pos + 6) - 1) == (char)95)
                {
					c = (char)((SBMath.hexToDecDigit(Str.charAt((pos + 2) - 1)) << 12) + (SBMath.hexToDecDigit(Str.charAt((pos + 3) - 1)) << 8) + (SBMath.hexToDecDigit(Str.charAt((pos + 4) - 1)) << 4) + (SBMath.hexToDecDigit(Str.charAt((pos + 5) - 1))));
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr(c));
							str1 = s_[0];
						}
						result = str1;
					}
					pos += 7;
					continue;
                }
				// Otherwise four more hex digits and a closing '_' as the eleventh character are
				// needed; each group of four becomes one character, and pos += 11 skips all of it.
				if (((pos + 10) <= ((Str == null) ? 0 : Str.length())) && is_hexchar(Str.charAt((pos + 6) - 1)) && is_hexchar(Str.charAt((pos + 7) - 1)) && is_hexchar(Str.charAt((pos + 8) - 1)) && is_hexchar(Str.charAt((pos + 9) - 1)) && (Str.charAt((pos + 10) - 1) == (char)95))
				{
					c = (char)((SBMath.hexToDecDigit(Str.charAt((pos + 2) - 1)) << 12) + (SBMath.hexToDecDigit(Str.charAt((pos + 3) - 1)) << 8) + (SBMath.hexToDecDigit(Str.charAt((pos + 4) - 1)) << 4) + (SBMath.hexToDecDigit(Str.charAt((pos + 5) - 1))));
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr(c));
							str1 = s_[0];
						}
						result = str1;
					}
					c = (char)((SBMath.hexToDecDigit(Str.charAt((pos + 6) - 1)) << 12) + (SBMath.hexToDecDigit(Str.charAt((pos + 7) - 1)) << 8) + (SBMath.hexToDecDigit(Str.charAt((pos + 8) - 1)) << 4) + (SBMath.hexToDecDigit(Str.charAt((pos + 9) - 1))));
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr(c));
							str1 = s_[0];
						}
						result = str1;
					}
					pos += 11;
					continue;
				}
            }
			{
				// Not an escape, so this one character is copied; "_x12" and "_x1234Z" pass
				// through as written.
				String str1 = "";
				{
					String[] s_ = new String[1];
					system.fpc_initialize_array_unicodestring(s_, 0);
					s_[0] = str1;
					system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr(Str.charAt(pos - 1)));
					str1 = s_[0];
				}
				result = str1;
			}
			++pos;
        }
        return result;
	}

	/**
	 * Makes a string usable inside an XML name. It keeps only ASCII letters, digits and '-', and
	 * writes every other UTF-16 unit as "_x", four hex digits and "_". A space becomes "_x0020_".
	 * '_' is escaped as well, so a literal "_x0041_" in the input cannot be taken for an escape
	 * when decodeXMLName reads the result back.
	 */
	public static final String encodeXMLNameSimple(String Str)
	{
		String result = "";
		char c = (char)0;
		int pos = 0;
		result = "";
		pos = 1;
		while (pos <= ((Str == null) ? 0 : Str.length()))
        {
			c = Str.charAt(pos - 1);
			// Only these 63 ASCII characters pass unescaped; '.', '_' and ':' are escaped like any
			// other character.
			if ((c >= (char)48 && c <= (char)57) || (c >= (char)65 && c <= (char)90) || (c >= (char)97 && c <= (char)122) || c == (char)45)
			{
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						system.fpc_unicodestr_concat(s_, result, system.fpc_uchar_to_unicodestr(c));
						str1 = s_[0];
					}
					result = str1;
				}
			}
			else
			{
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						{
							String[] s__ = new String[3];
							system.fpc_initialize_array_unicodestring(s__, 0);
							s__[0] = result;
							s__[1] = "_x";
							s__[2] = SBUtils.intToHex((int)c, 4);
							system.fpc_unicodestr_concat_multi(s_, s__);
						}
						str1 = s_[0];
					}
					result = str1;
				}
				// a surrogate pair is written as a single eight-digit escape
				if ((((Str == null) ? 0 : Str.length()) > pos) && (c >= (char)55296) && (c <= (char)56319) && (Str.charAt((pos + 1) - 1) >= (char)56320) && (Str.charAt((pos + 1) - 1) <= (char)57343))
				{
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							// The low surrogate's four digits join the same escape and pos skips
							// it; a lone surrogate of either kind gets the ordinary four-digit
							// form.
							system.fpc_unicodestr_concat(s_, result, SBUtils.intToHex((int)Str.charAt((pos + 1) - 1), 4));
							str1 = s_[0];
						}
						result = str1;
					}
					++pos;
				}
				{
					String str1 = "";
					{
						String[] s_ = new String[1];
						system.fpc_initialize_array_unicodestring(s_, 0);
						s_[0] = str1;
						// Every escape, short or long, is closed with '_'.
						system.fpc_unicodestr_concat(s_, result, "_");
						str1 = s_[0];
					}
					result = str1;
				}
			}
			++pos;
        }
		return result;
	}

	/**
	 * Returns the first of "idRel1", "idRel2", ... that Relationships.getRelationshipById does not
	 * find. Freed ids are reused: with idRel1 free and idRel2 taken, the result is "idRel1". Each
	 * candidate costs one lookup, so n taken ids in a row cost n + 1 lookups. A null Relationships
	 * throws NullPointerException on the first lookup.
	 */
	public static final String generateUniqueIdForRelationship(TElOfficeOpenXMLRelationships Relationships)
	{
		String result;
		int pos = 0;
		result = "idRel";
		pos = 1;
		while (true)
        {
			{
				String candidate = "";
				{
					String[] s_ = new String[1];
					system.fpc_initialize_array_unicodestring(s_, 0);
					s_[0] = candidate;
					system.fpc_unicodestr_concat(s_, result, SBStrUtils.intToStr(pos));
					candidate = s_[0];
				}
				// A null lookup means the id is free; result, which until now holds only the
				// "idRel" stem, then gets the number appended.
				if (Relationships.getRelationshipById(candidate) == null)
				{
					{
						String str1 = "";
						{
							String[] s_ = new String[1];
							system.fpc_initialize_array_unicodestring(s_, 0);
							s_[0] = str1;
							system.fpc_unicodestr_concat(s_, result, SBStrUtils.intToStr(pos));
							str1 = s_[0];
						}
						result = str1;
					}
					break;
				}
			}
			++pos;
        }
        return result;
	}

	/**
	 * Maps a main-document content type to its document kind. Each standard type and its
	 * macro-enabled variant map to the same value, and the binary sheet and the two add-in types
	 * stand alone. Anything else, including the worksheet type and types of non-main parts, gives
	 * xdtUnknown. The literals repeat the ooxml...ContentType constants above, so a change to one
	 * must be made in both places.
	 */
	public static final TSBOfficeOpenXMLDocumentType getOpenXMLDocumentTypeFromContentType(String ContentType)
	{
		TSBOfficeOpenXMLDocumentType result = TSBOfficeOpenXMLDocumentType.xdtUnknown;
		if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml") == 0 || system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-word.document.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtDocument;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-officedocument.wordprocessingml.template.main+xml") == 0 || system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-word.template.macroEnabledTemplate.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtDocumentTemplate;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml") == 0 || system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-excel.sheet.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtSpreadsheet;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml") == 0 || system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-excel.template.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtSpreadsheetTemplate;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-excel.sheet.binary.macroEnabled.main") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtSpreadsheetBinary;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-excel.addin.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtSpreadsheetAddIn;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml") == 0 || system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtPresentation;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-officedocument.presentationml.template.main+xml") == 0 || system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-powerpoint.template.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtPresentationTemplate;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml") == 0 || system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-powerpoint.slideshow.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtPresentationSlideshow;
        }
		else if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.ms-powerpoint.addin.macroEnabled.main+xml") == 0)
        {
			result = TSBOfficeOpenXMLDocumentType.xdtPresentationAddIn;
        }
		else
        {
			result = TSBOfficeOpenXMLDocumentType.xdtUnknown;
        }
        return result;
	}

	/**
	 * Maps each of the seventeen ODF mime types above to its kind, with graphics mapped to the
	 * drawing kinds and base to database; any other string gives odtUnknown.
	 */
	public static final TSBOpenOfficeDocumentType getOpenDocumentTypeFromMimeType(String MimeType)
	{
		TSBOpenOfficeDocumentType result = TSBOpenOfficeDocumentType.odtUnknown;
		if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.text") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtText;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.text-template") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtTextTemplate;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.text-master") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtTextMaster;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.text-web") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtTextWeb;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.spreadsheet") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtSpreadsheet;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.spreadsheet-template") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtSpreadsheetTemplate;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.graphics") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtDrawing;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.graphics-template") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtDrawingTemplate;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.presentation") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtPresentation;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.presentation-template") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtPresentationTemplate;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.chart") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtChart;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.chart-template") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtChartTemplate;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.image") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtImage;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.image-template") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtImageTemplate;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.formula") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtFormula;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.formula-template") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtFormulaTemplate;
        }
		else if ((system.fpc_unicodestr_compare_equal(MimeType, "application/vnd.oasis.opendocument.base") == 0))
        {
			result = TSBOpenOfficeDocumentType.odtDatabase;
        }
		else
        {
			result = TSBOpenOfficeDocumentType.odtUnknown;
        }
        return result;
	}

	/**
	 * Compares two strings by raw UTF-16 unit values and returns -1, 0 or 1. Unlike comparePartURI
	 * it is case-sensitive, so "B" (66) sorts before "a" (97). A proper prefix sorts first, "ab"
	 * before "abc", and null is treated as empty on either side.
	 */
	public static final int wideCompareStrOrdinal(String S1, String S2)
	{
		int result = 0;
		int pos = 0;
		for (pos = 1; pos <= ((S1 == null) ? 0 : S1.length()); pos++)
        {
			if (pos > ((S2 == null) ? 0 : S2.length()))
            {
				break;
            }
			if (S1.charAt(pos - 1) > S2.charAt(pos - 1))
			{
				result = 1;
				return result;
			}
			else if (S1.charAt(pos - 1) < S2.charAt(pos - 1))
            {
				result = -1;
				return result;
            }
        }
		// Once the common part ties, the shorter string is less, and equal lengths give 0.
		if (((S1 == null) ? 0 : S1.length()) <= ((S2 == null) ? 0 : S2.length()))
        {
			if (((S1 == null) ? 0 : S1.length()) >= ((S2 == null) ? 0 : S2.length()))
            {
				result = 0;
            }
			else
            {
				result = -1;
            }
        }
		else
        {
			result = 1;
        }
		return result;
	}

	/**
	 * Reads one code point at the 1-based position Index[0] and advances the position past what it
	 * consumed. A high surrogate followed by a low one is combined: D83D DE00 gives (0x3D << 10) +
	 * 0x10000 + 0x200 = 0x1F600, and Index[0] moves by 2. FEFF and FFFE come back as 0xFFFF. A
	 * high surrogate followed by anything else also gives 0xFFFF, with both units consumed, and
	 * one at the very end gives 0xFFFD; is_ucschar refuses all of these. Str must be non-null.
	 */
	static final int utf16ToUCS(String Str, int[] Index)
	{
		int result = 0;
		int Second = 0;
		result = (int)Str.charAt(Index[0] - 1);
		++Index[0];
		if ((result == 65279) || (result == 65534))
        {
			result = 65535;
			return result;
        }
		// Masking with 0xFC00 keeps the top six bits of the unit; 0xD800 there means a high
		// surrogate and 0xDC00 a low one.
		if ((result & 64512) == 55296)
		{
			if (Str.length() >= Index[0])
			{
				Second = (int)Str.charAt(Index[0] - 1);
				++Index[0];
				if ((Second & 64512) == 56320)
                {
					result = ((result & 1023) << 10) + 65536 + (Second & 1023);
                }
				else
                {
					result = 65535;
                }
			}
			else
            {
				result = 65533;
            }
        }
        return result;
	}

	/**
	 * Accepts only these code points: A0..D7FF, F900..FDCF and FDF0..FFEF; in each plane 1 to D,
	 * everything except its last two code points (10000..1FFFD and so on); and E1000..EFFFD.
	 * Surrogates, FDD0..FDEF, the last two code points of each plane, E0000..E0FFF and planes F
	 * and 10 are refused. Every test is unsigned through the sign-bit flip, so a negative int
	 * fails.
	 */
	static final boolean is_ucschar(int c)
	{
		boolean result = false;
		if ((c ^ 0x80000000) >= (0x80000000 ^ 160))
        {
			if (((((c ^ 0x80000000) >= (0x80000000 ^ 160))) && (((c ^ 0x80000000) <= (0x80000000 ^ 55295)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 63744))) && (((c ^ 0x80000000) <= (0x80000000 ^ 64975)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 65008))) && (((c ^ 0x80000000) <= (0x80000000 ^ 65519)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 65536))) && (((c ^ 0x80000000) <= (0x80000000 ^ 131069)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 131072))) && (((c ^ 0x80000000) <= (0x80000000 ^ 196605)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 196608))) && (((c ^ 0x80000000) <= (0x80000000 ^ 262141)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 262144))) && (((c ^ 0x80000000) <= (0x80000000 ^ 327677)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 327680))) && (((c ^ 0x80000000) <= (0x80000000 ^ 393213)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 393216))) && (((c ^ 0x80000000) <= (0x80000000 ^ 458749)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 458752))) && (((c ^ 0x80000000) <= (0x80000000 ^ 524285)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 524288))) && (((c ^ 0x80000000) <= (0x80000000 ^ 589821)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 589824))) && (((c ^ 0x80000000) <= (0x80000000 ^ 655357)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 655360))) && (((c ^ 0x80000000) <= (0x80000000 ^ 720893)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 720896))) && (((c ^ 0x80000000) <= (0x80000000 ^ 786429)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 786432))) && (((c ^ 0x80000000) <= (0x80000000 ^ 851965)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 851968))) && (((c ^ 0x80000000) <= (0x80000000 ^ 917501)))) || ((((c ^ 0x80000000) >= (0x80000000 ^ 921600))) && (((c ^ 0x80000000) <= (0x80000000 ^ 983037)))))
            {
				result = true;
            }
			else
            {
				result = false;
            }
        }
		else
        {
			result = false;
        }
        return result;
	}

	/**
	 * True only for ! $ & ' ( ) * + , ; =.
	 */
	static final boolean is_sub_delims(char c)
	{
		boolean result = false;
		switch (c)
		{
			case (char)33:
            case (char)36:
            case (char)38:
            case (char)39:
            case (char)40:
            case (char)41:
            case (char)42:
            case (char)43:
            case (char)44:
            case (char)59:
            case (char)61:
                result = true;
                break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * True for ASCII letters, digits, '-', '.', '_' and '~'; both normalizers decode escapes of
	 * these characters and never leave them escaped.
	 */
	static final boolean is_unreserved(char c)
	{
		boolean result = false;
		if (c == (char)45 || c == (char)46 || (c >= (char)48 && c <= (char)57) || (c >= (char)65 && c <= (char)90) || (c >= (char)97 && c <= (char)122) || c == (char)95 || c == (char)126)
        {
			result = true;
        }
		else
        {
			result = false;
        }
		return result;
	}

	/**
	 * The characters the validators allow unescaped inside a segment: unreserved, sub-delims, ':'
	 * and '@'; '/', '.' and '%' are handled before this test is reached.
	 */
	static final boolean is_pchar(char c)
	{
		boolean result = false;
		result = is_unreserved(c) || is_sub_delims(c) || (c == (char)58) || (c == (char)64);
		return result;
	}

	/**
	 * True for 0-9, A-F and a-f, so escapes are read in either case.
	 */
	static final boolean is_hexchar(char c)
	{
		boolean result = false;
		if ((c >= (char)48 && c <= (char)57) || (c >= (char)65 && c <= (char)70) || (c >= (char)97 && c <= (char)102))
        {
			result = true;
        }
		else
        {
			result = false;
        }
		return result;
	}

	/**
	 * Returns the 1-based position of the last '/', or 0 for a null or empty string or one without
	 * '/'; "/word/document.xml" gives 6, which getPartURIPath and getPartURIName cut around.
	 */
	static final int partURILastSeparatorPosition(String URI)
	{
		int result = 0;
		int pos = 0;
		result = 0;
		pos = ((URI == null) ? 0 : URI.length());
		if (pos >= 1)
        {
			++pos;
			do {
				--pos;
				if (URI.charAt(pos - 1) == (char)47)
				{
					result = pos;
					return result;
				}
				if (!(pos > 1))
					break;
			}
			while (true);
        }
		return result;
	}

	/**
	 * Reads an attribute from an ODF manifest element, first under odfManifestNamespace and then,
	 * if that gives an empty string, by the plain name LocalName, so a namespaced attribute that
	 * is present but empty also falls back. Element must not be null.
	 */
	static final String getManifestAttribute(TElXMLDOMElement Element, String LocalName)
	{
		String result = "";
		result = Element.getAttributeNS(SBOfficeXMLCore.odfManifestNamespace, LocalName);
		if (((result == null) ? 0 : result.length()) == 0)
        {
			result = Element.getAttribStrings(LocalName);
        }
		return result;
	}

/**
 * Undoes the static setup: the transform class is unregistered first, then the three versioned
 * URIs are passed to SBUtils.freeAndNil in reverse order of creation. Each goes through a
 * one-element Object array, and whatever freeAndNil leaves in the slot is copied back into the
 * field.
 */
private static final void SBOFFICEXMLCORE_$$_finalize() 
{
    SBXMLTransform.unregisterTransformClass(TElOfficeOpenXMLRelationshipTransform.class);
    Object[] exArgs = new Object[1];
    exArgs[0] = oxpsSignatureDefinitionsNamespace;
    SBUtils.freeAndNil(exArgs);
    oxpsSignatureDefinitionsNamespace = (TElVersionURI)exArgs[0];
    Object[] exArgs_1 = new Object[1];
    exArgs_1[0] = oxpsNamespace;
    SBUtils.freeAndNil(exArgs_1);
    oxpsNamespace = (TElVersionURI)exArgs_1[0];
    Object[] exArgs_2 = new Object[1];
    exArgs_2[0] = ooxmlTransformRelationship;
    SBUtils.freeAndNil(exArgs_2);
    ooxmlTransformRelationship = (TElVersionURI)exArgs_2[0];
}

	/**
	 * Builds the three versioned URIs before initialize runs, so they exist by the time the
	 * transform class is registered. Each receives its _Latest string twice and an array listing
	 * both known variants, the later-dated or current one first.
	 */
	static 
	{
		String[] tmp0 = new String[2];
		system.fpc_initialize_array_unicodestring(tmp0, 0);
		tmp0[0] = "http://schemas.openxmlformats.org/package/2006/RelationshipTransform";
		tmp0[1] = "http://schemas.openxmlformats.org/package/2005/06/RelationshipTransform";
		ooxmlTransformRelationship = new TElVersionURI("http://schemas.openxmlformats.org/package/2006/RelationshipTransform", "http://schemas.openxmlformats.org/package/2006/RelationshipTransform", tmp0);
		String[] tmp2 = new String[2];
		system.fpc_initialize_array_unicodestring(tmp2, 0);
		tmp2[0] = "http://schemas.microsoft.com/xps/2005/06";
		tmp2[1] = "http://schemas.openxps.org/oxps/v1.0";
		oxpsNamespace = new TElVersionURI("http://schemas.microsoft.com/xps/2005/06", "http://schemas.microsoft.com/xps/2005/06", tmp2);
		String[] tmp4 = new String[2];
		system.fpc_initialize_array_unicodestring(tmp4, 0);
		tmp4[0] = "http://schemas.microsoft.com/xps/2005/06/signature-definitions";
		tmp4[1] = "http://schemas.openxps.org/oxps/v1.0/signature-definitions";
		oxpsSignatureDefinitionsNamespace = new TElVersionURI("http://schemas.microsoft.com/xps/2005/06/signature-definitions", "http://schemas.microsoft.com/xps/2005/06/signature-definitions", tmp4);
		// Runs registration when the class is first initialized; the Initialized flag turns later
		// calls into no-ops.
		initialize();
	}
}
