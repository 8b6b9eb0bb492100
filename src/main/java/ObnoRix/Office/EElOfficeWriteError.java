package ObnoRix.Office;

/**
 Office writing exception.
 */
public class EElOfficeWriteError extends EElOfficeError
{
    /**
     * Constructors pass their arguments unchanged to EElOfficeError; the type alone tells this
     * error apart in a catch clause.
     */
    public EElOfficeWriteError(String AMessage)
    {
        super(AMessage);
    }
}
