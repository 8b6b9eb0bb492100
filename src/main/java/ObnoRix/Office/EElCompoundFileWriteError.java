/*
 * Exception class under EElCompoundFileError that carries no data of its own; catching it rather
 * than the parent separates it from the read and structure siblings. Each constructor delegates to
 * the parent overload with the identical parameter list.
 */
package ObnoRix.Office;

/** 
 Compound File writing exception.
 */
public class EElCompoundFileWriteError extends EElCompoundFileError
{
    /**
     * Runs at first use of the class, after the parent's static block; the helper it calls is this
     * class's own empty method.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    public EElCompoundFileWriteError(String AMessage)
    {
        super(AMessage);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    /**
     * Two int codes precede the message; swapping AErrorCode and ASupplErrorCode still compiles,
     * so their order must be checked at call sites.
     */
    public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        // Has the same arity as the overload above but takes the int first; Java picks between the
        // two by the static types of the last two arguments.
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileWriteError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElCompoundFileWriteError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Argument order is message then code, the opposite of the overload that takes (int, String).
     */
    public EElCompoundFileWriteError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElCompoundFileWriteError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    public EElCompoundFileWriteError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    public EElCompoundFileWriteError()
    {
    }

    /**
     * A null cause typed only as null collides with the Object[] overload at compile time, so it
     * must be cast to Throwable.
     */
    public EElCompoundFileWriteError(String para1, Throwable para2)
    {
        super(para1, para2);
    }

    public EElCompoundFileWriteError(Throwable para1)
    {
        super(para1);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
