/*
 * Forms the abstract root of the Office security handlers: it holds an optional crypto provider
 * manager and requires subclasses to implement reset. It also supplies class-level queries for
 * supported encryption versions, signature types, a name and creation. Each query has a
 * __fpcvirtualclassmethod__ body with the default answer, plus a plain static method that looks
 * that body up by name on the Class passed as This. That static method calls the body through a
 * private FpcBaseProcVarType subclass, which packs the arguments into an Object array and casts
 * what invokeObjectFunc returns. The defaults here are false, false, an empty name and null.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElCustomCryptoProviderManager;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public abstract class TElOfficeCustomSecurityHandler extends TObject
{
	/**
	 * Shared with subclasses. It stays null until setCryptoProviderManager is called and is
	 * returned as is by getCryptoProviderManager.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(final Class< ? extends TElOfficeCustomSecurityHandler > This, final TSBOfficeVersion Version,
		final TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		// Default answer: no encryption version is supported, whatever Version and DocumentFormat
		// are.
		result = false;
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(final Class< ? extends TElOfficeCustomSecurityHandler > This, final String SigType,
		final TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		// Default answer: no signature type is supported. SigType is never inspected, so null or
		// empty values also give false.
		result = false;
		return result;
	}

	private static final class isEncryptionSupportedProcVar extends FpcBaseProcVarType
	{
		public isEncryptionSupportedProcVar(final Object inst, final String methodName, final Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public isEncryptionSupportedProcVar(final TMethod meth)
		{
			super(meth);
		}

		public isEncryptionSupportedProcVar()
		{
			super();
		}

		/**
		 * Puts Version and DocumentFormat into a two-slot array in that order and unboxes the
		 * Boolean that invokeObjectFunc returns.
		 */
		public final boolean invoke(final TSBOfficeVersion Version, final TSBOfficeDocumentFormat DocumentFormat)
		{
			boolean result = false;
			final Object[] args = new Object[2];
			args[0] = Version;
			args[1] = DocumentFormat;
			result = (Boolean)invokeObjectFunc(args);
			return result;
		}
	}

	private static final class isSignatureSupportedProcVar extends FpcBaseProcVarType
	{
		public isSignatureSupportedProcVar(final Object inst, final String methodName, final Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public isSignatureSupportedProcVar(final TMethod meth)
		{
			super(meth);
		}

		public isSignatureSupportedProcVar()
		{
			super();
		}

		/**
		 * Same packing as the encryption adapter, with SigType first and DocumentFormat second.
		 */
		public final boolean invoke(final String SigType, final TSBOfficeDocumentFormat DocumentFormat)
		{
			boolean result = false;
			final Object[] args = new Object[2];
			args[0] = SigType;
			args[1] = DocumentFormat;
			result = (Boolean)invokeObjectFunc(args);
			return result;
		}
	}

	public void setCryptoProviderManager(final TElCustomCryptoProviderManager value)
	{
		// Stores the reference only; passing null clears it.
		FCryptoProviderManager = value;
	}

	public static String getName__fpcvirtualclassmethod__(final Class< ? extends TElOfficeCustomSecurityHandler > This)
	{
		String result = "";
		result = "";
		return result;
	}

	private static final class getNameProcVar extends FpcBaseProcVarType
	{
		public getNameProcVar(final Object inst, final String methodName, final Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public getNameProcVar(final TMethod meth)
		{
			super(meth);
		}

		public getNameProcVar()
		{
			super();
		}

		/**
		 * Invoked with an empty argument array. The String cast fails with ClassCastException if
		 * the bound method returns another type.
		 */
		public final String invoke()
		{
			String result = "";
			final Object[] args = new Object[0];
			result = (String)invokeObjectFunc(args);
			return result;
		}
	}

	public TElOfficeCustomSecurityHandler(final TObject Owner)
	{
		// Owner is not kept; only the no-argument TObject constructor runs.
		super();
	}

	public TElOfficeCustomSecurityHandler()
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

		public final TElOfficeCustomSecurityHandler invoke()
		{
			TElOfficeCustomSecurityHandler result = null;
			final Object[] args = new Object[0];
			result = (TElOfficeCustomSecurityHandler)invokeObjectFunc(args);
			return result;
		}
	}

	// Abstract handler: no instance is created here
	public static TElOfficeCustomSecurityHandler create__fpcvirtualclassmethod__(final Class< ? extends TElOfficeCustomSecurityHandler > This)
	{
		TElOfficeCustomSecurityHandler result = null;
		return result;
	}

	// Dispatches to create__fpcvirtualclassmethod__ of the given class by reflection
	public static TElOfficeCustomSecurityHandler create(final Class< ? extends TElOfficeCustomSecurityHandler > This)
	{
		final createProcVar procVar = new createProcVar();
		final Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		// fpcDeepCopy copies the proc var bound to This and the method name into procVar, which is
		// the one then invoked. argTypes gives the target's single Class parameter.
		new createProcVar(This, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		final TElOfficeCustomSecurityHandler result = procVar.invoke();
		return result;
	}

	// Dispatches to isEncryptionVersionSupported__fpcvirtualclassmethod__ of the given class by reflection
	protected static boolean isEncryptionVersionSupported(final Class< ? extends TElOfficeCustomSecurityHandler > This,  
                 final TSBOfficeVersion Version,  
                 final TSBOfficeDocumentFormat DocumentFormat) 
	{
		final isEncryptionSupportedProcVar procVar = new isEncryptionSupportedProcVar();
		// argTypes mirrors the target's full parameter list, including the leading Class This,
		// while invoke below passes only Version and DocumentFormat. Keep the method name string
		// and these types in step with the target's declaration.
		final Class[] argTypes = new Class[3];
		argTypes[0] = Class.class;
		argTypes[1] = TSBOfficeVersion.class;
		argTypes[2] = TSBOfficeDocumentFormat.class;
		new isEncryptionSupportedProcVar(This, "isEncryptionVersionSupported__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		final boolean result = procVar.invoke(Version, DocumentFormat);
		return result;
	}

	// Dispatches to isSignatureTypeSupported__fpcvirtualclassmethod__ of the given class by reflection
	protected static boolean isSignatureTypeSupported(final Class< ? extends TElOfficeCustomSecurityHandler > This, final String SigType, final TSBOfficeDocumentFormat DocumentFormat) 
	{
		final isSignatureSupportedProcVar procVar = new isSignatureSupportedProcVar();
		final Class[] argTypes = new Class[3];
		argTypes[0] = Class.class;
		argTypes[1] = String.class;
		argTypes[2] = TSBOfficeDocumentFormat.class;
		// Built like the encryption dispatch, with String as the second parameter type.
		new isSignatureSupportedProcVar(This, "isSignatureTypeSupported__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		final boolean result = procVar.invoke(SigType, DocumentFormat);
		return result;
	}

	// Dispatches to getName__fpcvirtualclassmethod__ of the given class by reflection
	public static String getName(final Class< ? extends TElOfficeCustomSecurityHandler > This) 
	{
		final getNameProcVar procVar = new getNameProcVar();
		final Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		new getNameProcVar(This, "getName__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		final String result = procVar.invoke();
		return result;
	}

	/**
	 * Each concrete handler defines what returning to its initial state means;
	 * TElOfficeCustomSignatureHandler clears its calculated flag.
	 */
	public abstract void reset() ;
    
	public TElCustomCryptoProviderManager getCryptoProviderManager() 
	{
	  TElCustomCryptoProviderManager result = null;
	  result = FCryptoProviderManager;
	  return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
