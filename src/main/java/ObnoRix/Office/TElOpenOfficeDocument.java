/*
 * Wraps one OpenDocument ZIP package so that it can be inspected, re-encrypted, decrypted or
 * signed. Opening a package reads the document type from its MIME type and scans the manifest for
 * encrypted entries, choosing an encryption handler. It then parses signature XML files under
 * META-INF into signature handler objects. encryptTo and decryptTo build a second package whose
 * entry data is pulled through handleGetDataStream, which transforms each source stream into a
 * temporary stream. Temporary streams come from the OnCreateTemporaryStream event or fall back to
 * memory streams. open must run before the other operations, and every open first calls close,
 * which releases all owned state.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipReader;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOpenOfficeDocument extends TObject 
{
	/**
	 * The currently open package. close frees it unconditionally, so a package passed to
	 * open(TElOpenOfficePackage) becomes owned by this document as well.
	 */
	TElOpenOfficePackage FPackage;
	/**
	 * User callbacks for temporary streams; the package's own temporary-stream events are
	 * forwarded here, and the getters and setters exchange deep copies rather than the stored
	 * instances.
	 */
	TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
	TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
	/**
	 * Every signatures XML document parsed on open or created by addSignature. All are freed in
	 * close, including the one also referenced by FMainSignaturesDocument.
	 */
	ArrayList FSignaturesDocuments;
	/**
	 * The signatures document that new signatures are written into: the first valid one found on
	 * open, or one created by addSignature; FMainSignaturesPath is its path inside the package.
	 */
	TElXMLDOMDocument FMainSignaturesDocument;
	String FMainSignaturesPath;
	/**
	 * All signature handlers visible through getSignatureHandler; FOwnSignatureHandlers is the
	 * subset this document frees in close or removeSignature.
	 */
	ArrayList FSignatureHandlers;
	ArrayList FOwnSignatureHandlers;
	/**
	 * Set by extractEncryptionInfo (owned) or by setEncryptionHandler (not owned unless
	 * setOwnEncryptionHandler(true) is called); close frees it only when FOwnEncryptionHandler is
	 * true.
	 */
	TElOfficeCustomEncryptionHandler FEncryptionHandler;
	boolean FOwnEncryptionHandler;
	/**
	 * True once any manifest entry is flagged encrypted; it selects the decrypt branch of
	 * handleGetDataStream and blocks encryptTo and setEncryptionHandler.
	 */
	boolean FEncrypted;
	TSBOpenOfficeDocumentType FDocumentType;
	/**
	 * The target package while encryptTo runs, so that handleGetDataStream can look paths up in
	 * its manifest; null at all other times.
	 */
	TElOpenOfficePackage FTempPackage;
	/**
	 * The single transformed stream handed out by handleGetDataStream; at most one exists at a
	 * time, and FOwnTempDataStream records whether it is freed on close or handed back through
	 * OnCloseTemporaryStream.
	 */
	TElStream FTempDataStream;
	boolean FOwnTempDataStream;

	/**
	 * Order matters: the type comes from the MIME type, encryption is detected before signatures
	 * are parsed, and all three need FPackage to be open already.
	 */
	final void extractDocumentInfo()
	{
		FDocumentType = SBOfficeXMLCore.getOpenDocumentTypeFromMimeType(FPackage.getMimeType());
		extractEncryptionInfo(  );
		extractSignatureInfo(  );
	}


	/**
	 * Walks manifest entries until the first encrypted one, then stops; the handler requested is
	 * always version 1.0. If no handler is registered for that version, FEncrypted stays true
	 * while FEncryptionHandler stays null and unowned.
	 */
	final void extractEncryptionInfo()
	{
		TSBOfficeVersion Version = new TSBOfficeVersion();
		int i = 0;

		{
			i = 0;
			int stop_1 = (FPackage.getManifest().getCount() - 1);
			// With an empty manifest stop_1 is -1 and the loop body never runs; otherwise i is
			// pre-decremented so that the do-while visits indices 0 through stop_1.
			if (stop_1>=i)
			{
				i--;
				do {
				i++;
				if (FPackage.getManifest().getFileEntry(i).getIsEncrypted())
				{
					FEncrypted = true;
					Version.Major = 1;
					Version.Minor = 0;
					FEncryptionHandler = SBOffice.getOpenDocumentEncryptionHandler(Version);
					if (FEncryptionHandler == null)
						return ;
					FOwnEncryptionHandler = true;
					((TElOpenOfficeCustomEncryptionHandler)FEncryptionHandler).loadFromManifest(FPackage.getManifest());
					return ;
				}
				} while(!(stop_1<=i));
			}
		}
	}


	/**
	 * Parses each candidate signature file in the META-INF directory and creates one handler per
	 * XMLDSig Signature element directly under its root. A file that fails to parse aborts the
	 * whole open with the exception, while a signature that fails to load only becomes an
	 * invalid-signature handler.
	 */
	final void extractSignatureInfo()
	{
		TElXMLDOMDocument Doc = null;
		TElXMLDOMNode Node = null;
		TElOpenOfficeCustomSignatureHandler SigHandler = null;
		int i = 0;
		TElZipArchiveDirectoryEntry ArcEntry = null;
		TElStream Stream = null;

		ArcEntry = FPackage.getZipReader().getDirectory();
		ArcEntry = ArcEntry.entryWithPath("META-INF");
		// Only a directory entry is scanned; otherwise there are no signature files to read.
		if (!ArcEntry.getIsDirectory())
			return ;
		{
			i = 0;
			int stop_2 = (ArcEntry.getEntriesCount() - 1);
			if (stop_2>=i)
			{
				i--;
				do {
				i++;
				// Entries are filtered by a substring search for "signature" in the bare file
				// name; a result below 1 skips the entry.
				if (SBStrUtils.stringIndexOf(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getFileName(), "signature") < 1)
					continue;
				Stream = FPackage.getStream(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath());
				// Unreadable entries are skipped rather than treated as errors.
				if (Stream == null)
					continue;
				try
				{
					Doc = new TElXMLDOMDocument();
					try
					{
						// On a parse error the half-built document is freed before rethrowing; the
						// outer finally still closes the source stream.
						Doc.loadFromStream(Stream);
					}
					catch (Throwable E)
					{
						Object tempVar0[] = { (Object)Doc };
						SBUtils.freeAndNil(tempVar0);
						Doc = (TElXMLDOMDocument)tempVar0[0]; 
						throw E;
					}
					// Only the local name of the root is checked, not its namespace; any other
					// root causes the document to be discarded. The continue still runs the
					// finally block, so the stream is closed.
					if (system.fpc_unicodestr_compare_equal(Doc.getDocumentElement().getLocalName(), "document-signatures") != 0)
					{
						Object tempVar1[] = { (Object)Doc };
						SBUtils.freeAndNil(tempVar1);
						Doc = (TElXMLDOMDocument)tempVar1[0]; 
						continue;
					}
					FSignaturesDocuments.add(Doc);
					// The first valid signatures file becomes the main one; later files are kept
					// in FSignaturesDocuments but never receive new signatures.
					if (FMainSignaturesDocument == null)
					{
						FMainSignaturesDocument = Doc;
						FMainSignaturesPath = ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath();
					}
					// Only direct children of the root are examined; node type 1 is an element
					// node, and text or comment nodes are passed over.
					Node = Doc.getDocumentElement().getFirstChild();
					while (Node != null)
					{
						// only XMLDSig Signature elements are handled
						if ((Node.getNodeType() == 1)
							&& (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Signature") == 0)
							&& (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0))
						{
							// The handler is chosen by the namespace of the document-signatures
							// root, not by that of the Signature element.
							SigHandler = SBOffice.getOpenDocumentSignatureHandler(Doc.getDocumentElement().getNamespaceURI());
							if (SigHandler == null)
							{
								// No registered handler for the namespace: a placeholder handler
								// still lists the signature so that it appears in the handler
								// count.
								SigHandler = new TElOpenOfficeUnsupportedSignatureHandler(null);
								SigHandler.loadFromXML((TElXMLDOMElement)Node, FPackage, ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath());
							}
							else
								try
								{
									SigHandler.loadFromXML((TElXMLDOMElement)Node, FPackage, ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath());
								}
								catch (Exception E)
								{
									Object tempVar2[] = { (Object)SigHandler };
									SBUtils.freeAndNil(tempVar2);
									SigHandler = (TElOpenOfficeCustomSignatureHandler)tempVar2[0]; 
									SigHandler = new TElOpenOfficeInvalidSignatureHandler(null);
									SigHandler.loadFromXML((TElXMLDOMElement)Node, FPackage, ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath());
									((TElOpenOfficeInvalidSignatureHandler)SigHandler).FErrorMessage = E.getMessage();
								}
							// Handlers created here go into both lists, so close frees every one
							// of them.
							FSignatureHandlers.add(SigHandler);
							FOwnSignatureHandlers.add(SigHandler);
						}
						Node = Node.getNextSibling();
					}
				}
				finally
				{
					FPackage.closeStream(Stream);
				}
				} while(!(stop_2<=i));
			}
		}
	}


	// Stream and FreeOnClose are output parameters (single-element arrays)
	final void doCreateTemporaryStream(long ExpectedSize, TElStream[] Stream, boolean[] FreeOnClose)
	{
		TElOfficeCreateTemporaryStreamEventParams Params = null;

		// Defaults: no stream, free on close. The callback may overwrite both values.
		Stream[0] = null;
		FreeOnClose[0] = true;
		if (FOnCreateTemporaryStream.method.code != null)
		{
			Params = new TElOfficeCreateTemporaryStreamEventParams();
			try
			{
				FOnCreateTemporaryStream.invoke(this, ExpectedSize, Params);
				Stream[0] = Params.Stream;
				FreeOnClose[0] = Params.FreeOnClose;
			}
			finally
			{
				// Params is freed only after its Stream and FreeOnClose have been copied out, and
				// this happens even if the callback throws.
				Object tempVar0[] = { (Object)Params };
				SBUtils.freeAndNil(tempVar0);
				Params = (TElOfficeCreateTemporaryStreamEventParams)tempVar0[0]; 
			}
		}
		// If there is no callback, or the callback supplied no stream, the code falls back to an
		// in-memory stream. FreeOnClose is forced to true because no caller-side owner exists.
		if (Stream[0] == null)
		{
			Stream[0] = new TElMemoryStream();
			FreeOnClose[0] = true;
		}
	}


	/**
	 * Owned streams are freed here; foreign ones go back to OnCloseTemporaryStream so their
	 * supplier can dispose of them. Nulling the local parameter does not clear the caller's field,
	 * so callers reset FTempDataStream themselves.
	 */
	final void doCloseTemporaryStream(TElStream Stream, boolean FreeOnClose)
	{
		if (FreeOnClose)
		{
			Object tempVar0[] = { (Object)Stream };
			SBUtils.freeAndNil(tempVar0);
			Stream = (TElStream)tempVar0[0]; 
		}
		else
		{
			if (FOnCloseTemporaryStream.method.code != null)
				FOnCloseTemporaryStream.invoke(this,Stream);
		}
	}


	/**
	 * Forwarder installed as the package's temporary-stream event by every open overload. It
	 * passes the package as Sender and provides no memory-stream fallback of its own.
	 */
	final void handleCreateTemporaryStream(TObject Sender, long ExpectedSize, TElOfficeCreateTemporaryStreamEventParams Params)
	{
		if (FOnCreateTemporaryStream.method.code != null)
			FOnCreateTemporaryStream.invoke(Sender, ExpectedSize, Params);
	}


	final void handleCloseTemporaryStream(TObject Sender, TElStream Stream)
	{
		if (FOnCloseTemporaryStream.method.code != null)
			FOnCloseTemporaryStream.invoke(Sender, Stream);
	}


	/**
	 * Data callback of the new package in encryptTo and decryptTo. Any previous transformed stream
	 * is closed first, so the package must finish with one entry before requesting the next. A
	 * path listed in the relevant manifest is encrypted or decrypted into a fresh temporary
	 * stream, rewound to 0 and returned; an unlisted path is served raw from FPackage.
	 */
	final TElStream handleGetDataStream(TObject Sender, String Path)
	{
		TElStream result = null;
		TElOpenOfficeXMLManifestFileEntry FileEntry = null;
		TElStream SrcStream = null;
		result = null;
		if (!FEncrypted)
		{
			if (FTempDataStream != null)
			{
				doCloseTemporaryStream(FTempDataStream, FOwnTempDataStream);
			}
			FTempDataStream = null;
			FOwnTempDataStream = false;
			// The unencrypted branch runs for encryptTo, so the lookup uses the target package's
			// manifest, which encryptTo fills before flush and close.
			FileEntry = FTempPackage.getManifest().getFileEntryByFullPath(Path);
			if (FileEntry != null)
			{
				SrcStream = FPackage.getStream(Path);
				try
				{
					TElStream tempVar0[] = { FTempDataStream };
					boolean tempVar1[] = { FOwnTempDataStream };
					// The source length is passed as the expected size, letting an
					// OnCreateTemporaryStream callback pick a suitable stream.
					doCreateTemporaryStream(SrcStream.getLength(), tempVar0, tempVar1);
					FTempDataStream = tempVar0[0];
					FOwnTempDataStream = tempVar1[0];
					((TElOpenOfficeCustomEncryptionHandler)FEncryptionHandler).encryptStream(SrcStream, FTempDataStream, FileEntry);
					FTempDataStream.setPosition(0);
					result = FTempDataStream;
				}
				finally
				{
					// The source stream is released here, but the returned temporary stream stays
					// open until handleCloseDataStream or the next call.
					FPackage.closeStream(SrcStream);
				}
			}
			else
				result = FPackage.getStream(Path);
		}
		else
		{
			if (FTempDataStream != null)
			{
				doCloseTemporaryStream(FTempDataStream, FOwnTempDataStream);
			}
			FTempDataStream = null;
			FOwnTempDataStream = false;
			// The encrypted branch uses the source manifest, whose entries carry the encryption
			// parameters that decryptStream needs.
			FileEntry = FPackage.getManifest().getFileEntryByFullPath(Path);
			if (FileEntry != null)
			{
				SrcStream = FPackage.getStream(Path);
				try
				{
					TElStream tempVar2[] = { FTempDataStream };
					boolean tempVar3[] = { FOwnTempDataStream };
					doCreateTemporaryStream(SrcStream.getLength(), tempVar2, tempVar3);
					FTempDataStream = tempVar2[0];
					FOwnTempDataStream = tempVar3[0];
					((TElOpenOfficeCustomEncryptionHandler)FEncryptionHandler).decryptStream(SrcStream, FTempDataStream, FileEntry);
					FTempDataStream.setPosition(0);
					result = FTempDataStream;
				}
				finally
				{
					FPackage.closeStream(SrcStream);
				}
			}
			else
				result = FPackage.getStream(Path);
		}
		return result;
	}


	/**
	 * Tells the two kinds of returned stream apart: raw streams go back to FPackage.closeStream,
	 * and the current transformed stream is disposed of and forgotten.
	 */
	final void handleCloseDataStream(TObject Sender, TElStream Stream)
	{
		if (FTempDataStream != Stream)
			FPackage.closeStream(Stream);
		else
		{
			if (FTempDataStream != null)
			{
				doCloseTemporaryStream(FTempDataStream, FOwnTempDataStream);
			}
			FTempDataStream = null;
			FOwnTempDataStream = false;
		}
	}


	/**
	 * A signed or already encrypted document cannot be encrypted; only encryption blocks signing
	 * (see getSignable).
	 */
	public final boolean getEncryptable()
	{
		boolean result = false;
		if (FEncrypted || getIsSigned())
			result = false;
		else
			result = true;
		return result;
	}


	public final boolean getIsSigned()
	{
		boolean result = false;
		if (getSignatureHandlerCount() <= 0)
			result = false;
		else
			result = true;
		return result;
	}


	public final boolean getSignable()
	{
		boolean result = false;
		if (FEncrypted)
			result = false;
		else
			result = true;
		return result;
	}


	public final int getSignatureHandlerCount()
	{
		int result = 0;
		result = FSignatureHandlers.getCount();
		return result;
	}


	/**
	 * Once the document is encrypted, its handler was loaded from the manifest and cannot be
	 * swapped. Setting a handler does not change FOwnEncryptionHandler, so close will not free a
	 * caller's handler unless setOwnEncryptionHandler(true) is also used.
	 */
	public final void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
	{
		if (!FEncrypted)
			FEncryptionHandler = Value;
		else
			throw new EElOfficeDocumentError("Cannot change encryption handler");
	}


	public final TElOpenOfficeCustomSignatureHandler getSignatureHandler(int Index)
	{
		TElOpenOfficeCustomSignatureHandler result = null;
		// Valid indices run from 0 to getSignatureHandlerCount() - 1; for example, with 2
		// handlers, Index 2 raises the error with the text "(2)".
		if ((Index < 0) || (FSignatureHandlers.getCount() <= Index))
			throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)", new Object[] { Index }));
		result = (TElOpenOfficeCustomSignatureHandler)FSignatureHandlers.getItem(Index);
		return result;
	}


	@Override public void Destroy()
	{
		// close runs first because it walks the three lists that are freed just after.
		close(  );
		Object tempVar0[] = { (Object)FSignaturesDocuments };
		SBUtils.freeAndNil(tempVar0);
		this.FSignaturesDocuments = (ArrayList)tempVar0[0]; 
		Object tempVar1[] = { (Object)FSignatureHandlers };
		SBUtils.freeAndNil(tempVar1);
		this.FSignatureHandlers = (ArrayList)tempVar1[0]; 
		Object tempVar2[] = { (Object)FOwnSignatureHandlers };
		SBUtils.freeAndNil(tempVar2);
		this.FOwnSignatureHandlers = (ArrayList)tempVar2[0]; 
		super.Destroy();
	}


	/**
	 * Adopts an already opened package, which close will later free, and redirects its
	 * temporary-stream events to this document before extracting its information.
	 */
	public final void open(TElOpenOfficePackage APackage)
	{
		close(  );
		FPackage = APackage;
		FPackage.setOnCreateTemporaryStream(
			new TSBOfficeCreateTemporaryStreamEvent(
			this,
			"handleCreateTemporaryStream",
			new Class[] { TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class }
			)
		);
		FPackage.setOnCloseTemporaryStream(
			new TSBOfficeCloseTemporaryStreamEvent(
			this,
			"handleCloseTemporaryStream",
			new Class[] { TObject.class, TElStream.class }
			)
		);
		extractDocumentInfo(  );
	}


	public final void open(TElStream Stream)
	{
		// Defaults: the stream is not owned by the package and is opened writable.
		open(Stream, false, false);
	}


	public final void open(TElStream Stream, boolean OwnStream)
	{
		open(Stream, OwnStream, false);
	}


	public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
	{
		close(  );
		FPackage = new TElOpenOfficePackage();
		FPackage.setOnCreateTemporaryStream(
			new TSBOfficeCreateTemporaryStreamEvent(
			this,
			"handleCreateTemporaryStream",
			new Class[] { TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class }
			)
		);
		FPackage.setOnCloseTemporaryStream(
			new TSBOfficeCloseTemporaryStreamEvent(
			this,
			"handleCloseTemporaryStream",
			new Class[] { TObject.class, TElStream.class }
			)
		);
		// Event forwarders are installed before FPackage.open so that temporary streams created
		// during opening already reach the user callback.
		FPackage.open(Stream, OwnStream, ReadOnly);
		extractDocumentInfo(  );
	}


	public final void open(TElStream Stream, long StreamOffset, boolean OwnStream, boolean ReadOnly, TElZipReader ZipReader)
	{
		close(  );
		FPackage = new TElOpenOfficePackage();
		FPackage.setOnCreateTemporaryStream(
			new TSBOfficeCreateTemporaryStreamEvent(
			this,
			"handleCreateTemporaryStream",
			new Class[] { TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class }
			)
		);
		FPackage.setOnCloseTemporaryStream(
			new TSBOfficeCloseTemporaryStreamEvent(
			this,
			"handleCloseTemporaryStream",
			new Class[] { TObject.class, TElStream.class }
			)
		);
		FPackage.open(Stream, StreamOffset, OwnStream, ReadOnly, ZipReader);
		extractDocumentInfo(  );
	}


	/**
	 * Owned signature handlers are freed before the XML documents they may reference; handlers not
	 * owned are simply dropped from FSignatureHandlers. The main signatures document is only
	 * nulled because it is freed along with the rest of FSignaturesDocuments.
	 */
	public final void close()
	{
		int i = 0;

		{
			i = 0;
			int stop_3 = (FOwnSignatureHandlers.getCount() - 1);
			if (stop_3>=i)
			{
				i--;
				do {
				i++;
				((TElOpenOfficeCustomSignatureHandler)FOwnSignatureHandlers.getItem(i)).Free();
				FOwnSignatureHandlers.setItem(i, null);
				} while(!(stop_3<=i));
			}
		}
		FOwnSignatureHandlers.clear();
		FSignatureHandlers.clear();
		{
			i = 0;
			int stop_4 = (FSignaturesDocuments.getCount() - 1);
			if (stop_4>=i)
			{
				i--;
				do {
				i++;
				((TElXMLDOMDocument)FSignaturesDocuments.getItem(i)).Free();
				FSignaturesDocuments.setItem(i, null);
				} while(!(stop_4<=i));
			}
		}
		FSignaturesDocuments.clear();
		FMainSignaturesDocument = null;
		FMainSignaturesPath = "";
		// A handler that is not owned is only dereferenced, leaving its disposal to the caller.
		if (!FOwnEncryptionHandler)
			FEncryptionHandler = null;
		else
		{
			Object tempVar0[] = { (Object)FEncryptionHandler };
			SBUtils.freeAndNil(tempVar0);
			FEncryptionHandler = (TElOfficeCustomEncryptionHandler)tempVar0[0]; 
		}
		FOwnEncryptionHandler = false;
		FEncrypted = false;
		Object tempVar1[] = { (Object)FPackage };
		SBUtils.freeAndNil(tempVar1);
		FPackage = (TElOpenOfficePackage)tempVar1[0]; 
		// Releases a transformed stream left over from an interrupted encryptTo or decryptTo.
		if (FTempDataStream != null)
		{
			doCloseTemporaryStream(FTempDataStream, FOwnTempDataStream);
		}
		FTempDataStream = null;
		FOwnTempDataStream = false;
		FDocumentType = TSBOpenOfficeDocumentType.odtUnknown;
	}


	public final void flush()
	{
		if (FPackage != null)
			FPackage.flush();
		else
			throw new EElOfficeDocumentError("Document is not opened");
	}


	/**
	 * Writes a decrypted copy of the document into NewStream. The new package receives the same
	 * MIME type, an entry for each archive file except mimetype and the manifest, and a rebuilt
	 * manifest. Entry data is decrypted on demand through handleGetDataStream.
	 */
	public final void decryptTo(TElStream NewStream)
	{
		TElOpenOfficePackage NewPackage = null;
		TElOpenOfficeXMLManifestFileEntry FileEntry = null;
		TElOpenOfficeXMLManifestFileEntry NewFileEntry = null;
		int i = 0;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains( TSBLicenseType.ltOffice ))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ( SBUtils.getVersion() != 0L || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0 )
			SBOffice.tickCounter();
		// Encryption is detected only on open; without a handler of the OpenOffice subtype,
		// decryptStream could not be called in handleGetDataStream.
		if (!FEncrypted)
			throw new EElOfficeDocumentError("Document is not encrypted");
		if (!(FEncryptionHandler instanceof TElOpenOfficeCustomEncryptionHandler))
			throw new EElOfficeDocumentError("Invalid encryption handler");
		NewPackage = new TElOpenOfficePackage();
		try
		{
			NewPackage.createNew(NewStream, false);
			NewPackage.setMimeType(FPackage.getMimeType());
			// Entries are created before the data callbacks are installed, and the data is
			// supplied later by handleGetDataStream.
			processDecryptEntries(FPackage.getZipReader().getDirectory(), NewPackage);
			NewPackage.setOnGetDataStream(
				new TSBOfficeGetDataStreamEvent(
				this,
				"handleGetDataStream",
				new Class[] { TObject.class, String.class }
				)
			);
			NewPackage.setOnCloseDataStream(
				new TSBOfficeCloseDataStreamEvent(
				this,
				"handleCloseDataStream",
				new Class[] { TObject.class, TElStream.class }
				)
			);
			{
				i = 0;
				int stop_5 = (FPackage.getManifest().getCount() - 1);
				if (stop_5>=i)
				{
					i--;
					do {
					i++;
					FileEntry = FPackage.getManifest().getFileEntry(i);
					// The manifest is rebuilt by copying only path, media type, view mode, size
					// and version, so no encryption data is carried over. The root "/" entry is
					// not copied.
					if (system.fpc_unicodestr_compare_equal(FileEntry.getFullPath(), "/") != 0)
					{
						NewFileEntry = new TElOpenOfficeXMLManifestFileEntry();
						NewFileEntry.setFullPath(FileEntry.getFullPath());
						NewFileEntry.setMediaType(FileEntry.getMediaType());
						NewFileEntry.setPreferredViewMode(FileEntry.getPreferredViewMode());
						NewFileEntry.setSize(FileEntry.getSize());
						NewFileEntry.setVersion(FileEntry.getVersion());
						NewPackage.getManifest().add(NewFileEntry);
					}
					} while(!(stop_5<=i));
				}
			}
			NewPackage.close();
		}
		finally
		{
			// NewPackage is freed even on failure; NewStream itself is left to the caller.
			Object tempVar3[] = { (Object)NewPackage };
			SBUtils.freeAndNil(tempVar3);
			NewPackage = (TElOpenOfficePackage)tempVar3[0]; 
		}
	}


	// Creates entries in the new package for all files except mimetype and the manifest
	public static final void processDecryptEntries(TElZipArchiveDirectoryEntry ArcEntry, TElOpenOfficePackage NewPackage)
	{
		int i = 0;

		{
			i = 0;
			int stop_6 = (ArcEntry.getEntriesCount() - 1);
			if (stop_6>=i)
			{
				i--;
				do {
				i++;

				if ( ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getIsDirectory() )
					processDecryptEntries(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i), NewPackage);
				else
				{
					if ( system.fpc_unicodestr_compare_equal(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath(), "mimetype") != 0
						&& system.fpc_unicodestr_compare_equal(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath(), SBStrUtils.pathNormalizeSlashes("META-INF\\manifest.xml")) != 0 )
						NewPackage.createEntry(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath());
				}
				} while(!(stop_6<=i));
			}
		}
	}


	/**
	 * Mirrors decryptTo, but handleGetDataStream encrypts each entry listed in the new manifest. A
	 * handler must be set through setEncryptionHandler beforehand, because an unencrypted document
	 * has none after open and null fails the instanceof check.
	 */
	public final void encryptTo(TElStream NewStream)
	{
		TElOpenOfficePackage NewPackage = null;
		TElOpenOfficeXMLManifestFileEntry FileEntry = null;
		TElOpenOfficeXMLManifestFileEntry NewFileEntry = null;
		int i = 0;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains( TSBLicenseType.ltOffice ))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ( SBUtils.getVersion() != 0L || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0 )
			SBOffice.tickCounter();
		if (getIsEncrypted())
			throw new EElOfficeDocumentError("Cannot encrypt encrypted document");
		if (!(FEncryptionHandler instanceof TElOpenOfficeCustomEncryptionHandler))
			throw new EElOfficeDocumentError("Invalid encryption handler");
		NewPackage = new TElOpenOfficePackage();
		// FTempPackage exposes the target manifest to handleGetDataStream and is cleared in
		// finally so that later calls do not see a freed package.
		FTempPackage = NewPackage;
		try
		{
			NewPackage.createNew(NewStream, false);
			NewPackage.setMimeType(FPackage.getMimeType());
			processEncryptEntries(FPackage.getZipReader().getDirectory(), NewPackage);
			NewPackage.setOnGetDataStream(
				new TSBOfficeGetDataStreamEvent(
				this,
				"handleGetDataStream",
				new Class[] { TObject.class, String.class }
				)
			);
			NewPackage.setOnCloseDataStream(
				new TSBOfficeCloseDataStreamEvent(
				this,
				"handleCloseDataStream",
				new Class[] { TObject.class, TElStream.class }
				)
			);
			{
				i = 0;
				int stop_7 = (FPackage.getManifest().getCount() - 1);
				if (stop_7>=i)
				{
					i--;
					do {
					i++;
					FileEntry = FPackage.getManifest().getFileEntry(i);
					if (system.fpc_unicodestr_compare_equal(FileEntry.getFullPath(), "/") != 0)
					{
						NewFileEntry = new TElOpenOfficeXMLManifestFileEntry();
						NewFileEntry.setFullPath(FileEntry.getFullPath());
						NewFileEntry.setMediaType(FileEntry.getMediaType());
						NewFileEntry.setPreferredViewMode(FileEntry.getPreferredViewMode());
						NewFileEntry.setSize(FileEntry.getSize());
						NewFileEntry.setVersion(FileEntry.getVersion());
						NewPackage.getManifest().add(NewFileEntry);
					}
					} while(!(stop_7<=i));
				}
			}
			// The manifest copies are added before flush and close write the package.
			NewPackage.flush();
			NewPackage.close();
		}
		finally
		{
			FTempPackage = null;
			Object tempVar3[] = { (Object)NewPackage };
			SBUtils.freeAndNil(tempVar3);
			NewPackage = (TElOpenOfficePackage)tempVar3[0]; 
		}
	}


	// Creates entries in the new package for all files except mimetype and the manifest
	public static final void processEncryptEntries(TElZipArchiveDirectoryEntry ArcEntry, TElOpenOfficePackage NewPackage)
	{
		int i = 0;

		{
			i = 0;
			int stop_8 = (ArcEntry.getEntriesCount() - 1);
			if (stop_8>=i)
			{
				i--;
				do {
				i++;

				if ( ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getIsDirectory() )
					processEncryptEntries(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i), NewPackage);
				else
				{
					if ( system.fpc_unicodestr_compare_equal(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath(), "mimetype") != 0
						&& system.fpc_unicodestr_compare_equal(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath(), SBStrUtils.pathNormalizeSlashes("META-INF\\manifest.xml")) != 0 )
						NewPackage.createEntry(ArcEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i).getPath());
				}
				} while(!(stop_8<=i));
			}
		}
	}


	/**
	 * The handler stays owned by the caller and is not freed by close.
	 */
	public final int addSignature(TElOpenOfficeCustomSignatureHandler Handler)
	{
		int result = 0;

		result = addSignature(Handler, false);
		return result;
	}


	/**
	 * Registers a handler against the main signatures document and returns its index in
	 * FSignatureHandlers; the signing itself is performed later by the handler. When no signatures
	 * document exists yet, one is created and written into the package first.
	 */
	public final int addSignature(TElOpenOfficeCustomSignatureHandler Handler, boolean OwnHandler)
	{
		int result = 0;
		String BasePath = "";
		TElStream Stream = null;
		int i = 0;

		result = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains( TSBLicenseType.ltOffice ))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ( SBUtils.getVersion() != 0L || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0 )
			SBOffice.tickCounter();
		if (FMainSignaturesDocument == null)
		{
			BasePath = "META-INF/documentsignatures";
			// Picks the first unused file name: if documentsignatures.xml and
			// documentsignatures1.xml both exist, i goes 1 to 2 and documentsignatures2.xml is
			// used.
			if (FPackage.streamExists(BasePath + ".xml"))
			{
				i = 1;
				while ((!FPackage.streamExists(BasePath + SBStrUtils.intToStr(i) + ".xml")) == false)
					i++;
				BasePath = BasePath + SBStrUtils.intToStr(i);
			}
			FMainSignaturesPath = BasePath + ".xml";
			BasePath = "";
			FMainSignaturesDocument = new TElXMLDOMDocument();
			FSignaturesDocuments.add(FMainSignaturesDocument);
			FMainSignaturesDocument.appendChild(
				FMainSignaturesDocument.createElementNS("urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0"
				,"document-signatures"));
			// The empty document with its root element is saved immediately, so the file already
			// exists when the handler later writes to FSignaturePath.
			Stream = FPackage.createStream(FMainSignaturesPath, 65536L);
			try
			{
				FMainSignaturesDocument.saveToStream(Stream);
			}
			finally
			{
				FPackage.closeStream(Stream);
			}
		}
		// The handler is reset and then bound to this package, document and path; its previous
		// state is discarded.
		Handler.reset();
		Handler.FPackage = getPackage();
		Handler.FXMLDocument = FMainSignaturesDocument;
		Handler.FSignaturePath = FMainSignaturesPath;
		result = FSignatureHandlers.add(Handler);
		if (OwnHandler)
			FOwnSignatureHandlers.add(Handler);

		return result;
	}


	/**
	 * A handler with an XML element has its element detached and the signatures file rewritten.
	 * The handler is then dropped from the list and freed only if this document owns it.
	 */
	public final void removeSignature(int Index)
	{
		TElOpenOfficeCustomSignatureHandler SigHandler = null;
		TElStream Stream = null;
		int k = 0;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains( TSBLicenseType.ltOffice ))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if ( SBUtils.getVersion() != 0L || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0 )
			SBOffice.tickCounter();
		SigHandler = getSignatureHandler(Index);
		if (SigHandler.getXMLElement() != null)
		{
			SigHandler.getXMLElement().getParentNode().removeChild(SigHandler.getXMLElement());
			SigHandler.FXMLElement = null;
			Stream = FPackage.getStream(SigHandler.FSignaturePath, false);
			try
			{
				SigHandler.FXMLDocument.saveToStream(Stream);
				// Truncation at the write position cuts off the old tail: if the file held 5000
				// bytes and the rewritten XML is 3200, the length becomes 3200.
				Stream.setLength(Stream.getPosition());
			}
			finally
			{
				FPackage.closeStream(Stream);
			}
			SigHandler.reset();
		}
		// Even an empty signatures document stays in FSignaturesDocuments and as the main
		// document.
		FSignatureHandlers.removeAt(Index);
		k = FOwnSignatureHandlers.indexOf(SigHandler);
		if (k >= 0)
		{
			FOwnSignatureHandlers.removeAt(k);
			Object tempVar0[] = { (Object)SigHandler };
			SBUtils.freeAndNil(tempVar0);
			SigHandler = (TElOpenOfficeCustomSignatureHandler)tempVar0[0]; 
		}
	}


	public final void completeAsyncSign(TElOpenOfficeCustomSignatureHandler Handler, TElDCAsyncState State)
	{
		((TElOfficeCustomSignatureHandler)Handler).completeAsyncSign(State);
	}


	public TSBOpenOfficeDocumentType getDocumentType()
	{
		TSBOpenOfficeDocumentType result = TSBOpenOfficeDocumentType.odtUnknown;
		result = FDocumentType;
		return result;
	}



	public boolean getIsEncrypted()
	{
		boolean result = false;
		result = FEncrypted;
		return result;
	}



	public TElOfficeCustomEncryptionHandler getEncryptionHandler()
	{
		TElOfficeCustomEncryptionHandler result = null;
		result = FEncryptionHandler;
		return result;
	}



	public boolean getOwnEncryptionHandler()
	{
		boolean result = false;
		result = FOwnEncryptionHandler;
		return result;
	}


	/**
	 * Setting this to true makes close free a handler that was supplied through
	 * setEncryptionHandler.
	 */
	public void setOwnEncryptionHandler(boolean newValue)
	{
		FOwnEncryptionHandler = newValue;
	}
	

	public TElOpenOfficePackage getPackage()
	{
		TElOpenOfficePackage result = null;
		result = FPackage;
		return result;
	}



	/**
	 * Returns a copy, so changing the result does not alter the stored callback; use the setter
	 * instead.
	 */
	public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
	{
		TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
		FOnCreateTemporaryStream.fpcDeepCopy(result);
		return result;
	}


	public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent newValue)
	{
		newValue.fpcDeepCopy(FOnCreateTemporaryStream);
	}
	

	public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
	{
		TSBOfficeCloseTemporaryStreamEvent result = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCloseTemporaryStream.fpcDeepCopy(result);
		return result;
	}


	public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent newValue)
	{
		newValue.fpcDeepCopy(FOnCloseTemporaryStream);
	}
	

	
	public static void fpc_init_typed_consts_helper()
	{
	}

	
	static
	{
		fpc_init_typed_consts_helper();
	}
	

	public TElOpenOfficeDocument()
	{
		// The lists are created here so that close and Destroy can iterate them even before any
		// open.
		FSignaturesDocuments = new ArrayList();
		FSignatureHandlers = new ArrayList();
		FOwnSignatureHandlers = new ArrayList();
		FOwnEncryptionHandler = false;
		FDocumentType = TSBOpenOfficeDocumentType.odtUnknown;
	}

}
