package ObnoRix.Office;

/**
 Result of validating a signature of a binary document.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeBinarySignatureValidationStatus
{
    bsvsUnknown,
    bsvsValid,
    bsvsNoCertificate,
    bsvsInvalidSignature,
    bsvsInvalidReferenceDigest,
    bsvsInvalidPackageObjectReferenceDigest,
    bsvsInvalidApplicationObjectReferenceDigest,
    bsvsValidButNotEntries;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
