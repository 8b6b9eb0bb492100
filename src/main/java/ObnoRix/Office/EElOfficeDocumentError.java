/*
 * Exception type derived from EElOfficeError that adds no fields and no behavior beyond an empty
 * static helper called at class load. Each overload forwards to an EElOfficeError constructor with
 * the same parameter list, so that class must offer every one of these signatures.
 */
package ObnoRix.Office;

/**
 Office Document exception.
 */
public class EElOfficeDocumentError extends EElOfficeError
{
    /**
     * Calls the helper declared in this class; a static method of the same name elsewhere in the
     * hierarchy is hidden, not overridden.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    public EElOfficeDocumentError(String AMessage)
    {
        super(AMessage);
    }

    public EElOfficeDocumentError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElOfficeDocumentError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * Chosen over the int-parameter overload below only when Param1's static type is String.
     */
    public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeDocumentError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    /**
     * Both format parameters must be int here, and no supplementary-code overload accepts two
     * strings.
     */
    public EElOfficeDocumentError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeDocumentError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElOfficeDocumentError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is a plain array parameter, so callers build the Object[] themselves rather than
     * listing values.
     */
    public EElOfficeDocumentError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Compiles only because the superclass exposes a no-argument constructor.
     */
    public EElOfficeDocumentError()
    {
    }

    /**
     * A literal null second argument is ambiguous against the Object[] overload and does not
     * compile.
     */
    public EElOfficeDocumentError(String para1, Throwable para2)
    {
        super(para1, para2);
    }

    public EElOfficeDocumentError(Throwable para1)
    {
        super(para1);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
