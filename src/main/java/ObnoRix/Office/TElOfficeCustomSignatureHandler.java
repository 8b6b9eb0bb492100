/*
 * Provides a concrete signature handler that tracks one calculated flag: it starts false, reset
 * sets it back to false, and getIsCalculated reports it. Its __fpcvirtualclassmethod__ bodies
 * return the base defaults. Its plain static methods go through the base reflective dispatchers
 * with This. Unlike the encryption branch, its create target builds a real instance.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElDCAsyncState;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOfficeCustomSignatureHandler extends TElOfficeCustomSecurityHandler
{
	/**
	 * Visible to subclasses. The field initializer and reset both leave it false.
	 */
	protected boolean FCalculated = false;
	static
	{
		fpc_init_typed_consts_helper();
	}

	@Override
	public void reset()
	{
		// Only the flag is cleared; the inherited crypto provider manager stays as set.
		FCalculated = false;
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

		public final TElOfficeCustomSignatureHandler invoke()
		{
			TElOfficeCustomSignatureHandler result = null;
			final Object[] args = new Object[0];
			result = (TElOfficeCustomSignatureHandler)invokeObjectFunc(args);
			return result;
		}
	}

	public static TElOfficeCustomSignatureHandler create__fpcvirtualclassmethod__(final Class This)
	{
		// Ignores This and uses the no-argument constructor. The result is always a plain
		// TElOfficeCustomSignatureHandler with no owner and the flag false.
		TElOfficeCustomSignatureHandler result = new TElOfficeCustomSignatureHandler();
		return result;
	}

	// Dispatches to create__fpcvirtualclassmethod__ of the given class by reflection
	public static TElOfficeCustomSignatureHandler create(final Class This)
	{
		final createProcVar procVar = new createProcVar();
		final Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		// The proc var is bound to This by name and copied into procVar before invocation, so the
		// class passed in decides which creation body runs.
		new createProcVar(This, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		final TElOfficeCustomSignatureHandler result = procVar.invoke();
		return result;
	}

	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(final Class This,   
                  final TSBOfficeVersion Version,   
                  final TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(This, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(final Class This, final String SigType, final TSBOfficeDocumentFormat DocumentFormat)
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

	protected static boolean isEncryptionVersionSupported(final Class This,   
                  final TSBOfficeVersion Version,   
                  final TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		// Uses the reflective dispatcher, not the default body directly, so the class passed as
		// This is the one asked.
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

	public TElOfficeCustomSignatureHandler(final TObject Owner)
	{
		super(Owner);
	}

	public TElOfficeCustomSignatureHandler()
	{
	}

	public void completeAsyncSign(final TElDCAsyncState state)
	{
		throw new EElOfficeDocumentError("Not implemented");
	}

	public boolean getIsCalculated()
	{
		boolean result = false;
		// Becomes true only if subclass code sets the flag, since nothing in this class sets it to
		// true.
		result = FCalculated;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
