package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

//
// <summary>
//   Contains the default content type mapping of file extension to content type
// definition.
// </summary>
//
public class TElOfficeOpenXMLDefault extends TElOfficeOpenXMLElement
{
  /**
   * Both fields start as SBXMLDefs.EmptyXMLString, one via the constructor and one via its
   * initializer.
   */
  String FContentType;
  String FExtension = SBXMLDefs.EmptyXMLString;

//
// <summary>
//   MIME type associated with the extension.
// </summary>
//
  public final void setContentType(String Value)
  {
    FContentType = Value;
    // Every setter marks the element modified. Assigning the fields directly skips that flag.
    super.FModified = true;
  }

//
// <summary>
//   File extension.
// </summary>
//
  public final void setExtension(String Value)
  {
    FExtension = Value;
    super.FModified = true;
  }

  public TElOfficeOpenXMLDefault()
  {
    super();
    FContentType = SBXMLDefs.EmptyXMLString;
  }

  @Override
  public void Destroy()
  {
    // releaseString takes a one-element array. Whatever it leaves in the slot is stored back into
    // the field.
    String[] extensionHolder = new String[1];
    system.fpc_initialize_array_unicodestring(extensionHolder, 0);
    extensionHolder[0] = FExtension;
    SBUtils.releaseString(extensionHolder);
    FExtension = extensionHolder[0];
    String[] contentTypeHolder = new String[1];
    system.fpc_initialize_array_unicodestring(contentTypeHolder, 0);
    contentTypeHolder[0] = FContentType;
    SBUtils.releaseString(contentTypeHolder);
    FContentType = contentTypeHolder[0];
    super.Destroy();
  }

//
// <summary>
//   Clears all the settings in this default.
// </summary>
//
  @Override
  public void clear()
  {
    super.clear();
    FExtension = SBXMLDefs.EmptyXMLString;
    FContentType = SBXMLDefs.EmptyXMLString;
  }

//
// <summary>
//   Loads the default from XML element.
// </summary>
// <param name="Element">
//   The XML element.
// </param>
//
  @Override
  public void loadFromXML(TElXMLDOMElement Element)
  {
    // Clear runs before validation, so a rejected element still leaves extension and content type
    // emptied.
    clear();
    if (Element == null)
    {
      throw new EElOfficeXMLParseError("No XML element available");
    }
    // Both the local name "Default" and the content-types namespace must match exactly, or a parse
    // error is thrown.
    if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Default") != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/content-types") != 0))
    {
      throw new EElOfficeXMLParseError("Invalid XML element");
    }
    FXMLElement = Element;
    FExtension = Element.getAttribStrings("Extension");
    FContentType = Element.getAttribStrings("ContentType");
  }

//
// <summary>
//    Saves the default information to XML element.
// </summary>
// <param name="Document">
//   The XML document.
// </param>
// <param name="Formatter">
//   The XML formatter.
// </param>
//
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    if (Document == null)
    {
      // A null document raises EElOfficeXMLError, not the parse error used when loading.
      throw new EElOfficeXMLError("No XML document available");
    }
    // A fresh element is made on every call and becomes FXMLElement. It is returned, not appended
    // here, so the caller places it in the tree.
    result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/content-types", "Default");
    FXMLElement = result;
    result.setAttribStrings("Extension", FExtension);
    result.setAttribStrings("ContentType", FContentType);
    return result;
  }

//
// <summary>
//   Returns the MIME type associated with the extension.
// </summary>
//
  public String getContentType()
  {
    String result = "";
    result = FContentType;
    return result;
  }

//
// <summary>
//   Returns the file extension.
// </summary>
//
  public String getExtension()
  {
    String result = "";
    result = FExtension;
    return result;
  }

  public static void fpc_init_typed_consts_helper()
  {

  }

  static
  {
    fpc_init_typed_consts_helper();
  }

}
