package ObnoRix.Office;

/**
 Kind of a binary (compound file) Office document.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeBinaryDocumentType
{
    dtUnknown,
    dtDocument,
    dtSpreadsheet,
    dtPresentation;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
