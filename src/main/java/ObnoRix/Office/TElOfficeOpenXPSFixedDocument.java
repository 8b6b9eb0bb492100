/*
 * Reads a fixed-document part of an XPS package and turns its page list into page-content objects,
 * each holding a resolved source URI, a width and a height. extractPageInfos finds the part at
 * getURI in the package and parses its stream as XML. It passes the root element to a
 * fixed-document reader and appends one page-content entry per page to the shared list. getCount
 * and getPageContent then read that list, and Destroy frees every collected entry before freeing
 * the list itself.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXPSFixedDocument extends TObject 
{

	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	TElOfficeOpenXMLPackage FPackage;
	ArrayList FPageContents;
	String FURI;
	
	final void extractPageInfos()
	{
		TElStream Stream;
		TElXMLDOMDocument Doc;
		TElOfficeXMLFixedDocument FixDoc;
		TElOfficeOpenXPSPageContent PageContent;
		TElOfficePackagePart Part;
		int i = 0;
		Stream = null;
		Doc = null;
		FixDoc = null;
		PageContent = null;
		// A missing part raises an error rather than leaving the page list empty.
		Part = FPackage.getPackage().getPart(getURI());
		if (Part != null)
		{
			Stream = Part.getStream();
			try
			{
				// Rewinds the stream so parsing starts at the first byte, even if the stream was
				// read before.
				Stream.setPosition(0L);
				Doc = new TElXMLDOMDocument();
				FixDoc = new TElOfficeXMLFixedDocument();
				try
				{
					Doc.loadFromStream(Stream);
					FixDoc.loadFromXML(Doc.getDocumentElement());
					for (i = 0; i <= FixDoc.getCount() - 1; i++)
					{
						PageContent = new TElOfficeOpenXPSPageContent(FPackage);
						// Page sources are relative to this part: each IRI is converted to a URI,
						// then resolved against the path getPartURIPath gives for this part's own
						// URI.
						PageContent.FSource = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(FixDoc.getPageContent(i).getSource()));
						PageContent.FHeight = FixDoc.getPageContent(i).getHeight();
						PageContent.FWidth = FixDoc.getPageContent(i).getWidth();
						// Entries are only appended, never cleared here, so a second call adds the
						// same pages again.
						FPageContents.add(PageContent);
					}
				}
				finally
				{
					// The parser objects are freed whether or not loading fails; entries added
					// before a failure stay in the list.
					SBUtils.freeAndNil(new Object[] {FixDoc});
					SBUtils.freeAndNil(new Object[] {Doc});
				}
			}
			finally
			{
				// The part's stream is closed on every path, including a parse failure.
				Part.closeStream();
			}
		}
		else
		{
			throw new EElOfficeDocumentError("Fixed Document part not found");
		}
	}
	
	public final int getCount()
	{
		int result;
		result = FPageContents.getCount();
		return result;
	}
	
	public final TElOfficeOpenXPSPageContent getPageContent(int Index)
	{
		TElOfficeOpenXPSPageContent result;
		// Valid indexes run from 0 to getCount() - 1; with 3 pages, index 3 or -1 throws.
		if (Index < 0 || FPageContents.getCount() <= Index)
		{
			throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)", new Object[] {new Integer(Index)}));
		}
		result = (TElOfficeOpenXPSPageContent)(FPageContents.getItem(Index));
		return result;
	}
	
	public TElOfficeOpenXPSFixedDocument(TElOfficeOpenXMLPackage APackage)
	{
		FPackage = APackage;
		FPageContents = new ArrayList();
		FURI = "";
	}
	
	@Override
	public void Destroy()
	{
		int i = 0;
		// The list owns its entries, so each one is freed and its slot cleared before the list is
		// freed.
		for (i = 0; i <= FPageContents.getCount() - 1; i++)
		{
			((TElOfficeOpenXPSPageContent)(FPageContents.getItem(i))).Free();
			FPageContents.setItem(i, null);
		}
		Object[] __arr_FPageContents_0 = new Object[] {FPageContents};
		SBUtils.freeAndNil(__arr_FPageContents_0);
		FPageContents = (ArrayList)__arr_FPageContents_0[0];
		String[] __arr__FURI_0 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr__FURI_0, 0);
		__arr__FURI_0[0] = FURI;
		SBUtils.releaseString(__arr__FURI_0);
		FURI = __arr__FURI_0[0];
		FPackage = null;
		super.Destroy();
	}
	
	public TElOfficeOpenXMLPackage getPackage()
	{
		TElOfficeOpenXMLPackage result = null;
		result = FPackage;
		return result;
	}
	
	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}
	
	public TElOfficeOpenXPSFixedDocument()
	{
	}
	
	public static void fpc_init_typed_consts_helper() {
	}

}
