/*
 * Defines the root exception type of the Office code as a subclass of EObnoRixError. Its overloads
 * hand their arguments to the matching superclass constructor, so a catch of this type can single
 * out Office failures while code and message handling stay in the base class.
 */
package ObnoRix.Office;

import ObnoRix.Base.EObnoRixError;

/** 
 Base class for Office exceptions.
 */
public class EElOfficeError extends EObnoRixError
{
    /**
     * Runs once, when the JVM first initializes the class; its only step is a call to a helper
     * with an empty body.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Every constructor passes its arguments unchanged to EObnoRixError, so message
     * formatting and error-code handling are whatever that class does. The read, write, structure,
     * package, security and XML errors extend this type, so catching it catches them all.
     */
    public EElOfficeError(String AMessage)
    {
        super(AMessage);
    }

    public EElOfficeError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElOfficeError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * Java picks among these overloads by the static types of the arguments: (7, "fmt", "x") lands
     * here, while (7, "fmt", 3) lands on the int overload below.
     */
    public EElOfficeError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElOfficeError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElOfficeError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message comes before the code here: ("text", 5) selects this overload, whereas (5,
     * "text") selects the (int, String) one above.
     */
    public EElOfficeError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElOfficeError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params is handed to the superclass unchanged; that class decides how it fills Message.
     */
    public EElOfficeError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    /**
     * Calls EObnoRixError's no-argument constructor implicitly, so no message or code is set here.
     */
    public EElOfficeError()
    {
    }

    /**
     * The library wraps lower-level exceptions this way, passing the caught exception as para2.
     */
    public EElOfficeError(String para1, Throwable para2)
    {
        super(para1, para2);
    }

    public EElOfficeError(Throwable para1)
    {
        super(para1);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
