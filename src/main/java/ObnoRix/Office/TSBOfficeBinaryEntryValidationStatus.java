package ObnoRix.Office;

/**
 Validation state of one signed stream or storage of a binary document.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeBinaryEntryValidationStatus
{
    bevsUnknown,
    bevsValid,
    bevsInvalidDigest,
    bevsEntryIsMissing,
    bevsEntryNotSigned,
    bevsInvalidSignature;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
