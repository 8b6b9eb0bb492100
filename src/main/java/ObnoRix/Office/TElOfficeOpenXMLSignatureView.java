package ObnoRix.Office;

import org.freepascal.rtl.TObject;

/**
 * Base for signature views. It keeps references to the enclosing package and the signature handler
 * attached to this view.
 */
public class TElOfficeOpenXMLSignatureView extends TObject
{
  protected TElOfficeOpenXMLPackage FPackage;
  protected TElOfficeOpenXMLCustomSignatureHandler FSignatureHandler;

  static {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * The handler field is not set here. Attaching goes through the package, and without a package
   * this always throws.
   */
  public final void setSignatureHandler(TElOfficeOpenXMLCustomSignatureHandler Value) {
    if (FPackage != null) {
      FPackage.attachSignatureHandlerToSignatureView(Value, this);
    } else {
      throw new EElOfficeDocumentError("The signature handler is not attached to a document");
    }
  }


  /**
   * Initialize a new instance of the class.
   * @param APackage Package in which the signature view exists.
   */
  public TElOfficeOpenXMLSignatureView(TElOfficeOpenXMLPackage APackage)
  {
    super();
    FPackage = APackage;
    FSignatureHandler = null;
  }


  /**
   * Destroy the instance and free any resources held.
   */
  public void Destroy()
  {
    // Only the references are dropped. The package and handler are not destroyed here.
    FPackage = null;
    FSignatureHandler = null;
    super.Destroy();
  }


  /**
   * Get the signature handler attached to the view.
   */
  public TElOfficeOpenXMLCustomSignatureHandler getSignatureHandler() {
    TElOfficeOpenXMLCustomSignatureHandler result;
    result = FSignatureHandler;
    return result;
  }


  /**
   * Get the enclosing package.
   */
  public TElOfficeOpenXMLPackage getPackage() {
    TElOfficeOpenXMLPackage result;
    result = FPackage;
    return result;
  }

  public TElOfficeOpenXMLSignatureView() {}

  public static void fpc_init_typed_consts_helper() {}

}
