/*
 * Static helpers for Office documents: they turn format and document-type enum ordinals into
 * display strings, test a compound file for two named streams, and keep a process-wide registry of
 * security handler classes. Registration and removal change the registry under the write side of a
 * shared resource. Lookups scan it under the read side in registration order, take the first class
 * that accepts the requested version or signature type for a format, then instantiate and cast it
 * outside the lock. The registry is created lazily by initialize(), which registerSecurityHandler
 * calls. The lookup methods and finalizeSecurityHandlers touch it without a null check, so
 * initialize() must have run first.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;

/**
* The SBOffice unit contains different supplementary Office SDK functions.
*
*/
public final class SBOffice
{
	/**
	* Converts the TSBOfficeDocumentFormat value to string representation.
	*
	* @param documentFormat Document format to be converted.
	*/
	public static final String documentFormatToString(TSBOfficeDocumentFormat documentFormat)
	{
		String result;
		// Only ordinals 1 to 4 have labels, so ordinal 3 yields "Office Open XPS", and any other
		// ordinal, such as 0, returns "Unknown" instead of throwing.
		switch (documentFormat.fpcOrdinal())
		{
			case 1:
				result = "Binary";
			break;
			case 2:
				result = "Office Open XML";
			break;
			case 3:
				result = "Office Open XPS";
			break;
			case 4:
				result = "OpenDocument";
			break;
			default:
				result = "Unknown";
		}
		return result;
	}

	/**
	* Converts the TSBOfficeBinaryDocumentType value to string representation.
	*
	* @param documentType Document type to be converted.
	*/
	public static final String binaryDocumentTypeToString(TSBOfficeBinaryDocumentType documentType)
	{
		String result;
		// Same ordinal mapping as documentFormatToString, with three labelled values; ordinal 2
		// gives "Spreadsheet" and everything outside 1 to 3 falls to "Unknown".
		switch (documentType.fpcOrdinal())
		{
			case 1:
				result = "Document";
			break;
			case 2:
				result = "Spreadsheet";
			break;
			case 3:
				result = "Presentation";
			break;
			default:
				result = "Unknown";
		}
		return result;
	}

	/**
	* Converts the TSBOfficeOpenXMLDocumentType value to string representation.
	*
	* @param documentType Document type to be converted.
	*/
	public static final String openXMLDocumentTypeToString(TSBOfficeOpenXMLDocumentType documentType)
	{
		String result;
		// Ten labelled ordinals cover plain, template, binary, add-in and slideshow variants; for
		// example ordinal 6 gives "Spreadsheet Add-In", and ordinal 11 or 0 gives "Unknown".
		switch (documentType.fpcOrdinal())
		{
			case 1:
				result = "Document";
			break;
			case 2:
				result = "Document Template";
			break;
			case 3:
				result = "Spreadsheet";
			break;
			case 4:
				result = "Spreadsheet Template";
			break;
			case 5:
				result = "Spreadsheet Binary";
			break;
			case 6:
				result = "Spreadsheet Add-In";
			break;
			case 7:
				result = "Presentation";
			break;
			case 8:
				result = "Presentation Template";
			break;
			case 9:
				result = "Presentation Slideshow";
			break;
			case 10:
				result = "Presentation Add-In";
			break;
			default:
				result = "Unknown";
		}
		return result;
	}

	/**
	* Converts the TSBOpenOfficeDocumentType value to string representation.
	*
	* @param documentType Document type to be converted.
	*/
	public static final String openDocumentTypeToString(TSBOpenOfficeDocumentType documentType)
	{
		String result;
		// Seventeen labelled ordinals, pairing each kind with its template; ordinal 12 gives
		// "Chart Template", and anything past 17 returns "Unknown".
		switch (documentType.fpcOrdinal())
		{
			case 1:
				result = "Text";
			break;
			case 2:
				result = "Text Template";
			break;
			case 3:
				result = "Text Master";
			break;
			case 4:
				result = "Text Web";
			break;
			case 5:
				result = "Spreadsheet";
			break;
			case 6:
				result = "Spreadsheet Template";
			break;
			case 7:
				result = "Drawing";
			break;
			case 8:
				result = "Drawing Template";
			break;
			case 9:
				result = "Presentation";
			break;
			case 10:
				result = "Presentation Template";
			break;
			case 11:
				result = "Chart";
			break;
			case 12:
				result = "Chart Template";
			break;
			case 13:
				result = "Image";
			break;
			case 14:
				result = "Image Template";
			break;
			case 15:
				result = "Formula";
			break;
			case 16:
				result = "Formula Template";
			break;
			case 17:
				result = "Database";
			break;
			default:
				result = "Unknown";
		}
		return result;
	}

