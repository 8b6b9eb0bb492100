/*
 * Base OOXML signature handler that links a handler to the package part holding a signature.
 * loadFromPart clears earlier state, records that part and its package, and marks the handler as
 * calculated, and getPackage and getSignaturePart read those values back. reset and Destroy drop
 * the references again. At this level, attaching to or detaching from a signature view always
 * throws, and the attached check always answers false. The class-level queries forward to
 * TElOfficeCustomSignatureHandler, and create dispatches to create__fpcvirtualclassmethod__ on the
 * given class, which here returns a plain instance.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOfficeOpenXMLCustomSignatureHandler extends TElOfficeCustomSignatureHandler
{
  /**
   * Taken from the loaded part, so after loadFromPart it is always that part's package.
   */
  protected TElOfficePackage FPackage;
  /**
   * The part passed to loadFromPart, and null again after reset or Destroy.
   */
  protected TElOfficePackagePart FSignaturePart;
  /**
   * reset leaves this value in place; only Destroy sets it to null.
   */
  protected TElOfficePackagePart FOriginPart;
  /**
   * Cleared by Destroy, but reset leaves it in place.
   */
  protected TElOfficeOpenXMLSignatureView FSignatureView;

  protected void attachToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
  {
    {
      // Any handler that accepts a signature view must override this method, because calling it on
      // this class always throws.
      throw new EElOfficeDocumentError("Invalid signature handler");
    }
  }

  protected void detachFromSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
  {
    {
      throw new EElOfficeDocumentError("Invalid signature handler");
    }
  }

  protected boolean isAttachedToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
  {
    boolean result = false;
    {
      // Always false here, which fits attach and detach throwing at this level.
      result = false;
    }
    return result;
  }

  protected void loadFromPart(TElOfficePackagePart Part)
  {
    // Calling reset first clears the old package and part, so no state from an earlier load is
    // carried into the new one.
    reset();
    FSignaturePart = Part;
    // Part must be non-null, since its package is read right here.
    FPackage = Part.getPackage();
    // Marks the loaded signature as already calculated, so the parent class treats it as existing
    // rather than new.
    super.FCalculated = true;
  }

  @Override
  public void Destroy()
  {
    // The references are only set to null here and not freed, so the package and parts stay with
    // whoever else holds them.
    FPackage = null;
    FSignaturePart = null;
    FOriginPart = null;
    FSignatureView = null;
    super.Destroy();
  }

  @Override
  public void reset()
  {
    // The parent state is cleared first, and then only the package and signature part are dropped.
    super.reset();
    FPackage = null;
    FSignaturePart = null;
  }

  public TElOfficePackage getPackage()
  {
    TElOfficePackage result = null;
    {
      result = FPackage;
    }
    return result;
  }

  public TElOfficePackagePart getSignaturePart()
  {
    TElOfficePackagePart result = null;
    {
      result = FSignaturePart;
    }
    return result;
  }

  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class Self, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    // Returns the parent's answer unchanged for the same Self.
    result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(Self, Version, DocumentFormat);
    return result;
  }

  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class Self, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(Self, SigType, DocumentFormat);
    return result;
  }

  public static String getName__fpcvirtualclassmethod__(Class Self)
  {
    String result = "";
    result = TElOfficeCustomSignatureHandler.getName__fpcvirtualclassmethod__(Self);
    return result;
  }

  public TElOfficeOpenXMLCustomSignatureHandler(TObject Owner)
  {
    super(Owner);
  }

  public TElOfficeOpenXMLCustomSignatureHandler()
  {
  }

  /**
   * These variants forward to the parent's methods of the same name, not to the suffixed methods
   * above.
   */
  protected static boolean isEncryptionVersionSupported(Class _class, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported(_class, Version, DocumentFormat);
    return result;
  }

  protected static boolean isSignatureTypeSupported(Class _class, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported(_class, SigType, DocumentFormat);
    return result;
  }

  public static String getName(Class _class)
  {
    String result = "";
    result = TElOfficeCustomSignatureHandler.getName(_class);
    return result;
  }

  public static TElOfficeOpenXMLCustomSignatureHandler create__fpcvirtualclassmethod__(Class Self)
  {
    TElOfficeOpenXMLCustomSignatureHandler result = null;
    // Unlike the encryption handler's version, this class is concrete, so this method returns a
    // new instance built with no owner.
    result = new TElOfficeOpenXMLCustomSignatureHandler();
    return result;
  }

  public static TElOfficeOpenXMLCustomSignatureHandler create(Class Self)
  {
    // Runs the create__fpcvirtualclassmethod__ of Self. If Self is this class, a fresh plain
    // handler comes back. If the result is not of this type, the cast throws ClassCastException.
    TElOfficeOpenXMLCustomSignatureHandler result = null;
    {
      // dispatch to the class-specific create__fpcvirtualclassmethod__ via reflection
      VirtualClassMethodHolder methodHolder = new VirtualClassMethodHolder(Self, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
      result = methodHolder.invoke();
    }
    return result;
  }

  public static void fpc_init_typed_consts_helper()
  {

  }

  static
  {
    // Runs once when the class loads and calls an empty helper, so no static data is prepared.
    fpc_init_typed_consts_helper();
  }

  private static final class VirtualClassMethodHolder extends FpcBaseProcVarType
  {

    public VirtualClassMethodHolder(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public VirtualClassMethodHolder(TMethod meth)
    {
      super(meth);
    }

    public VirtualClassMethodHolder()
    {
    }

    public final TElOfficeOpenXMLCustomSignatureHandler invoke()
    {
      TElOfficeOpenXMLCustomSignatureHandler result = null;
      Object[] args = new Object[0];
      // The bound method is called with no arguments, and its result is cast to this handler type.
      result = ((TElOfficeOpenXMLCustomSignatureHandler)invokeObjectFunc(args));
      return result;
    }
  }
}
