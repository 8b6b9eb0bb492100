/*
 * Binary signature handler that adds only a fixed display name. Its support queries pass their
 * arguments straight to the base class. Each class-level method comes in two forms: a body named
 * with the __fpcvirtualclassmethod__ suffix, and a plain static entry point that takes the class
 * object. create finds the factory body by name on whatever class it is given and calls it through
 * a procedure-variable wrapper, so the class passed in decides which factory runs.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public  class TElOfficeBinaryUnsupportedSignatureHandler extends
	TElOfficeBinaryCustomSignatureHandler {

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Fixed display name for this handler.
	 */
	public static String getName__fpcvirtualclassmethod__(Class __pascal_class )
	{
		String result = "";
		result = "Unsupported Binary Signature Handler";
		return result;
	}

	/**
	 * Delegates unchanged to the base class, passing the same class object, version and format.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class __pascal_class 
			, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat )
	{
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(__pascal_class,
				Version, DocumentFormat);
		return result;
	}

	/**
	 * Delegates unchanged to the base class, passing the same class object, signature type and
	 * format.
	 */
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class __pascal_class 
			, String SigType, TSBOfficeDocumentFormat DocumentFormat )
	{
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(__pascal_class,
				SigType, DocumentFormat);
		return result;
	}

	public TElOfficeBinaryUnsupportedSignatureHandler(TObject AOwner) {
		super(AOwner);
	}

	public TElOfficeBinaryUnsupportedSignatureHandler()
	{
		super();
	}

	/**
	 * Passes the class argument to the base getName instead of returning the name above directly.
	 */
	public static String getName(Class __pascal_class)
	{
		String result = "";
		result = TElOfficeBinaryCustomSignatureHandler.getName(__pascal_class 
				);
		return result;
	}

	protected static boolean isEncryptionVersionSupported(Class __pascal_class 
			, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported(__pascal_class, 
				Version, DocumentFormat );
		return result;
	}


	protected static boolean isSignatureTypeSupported(Class __pascal_class 
		, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(__pascal_class, 
				SigType, DocumentFormat );
		return result;
	}

	/**
	 * Factory body that create looks up by name. It uses the no-owner constructor.
	 */
	public static TElOfficeBinaryUnsupportedSignatureHandler create__fpcvirtualclassmethod__(Class __pascal_class )
	{
		TElOfficeBinaryUnsupportedSignatureHandler result = null;
		result = null;
		result = new TElOfficeBinaryUnsupportedSignatureHandler();
		return result;
	}

	/**
	 * Binds the wrapper to the given class and the method name with a single Class parameter type.
	 * It deep-copies that wrapper into __fpc_procvar and invokes the copy.
	 */
	public static TElOfficeBinaryUnsupportedSignatureHandler create(Class __pascal_class)
	{
		TElOfficeBinaryUnsupportedSignatureHandler result = null;
		__fpc_virtualclassmethod_pv_t267 __fpc_procvar = new __fpc_virtualclassmethod_pv_t267();
		new __fpc_virtualclassmethod_pv_t267(__pascal_class, "create__fpcvirtualclassmethod__",
				new Class[] { Class.class }).fpcDeepCopy(__fpc_procvar);
		
		result = __fpc_procvar.invoke();
		return result;
	}	
	
/**
 * Typed wrapper whose invoke casts the result of the base invokeObjectFunc to this handler type.
 */
private final static class __fpc_virtualclassmethod_pv_t267 extends FpcBaseProcVarType {
public __fpc_virtualclassmethod_pv_t267( java.lang.Object inst, String methodName,
		java.lang.Class<?>[] argTypes ) {
	super(inst, methodName, argTypes);
}

public __fpc_virtualclassmethod_pv_t267( TMethod meth ) {
	super(meth);
}

public __fpc_virtualclassmethod_pv_t267() {
	super();
}

public final TElOfficeBinaryUnsupportedSignatureHandler invoke( )
{TElOfficeBinaryUnsupportedSignatureHandler result = null;
java.lang.Object[] args = {};
result = (TElOfficeBinaryUnsupportedSignatureHandler)invokeObjectFunc(args);
return result;
}
}
public static void fpc_init_typed_consts_helper()
{
}
}
