/*
 * Holds the state shared by Open Office signature handlers: the package being signed, the path of
 * the signature part inside it, and the XML document and element the signature was read from.
 * loadFromXML fills this state from a parsed element. reset and Destroy clear it, and they free
 * the XML document only when FOwnXMLDocument says this handler owns it. The static class methods
 * forward unchanged to TElOfficeCustomSignatureHandler. create builds an instance by looking up a
 * class's create__fpcvirtualclassmethod__ and calling it through CreateProcVar.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOpenOfficeCustomSignatureHandler extends TElOfficeCustomSignatureHandler
{
	protected TElOpenOfficePackage FPackage;
	protected String FSignaturePath;
	protected TElXMLDOMDocument FXMLDocument;
	protected TElXMLDOMElement FXMLElement;
	/**
	 * When true, reset and Destroy free FXMLDocument; when false, they only drop the reference
	 * because the document belongs to someone else.
	 */
	protected boolean FOwnXMLDocument;
	
	static
	{
		fpc_init_typed_consts_helper();
	}

	protected void loadFromXML(TElXMLDOMElement AElement, TElOpenOfficePackage APackage, String ASignaturePath)
	{
		// reset runs first so that a document this handler owned is freed and old fields are
		// cleared before the new ones are set; if AElement is null, FXMLDocument therefore stays
		// null.
		reset();
		FXMLElement = AElement;
		if (AElement != null)
			FXMLDocument = (AElement.getOwnerDocument());
		
		FPackage = APackage;
		FSignaturePath = ASignaturePath;
		// The document comes from the element's owner, so this handler must not free it.
		FOwnXMLDocument = false;
		// A signature loaded from XML is treated as already calculated rather than as one still
		// being built.
		FCalculated = true;
	}

	@Override
	public void Destroy()
	{
		if (!FOwnXMLDocument)
			FXMLDocument = null;
		else
		{
			// freeAndNil takes a one-element array so that it can replace the slot, and the field
			// is read back from os[0] afterwards.
			Object[] os = new Object[] { FXMLDocument };
			SBUtils.freeAndNil(os);
			FXMLDocument = (TElXMLDOMDocument)os[0];
		}
		
		String[] ss = new String[] { FSignaturePath };
		SBUtils.releaseString(ss);
		FSignaturePath = ss[0];
		FPackage = null;
		FXMLElement = null;
		
		super.Destroy();
	}

	@Override
	public void reset()
	{
		super.reset();
		FPackage = null;
		FSignaturePath = "";
		FXMLElement = null;
		if (!FOwnXMLDocument)
			FXMLDocument = null;
		else
		{
			Object[] os = new Object[] { FXMLDocument };
			SBUtils.freeAndNil(os);
			FXMLDocument = (TElXMLDOMDocument)os[0];
		}
	
		// The flag is cleared after the free so that a later reset or Destroy cannot free the same
		// document a second time.
		FOwnXMLDocument = false;
	}

    public TElOpenOfficePackage getPackage() { TElOpenOfficePackage result = null; result = FPackage; return result; }
	public TElXMLDOMElement getXMLElement() { TElXMLDOMElement result = null; result = FXMLElement; return result; }
	public String getSignaturePath() { String result = ""; result = FSignaturePath; return result; }
	
	/**
	 * Each class method here forwards unchanged to TElOfficeCustomSignatureHandler and passes
	 * clazz through.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class clazz, 
		TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) { boolean result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(clazz, Version, DocumentFormat); return result; }
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class clazz,  
		String SigType, TSBOfficeDocumentFormat DocumentFormat) { boolean result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(clazz, SigType, DocumentFormat); return result; }
	
	public static String getName__fpcvirtualclassmethod__(Class clazz) { String result = ""; result = TElOfficeCustomSignatureHandler.getName__fpcvirtualclassmethod__(clazz); return result; }
	
	public TElOpenOfficeCustomSignatureHandler(TObject Owner) { super(Owner); }

	public TElOpenOfficeCustomSignatureHandler()
	{
	
	}

	protected static boolean isEncryptionVersionSupported(Class clazz, 
		TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) { boolean result = TElOfficeCustomSignatureHandler.isEncryptionVersionSupported(clazz, Version, DocumentFormat); return result; }
	
	protected static boolean isSignatureTypeSupported(Class clazz,  
		String SigType, TSBOfficeDocumentFormat DocumentFormat) { boolean result = TElOfficeCustomSignatureHandler.isSignatureTypeSupported(clazz, SigType, DocumentFormat); return result; }
	
	public static String getName(Class clazz) { String result = ""; result = TElOfficeCustomSignatureHandler.getName(clazz); return result; }

	public static TElOpenOfficeCustomSignatureHandler create__fpcvirtualclassmethod__(Class clazz)
	{
		// Ignores clazz and always builds a plain TElOpenOfficeCustomSignatureHandler; each
		// subclass declares its own static version.
		TElOpenOfficeCustomSignatureHandler result = new TElOpenOfficeCustomSignatureHandler();
		return result;
	}

	// Dispatches to the create__fpcvirtualclassmethod__ of the given class by reflection
	public static TElOpenOfficeCustomSignatureHandler create(Class clazz)
    {
		CreateProcVar pv = new CreateProcVar();
		// The method bound on clazz is deep-copied into pv, and invoke then calls it with an empty
		// argument array and casts the result.
		new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
		TElOpenOfficeCustomSignatureHandler result = pv.invoke();
		return result;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

	/**
	 * A typed wrapper around FpcBaseProcVarType whose invoke casts the returned object to this
	 * handler type.
	 */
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

		public final TElOpenOfficeCustomSignatureHandler invoke()
		{
			TElOpenOfficeCustomSignatureHandler result = null;
			result = (TElOpenOfficeCustomSignatureHandler)invokeObjectFunc(new Object[0]);
			return result;
		}
	}
}
