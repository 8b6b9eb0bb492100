/*
 * Records where a signature spot sits: a page URI and two double coordinates, stored as attributes
 * of a SpotLocation element. Loading resets the fields, validates the element's name and
 * namespace, then parses the attributes. Saving writes the attributes under the namespace returned
 * by getDefaultVersion. A failed validation leaves an empty URI and zero coordinates because clear
 * runs first.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeXMLSpotLocation extends TElXMLCustomElement 
{

String FPageURI;

/**
 * No range check is applied on load or set, so negative or very large values are kept as given.
 */
double FStartX;

double FStartY;

static 
{
    fpc_init_typed_consts_helper();
}

public TElOfficeXMLSpotLocation()
{
    super();
    FPageURI = SBXMLDefs.EmptyXMLString;
    FStartX = 0;
    FStartY = 0;
}

/**
 * Releases the page URI string through a by-reference array before the base destructor runs.
 */
public void Destroy()
{
    {
        String[] __refArg0 = new String[1];
        system.fpc_initialize_array_unicodestring(__refArg0,0);
        String[] s = __refArg0;
        s[0] = FPageURI;
        SBUtils.releaseString(s);
        FPageURI = s[0];
    }

    super.Destroy();
}

public void clear()
{
    super.clear();
    FPageURI = SBXMLDefs.EmptyXMLString;
    FStartX = 0;
    FStartY = 0;
}

public void loadFromXML(TElXMLDOMElement Element)
{
    // Receives the parse status from each real conversion. It is shared by StartX and StartY and
    // never inspected afterwards, so a malformed coordinate does not stop the load here.
    int[] vi = new int[1];
    
    clear();
    if (Element != null)
    {
        // The local name is compared as a fixed string, but the namespace is checked through
        // isEqual on the namespace object rather than against one literal URI.
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) (Element)).getLocalName(),"SpotLocation") != 0) || !(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(((TElXMLDOMNode) (Element)).getNamespaceURI())))
            throw new EElOfficeXMLParseError("Invalid XML element");

        // The source element is recorded only after validation passes, so an invalid element is
        // never stored.
        super.FXMLElement = Element;
        FPageURI = Element.getAttribStrings("PageURI");
        FStartX = system.fpc_val_real_unicodestr(Element.getAttribStrings("StartX"), vi);
        FStartY = system.fpc_val_real_unicodestr(Element.getAttribStrings("StartY"), vi);
    }
    else
        throw new EElOfficeXMLParseError("No XML element available");
}

public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
{
    TElXMLDOMElement result;

    Object[] vararr;

    result = null;
    if (Document != null)
    {
        // Saving uses getDefaultVersion from the same namespace object that validates on load.
        result = Document.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "SpotLocation");
        super.FXMLElement = result;
        result.setAttribStrings("PageURI", FPageURI);
        vararr = new Object[1];
        // Each coordinate is passed as Double to formatting with "%g", keeping double precision.
        vararr[0] = new Double(FStartX);
        result.setAttribStrings("StartX", SBStrUtils.format("%g", vararr));
        vararr = new Object[1];
        vararr[0] = new Double(FStartY);
        result.setAttribStrings("StartY", SBStrUtils.format("%g", vararr));
    }
    else
        throw new EElOfficeXMLError("No XML document available");

    return result;
}

public String getPageURI()
{
    String result;

    result = "";
    result = FPageURI;

    return result;
}

public void setPageURI(String newValue)
{
    FPageURI = newValue;
}

public double getStartX()
{
    double result;

    result = 0;
    result = FStartX;

    return result;
}

public void setStartX(double newValue)
{
    FStartX = newValue;
}

public double getStartY()
{
    double result;

    result = 0;
    result = FStartY;

    return result;
}

public void setStartY(double newValue)
{
    FStartY = newValue;
}

public static void fpc_init_typed_consts_helper()
{
}


}
