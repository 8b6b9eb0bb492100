/*
 * Declares the abstract encryption branch of the Office security handlers, with no state of its
 * own. Every class-level query forwards to the TElOfficeCustomSecurityHandler version with This
 * unchanged. This applies to both the __fpcvirtualclassmethod__ bodies and their plain wrappers.
 * So the answers are the base defaults: false for any version or signature type, and an empty
 * name. create uses the same reflective proc-var dispatch as the base class, and for this class
 * itself the target returns null.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public abstract class TElOfficeCustomEncryptionHandler extends TElOfficeCustomSecurityHandler
{
	static
	{
		// Runs once when the class loads; the helper it calls has an empty body.
		fpc_init_typed_consts_helper();
	}

	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(final Class This, final TSBOfficeVersion Version,
		final TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(This, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(final Class This, final String SigType,
		final TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(This, SigType, DocumentFormat);
		return result;
	}

	public static String getName__fpcvirtualclassmethod__(final Class This)
	{
		String result = "";
		result = TElOfficeCustomSecurityHandler.getName__fpcvirtualclassmethod__(This);
		return result;
	}

	public TElOfficeCustomEncryptionHandler(final TObject Owner)
	{
		super(Owner);
	}

	public TElOfficeCustomEncryptionHandler()
	{
	}

	private static final class createProcVar extends FpcBaseProcVarType
	{
		public createProcVar(final Object inst, final String methodName, final Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public createProcVar(final TMethod meth)
		{
			super(meth);
		}

		public createProcVar()
		{
			super();
		}

		/**
		 * Calls the bound method with no explicit arguments and casts its result to this handler
		 * type. A result of any other type fails the cast with ClassCastException.
		 */
		public final TElOfficeCustomEncryptionHandler invoke()
		{
			TElOfficeCustomEncryptionHandler result = null;
			final Object[] args = new Object[0];
			result = (TElOfficeCustomEncryptionHandler)invokeObjectFunc(args);
			return result;
		}
	}

	// Abstract handler: no instance is created here
	public static TElOfficeCustomEncryptionHandler create__fpcvirtualclassmethod__(final Class This)
	{
		TElOfficeCustomEncryptionHandler result = null;
		return result;
	}

	// Dispatches to create__fpcvirtualclassmethod__ of the given class by reflection
	public static TElOfficeCustomEncryptionHandler create(final Class This)
	{
		final createProcVar procVar = new createProcVar();
		final Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		// The proc var is bound to This and the method name, then copied into procVar by
		// fpcDeepCopy, and only procVar is invoked. argTypes lists the target's single Class
		// parameter.
		new createProcVar(This, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		final TElOfficeCustomEncryptionHandler result = procVar.invoke();
		return result;
	}

	protected static boolean isEncryptionVersionSupported(final Class This, final TSBOfficeVersion Version,
  final TSBOfficeDocumentFormat DocumentFormat) 
	{
		boolean result = false;
		// Goes through the base reflective dispatcher rather than the default body, so the answer
		// comes from the class that This names.
		result = TElOfficeCustomSecurityHandler.isEncryptionVersionSupported(This, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported(final Class This, final String SigType, final TSBOfficeDocumentFormat DocumentFormat) 
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isSignatureTypeSupported(This, SigType, DocumentFormat);
		return result;
	}

  public static String getName(final Class This) 
	{
		String result = "";
		result = TElOfficeCustomSecurityHandler.getName(This);
		return result;
  }

	public static void fpc_init_typed_consts_helper()
	{
	}
}
