package ObnoRix.Office;

/**
 Container format of an Office document.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeDocumentFormat
{
    dfUnknown,
    dfBinary,
    dfOpenXML,
    dfOpenXPS,
    dfOpenDocument;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
