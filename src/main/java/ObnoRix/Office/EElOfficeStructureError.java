package ObnoRix.Office;

/**
 Office structure exception.
 */
public class EElOfficeStructureError extends EElOfficeError
{
    /**
     * Constructors pass their arguments unchanged to EElOfficeError; the type alone tells this
     * error apart in a catch clause.
     */
    public EElOfficeStructureError(String AMessage)
    {
        super(AMessage);
    }
}
