/*
 * Defines the library's runtime exception, whose many constructors all reduce to the four standard
 * Throwable forms. The message is the only state the exception keeps. Error codes change it only
 * through the insert flag, and the supplementary code never changes it. Overloads that take typed
 * parameters box them into an Object array and pass them to the formatting constructor.
 */
package ObnoRix.Base;

/**
 * Base class of the library's exceptions. Constructors that take a message format and parameters
 * format the message with String.format (%d, %s...); error codes are only shown in the message when
 * asked for (InsertCodeToErrorMessage).
 */
public class EObnoRixError extends RuntimeException
{
	public EObnoRixError()
	{
		super();
	}

	public EObnoRixError(String AMessage)
	{
		super(AMessage);
	}

	public EObnoRixError(String AMessage, Throwable ACause)
	{
		super(AMessage, ACause);
	}

	public EObnoRixError(Throwable ACause)
	{
		super(ACause);
	}

	public EObnoRixError(String AMessageFormat, Object[] Params)
	{
		// With null or empty parameters the text is used unformatted, so a lone "%" in a plain
		// message is not parsed. For example, "bad size %d" with {12} gives "bad size 12".
		super(Params == null || Params.length == 0 ? AMessageFormat : String.format(AMessageFormat, Params));
	}

	public EObnoRixError(String AMessage, int ACode)
	{
		this(AMessage);
	}

	public EObnoRixError(String AMessage, int ACode, boolean InsertCodeToErrorMessage)
	{
		// For example, ("Open failed", 7, true) gives "Open failed (error code 7)", while false
		// leaves "Open failed".
		this(InsertCodeToErrorMessage ? AMessage + " (error code " + ACode + ")" : AMessage);
	}

	public EObnoRixError(int AErrorCode, String AMessage)
	{
		this(AMessage);
	}

	public EObnoRixError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		// Reorders the arguments to reach the (message, code, flag) form.
		this(AMessage, AErrorCode, AInsertErrorCodeToMessage);
	}

	/** ASupplErrorCode is a supplementary code (e.g. the code of the underlying failure). */
	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		this(AMessage);
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1)
	{
		// Wraps the single parameter so the formatting constructor applies. An int parameter is
		// boxed to Integer, so %d accepts it.
		this(AMessageFormat, new Object[] { Param1 });
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1)
	{
		this(AMessageFormat, new Object[] { Param1 });
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		// The array keeps the parameters in argument order, and they fill the placeholders in that
		// order.
		this(AMessageFormat, new Object[] { Param1, Param2 });
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		this(AMessageFormat, new Object[] { Param1, Param2 });
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		this(AMessageFormat, new Object[] { Param1, Param2 });
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		this(AMessageFormat, new Object[] { Param1, Param2 });
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		this(AMessageFormat, new Object[] { Param1 });
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		this(AMessageFormat, new Object[] { Param1 });
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		this(AMessageFormat, new Object[] { Param1, Param2 });
	}
}
