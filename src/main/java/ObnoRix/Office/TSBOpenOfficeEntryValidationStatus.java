package ObnoRix.Office;

/**
 Validation state of one signed entry of an OpenDocument package.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOpenOfficeEntryValidationStatus
{
    oevsUnknown,
    oevsValid,
    oevsInvalidDigest,
    oevsEntryIsMissing,
    oevsInvalidSignature;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
