/*
 * Abstract base for OOXML encryption handlers: subclasses must supply reading and writing of their
 * settings through a TElStream, the stream-to-stream encrypt and decrypt steps, the version they
 * report, and the writing of transform info. The class-level queries for version support,
 * signature type support and name add nothing of their own and return what
 * TElOfficeCustomEncryptionHandler returns for the same arguments. create(Class) looks up
 * create__fpcvirtualclassmethod__ on the class it is given, so the class passed in decides which
 * subclass is built.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public abstract class TElOfficeOpenXMLCustomEncryptionHandler extends TElOfficeCustomEncryptionHandler
{
//
// <summary>
//   Abstract OOXML encryption handler that encrypts and decrypts document data
// </summary>
//
  protected abstract void loadFromStream(TElStream Stream);

  /**
   * Abstract with no body here, so each concrete handler defines how its state is read from and
   * written to a stream.
   */
  protected abstract void saveToStream(TElStream Stream);

  protected abstract void decryptStream(TElStream InputStream, TElStream OutputStream);

  protected abstract void encryptStream(TElStream InputStream, TElStream OutputStream);

  protected abstract TSBOfficeVersion getEncryptionVersionInfo();

  protected abstract void writeEncryptionTransformInfo(TElStream OutputStream);

//
// <summary>
//   Checks the version of OOXML document for which encryption handler works
// </summary>
//
  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class Self, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    // Returns the parent class's answer unchanged for the same Self, so this level neither adds
    // nor removes supported versions.
    result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(Self, Version, DocumentFormat);
    return result;
  }

//
// <summary>
//   Checks if provided signature type is supported by OOXML signature handler
// </summary>
//
  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class Self, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    // Returns the parent's answer unchanged, so signature types are judged the same way as in the
    // base handler.
    result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(Self, SigType, DocumentFormat);
    return result;
  }

//
// <summary>
//   Retrieves the name of OOXML encryption handler class
// </summary>
//
  public static String getName__fpcvirtualclassmethod__(Class Self)
  {
    String result = "";
    // Returns the parent's name for Self unchanged.
    result = TElOfficeCustomEncryptionHandler.getName__fpcvirtualclassmethod__(Self);
    return result;
  }

  public TElOfficeOpenXMLCustomEncryptionHandler(TObject Owner)
  {
    super(Owner);
  }

  public TElOfficeOpenXMLCustomEncryptionHandler()
  {
  }

  /**
   * These variants without the suffix forward to the parent's methods of the same name, not to the
   * suffixed methods above.
   */
  protected static boolean isEncryptionVersionSupported(Class _class, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported(_class, Version, DocumentFormat);
    return result;
  }

  protected static boolean isSignatureTypeSupported(Class _class, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported(_class, SigType, DocumentFormat);
    return result;
  }

  public static String getName(Class _class)
  {
    String result = "";
    result = TElOfficeCustomEncryptionHandler.getName(_class);
    return result;
  }

  /**
   * Returns null at this level because this abstract class builds no instance; only a class that
   * defines its own create__fpcvirtualclassmethod__ returns an object.
   */
  public static TElOfficeOpenXMLCustomEncryptionHandler create__fpcvirtualclassmethod__(Class Self)
  {
    TElOfficeOpenXMLCustomEncryptionHandler result = null;
    // abstract
    return result;
  }

  /**
   * The result comes from whichever create__fpcvirtualclassmethod__ belongs to Self. If that is
   * the one on this class, the result is null. If the call yields an object of another type, the
   * cast in invoke throws ClassCastException.
   */
  public static TElOfficeOpenXMLCustomEncryptionHandler create(Class Self)
  {
    TElOfficeOpenXMLCustomEncryptionHandler result = null;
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

  /**
   * Runs once when the class loads and calls an empty helper, so no static state is set up.
   */
  static
  {
    fpc_init_typed_consts_helper();
  }

  /**
   * Wraps a bound method and calls it as a function whose result is returned as this handler type.
   */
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

    public final TElOfficeOpenXMLCustomEncryptionHandler invoke()
    {
      TElOfficeOpenXMLCustomEncryptionHandler result = null;
      // The array is empty, so the bound method gets no call arguments.
      Object[] args = new Object[0];
      result = ((TElOfficeOpenXMLCustomEncryptionHandler)invokeObjectFunc(args));
      return result;
    }
  }
}
