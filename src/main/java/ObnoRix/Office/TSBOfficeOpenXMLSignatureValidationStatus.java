package ObnoRix.Office;

/**
 Result of validating a signature of an OPC package.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeOpenXMLSignatureValidationStatus
{
    svsUnknown,
    svsValid,
    svsNoCertificate,
    svsInvalidSignature,
    svsInvalidReferenceDigest,
    svsInvalidPackageObjectReferenceDigest,
    svsInvalidApplicationObjectReferenceDigest,
    svsValidButNotParts;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
