/*
 * Defines what an encryption handler for binary Office documents must provide. Subclasses load and
 * save their encryption data for a given document type, report which streams and storages are
 * encrypted, and encrypt or decrypt data block by block. The static class queries forward to
 * TElOfficeCustomEncryptionHandler with the same class argument. create builds an instance by
 * invoking the create__fpcvirtualclassmethod__ method named on c through a method-binding object.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public abstract class TElOfficeBinaryCustomEncryptionHandler extends TElOfficeCustomEncryptionHandler {
	protected abstract void loadFromStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType);

	protected abstract void saveToStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType);

	protected abstract boolean canEncrypt(TSBOfficeBinaryDocumentType DocType);

	protected abstract boolean isStreamEncrypted(String StreamName, TSBOfficeBinaryDocumentType DocType);

	protected abstract boolean isStreamEncryptedInEncryptionStream(String StreamName, TSBOfficeBinaryDocumentType DocType);

	protected abstract boolean isStorageEncryptedInEncryptionStream(String StorageName, TSBOfficeBinaryDocumentType DocType);

	/**
	 * BlockIndex and ResetCounter are passed through to the subclass, which decides what
	 * restarting a block means for the given document type.
	 */
	protected abstract void resetBlock(TSBOfficeBinaryDocumentType DocumentType, int BlockIndex, boolean ResetCounter);

	/**
	 * Both block methods move a long Size from Source to Dest, and the Final flag lets a caller
	 * handle data in pieces and mark the last one.
	 */
	protected abstract void decryptBlock(TElStream Source, TElStream Dest, long Size, boolean Final);

	protected abstract void encryptBlock(TElStream Source, TElStream Dest, long Size, boolean Final);

	protected abstract TSBOfficeVersion getEncryptionVersionInfo();

	/**
	 * Forwards c unchanged, so the answer depends on the class passed in rather than on this
	 * class.
	 */
	protected static boolean isEncryptionVersionSupported(Class c,
														  TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomEncryptionHandler
				.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported(Class c,
													  String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomEncryptionHandler
				.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}

	public static String getName(Class c) {
		String result = "";
		result = TElOfficeCustomEncryptionHandler
				.getName(c);
		return result;
	}

	public TElOfficeBinaryCustomEncryptionHandler(TObject Owner) {
		super(Owner);
	}

	public TElOfficeBinaryCustomEncryptionHandler() {
		super();
	}

	/**
	 * Same forwarding as the methods above, to the matching __fpcvirtualclassmethod__ variants of
	 * the parent, again with c unchanged.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c,
																				   TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomEncryptionHandler
				.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c,
																			   String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeCustomEncryptionHandler
				.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}

	public static String getName__fpcvirtualclassmethod__(Class c) {
		String result = "";
		result = TElOfficeCustomEncryptionHandler
				.getName__fpcvirtualclassmethod__(c);
		return result;
	}

	/**
	 * Returns null because this class is abstract and has no instance to construct at this level.
	 */
	public static TElOfficeBinaryCustomEncryptionHandler create__fpcvirtualclassmethod__(Class c) {
		TElOfficeBinaryCustomEncryptionHandler result = null;
		return result;
	}

	/**
	 * Binds a creator to the method named create__fpcvirtualclassmethod__ on c, with one Class
	 * entry in its parameter type list, and copies that binding into creator through fpcDeepCopy.
	 * It then invokes the binding with no arguments and casts the result, so an object of any
	 * other type raises ClassCastException.
	 */
	public static TElOfficeBinaryCustomEncryptionHandler create(Class c) {
		final class EncryptionHandlerCreator extends FpcBaseProcVarType {
			public EncryptionHandlerCreator(Object inst, String methodName, Class[] argTypes) {
				super(inst, methodName, argTypes);
			}

			public EncryptionHandlerCreator(TMethod meth) {
				super(meth);
			}

			public EncryptionHandlerCreator() {
				super();
			}

			public final TElOfficeBinaryCustomEncryptionHandler invoke() {
				TElOfficeBinaryCustomEncryptionHandler result = null;
				Object[] args = new Object[0];
				Object[] argsCopy = args;
				result = (TElOfficeBinaryCustomEncryptionHandler) invokeObjectFunc(args);
				return result;
			}
		}
		;
		EncryptionHandlerCreator creator = new EncryptionHandlerCreator();
		Object owner = null;
		Class[] argTypes = null;
		argTypes = new Class[1];
		argTypes[0] = Class.class;
		new EncryptionHandlerCreator(c,
				"create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(creator);
		TElOfficeBinaryCustomEncryptionHandler result = creator.invoke();
		return result;
	}

	/**
	 * Empty, so the static initializer that calls it once when the class loads does no further
	 * work.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
