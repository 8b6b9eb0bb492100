/*
 * Keeps the compound-file stream entry that holds a binary Office signature, together with the
 * storage that entry belongs to. Both load methods clear earlier state through reset, record the
 * entry, read its storage and mark the handler as calculated. getStorage and
 * getSignatureStreamEntry then return what was recorded. reset and Destroy drop those references,
 * while the intermediate-certificate field is cleared only by Destroy. The static class queries
 * forward to TElOfficeCustomSignatureHandler, and create builds an instance through a method
 * binding.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOfficeBinaryCustomSignatureHandler extends TElOfficeCustomSignatureHandler {
	/**
	 * Storage of the entry loaded last; it is null before any load and after reset.
	 */
	protected TElCompoundFileStorage FStorage;

	protected TElCompoundFileStreamEntry FSignatureStreamEntry;

	/**
	 * reset leaves this field alone, so it keeps its value across reloads until Destroy.
	 */
	protected TElCustomCertStorage FIntermediateCertificatesStorage;

	/**
	 * Always returns null at this level.
	 */
	protected TElOfficeCertificateInfo createCertificateInfo() {
		TElOfficeCertificateInfo result = null;
		result = null;
		return result;
	}

	protected void loadFromCertificateInfo(TElOfficeCertificateInfo CertInfo, TElCompoundFileStreamEntry StreamEntry) {
		// reset runs first, so the previous entry and storage are dropped before the new ones are
		// stored. A null StreamEntry fails with a NullPointerException at the getStorage call.
		reset();
		FSignatureStreamEntry = StreamEntry;
		FStorage = ((TElCompoundFileCustomEntry) StreamEntry).getStorage();
		// The flag is set only after the storage was read, so a failing getStorage call never
		// marks the handler as calculated.
		this.FCalculated = true;
	}

	protected void loadFromStream(TElStream Stream, TElCompoundFileStreamEntry StreamEntry) {
		// Same steps as loadFromCertificateInfo: the storage comes from the stream entry, and
		// Stream is not read here.
		reset();
		FSignatureStreamEntry = StreamEntry;
		FStorage = ((TElCompoundFileCustomEntry) StreamEntry).getStorage();
		this.FCalculated = true;
	}

	/**
	 * Drops all three references before the base teardown runs last.
	 */
	public void Destroy() {
		FStorage = null;
		FSignatureStreamEntry = null;
		FIntermediateCertificatesStorage = null;
		super.Destroy();
	}

	public void reset() {
		// The base state is reset first, then the two load-time references are cleared, and
		// FIntermediateCertificatesStorage is kept.
		super.reset();
		FStorage = null;
		FSignatureStreamEntry = null;
	}

	public TElCompoundFileStorage getStorage() {
		TElCompoundFileStorage result = null;
		result = FStorage;
		return result;
	}

	public TElCompoundFileStreamEntry getSignatureStreamEntry() {
		TElCompoundFileStreamEntry result = null;
		result = FSignatureStreamEntry;
		return result;
	}

	/**
	 * Forwards c unchanged, so the parent answers for the class passed in.
	 */
	protected static boolean isEncryptionVersionSupported(Class c,
														  TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomSignatureHandler
				.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported(Class c,
													  String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomSignatureHandler
				.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}

	public static String getName(Class c) {
		String result = "";
		result = TElOfficeCustomSignatureHandler
				.getName(c);
		return result;
	}

	public TElOfficeBinaryCustomSignatureHandler(TObject Owner) {
		super(Owner);
	}

	public TElOfficeBinaryCustomSignatureHandler() {
		super();
	}

	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c,
																				   TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomSignatureHandler
				.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c,
																			   String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomSignatureHandler
				.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}

	public static String getName__fpcvirtualclassmethod__(Class c) {
		String result = "";
		result = TElOfficeCustomSignatureHandler
				.getName__fpcvirtualclassmethod__(c);
		return result;
	}

	/**
	 * Always constructs this exact class and ignores c; TElOfficeBinaryInvalidSignatureHandler
	 * declares its own version.
	 */
	public static TElOfficeBinaryCustomSignatureHandler create__fpcvirtualclassmethod__(Class c) {
		Object owner = null;
		TElOfficeBinaryCustomSignatureHandler result = new TElOfficeBinaryCustomSignatureHandler();
		return result;
	}

	/**
	 * Uses the same binding as the encryption handler's create: the method named
	 * create__fpcvirtualclassmethod__ is resolved on c, copied into creator and invoked with no
	 * arguments. The result is then cast to this class.
	 */
	public static TElOfficeBinaryCustomSignatureHandler create(Class c) {
		final class SignatureHandlerCreator extends FpcBaseProcVarType {
			public SignatureHandlerCreator(Object inst, String methodName, Class[] argTypes) {
				super(inst, methodName, argTypes);
			}

			public SignatureHandlerCreator(TMethod meth) {
				super(meth);
			}

			public SignatureHandlerCreator() {
				super();
			}

			public final TElOfficeBinaryCustomSignatureHandler invoke() {
				TElOfficeBinaryCustomSignatureHandler result = null;
				Object[] args = new Object[0];
				Object[] argsCopy = args;
				result = (TElOfficeBinaryCustomSignatureHandler) invokeObjectFunc(args);
				return result;
			}
		}
		;
		SignatureHandlerCreator creator = new SignatureHandlerCreator();
		Object owner = null;
		Class[] argTypes = null;
		argTypes = new Class[1];
		argTypes[0] = Class.class;
		new SignatureHandlerCreator(c,
				"create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(creator);
		TElOfficeBinaryCustomSignatureHandler result = creator.invoke();
		return result;
	}

	/**
	 * Empty, so the class-load call from the static block does no further work.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