	/**
	* Determines if the CFB document has shared workbook.
	*
	* @param storage Compound file storage containing the document.
	*/
	public static final boolean isSharedWorkbook(TElCompoundFileStorage storage)
	{
		boolean result;
		result = false;
		// Both streams must sit directly under the root entry; if either is missing the method
		// returns false. Nested storages are not searched.
		if (!storage.getRootEntry().streamExists("Workbook") || !storage.getRootEntry().streamExists("User Names"))
			return result;
		result = true;
		return result;
	}

	/**
	 * Counter bumped by tickCounter and reset to zero in the static initializer.
	 */
	static long G_TickCounter;
	static int SB_MAXCOUNT = 24;
	/**
	 * Holds Class objects in registration order, and that order decides which handler wins when
	 * several support the same version or signature type.
	 */
	static ArrayList KnownSecurityHandlers;
	/**
	 * Lookups take its read side and registration or removal take its write side; every take is
	 * paired with done() in a finally block so an exception cannot leave it held.
	 */
	static TElSharedResource KnownSecurityHandlersSynchronizer;
	static boolean Initialized;
	public static final void registerSecurityHandler(Class<? extends TElOfficeCustomSecurityHandler> handlerClass)
	{
		if (!Initialized)
			initialize();
		// Duplicates are detected by the handler name that TElOfficeCustomSecurityHandler.getName
		// reports, not by class identity. That check takes and releases the read side before the
		// write side is taken for the add.
		if (findSecurityHandlerClassByName(TElOfficeCustomSecurityHandler.getName(handlerClass)) == null)
		{
			KnownSecurityHandlersSynchronizer.waitToWrite();
			try
			{
				KnownSecurityHandlers.add(handlerClass);
			}
			finally
			{
				KnownSecurityHandlersSynchronizer.done();
			}
		}
		else
			throw new EElOfficeSecurityError("Security handler already registered");
	}

