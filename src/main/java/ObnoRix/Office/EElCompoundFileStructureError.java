/*
 * Exception type extending EElCompoundFileError with no fields of its own, so only its class
 * separates it from the read and write siblings when caught. Its constructors match the parent's
 * one for one.
 */
package ObnoRix.Office;

/** 
 Compound File structure exception.
 */
public class EElCompoundFileStructureError extends EElCompoundFileError
{
    /**
     * The unqualified call binds to the helper declared in this class, not the parent's, because a
     * static method resolves to the nearest declaration.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    public EElCompoundFileStructureError(String AMessage)
    {
        super(AMessage);
    }

    public EElCompoundFileStructureError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    public EElCompoundFileStructureError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElCompoundFileStructureError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElCompoundFileStructureError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileStructureError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    /**
     * Mixed-type overloads are chosen by parameter order: a String then an int selects this one,
     * and an int then a String selects the next.
     */
    public EElCompoundFileStructureError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileStructureError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileStructureError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileStructureError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    /**
     * This is the only supplementary-code overload with two format parameters, and both must be
     * int; other type mixes need the forms without a supplementary code.
     */
    public EElCompoundFileStructureError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileStructureError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElCompoundFileStructureError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    public EElCompoundFileStructureError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Reaches the parent's no-argument constructor through the implicit super() call.
     */
    public EElCompoundFileStructureError()
    {
    }

    public EElCompoundFileStructureError(String para1, Throwable para2)
    {
        super(para1, para2);
    }

    /**
     * A bare null argument is ambiguous between this overload and the String one, so it fails to
     * compile without a cast.
     */
    public EElCompoundFileStructureError(Throwable para1)
    {
        super(para1);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
