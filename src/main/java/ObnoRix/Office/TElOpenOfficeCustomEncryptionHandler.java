/*
 * Abstract base for OpenOffice encryption handlers. Subclasses load settings from a whole
 * manifest, then encrypt or decrypt streams using a per-file manifest entry. The class-level
 * queries for supported version, signature type and name forward to the Office base class, passing
 * the class argument through unchanged. create finds create__fpcvirtualclassmethod__ on the given
 * class by reflection and invokes it. This class's own version of that method returns null, so a
 * non-null instance comes only from a class that declares its own.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public abstract class TElOpenOfficeCustomEncryptionHandler extends TElOfficeCustomEncryptionHandler 
{

/**
 * Takes the whole manifest, whereas the two stream methods each receive the single file entry
 * being processed.
 */
protected abstract void loadFromManifest(TElOpenOfficeXMLManifest manifest);

protected abstract void decryptStream(TElStream inputStream, TElStream outputStream, TElOpenOfficeXMLManifestFileEntry fileEntry);

protected abstract void encryptStream(TElStream inputStream, TElStream outputStream, TElOpenOfficeXMLManifestFileEntry fileEntry);

/**
 * cls is forwarded unchanged so the base answers for the actual handler class. The try has no
 * catch and an empty finally, so any exception propagates unchanged.
 */
protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
{
    boolean result;

    
    
    try
    {
        result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(cls,Version, DocumentFormat);
    }
    finally
    {
    }

    return result;
}

protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat)
{
    boolean result;

    
    
    try
    {
        result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(cls,SigType, DocumentFormat);
    }
    finally
    {
    }

    return result;
}

public static String getName__fpcvirtualclassmethod__(Class cls)
{
    String result;

    
    
    try
    {
        result = TElOfficeCustomEncryptionHandler.getName__fpcvirtualclassmethod__(cls);
    }
    finally
    {
    }

    return result;
}

public TElOpenOfficeCustomEncryptionHandler(TObject owner)
{
    super(owner);
}

public TElOpenOfficeCustomEncryptionHandler()
{
    super();
}

/**
 * The non-virtual forms forward to their base counterparts with the same arguments and add no
 * logic.
 */
protected static boolean isEncryptionVersionSupported(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
{
    boolean result;

    result = TElOfficeCustomEncryptionHandler.isEncryptionVersionSupported(cls,Version,DocumentFormat);

    return result;
}

protected static boolean isSignatureTypeSupported(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat)
{
    boolean result;

    result = TElOfficeCustomEncryptionHandler.isSignatureTypeSupported(cls,SigType,DocumentFormat);

    return result;
}

public static String getName(Class cls)
{
    String result;

    result = TElOfficeCustomEncryptionHandler.getName(cls);

    return result;
}

/**
 * Returns null at this level, so create on this class or on a subclass without its own method
 * yields null.
 */
public static TElOpenOfficeCustomEncryptionHandler create__fpcvirtualclassmethod__(Class cls)
{
    TElOpenOfficeCustomEncryptionHandler result;

    result = null;

    return result;
}

public static TElOpenOfficeCustomEncryptionHandler create(Class cls)
{
    // The method is looked up by name with a single Class parameter on cls, so the version
    // declared by that class is the one invoked.
    VirtualClassMethodProc __virtCM = new VirtualClassMethodProc(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class });
    return __virtCM.invoke();
}


/**
 * Typed adapter over FpcBaseProcVarType; it casts the reflective call's untyped result to the
 * handler type.
 */
private static final class VirtualClassMethodProc extends FpcBaseProcVarType
{
    public VirtualClassMethodProc(Object inst, String methodName, Class<?>[] params)
    {
        super(inst, methodName, params);
    }

    public VirtualClassMethodProc(TMethod meth)
    {
        super(meth);
    }

    public VirtualClassMethodProc()
    {
    }

    public TElOpenOfficeCustomEncryptionHandler invoke()
    {
        // The cast raises ClassCastException if the invoked method returns an object of another
        // type; a null result passes through.
        return ((TElOpenOfficeCustomEncryptionHandler) (invokeObjectFunc(new Object[0])));

    }
}

static 
{
    fpc_init_typed_consts_helper();
}

public static void fpc_init_typed_consts_helper()
{
}



}
