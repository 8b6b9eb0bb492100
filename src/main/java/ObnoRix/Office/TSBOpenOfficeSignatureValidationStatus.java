package ObnoRix.Office;

/**
 Result of validating a signature of an OpenDocument package.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOpenOfficeSignatureValidationStatus
{
    osvsUnknown,
    osvsValid,
    osvsNoCertificate,
    osvsInvalidSignature,
    osvsInvalidReferenceDigest,
    osvsValidButNotEntries;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
