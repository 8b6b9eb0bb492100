/*
 * A binary-document signature handler that carries an error message alongside the compound-file
 * references kept by its parent. reset clears the inherited entry and storage and then empties the
 * message, which getErrorMessage reads back. Its name is the fixed string returned by
 * getName__fpcvirtualclassmethod__, and create builds instances of this class through a method
 * binding.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeBinaryInvalidSignatureHandler extends TElOfficeBinaryCustomSignatureHandler {
	/**
	 * Package-private; Java leaves it null until reset first runs, and it is empty after that.
	 */
	String FErrorMessage;

	public void Destroy() {
		// The message passes through a one-element array so that SBUtils.releaseString can replace
		// it in place. The array value is written back to the field before the parent's Destroy
		// runs.
		String[] s = new String[1];
		system.fpc_initialize_array_unicodestring(s, 0);
		s[0] = FErrorMessage;
		SBUtils.releaseString(s);
		FErrorMessage = s[0];
		super.Destroy();
	}

	public void reset() {
		// The parent state is cleared first, so the message is emptied last.
		super.reset();
		FErrorMessage = "";
	}

	/**
	 * Delegates to the parent's getName with c unchanged, rather than returning the fixed name
	 * that getName__fpcvirtualclassmethod__ gives.
	 */
	public static String getName(Class c) {
		String result = "";
		result = TElOfficeBinaryCustomSignatureHandler
				.getName(c);
		return result;
	}

	public String getErrorMessage() {
		// Returns null if reset has never run, and an empty string right after reset.
		String result = "";
		result = FErrorMessage;
		return result;
	}

	protected static boolean isEncryptionVersionSupported(Class c,
														  TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler
				.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported(Class c,
													  String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler
				.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}

	public TElOfficeBinaryInvalidSignatureHandler(TObject Owner) {
		super(Owner);
	}

	public TElOfficeBinaryInvalidSignatureHandler() {
		super();
	}

	/**
	 * Forwards to the parent's __fpcvirtualclassmethod__ variant with c unchanged, just as the
	 * method below does.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c,
																				   TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler
				.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c,
																			   String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeBinaryCustomSignatureHandler
				.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}

	public static String getName__fpcvirtualclassmethod__(Class c) {
		String result = "";
		// A fixed name for this handler, returned whatever c is.
		result = "Invalid Binary Signature Handler";
		return result;
	}

	/**
	 * Builds this class directly, so create on this class yields a
	 * TElOfficeBinaryInvalidSignatureHandler rather than its parent.
	 */
	public static TElOfficeBinaryInvalidSignatureHandler create__fpcvirtualclassmethod__(Class c) {
		Object owner = null;
		TElOfficeBinaryInvalidSignatureHandler result = new TElOfficeBinaryInvalidSignatureHandler();
		return result;
	}

	/**
	 * Uses the same binding steps as the parent's create, but casts the result to this class.
	 */
	public static TElOfficeBinaryInvalidSignatureHandler create(Class c) {
		final class InvalidSignatureHandlerCreator extends FpcBaseProcVarType {
			public InvalidSignatureHandlerCreator(Object inst, String methodName, Class[] argTypes) {
				super(inst, methodName, argTypes);
			}

			public InvalidSignatureHandlerCreator(TMethod meth) {
				super(meth);
			}

			public InvalidSignatureHandlerCreator() {
				super();
			}

			public final TElOfficeBinaryInvalidSignatureHandler invoke() {
				TElOfficeBinaryInvalidSignatureHandler result = null;
				Object[] args = new Object[0];
				Object[] argsCopy = args;
				result = (TElOfficeBinaryInvalidSignatureHandler) invokeObjectFunc(args);
				return result;
			}
		}
		;
		InvalidSignatureHandlerCreator creator = new InvalidSignatureHandlerCreator();
		Object owner = null;
		Class[] argTypes = null;
		argTypes = new Class[1];
		argTypes[0] = Class.class;
		new InvalidSignatureHandlerCreator(c,
				"create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(creator);
		TElOfficeBinaryInvalidSignatureHandler result = creator.invoke();
		return result;
	}

	/**
	 * Empty, so the static block's call when the class loads has no effect.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
