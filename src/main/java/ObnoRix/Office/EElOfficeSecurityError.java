package ObnoRix.Office;

/**
 Office security exception.
 */
public class EElOfficeSecurityError extends EElOfficeError
{
    /**
     * Constructors pass their arguments unchanged to EElOfficeError; the type alone tells this
     * error apart in a catch clause.
     */
    public EElOfficeSecurityError(String AMessage)
    {
        super(AMessage);
    }

    public EElOfficeSecurityError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
}
