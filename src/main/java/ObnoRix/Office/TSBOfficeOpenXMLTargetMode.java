package ObnoRix.Office;

/**
 Target mode of an OPC relationship.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeOpenXMLTargetMode
{
    tmInternal,
    tmExternal;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
