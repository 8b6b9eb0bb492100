/*
 * Holds a signature timestamp as two raw strings, a format text and a value text, and maps them to
 * and from a SignatureTime element in the package digital-signature namespace. loadFromXML resets
 * the fields, checks the element's local name and namespace, then copies the text of the Format
 * and Value children if they exist. saveToXML builds the element with a Format child followed by a
 * Value child, appended directly or through a formatter. The UTC accessors convert between Date
 * and the stored value string, and setting a Date also overwrites the format text.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElOfficeXMLSignatureTime extends TElXMLCustomElement 
{

/**
 * Raw Value text. It is parsed only when getValueUTC is called, so a malformed string is stored
 * without complaint until then.
 */
String FValue;

/**
 * Format text as read or set. The parse in getValueUTC never consults it.
 */
String FFormat;

static 
{
    fpc_init_typed_consts_helper();
}

public final Date getValueUTC()
{
    Date result;

    Object dt = null;
    // Parses FValue with no reference to FFormat, so a Format text that disagrees with the actual
    // Value layout has no effect on the result.
    dt = ObnoRix.XML.SBXMLUtils.xmlStringToDateTime(FValue);
    result = (Date) (dt);

    return result;
}

public final void setValueUTC(Date AValue)
{
    // Format and Value are derived from the same enum member, which keeps the stored Format text
    // consistent with how Value was written.
    FFormat = ObnoRix.XML.SBXMLUtils.dateTimeFormatToString(ObnoRix.XML.TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
    FValue = ObnoRix.XML.SBXMLUtils.dateTimeToXMLString(AValue, ObnoRix.XML.TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
}

public TElOfficeXMLSignatureTime()
{
    super();
    FValue = SBXMLDefs.EmptyXMLString;
    FFormat = SBXMLDefs.EmptyXMLString;
}

/**
 * Each string is released through a one-element array acting as a by-reference argument, and
 * whatever releaseString leaves is written back before the base destructor runs.
 */
public void Destroy()
{
    {
        String[] __refArg0 = new String[1];
        system.fpc_initialize_array_unicodestring(__refArg0,0);
        String[] s = __refArg0;
        s[0] = FValue;
        SBUtils.releaseString(s);
        FValue = s[0];
    }

    {
        String[] __refArg0 = new String[1];
        system.fpc_initialize_array_unicodestring(__refArg0,0);
        String[] s = __refArg0;
        s[0] = FFormat;
        SBUtils.releaseString(s);
        FFormat = s[0];
    }

    super.Destroy();
}

public void clear()
{
    super.clear();
    FValue = SBXMLDefs.EmptyXMLString;
    FFormat = SBXMLDefs.EmptyXMLString;
}

public void loadFromXML(TElXMLDOMElement Element)
{
    TElXMLDOMElement e = null;
    
    // Clearing first means that if validation throws below, this object's strings stay empty
    // rather than keeping values from an earlier load.
    clear();
    if (Element != null)
    {
        // Both the local name and the namespace URI must match; a mismatch in either throws.
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) (Element)).getLocalName(),"SignatureTime") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) (Element)).getNamespaceURI(),"http://schemas.openxmlformats.org/package/2006/digital-signature") != 0))
            throw new EElOfficeXMLParseError("Invalid XML element");

        super.FXMLElement = Element;
        // A missing Format or Value child is not an error; the field keeps the empty value set by
        // clear.
        e = SBXMLUtils.findChildElement(Element, "Format", "http://schemas.openxmlformats.org/package/2006/digital-signature", "");
        if (e != null)
            FFormat = SBXMLUtils.getStrictTextFromXMLElement(e);

        e = SBXMLUtils.findChildElement(Element, "Value", "http://schemas.openxmlformats.org/package/2006/digital-signature", "");
        if (e != null)
            FValue = SBXMLUtils.getStrictTextFromXMLElement(e);

    }
    else
        throw new EElOfficeXMLParseError("No XML element available");
}

public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
{
    TElXMLDOMElement result;

    TElXMLDOMElement e = null;
    
    result = null;
    if (Document != null)
    {
        result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "SignatureTime");
        super.FXMLElement = result;
        e = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "Format");
        // Without a formatter the text is attached and the child appended directly; with one,
        // appendElementWithText does both.
        if (Formatter == null)
        {
            SBXMLUtils.addTextToXMLElement(FFormat, e);
            ((TElXMLDOMNode)(result)).appendChild(e);
        }
        else
            Formatter.appendElementWithText(result, e, FFormat, (short) 0);
        // Value is always written after Format, and both children are emitted even when their text
        // is empty.
        e = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "Value");
        if (Formatter == null)
        {
            SBXMLUtils.addTextToXMLElement(FValue, e);
            ((TElXMLDOMNode)(result)).appendChild(e);
        }
        else
            Formatter.appendElementWithText(result, e, FValue, (short) 0);

    }
    else
        throw new EElOfficeXMLError("No XML document available");

    return result;
}

public String getFormat()
{
    String result;

    result = "";
    result = FFormat;

    return result;
}

public void setFormat(String newValue)
{
    FFormat = newValue;
}

public String getValue()
{
    String result;

    result = "";
    result = FValue;

    return result;
}

public void setValue(String newValue)
{
    FValue = newValue;
}

public static void fpc_init_typed_consts_helper()
{
}


}
