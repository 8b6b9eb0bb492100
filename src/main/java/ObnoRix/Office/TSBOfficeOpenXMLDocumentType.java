package ObnoRix.Office;

/**
 Kind of an Office Open XML document, taken from its main part content type.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeOpenXMLDocumentType
{
    xdtUnknown,
    xdtDocument,
    xdtDocumentTemplate,
    xdtSpreadsheet,
    xdtSpreadsheetTemplate,
    xdtSpreadsheetBinary,
    xdtSpreadsheetAddIn,
    xdtPresentation,
    xdtPresentationTemplate,
    xdtPresentationSlideshow,
    xdtPresentationAddIn;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
