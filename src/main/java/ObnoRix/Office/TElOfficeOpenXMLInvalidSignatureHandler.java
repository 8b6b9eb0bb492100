/*
 * Holds an error message for an Office Open XML signature and reports a fixed handler name. reset
 * clears the message and Destroy releases it. Each class-level query comes as a pair of static
 * methods: a __fpcvirtualclassmethod__ variant with the logic, and a plain variant that hands the
 * same Class argument to the base class method of that name. create looks up
 * create__fpcvirtualclassmethod__ on a given class through a CreateProcVar, so a subclass's
 * version of that method can be picked.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOfficeOpenXMLInvalidSignatureHandler extends TElOfficeOpenXMLCustomSignatureHandler {
    /**
     * Error text returned by getErrorMessage; reset sets it to the empty string.
     */
    String FErrorMessage;

    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    public void Destroy() {
        { String[] arr = new String[1]; arr[0] = FErrorMessage; SBUtils.releaseString(arr); FErrorMessage = arr[0];};
        super.Destroy();
    }

    @Override
    public void reset() {
        // The base state is reset first and then the message is cleared, so a reused handler
        // carries no earlier error text.
        super.reset();
        FErrorMessage = "";
    }

    public static String getName__fpcvirtualclassmethod__(Class cls)
    {
        String result = "";

        // The name is fixed and does not depend on cls.
        result = "Invalid Open XML Signature Handler";

        return result;
    }

    public String getErrorMessage() {
        String result = "";

        result = FErrorMessage;

        return result;
    }

    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls,
        TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;

        // This class adds no restriction of its own; the answer is whatever the base class gives
        // for the same cls.
        result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(cls, Version, DocumentFormat);

        return result;
    }

    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls,
        String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;

        // Like the version check, this gives the base class's answer unchanged.
        result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(cls, SigType, DocumentFormat);

        return result;
    }

    public static String getName(Class cls) {
        // cls is forwarded unchanged to the base class method.
        return TElOfficeOpenXMLCustomSignatureHandler.getName(cls);
    }

    protected static boolean isEncryptionVersionSupported(Class cls,
        TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        return TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported(cls, Version, DocumentFormat);
    }

    protected static boolean isSignatureTypeSupported(Class cls,
        String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        return TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported(cls, SigType, DocumentFormat);
    }

    public static TElOfficeOpenXMLInvalidSignatureHandler create__fpcvirtualclassmethod__(Class cls)
    {
        // cls is not used here; this always builds this exact class with no owner.
        TElOfficeOpenXMLInvalidSignatureHandler result = new TElOfficeOpenXMLInvalidSignatureHandler();
        return result;
    }

    public TElOfficeOpenXMLInvalidSignatureHandler(TObject Owner) {
        super(Owner);
    }

    public TElOfficeOpenXMLInvalidSignatureHandler() {
        super();
    }

    public static TElOfficeOpenXMLInvalidSignatureHandler create(Class cls) {
        // Resolve create__fpcvirtualclassmethod__ on the given class so that subclasses' versions are used
        CreateProcVar pv = new CreateProcVar();
        // argTypes names the single Class parameter, so the lookup matches the static method with
        // signature (Class); the temporary proc var is then deep-copied into pv.
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        return pv.invoke();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    /**
     * Typed wrapper around FpcBaseProcVarType whose invoke casts the reflective call's result to
     * this handler type.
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

        public final TElOfficeOpenXMLInvalidSignatureHandler invoke() {
            Object[] args = new Object[0];
            return (TElOfficeOpenXMLInvalidSignatureHandler) invokeObjectFunc(args);
        }
    }
}
