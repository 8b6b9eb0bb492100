package ObnoRix.Office;

/**
 Kind of an OpenDocument document, taken from its mimetype.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOpenOfficeDocumentType
{
    odtUnknown,
    odtText,
    odtTextTemplate,
    odtTextMaster,
    odtTextWeb,
    odtSpreadsheet,
    odtSpreadsheetTemplate,
    odtDrawing,
    odtDrawingTemplate,
    odtPresentation,
    odtPresentationTemplate,
    odtChart,
    odtChartTemplate,
    odtImage,
    odtImageTemplate,
    odtFormula,
    odtFormulaTemplate,
    odtDatabase;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
