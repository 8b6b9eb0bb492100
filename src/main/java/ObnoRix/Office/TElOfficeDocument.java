/*
 * Wraps one office document behind a single facade. Open looks at the stream's first bytes to tell
 * a compound binary file from a ZIP archive. For an archive, it then checks the ZIP directory and
 * the package relationships to choose an OpenDocument, OpenXML or XPS object. Every open starts by
 * calling close, and a successful open leaves one of the four sub-document fields set. Each public
 * operation dispatches to whichever field is non-null, checked in the order binary, OpenXML, XPS,
 * OpenDocument. It gives false, zero, null or an error when that format lacks the feature.
 * Temporary-stream requests from sub-documents come back through this object's own event fields.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.ZIP.SBZipUtils;
import ObnoRix.ZIP.TElZipReader;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeDocument extends TObject
{
	/**
	 * At most one of these four is non-null at a time, and every dispatch chain below depends on
	 * that, so each chain must cover any format that is added.
	 */
	TElOfficeBinaryDocument FBinaryDocument;
	TElOfficeOpenXMLDocument FOpenXMLDocument;
	TElOfficeOpenXPSDocument FOpenXPSDocument;
	TElOpenOfficeDocument FOpenDocument;
	/**
	 * User handlers for temporary streams. The constructors create these holder objects, and the
	 * setters later overwrite their contents in place rather than replacing them.
	 */
	TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;
	TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;

	/**
	 * Target of the forwarding events that open attaches to sub-documents. Those events find this
	 * method by its name and parameter types, so renaming it or changing its signature breaks
	 * forwarding. It reads the field when called, so a handler set after open still takes effect;
	 * with no handler assigned it does nothing.
	 */
	final void handleCreateTemporaryStream(TObject Sender, long ExpectedSize, 
		TElOfficeCreateTemporaryStreamEventParams Params)
	{
		if (FOnCreateTemporaryStream.method.code != null)
			FOnCreateTemporaryStream.invoke(Sender, ExpectedSize, Params);
	}
	
	/**
	 * Forwarding target for stream-close requests; it is found by name and signature in the same
	 * way as handleCreateTemporaryStream.
	 */
	final void handleCloseTemporaryStream(TObject Sender, TElStream Stream)
	{
		if (FOnCloseTemporaryStream.method.code != null)
			FOnCloseTemporaryStream.invoke(Sender, Stream);
	}
	
	/**
	 * Classifies the stream from its first 8 bytes without consuming them. The finally block
	 * restores the saved position, so open can read the whole document from where detection
	 * started.
	 */
	final TSBOfficeDocumentFormat detectDocumentFormat(TElStream Stream)
	{
		TSBOfficeDocumentFormat result = TSBOfficeDocumentFormat.dfUnknown;
		byte[] Buf = new byte [0];
		long SavePos;
		result = TSBOfficeDocumentFormat.dfUnknown;
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, (new byte[8]), false, true);
		SavePos = Stream.getPosition();
		try 
		{
			// A short read means fewer than 8 bytes remained, which is treated as an unknown
			// format rather than raised as an error.
			if (( (Buf != null) ? Buf.length : 0) != Stream.read(Buf, 0, ( (Buf != null) ? Buf.length : 0)))
			{
				result = TSBOfficeDocumentFormat.dfUnknown;
			}
			else
			{
				// Either compound-file signature marks a binary document.
				if (SBUtils.compareMem(Buf, SBCompoundFile.CompoundFileSignature) || SBUtils.compareMem(Buf, 
					SBCompoundFile.CompoundFileSignatureBeta))
				{
					result = TSBOfficeDocumentFormat.dfBinary;
				}
				else
				{
					// Only the first four bytes are compared with the ZIP local header signature,
					// so any ZIP archive is reported as dfOpenXML here. Open refines that into
					// OpenXML, XPS or OpenDocument by looking inside the archive.
					if (SBZipUtils.bufferToUINT32(Buf, 0) != SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER)
						result = TSBOfficeDocumentFormat.dfUnknown;
					else
					{
						result = TSBOfficeDocumentFormat.dfOpenXML;
					}
				}
			}
		}
		finally
		{
			Stream.setPosition(SavePos);
			byte[][] BufRef = new byte[][] {Buf};
			// The buffer is released through a one-element holder array, so the release call can
			// replace the reference.
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
		return result;
	}
	
	/**
	 * A binary document reports its own format value, while the other three map to fixed values;
	 * with nothing open the result is dfUnknown.
	 */
	public final TSBOfficeDocumentFormat getDocumentFormat()
	{
		TSBOfficeDocumentFormat result = TSBOfficeDocumentFormat.dfUnknown;
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						result = TSBOfficeDocumentFormat.dfUnknown;
					else
						result = TSBOfficeDocumentFormat.dfOpenDocument;
				}
				else
					result = TSBOfficeDocumentFormat.dfOpenXPS;
			}
			else
				result = TSBOfficeDocumentFormat.dfOpenXML;
		}
		else
			result = FBinaryDocument.getDocumentFormat();
		return result;
	}
	
	/**
	 * Only binary and OpenDocument files can report encryption here. An OpenXML or XPS document,
	 * or no document, gives false, which makes decryptTo refuse them.
	 */
	public final boolean getIsEncrypted()
	{
		boolean result = false;
		if ( FBinaryDocument == null)
		{
			if (FOpenDocument == null)
				result = false;
			else
				result = FOpenDocument.getIsEncrypted();
		}
		else
			result = FBinaryDocument.getIsEncrypted();
		return result;
	}
	
	/**
	 * True when the active sub-document reports at least one signature handler; with nothing open
	 * the count is 0, so the result is false.
	 */
	public final boolean getIsSigned()
	{
		boolean result = false;
		if (getSignatureHandlerCount() <= 0)
			result = false;
		else
			result = true;
		return result;
	}
	
	/**
	 * Each of the four formats is asked for itself; with nothing open the result is false.
	 */
	public final boolean getEncryptable()
	{
		boolean result = false;
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						result = false;
					else
						result = FOpenDocument.getEncryptable();
				}
				else
					result = FOpenXPSDocument.getEncryptable();
			}
			else
				result = FOpenXMLDocument.getEncryptable();
		}
		else
			result = FBinaryDocument.getEncryptable();
		return result;
	}
	
	public final boolean getSignable()
	{
		boolean result = false;
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						result = false;
					else
						result = FOpenDocument.getSignable();
				}
				else
					result = FOpenXPSDocument.getSignable();
			}
			else
				result = FOpenXMLDocument.getSignable();
		}
		else
			result = FBinaryDocument.getSignable();
		return result;
	}
	
	/**
	 * XPS is not consulted, so with an XPS document open the result is null, the same as with
	 * nothing open.
	 */
	public final TElOfficeCustomEncryptionHandler getEncryptionHandler()
	{
		TElOfficeCustomEncryptionHandler result = null;
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenDocument == null)
					result = null;
				else
					result = FOpenDocument.getEncryptionHandler();
			}
			else
				result = FOpenXMLDocument.getEncryptionHandler();
		}
		else
			result = FBinaryDocument.getEncryptionHandler();
		return result;
	}
	
	/**
	 * With an XPS document or nothing open, setting a handler throws instead of being silently
	 * ignored.
	 */
	public final void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
	{
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenDocument == null)
					throw new EElOfficeDocumentError("Operation is not supported for this document format");
				else
					FOpenDocument.setEncryptionHandler(Value);
			}
			else
				FOpenXMLDocument.setEncryptionHandler(Value);
		}
		else
			FBinaryDocument.setEncryptionHandler(Value);
	}
	
	public final int getSignatureHandlerCount()
	{
		int result = 0;
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						result = 0;
					else
						result = FOpenDocument.getSignatureHandlerCount();
				}
				else
					result = FOpenXPSDocument.getSignatureHandlerCount();
			}
			else
				result = FOpenXMLDocument.getSignatureHandlerCount();
		}
		else
			result = FBinaryDocument.getSignatureHandlerCount();
		return result;
	}
	
	/**
	 * Unlike the other dispatchers, having no document open raises an index error that names the
	 * requested index. For example, Index 3 gives "Index out of bounds (3)". Range checks for an
	 * open document are left to the sub-document.
	 */
	public final TElOfficeCustomSignatureHandler getSignatureHandler(int Index)
	{
		TElOfficeCustomSignatureHandler result = null;
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)", 
							new Object[] {Index}));
					else
						result = FOpenDocument.getSignatureHandler(Index);
				}
				else
					result = FOpenXPSDocument.getSignatureHandlers(Index);
			}
			else
				result = FOpenXMLDocument.getSignatureHandlers(Index);
		}
		else
			result = FBinaryDocument.getSignatureHandler(Index);
		return result;
	}
	
	/**
	 * AOwner is accepted but not stored. Both constructors only create the empty event holders
	 * that the forwarding methods and the setters depend on.
	 */
	public TElOfficeDocument(TObject AOwner)
	{
		super();
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
	}
	
	public TElOfficeDocument()
	{
		super();
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
	}
	
	/**
	 * Closing first releases whichever sub-document is open before the base object is destroyed.
	 */
	@Override
	public void Destroy()
	{
		close();
		super.Destroy();
	}
	
	public final void open(String FileName)
	{
		open(FileName, false);
	}
	
	/**
	 * The file stream is always passed on as owned, so its lifetime goes to the stream-based open;
	 * ReadOnly selects mode "r" instead of "rw".
	 */
	public final void open(String FileName, boolean ReadOnly)
	{
		TElStream Stream;
		Stream = null;
		close();
		if (!ReadOnly)
			Stream = new TElFileStream(FileName, "rw", false);
		else
			Stream = new TElFileStream(FileName, "r", false);
		open(Stream, true, ReadOnly);
	}
	
	public final void open(TElStream Stream)
	{
		open(Stream, false, false);
	}
	
	public final void open(TElStream Stream, boolean OwnStream)
	{
		open(Stream, OwnStream, false);
	}
	
	/**
	 * Any previous document is closed before detection runs. Detection leaves the stream at its
	 * starting position, and for ZIP input that position is recorded as StreamOffset and passed on
	 * together with the already-opened reader.
	 */
	public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
	{
		TSBOfficeDocumentFormat DocFormat = TSBOfficeDocumentFormat.dfUnknown;
		TElOfficeZipPackage ZipPackage;
		TElZipReader ZipReader;
		long StreamOffset;
		ZipPackage = null;
		ZipReader = null;
		StreamOffset = 0L;
		close();
		DocFormat = detectDocumentFormat(Stream);
		switch (DocFormat.fpcOrdinal())
		{
			// Branch for a compound binary file: the binary document receives the stream, the
			// ownership flag and ReadOnly directly.
			case 1:
			{
				FBinaryDocument = new TElOfficeBinaryDocument();
				FBinaryDocument.open(Stream, OwnStream, ReadOnly);
				break;
			}
			case 2:
			{
				StreamOffset = Stream.getPosition();
				// One reader serves both purposes: it probes the directory for format markers and
				// is then handed to the OpenDocument or package open.
				ZipReader = new TElZipReader(null);
				try 
				{
					ZipReader.open(Stream);
				}
				catch (Throwable e) 
				{
					// If the archive cannot be read, the reader is freed, and so is the stream
					// when it is owned, before the exception is rethrown. Every sub-document field
					// is still null at that point.
					Object[] ReaderRef = new Object[] {ZipReader};
					SBUtils.freeAndNil(ReaderRef);
					ZipReader = (TElZipReader) ReaderRef[0];
					if (OwnStream)
					{
						Object[] StreamRef = new Object[] {Stream};
						SBUtils.freeAndNil(StreamRef);
						Stream = (TElStream) StreamRef[0];
					}
					throw e;
				}
				if (ZipReader.getDirectory().entryWithPath("[Content_Types].xml") == null)
				{
					// Without a content types part the archive can only be an OpenDocument package
					if (ZipReader.getDirectory().entryWithPath("/META-INF/manifest.xml") == null)
					{
						// A ZIP with neither marker part is rejected with the same error as
						// unrecognised bytes, after the reader and any owned stream are released.
						Object[] ReaderRef = new Object[] {ZipReader};
						SBUtils.freeAndNil(ReaderRef);
						ZipReader = (TElZipReader) ReaderRef[0];
						if (OwnStream)
						{
							Object[] StreamRef = new Object[] {Stream};
							SBUtils.freeAndNil(StreamRef);
							Stream = (TElStream) StreamRef[0];
						}
						throw new EElOfficeDocumentError("Invalid document format");
					}
					FOpenDocument = new TElOpenOfficeDocument();
					// These events name this object's handle methods, so the sub-document's
					// temporary-stream requests reach the user handlers stored here.
					FOpenDocument.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[] {TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
					FOpenDocument.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[] {TObject.class, TElStream.class}));
					FOpenDocument.open(Stream, StreamOffset, OwnStream, ReadOnly, ZipReader);
				}
				else
				{
					// An archive with a content types part is first opened as a package, and the
					// package has forwarding events only while it is being opened.
					ZipPackage = new TElOfficeZipPackage();
					((TElOfficePackage) ZipPackage).setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[] {TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
					((TElOfficePackage) ZipPackage).setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[] {TObject.class, TElStream.class}));
					try 
					{
						ZipPackage.open(Stream, StreamOffset, OwnStream, ReadOnly, ZipReader);
					}
					catch (Throwable e) 
					{
						// On failure the package is freed and the exception rethrown; no
						// sub-document field has been set yet.
						Object[] PackageRef = new Object[] {ZipPackage};
						SBUtils.freeAndNil(PackageRef);
						ZipPackage = (TElOfficeZipPackage) PackageRef[0];
						throw e;
					}
					((TElOfficePackage) ZipPackage).setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent());
					((TElOfficePackage) ZipPackage).setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent());
					// After the package opens, its events are reset to empty ones. A package
					// relationship of the fixed-representation type then marks the document as
					// XPS, and its absence means OpenXML. Either way the chosen sub-document takes
					// the package and gets its own forwarding events.
					if ( ((TElOfficePackage) ZipPackage).getRelationships().getRelationshipByType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation") == null)
					{
						FOpenXMLDocument = new TElOfficeOpenXMLDocument();
						FOpenXMLDocument.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[] {TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
						FOpenXMLDocument.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[] {TObject.class, TElStream.class}));
						FOpenXMLDocument.open(ZipPackage);
					}
					else
					{
						FOpenXPSDocument = new TElOfficeOpenXPSDocument();
						FOpenXPSDocument.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[] {TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
						FOpenXPSDocument.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[] {TObject.class, TElStream.class}));
						FOpenXPSDocument.open(ZipPackage);
					}
				}
				break;
			}
			// Unrecognised leading bytes: no sub-document took the stream, so an owned stream is
			// released here before the error is thrown.
			default:
			{
				if (OwnStream)
				{
					Object[] StreamRef = new Object[] {Stream};
					SBUtils.freeAndNil(StreamRef);
					Stream = (TElStream) StreamRef[0];
				}
				throw new EElOfficeDocumentError("Invalid document format");
			}
		}
	}
	
	/**
	 * Wraps the input in a memory stream that is passed as owned and opened with ReadOnly set to
	 * true.
	 */
	public final void open(InputStream Stream)
	{
		open((TElStream) new TElMemoryStream(Stream), true, true);
	}
	
	/**
	 * Wraps the input and output pair in a memory stream that is passed as owned and opened with
	 * ReadOnly set to false.
	 */
	public final void open(InputStream InStream, OutputStream OutStream)
	{
		open( new TElMemoryStream(InStream, OutStream), true, false);
	}
	
	/**
	 * Each of the four fields is released and set to null, whichever one was in use, so afterwards
	 * every dispatcher behaves as if no document were open.
	 */
	public final void close()
	{
		Object[] BinaryRef = new Object[] {FBinaryDocument};
		SBUtils.freeAndNil(BinaryRef);
		FBinaryDocument = (TElOfficeBinaryDocument) BinaryRef[0];
		Object[] OpenXMLRef = new Object[] {FOpenXMLDocument};
		SBUtils.freeAndNil(OpenXMLRef);
		FOpenXMLDocument = (TElOfficeOpenXMLDocument) OpenXMLRef[0];
		Object[] OpenXPSRef = new Object[] {FOpenXPSDocument};
		SBUtils.freeAndNil(OpenXPSRef);
		FOpenXPSDocument = (TElOfficeOpenXPSDocument) OpenXPSRef[0];
		Object[] OpenDocumentRef = new Object[] {FOpenDocument};
		SBUtils.freeAndNil(OpenDocumentRef);
		FOpenDocument = (TElOpenOfficeDocument) OpenDocumentRef[0];
	}
	
	/**
	 * All four formats support flushing; only the no-document case throws.
	 */
	public final void flush()
	{
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						throw new EElOfficeDocumentError("Operation is not supported for this document format");
					else
						FOpenDocument.flush();
				}
				else
					FOpenXPSDocument.flush();
			}
			else
				FOpenXMLDocument.flush();
		}
		else
			FBinaryDocument.flush();
	}
	
	/**
	 * The encryption check runs first. An OpenXML or XPS document therefore fails with "Document
	 * is not encrypted" rather than the unsupported-format error, because getIsEncrypted returns
	 * false for them.
	 */
	public final void decryptTo(TElStream NewStream)
	{
		if (!getIsEncrypted())
		{
			throw new EElOfficeDocumentError("Document is not encrypted");
		}
		if (FBinaryDocument == null)
		{
			if (FOpenDocument == null)
				throw new EElOfficeDocumentError("Operation is not supported for this document format");
			else
				FOpenDocument.decryptTo(NewStream);
		}
		else
			FBinaryDocument.decryptTo(NewStream);
	}
	
	/**
	 * Encryption is offered for binary, OpenXML and OpenDocument; an XPS document falls through to
	 * the unsupported-format error.
	 */
	public final void encryptTo(TElStream NewStream)
	{
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenDocument == null)
					throw new EElOfficeDocumentError("Operation is not supported for this document format");
				else
					FOpenDocument.encryptTo(NewStream);
			}
			else
				FOpenXMLDocument.encryptTo(NewStream);
		}
		else
			FBinaryDocument.encryptTo(NewStream);
	}
	
	public final int addSignature(TElOfficeCustomSignatureHandler Handler)
	{
		int result = 0;
		result = addSignature(Handler, false);
		return result;
	}
	
	/**
	 * Each format accepts only its own handler family. Binary needs a binary handler, OpenXML and
	 * XPS share the OpenXML handler type, and OpenDocument needs an OpenOffice handler. A null
	 * Handler fails the instanceof test and gets "Invalid signature handler", and OwnHandler is
	 * passed through unchanged.
	 */
	public final int addSignature(TElOfficeCustomSignatureHandler Handler, boolean OwnHandler)
	{
		int result = 0;
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						throw new EElOfficeDocumentError("Operation is not supported for this document format");
					else
					{
						if (!((TObject)Handler instanceof TElOpenOfficeCustomSignatureHandler))
						{
							throw new EElOfficeDocumentError("Invalid signature handler");
						}
						result = FOpenDocument.addSignature((TElOpenOfficeCustomSignatureHandler)Handler, OwnHandler);
					}
				}
				else
				{
					if (!((TObject)Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
					{
						throw new EElOfficeDocumentError("Invalid signature handler");
					}
					result = FOpenXPSDocument.addSignature((TElOfficeOpenXMLCustomSignatureHandler)Handler, OwnHandler);
				}
			}
			else
			{
				if (!((TObject)Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
				{
					throw new EElOfficeDocumentError("Invalid signature handler");
				}
				result = FOpenXMLDocument.addSignature((TElOfficeOpenXMLCustomSignatureHandler)Handler, 
					OwnHandler);
			}
		}
		else
		{
			if (!((TObject)Handler instanceof TElOfficeBinaryCustomSignatureHandler))
			{
				throw new EElOfficeDocumentError("Invalid signature handler");
			}
			result = FBinaryDocument.addSignature((TElOfficeBinaryCustomSignatureHandler)Handler, OwnHandler);
		}
		return result;
	}
	
	/**
	 * Index validation is left to the active sub-document; only the no-document case is handled
	 * here.
	 */
	public final void removeSignature(int Index)
	{
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						throw new EElOfficeDocumentError("Operation is not supported for this document format");
					else
						FOpenDocument.removeSignature(Index);
				}
				else
					FOpenXPSDocument.removeSignature(Index);
			}
			else
				FOpenXMLDocument.removeSignature(Index);
		}
		else
			FBinaryDocument.removeSignature(Index);
	}
	
	/**
	 * Applies the same handler-type checks as addSignature before handing the asynchronous state
	 * to the active sub-document.
	 */
	public final void completeAsyncSign(TElOfficeCustomSignatureHandler Handler, 
		TElDCAsyncState State)
	{
		if ( FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
						throw new EElOfficeDocumentError("Operation is not supported for this document format");
					else
					{
						if (!((TObject)Handler instanceof TElOpenOfficeCustomSignatureHandler))
						{
							throw new EElOfficeDocumentError("Invalid signature handler");
						}
						FOpenDocument.completeAsyncSign((TElOpenOfficeCustomSignatureHandler)Handler, 
							State);
					}
				}
				else
				{
					if (!((TObject)Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
					{
						throw new EElOfficeDocumentError("Invalid signature handler");
					}
					FOpenXPSDocument.completeAsyncSign((TElOfficeOpenXMLCustomSignatureHandler)Handler, 
						State);
				}
			}
			else
			{
				if (!((TObject)Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
				{
					throw new EElOfficeDocumentError("Invalid signature handler");
				}
				FOpenXMLDocument.completeAsyncSign((TElOfficeOpenXMLCustomSignatureHandler)Handler, 
					State);
			}
		}
		else
		{
			if (!((TObject)Handler instanceof TElOfficeBinaryCustomSignatureHandler))
			{
				throw new EElOfficeDocumentError("Invalid signature handler");
			}
			FBinaryDocument.completeAsyncSign((TElOfficeBinaryCustomSignatureHandler)Handler, 
				State);
		}
	}
	
	/**
	 * Returns the binary sub-document or null; after any open, at most one of the four accessors
	 * returns non-null.
	 */
	public TElOfficeBinaryDocument getBinaryDocument()
	{
		TElOfficeBinaryDocument result = null;
		result = FBinaryDocument;
		return result;
	}
	
	public TElOfficeOpenXMLDocument getOpenXMLDocument()
	{
		TElOfficeOpenXMLDocument result = null;
		result = FOpenXMLDocument;
		return result;
	}
	
	public TElOfficeOpenXPSDocument getOpenXPSDocument()
	{
		TElOfficeOpenXPSDocument result = null;
		result = FOpenXPSDocument;
		return result;
	}
	
	public TElOpenOfficeDocument getOpenDocument()
	{
		TElOpenOfficeDocument result = null;
		result = FOpenDocument;
		return result;
	}
	
	/**
	 * Returns a copy, so changing the returned event object does not alter the handler stored
	 * here.
	 */
	public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
	{
		TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
		((FpcBaseProcVarType) FOnCreateTemporaryStream).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies into the existing field object instead of replacing it, so forwarding from an
	 * already-open sub-document picks up the new handler.
	 */
	public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnCreateTemporaryStream);
	}
	
	public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
	{
		TSBOfficeCloseTemporaryStreamEvent result = new TSBOfficeCloseTemporaryStreamEvent();
		((FpcBaseProcVarType) FOnCloseTemporaryStream).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent __fpc_newval__)
	{
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnCloseTemporaryStream);
	}
	
	/**
	 * The helper run when the class loads has an empty body, so loading has no other side effects.
	 */
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
