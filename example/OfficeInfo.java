/*
 * Opens the Office document named by the first command-line argument and prints its format, its
 * type, and its encryption and signature state. The type is read from whichever format-specific
 * view is present. The name helper turns a security handler into its registered name, or "none".
 * Only a licence error from opening is caught; it is reported on stderr and the program exits with
 * status 1, while any other exception propagates. The document is closed after printing.
 */
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Office.SBOffice;
import ObnoRix.Office.TElOfficeCustomSecurityHandler;
import ObnoRix.Office.TElOfficeDocument;

/**
 * Prints the format, type, encryption and signature state of the Office document named on the
 * command line. Binary (97-2003) documents need a licence; without one their opening is refused.
 */
public class OfficeInfo
{
	static String name(TElOfficeCustomSecurityHandler Handler)
	{
		// A null handler prints "none"; otherwise the name is looked up from the handler's runtime
		// class.
		return Handler == null ? "none" : TElOfficeCustomSecurityHandler.getName(Handler.getClass());
	}

	public static void main(String[] args)
	{
		TElOfficeDocument doc = new TElOfficeDocument();
		try
		{
			doc.open(args[0], true);
		}
		catch (EElLicenseError e)
		{
			System.err.println(args[0] + ": " + e.getMessage());
			// Exiting here keeps the code below from reading an unopened document.
			System.exit(1);
		}
		String type;
		// The views are tried in a fixed order: binary, OpenXML, OpenDocument. The last branch
		// assumes an XPS document when none of the three is set.
		if (doc.getBinaryDocument() != null)
			type = SBOffice.binaryDocumentTypeToString(doc.getBinaryDocument().getDocumentType());
		else if (doc.getOpenXMLDocument() != null)
			type = SBOffice.openXMLDocumentTypeToString(doc.getOpenXMLDocument().getDocumentType());
		else if (doc.getOpenDocument() != null)
			type = SBOffice.openDocumentTypeToString(doc.getOpenDocument().getDocumentType());
		else
			type = doc.getOpenXPSDocument().getFixedDocumentCount() + " fixed document(s)";
		System.out.println("Format:      " + SBOffice.documentFormatToString(doc.getDocumentFormat()));
		System.out.println("Type:        " + type);
		System.out.println("Encrypted:   " + doc.getIsEncrypted() + " (encryption: " + name(doc.getEncryptionHandler()) + ")");
		System.out.println("Encryptable: " + doc.getEncryptable());
		System.out.println("Signed:      " + doc.getIsSigned());
		System.out.println("Signable:    " + doc.getSignable());
		// Prints one line per signature handler, numbered from 1.
		for (int i = 0; i < doc.getSignatureHandlerCount(); i++)
			System.out.println("Signature " + (i + 1) + ": " + name(doc.getSignatureHandler(i)));
		doc.close();
	}
}
