package ObnoRix.Office;

/**
 Validation state of one signed part of an OPC package.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeOpenXMLPartValidationStatus
{
    pvsUnknown,
    pvsValid,
    pvsInvalidDigest,
    pvsInvalidContentType,
    pvsPartIsMissing,
    pvsInvalidSignature;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