	/**
	 * Returns quietly when the registry was never created, and matches on the Java class name
	 * rather than on the handler name that registration uses.
	 */
	public static final void unregisterSecurityHandler(Class<? extends TElOfficeCustomSecurityHandler> handlerClass)
	{
		String name;
		int i;
		if (KnownSecurityHandlers == null || KnownSecurityHandlersSynchronizer == null)
			return;
		name = handlerClass.getName();
		KnownSecurityHandlersSynchronizer.waitToWrite();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				if (SBUtils.compareStr(name, ((Class)KnownSecurityHandlers.getItem(i)).getName()) == 0)
				{
					// Only the first match is removed, and breaking right away also avoids reading
					// past an index that removeAt has just shifted.
					KnownSecurityHandlers.removeAt(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
	}

	static final void tickCounter()
	{
		G_TickCounter++;
	}

	/**
	 * Called only through initialize(), which guards it with the Initialized flag so the list is
	 * not replaced and emptied by a second call.
	 */
	static final void initializeSecurityHandlers()
	{
		KnownSecurityHandlers = new ArrayList();
		KnownSecurityHandlersSynchronizer = new TElSharedResource();
	}

	static final void finalizeSecurityHandlers()
	{
		// freeAndNil takes a one-element array as a by-reference slot, so the field is written
		// back from the slot afterwards. The synchronizer is released before the list.
		Object[] synchronizerRef = new Object[] { KnownSecurityHandlersSynchronizer };
		SBUtils.freeAndNil(synchronizerRef);
		KnownSecurityHandlersSynchronizer = (TElSharedResource)synchronizerRef[0];
		Object[] handlersRef = new Object[] { KnownSecurityHandlers };
		SBUtils.freeAndNil(handlersRef);
		KnownSecurityHandlers = (ArrayList)handlersRef[0];
	}

	/**
	 * Linear scan returning the first class whose handler name compares equal (compareStr gives
	 * 0), or null when none does or the list is empty.
	 */
	static final Class findSecurityHandlerClassByName(String name)
	{
		Class result;
		int i;
		result = null;
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				if (SBUtils.compareStr(name, TElOfficeCustomSecurityHandler.getName((Class)KnownSecurityHandlers.getItem(i))) == 0)
				{
					result = (Class)KnownSecurityHandlers.getItem(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		return result;
	}

	static final TElOfficeBinaryCustomEncryptionHandler getBinaryEncryptionHandler(TSBOfficeVersion version)
	{
		TElOfficeBinaryCustomEncryptionHandler result;
		Class cls;
		TElOfficeCustomSecurityHandler handler;
		int i;
		cls = null;
		// The read side is held only while scanning; creating the handler happens after done(), so
		// a handler constructor never runs under the lock.
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				// First fit wins: if classes A then B were registered and both accept this version
				// for the binary format, A is instantiated and B is never asked.
				if (TElOfficeCustomSecurityHandler.isEncryptionVersionSupported((Class)KnownSecurityHandlers.getItem(i), version, TSBOfficeDocumentFormat.dfBinary))
				{
					cls = (Class)KnownSecurityHandlers.getItem(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		if (cls != null)
		{
			handler = TElOfficeCustomSecurityHandler.create(cls);
			// The cast sits inside the try so that a class of the wrong subtype has its fresh
			// instance released through freeAndNil before the ClassCastException reaches the
			// caller.
			try
			{
				result = (TElOfficeBinaryCustomEncryptionHandler)handler;
			}
			catch (Throwable e)
			{
				Object[] handlerRef = new Object[] { handler };
				SBUtils.freeAndNil(handlerRef);
				handler = (TElOfficeCustomSecurityHandler)handlerRef[0];
				throw e;
			}
		}
		else
			result = null;
		return result;
	}

	/**
	 * Same scan, create and cast sequence as getBinaryEncryptionHandler, but it tests each class
	 * against the OpenXML format.
	 */
	static final TElOfficeOpenXMLCustomEncryptionHandler getOpenXMLEncryptionHandler(TSBOfficeVersion version)
	{
		TElOfficeOpenXMLCustomEncryptionHandler result;
		Class cls;
		TElOfficeCustomSecurityHandler handler;
		int i;
		cls = null;
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				if (TElOfficeCustomSecurityHandler.isEncryptionVersionSupported((Class)KnownSecurityHandlers.getItem(i), version, TSBOfficeDocumentFormat.dfOpenXML))
				{
					cls = (Class)KnownSecurityHandlers.getItem(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		if (cls != null)
		{
			handler = TElOfficeCustomSecurityHandler.create(cls);
			try
			{
				result = (TElOfficeOpenXMLCustomEncryptionHandler)handler;
			}
			catch (Throwable e)
			{
				Object[] handlerRef = new Object[] { handler };
				SBUtils.freeAndNil(handlerRef);
				handler = (TElOfficeCustomSecurityHandler)handlerRef[0];
				throw e;
			}
		}
		else
			result = null;
		return result;
	}

	/**
	 * Same sequence again, with the OpenDocument format passed to isEncryptionVersionSupported.
	 */
	static final TElOpenOfficeCustomEncryptionHandler getOpenDocumentEncryptionHandler(TSBOfficeVersion version)
	{
		TElOpenOfficeCustomEncryptionHandler result;
		Class cls;
		TElOfficeCustomSecurityHandler handler;
		int i;
		cls = null;
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				if (TElOfficeCustomSecurityHandler.isEncryptionVersionSupported((Class)KnownSecurityHandlers.getItem(i), version, TSBOfficeDocumentFormat.dfOpenDocument))
				{
					cls = (Class)KnownSecurityHandlers.getItem(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		if (cls != null)
		{
			handler = TElOfficeCustomSecurityHandler.create(cls);
			try
			{
				result = (TElOpenOfficeCustomEncryptionHandler)handler;
			}
			catch (Throwable e)
			{
				Object[] handlerRef = new Object[] { handler };
				SBUtils.freeAndNil(handlerRef);
				handler = (TElOfficeCustomSecurityHandler)handlerRef[0];
				throw e;
			}
		}
		else
			result = null;
		return result;
	}

	/**
	 * Matches on a signature type string instead of a version; the first registered class
	 * accepting sigType for the binary format is instantiated.
	 */
	static final TElOfficeBinaryCustomSignatureHandler getBinarySignatureHandler(String sigType)
	{
		TElOfficeBinaryCustomSignatureHandler result;
		Class cls;
		TElOfficeCustomSecurityHandler handler;
		int i;
		cls = null;
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				if (TElOfficeCustomSecurityHandler.isSignatureTypeSupported((Class)KnownSecurityHandlers.getItem(i), sigType, TSBOfficeDocumentFormat.dfBinary))
				{
					cls = (Class)KnownSecurityHandlers.getItem(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		if (cls != null)
		{
			handler = TElOfficeCustomSecurityHandler.create(cls);
			try
			{
				result = (TElOfficeBinaryCustomSignatureHandler)handler;
			}
			catch (Throwable e)
			{
				Object[] handlerRef = new Object[] { handler };
				SBUtils.freeAndNil(handlerRef);
				handler = (TElOfficeCustomSecurityHandler)handlerRef[0];
				throw e;
			}
		}
		else
			result = null;
		return result;
	}

	/**
	 * Unlike the other lookups, the format comes from the caller, so the same relationship type
	 * can be resolved against whichever format the caller passes in.
	 */
	static final TElOfficeOpenXMLCustomSignatureHandler getOpenXMLSignatureHandler(String relType, TSBOfficeDocumentFormat format)
	{
		TElOfficeOpenXMLCustomSignatureHandler result;
		Class cls;
		TElOfficeCustomSecurityHandler handler;
		int i;
		cls = null;
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				if (TElOfficeCustomSecurityHandler.isSignatureTypeSupported((Class)KnownSecurityHandlers.getItem(i), relType, format))
				{
					cls = (Class)KnownSecurityHandlers.getItem(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		if (cls != null)
		{
			handler = TElOfficeCustomSecurityHandler.create(cls);
			try
			{
				result = (TElOfficeOpenXMLCustomSignatureHandler)handler;
			}
			catch (Throwable e)
			{
				Object[] handlerRef = new Object[] { handler };
				SBUtils.freeAndNil(handlerRef);
				handler = (TElOfficeCustomSecurityHandler)handlerRef[0];
				throw e;
			}
		}
		else
			result = null;
		return result;
	}

	/**
	 * Signature lookup fixed to the OpenDocument format; it returns null when no registered class
	 * accepts sigType.
	 */
	static final TElOpenOfficeCustomSignatureHandler getOpenDocumentSignatureHandler(String sigType)
	{
		TElOpenOfficeCustomSignatureHandler result;
		Class cls;
		TElOfficeCustomSecurityHandler handler;
		int i;
		cls = null;
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			for (i = 0; i <= KnownSecurityHandlers.getCount() - 1; i++)
			{
				if (TElOfficeCustomSecurityHandler.isSignatureTypeSupported((Class)KnownSecurityHandlers.getItem(i), sigType, TSBOfficeDocumentFormat.dfOpenDocument))
				{
					cls = (Class)KnownSecurityHandlers.getItem(i);
					break;
				}
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		if (cls != null)
		{
			handler = TElOfficeCustomSecurityHandler.create(cls);
			try
			{
				result = (TElOpenOfficeCustomSignatureHandler)handler;
			}
			catch (Throwable e)
			{
				Object[] handlerRef = new Object[] { handler };
				SBUtils.freeAndNil(handlerRef);
				handler = (TElOfficeCustomSecurityHandler)handlerRef[0];
				throw e;
			}
		}
		else
			result = null;
		return result;
	}

	/**
	 * Idempotent through the flag; the flag is set before the registry is built, so only the first
	 * call creates the list and its synchronizer.
	 */
	public static final void initialize()
	{
		if (!Initialized)
		{
			Initialized = true;
			initializeSecurityHandlers();
		}
	}
	/**
	 * The registry is not built here: it stays null until initialize() runs, either directly or
	 * through the first registerSecurityHandler call.
	 */
	static
	{
		G_TickCounter = (long)0;
		Initialized = false;
		SBOfficeSecurity.initialize();
	}

}
