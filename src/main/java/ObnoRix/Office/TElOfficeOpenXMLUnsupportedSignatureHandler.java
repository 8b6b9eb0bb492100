/*
 * Declares a signature handler subclass that adds no signing logic of its own. Its
 * getName__fpcvirtualclassmethod__ returns a fixed label. Its support checks and plain-named
 * static methods forward to the parent class's matching static methods with the same arguments.
 * create(c) builds an instance through a procedure-variable wrapper bound by name to c.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOfficeOpenXMLUnsupportedSignatureHandler extends TElOfficeOpenXMLCustomSignatureHandler
{
	public static String getName__fpcvirtualclassmethod__(Class c) {
		String result = "";
		result = "Unsupported Open XML Signature Handler";
		return result;
	}

	/**
	 * Adds no rule of its own; the answer is whatever the parent's check gives for the same class,
	 * version and format.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}

	public TElOfficeOpenXMLUnsupportedSignatureHandler(TObject Owner) {
		super(Owner);
	}

	public TElOfficeOpenXMLUnsupportedSignatureHandler() {

	}

	/**
	 * Unlike getName__fpcvirtualclassmethod__, this forwards c to the parent's getName, so its
	 * result comes from that method rather than from the fixed label above.
	 */
	public static String getName(Class c) {
		String result = "";
		result = TElOfficeOpenXMLCustomSignatureHandler.getName(c);
		return result;
	}

	protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}

	/**
	 * Ignores c and always builds a new instance with the no-argument constructor, so no Owner is
	 * passed.
	 */
	public static TElOfficeOpenXMLUnsupportedSignatureHandler create__fpcvirtualclassmethod__(Class c) {
		TElOfficeOpenXMLUnsupportedSignatureHandler result = null;
		
		result = new TElOfficeOpenXMLUnsupportedSignatureHandler();
		
		return result;
	}

	public static TElOfficeOpenXMLUnsupportedSignatureHandler create(Class c) {
		TElOfficeOpenXMLUnsupportedSignatureHandler result = null;
		// Empty wrapper that receives the bound method through fpcDeepCopy before invoke is called
		// on it.
		CreateProcVar pv = new CreateProcVar();
		
		// virtual class constructor: resolved on the given class by name
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
		result = pv.invoke();
		
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Typed wrapper over the base procedure-variable class; invoke casts the bound method's object
	 * result to this handler type, so a result of any other type fails the cast.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth) {
			super(meth);
		}

		public CreateProcVar() {

		}

		public final TElOfficeOpenXMLUnsupportedSignatureHandler invoke() {
			TElOfficeOpenXMLUnsupportedSignatureHandler result = null;
			// Calls the bound method with an empty argument array.
			result = (TElOfficeOpenXMLUnsupportedSignatureHandler)invokeObjectFunc(new Object[0]);
			return result;
		}
	}

	public static void fpc_init_typed_consts_helper() {

	}

}
