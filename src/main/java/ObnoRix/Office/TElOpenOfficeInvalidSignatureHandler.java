/*
 * Extends the Open Office signature handler with an error message and a fixed display name, and
 * otherwise keeps the parent's state and behaviour. reset clears the message after the parent's
 * reset. Destroy releases the message before the parent releases its own fields. The remaining
 * class methods forward to TElOpenOfficeCustomSignatureHandler, and create builds an instance
 * through CreateProcVar.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOpenOfficeInvalidSignatureHandler extends TElOpenOfficeCustomSignatureHandler
{
	/**
	 * Package-private and without a setter here, so only code in the same package can assign it;
	 * reset sets it to an empty string.
	 */
	String FErrorMessage;

	static
	{
		fpc_init_typed_consts_helper();
	}

	@Override
	public void Destroy()
	
	{
		// The message is released before super.Destroy, so the inherited fields, including an
		// owned XML document, are freed last.
		String[] ss = new String[] { FErrorMessage };
		SBUtils.releaseString(ss);
		FErrorMessage = ss[0];
		super.Destroy();
	}

	@Override
	public void reset()
	{
		// The parent's reset runs first and the message is cleared afterwards, so both the
		// inherited state and the message are emptied.
		super.reset();
		FErrorMessage = "";
	}

	public static String getName__fpcvirtualclassmethod__(Class clazz) 
	{ 
		String result = "";
		// A fixed name for this handler kind, independent of clazz.
		result =  "Invalid Open Office Signature Handler";
		return result; 
	}
	
	public String getErrorMessage() { String result = ""; result = FErrorMessage; return result; }
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class clazz, 
		TSBOfficeVersion Version, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(clazz, Version, DocumentFormat); return result; }
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class clazz, String SigType, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(clazz, SigType, DocumentFormat); return result; }
	
	public TElOpenOfficeInvalidSignatureHandler(TObject Owner) { super(Owner); }

	public TElOpenOfficeInvalidSignatureHandler()
	{
	
	}

	/**
	 * Forwards to the parent's getName and not to this class's getName__fpcvirtualclassmethod__,
	 * so the result depends on how the parent treats clazz.
	 */
	public static String getName(Class clazz) { String result = ""; result = TElOpenOfficeCustomSignatureHandler.getName(clazz); return result; }

	protected static boolean isEncryptionVersionSupported(Class clazz, 
		TSBOfficeVersion Version, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported(clazz, Version, DocumentFormat); return result; }
	
	protected static boolean isSignatureTypeSupported(Class clazz, String SigType, TSBOfficeDocumentFormat  DocumentFormat) { boolean result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported(clazz, SigType, DocumentFormat); return result; }

	public static TElOpenOfficeInvalidSignatureHandler create__fpcvirtualclassmethod__(Class clazz)
	{
		// Ignores clazz and always returns a new TElOpenOfficeInvalidSignatureHandler built by the
		// no-argument constructor.
		TElOpenOfficeInvalidSignatureHandler result = new TElOpenOfficeInvalidSignatureHandler();
		return result;
	}
	
	// Dispatches to the create__fpcvirtualclassmethod__ of the given class by reflection
	public static TElOpenOfficeInvalidSignatureHandler create(Class clazz)
	{
		CreateProcVar pv = new CreateProcVar();
		new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
		TElOpenOfficeInvalidSignatureHandler result = pv.invoke();
		return result;
	}

    public static void fpc_init_typed_consts_helper()
    {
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

		public final TElOpenOfficeInvalidSignatureHandler invoke()
		{
			TElOpenOfficeInvalidSignatureHandler result = null;
			// Casts the bound method's result, so a method that returns another type fails here
			// with a ClassCastException.
			result = (TElOpenOfficeInvalidSignatureHandler)invokeObjectFunc(new Object[0]);
			return result;
		}
	}
}
