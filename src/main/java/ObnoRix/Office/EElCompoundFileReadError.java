/*
 * Exception type under EElCompoundFileError with no fields of its own, so handlers can only tell
 * it apart from the structure and write siblings by its class. Each constructor has a counterpart
 * with the same parameter list in the parent.
 */
package ObnoRix.Office;

/** 
 Compound File reading exception.
 */
public class EElCompoundFileReadError extends EElCompoundFileError
{
    /**
     * Calls this class's own empty helper, which hides the parent's method of the same name; when
     * this class first loads, the parent's static block runs before this one.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    public EElCompoundFileReadError(String AMessage)
    {
        super(AMessage);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileReadError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileReadError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Message comes before code here, the reverse of the code-first overloads, so (String, int)
     * and (int, String) calls reach different parent constructors.
     */
    public EElCompoundFileReadError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElCompoundFileReadError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Takes a real array, not varargs, so the caller must wrap format arguments in a new Object[].
     */
    public EElCompoundFileReadError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Relies on a no-argument constructor further up the chain, which the parent provides.
     */
    public EElCompoundFileReadError()
    {
    }

    /**
     * A bare null second argument does not compile, because it matches both this overload and the
     * Object[] one.
     */
    public EElCompoundFileReadError(String para1, Throwable para2)
    {
        super(para1, para2);
    }

    public EElCompoundFileReadError(Throwable para1)
    {
        super(para1);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
