/*
 * A handler subclass that changes only the display name. Each class method other than
 * getName__fpcvirtualclassmethod__ forwards to TElOpenOfficeCustomSignatureHandler, and the
 * instance state, reset and Destroy are inherited unchanged. create finds
 * create__fpcvirtualclassmethod__ on the given class and calls it through CreateProcVar, casting
 * the result to this type.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOpenOfficeUnsupportedSignatureHandler extends TElOpenOfficeCustomSignatureHandler
{
	public static String getName__fpcvirtualclassmethod__(Class clazz) 
	{ 
		String result = "";
		// A fixed name returned regardless of clazz.
		result = "Unsupported Open Office Signature Handler";
		return result; 
	}
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class clazz, 
		TSBOfficeVersion  Version, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(clazz, Version, DocumentFormat); return result; }
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class clazz, 
			String SigType, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(clazz, SigType, DocumentFormat); return result; }
	
	public TElOpenOfficeUnsupportedSignatureHandler(TObject Owner) { super(Owner);}

	public TElOpenOfficeUnsupportedSignatureHandler()
	{
	
	}

	/**
	 * Calls the parent's getName rather than this class's getName__fpcvirtualclassmethod__.
	 */
	public static String getName(Class clazz) { String result = ""; result = TElOpenOfficeCustomSignatureHandler.getName(clazz); return result; }

	protected static boolean isEncryptionVersionSupported(Class clazz, 
		TSBOfficeVersion  Version, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported(clazz, Version, DocumentFormat); return result; }
	
	protected static boolean isSignatureTypeSupported(Class clazz, 
			String SigType, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported(clazz, SigType, DocumentFormat); return result; }

	public static TElOpenOfficeUnsupportedSignatureHandler create__fpcvirtualclassmethod__(Class clazz)
	{
		// Ignores clazz and always builds this exact class.
		TElOpenOfficeUnsupportedSignatureHandler result = new TElOpenOfficeUnsupportedSignatureHandler();
		return result;
	}

	// Dispatches to the create__fpcvirtualclassmethod__ of the given class by reflection
	public static TElOpenOfficeUnsupportedSignatureHandler create(Class clazz)
	{
		CreateProcVar pv = new CreateProcVar();
		// The lookup targets a create__fpcvirtualclassmethod__ on clazz that takes a Class
		// parameter, and the bound method is deep-copied into pv before it is invoked.
		new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
		TElOpenOfficeUnsupportedSignatureHandler result = pv.invoke();
		return result;
	}

    public static void fpc_init_typed_consts_helper()
    {    	
    }

    static
    {
    	fpc_init_typed_consts_helper();
    }	

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElOpenOfficeUnsupportedSignatureHandler invoke()
		{
			TElOpenOfficeUnsupportedSignatureHandler result = null;
			// Invoked with no arguments; the cast fails if the bound method returns an object of
			// another type.
			result = (TElOpenOfficeUnsupportedSignatureHandler)invokeObjectFunc(new Object[0]);
			return result;
		}
	}
}
