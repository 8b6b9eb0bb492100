package ObnoRix.Office;

/**
 Office package exception.
 */
public class EElOfficePackageError extends EElOfficeError
{
    /**
     * Constructors pass their arguments unchanged to EElOfficeError; the type alone tells this
     * error apart in a catch clause.
     */
    public EElOfficePackageError(String AMessage)
    {
        super(AMessage);
    }

    public EElOfficePackageError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
}
