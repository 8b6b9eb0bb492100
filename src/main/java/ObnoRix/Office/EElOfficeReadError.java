package ObnoRix.Office;

/**
 Office reading exception.
 */
public class EElOfficeReadError extends EElOfficeError
{
    /**
     * Constructors pass their arguments unchanged to EElOfficeError; the type alone tells this
     * error apart in a catch clause.
     */
    public EElOfficeReadError(String AMessage)
    {
        super(AMessage);
    }
}
