package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.ZIP.TElArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipReader;
import ObnoRix.ZIP.TElZipWriter;
import ObnoRix.ZIP.TSBZipCompressionFinishedEvent;
import ObnoRix.ZIP.TSBZipCompressionStreamNeededEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * OpenOffice package class.
 *
 * This class provides an access to the parts of an open office package. 
 * Part streams could be opened for reading or for both writing and reading. 
 * Regardless of whether this is an XML part or a binary data (like an image), 
 * the class uses universal access methods to handle them.
 *
 * All stream names are case sensitive.
 *
 * Temporary streams for parts are provided either via an event 
 * or created as memory streams.
 */
public class TElOpenOfficePackage extends TObject
{
	TElStream FStream;
	long FStreamOffset;
	boolean FOwnStream;
	TElZipReader FZipReader;
	ArrayList FStreamList; // of TElOfficeZipStreamInfo
	TElStringList FDeletedPathes;
	TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;
	TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;
	TSBOfficeGetDataStreamEvent FOnGetDataStream;
	TSBOfficeCloseDataStreamEvent FOnCloseDataStream;
	String FMimeType;
	TElOpenOfficeXMLManifest FManifest;
	int FCompressionLevel;
	boolean FIsReadOnly;
	boolean FOpened;
	
	/**
	 * When no handler is set, or the handler leaves Stream null, a memory stream is created and
	 * always freed on close. The event params object is freed before returning, after its values
	 * are copied out.
	 */
	final void doCreateTemporaryStream(long expectedSize, TElStream[] outStream, boolean[] outFreeOnClose)
	{
		TElOfficeCreateTemporaryStreamEventParams p = null;
		
		outStream[0] = null;
		outFreeOnClose[0] = true;
		if (FOnCreateTemporaryStream.method.code != null)
		{
			p = new TElOfficeCreateTemporaryStreamEventParams();
			try
			{
				FOnCreateTemporaryStream.invoke(this, expectedSize, p);
				outStream[0] = p.Stream;
				outFreeOnClose[0] = p.FreeOnClose;
			}
			finally
			{
				Object[] pHolder = new Object[]{p};
				SBUtils.freeAndNil(pHolder);
			    p = (TElOfficeCreateTemporaryStreamEventParams) pHolder[0];
			}
		}
		if (outStream[0] == null)
		{
			outStream[0] = new TElMemoryStream();
			outFreeOnClose[0] = true;
		}
	}
	
	/**
	 * Streams marked freeOnClose are freed here. Otherwise ownership stays with the
	 * OnCloseTemporaryStream handler, which is only notified if it is assigned.
	 */
	final void doCloseTemporaryStream(TElStream inStream, boolean inFreeOnClose)
	{
		if (!inFreeOnClose)
		{
			if (FOnCloseTemporaryStream.method.code != null)
			{
				FOnCloseTemporaryStream.invoke(this, inStream);
			}
		}
		else
		{
			Object[] tmpObj = new Object[]{inStream};
			SBUtils.freeAndNil(tmpObj);
			inStream = (TElStream) tmpObj[0];
		}
	}
	
	/**
	 * Called by the zip writer for each entry. The data comes from an open part stream or is
	 * extracted from the old archive through getStream, and is rewound to 0 before compression.
	 */
	final TElStream handleCompressionStreamNeeded(TObject sender, TElZipArchiveDirectoryEntry entry)
	{
		TElStream result = null;
		
		result = null;
		result = getStream(entry.getPath());
		if (result != null)
		{
			result.setPosition(0);
		}
		entry.setInputStream(result);
		return result;
	}
	
	/**
	 * Releases the stream once the entry is compressed. closeStream keeps writable part streams
	 * open, so those stay in the list until the end of flush.
	 */
	final void handleCompressionFinished(TObject sender, TElZipArchiveDirectoryEntry entry)
	{
		if (entry.getInputStream() != null)
		{
			closeStream(entry.getInputStream());
			entry.setInputStream(null);
		}
	}
	
	final void extractPackageInfo()
	{
		byte[] mimeType;
		TElStream stream;
		TElXMLDOMDocument doc;
		TElZipArchiveDirectoryEntry arcEntry;
		
		mimeType = new byte[0];
		stream = null;
		doc = null;
		// The package compression level is taken from the manifest entry, falling back to 6 when
		// the archive has no manifest entry.
		arcEntry = FZipReader.getDirectory();
		arcEntry = arcEntry.entryWithPath("META-INF/manifest.xml");
		if (arcEntry == null)
		{
			FCompressionLevel = 6;
		}
		else
		{
			FCompressionLevel = arcEntry.getCompressionLevel();
		}
		try
		{
			stream = getStream("META-INF/manifest.xml");
			if (stream == null)
			{
				// A package without a manifest or without a mimetype part is rejected. open() then
				// closes the package and rethrows.
				throw new EElOfficePackageError("Manifest stream not found");
			}
			try
			{
				doc = new TElXMLDOMDocument();
				try
				{
					doc.loadFromStream(stream);
					FManifest.loadFromXML(doc.getDocumentElement());
				}
				finally
				{
					Object[] docHolder = new Object[]{doc};
					SBUtils.freeAndNil(docHolder);
				    doc = (TElXMLDOMDocument) docHolder[0];
					// Cleared after the document is freed so the manifest keeps no element of that
					// document.
					FManifest.setXMLElement(null);
				}
			}
			finally
			{
				closeStream(stream);
			}
			stream = getStream("mimetype");
			if (stream == null)
			{
				throw new EElOfficePackageError("MIME Media Type stream not found");
			}
			try
			{
				// The mimetype part is read whole in a single read call. Its length is cast to
				// int.
				mimeType = new byte[(int) stream.getLength()];
				stream.read(mimeType, 0, mimeType != null ? mimeType.length : 0);
				FMimeType = SBUtils.stringOfBytes(mimeType);
			}
			finally
			{
				closeStream(stream);
			}
		}
		finally
		{
			byte[][] mimeTypeHolder = new byte[][]{mimeType};
			SBUtils.releaseArray(mimeTypeHolder);
			mimeType = mimeTypeHolder[0];
		}
	}
	
	/**
	 * Removes at most one leading slash or backslash, so "/content.xml" becomes "content.xml".
	 * Paths are compared case-sensitively after this.
	 */
	final String normalizePath(String path)
	{
		String result = "";
		
		result = SBStrUtils.pathNormalizeSlashes(path);
		if (((result == null) ? 0 : result.length()) > 0 && (result.charAt(0 + 1 - 1) == '\\' || result.charAt(0 + 1 - 1) == '/'))
		{
			result = SBStrUtils.stringRemove(result, 1, 1);
		}
		return result;
	}
	
	/**
	 * Use this method to set mimetype manually.
	 *
	 * The mimetype stream is written and the root entry of the manifest gets the 
	 * same media type. If mimetype is already set, it will be overwritten.
	 *
	 */
	public final void setMimeType(String value)
	{
		byte[] data;
		TElOpenOfficeXMLManifestFileEntry fileEntry;
		TElStream stream;
		
		data = new byte[0];
		fileEntry = null;
		stream = null;
		FMimeType = value;
		try
		{
			data = SBUtils.bytesOfString(value);
			// The existing part is opened writable, which marks the package dirty for the next
			// flush.
			stream = getStream("mimetype", false);
			if (stream == null)
			{
				stream = createStream("mimetype", data != null ? data.length : 0);
			}
			try
			{
				stream.write(data, 0, data != null ? data.length : 0);
				// Truncates to the bytes just written, so a shorter value leaves none of the old
				// text behind.
				stream.setLength(stream.getPosition());
			}
			finally
			{
				closeStream(stream);
			}
			// The root entry "/" of the manifest carries the same media type as the mimetype part.
			fileEntry = FManifest.getFileEntryByFullPath("/");
			if (fileEntry != null)
			{
				fileEntry.setMediaType(FMimeType);
			}
			else
			{
				FManifest.add("/", FMimeType);
			}
		}
		finally
		{
			byte[][] dataHolder = new byte[][]{data};
			SBUtils.releaseArray(dataHolder);
			data = dataHolder[0];
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// TElOpenOfficePackage
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Creates an instance of TElOpenOfficePackage class.
	 *
	 */
	public TElOpenOfficePackage()
	{
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
		FOnGetDataStream = new TSBOfficeGetDataStreamEvent();
		FOnCloseDataStream = new TSBOfficeCloseDataStreamEvent();
		FZipReader = new TElZipReader(null);
		FStreamList = new ArrayList();
		FDeletedPathes = new TElStringList();
		FManifest = new TElOpenOfficeXMLManifest();
		FMimeType = "";
	}
	
	@Override
	public void Destroy()
	{
		// close() flushes pending changes, so destroying an open package writes it.
		if (FOpened)
		{
			close();
		}
		Object[] tmpObj = new Object[]{FManifest};
		SBUtils.freeAndNil(tmpObj);
		FManifest = (TElOpenOfficeXMLManifest) tmpObj[0];
		tmpObj[0] = FDeletedPathes;
		SBUtils.freeAndNil(tmpObj);
		FDeletedPathes = (TElStringList) tmpObj[0];
		tmpObj[0] = FStreamList;
		SBUtils.freeAndNil(tmpObj);
		FStreamList = (ArrayList) tmpObj[0];
		tmpObj[0] = FZipReader;
		SBUtils.freeAndNil(tmpObj);
		FZipReader = (TElZipReader) tmpObj[0];
		super.Destroy();
	}
	
	/**
	 * Creates a new package.
	 *
	 * The method uses the specified stream to store the resulting package. This stream must be kept open by the calling application until the package 
	 * is closed. If the <b>ownStream</b> parameter is set to True, the stream is freed when the package is closed.
	 */
	public final void createNew(TElStream stream, boolean ownStream)
	{
		close();
		FStream = stream;
		// The package is written starting at the stream's current position, not at 0.
		FStreamOffset = stream.getPosition();
		FOwnStream = ownStream;
		FIsReadOnly = false;
		FOpened = true;
		FCompressionLevel = 6;
	}
	
	/**
	 * Opens an existing package (read-write)
	 *
	 * Opens an existing package using the specified stream. The caller must keep the stream open 
	 * until this instance of the class is closed.  Changes to the package are 
	 * delayed until the package is closed or <b>Flush</b> is called.
	 *
	 * @param stream Package stream.
	 */
	public final void open(TElStream stream)
	{
		open(stream, false, false);
	}
	
	/**
	 * Opens an existing package (read-write)
	 *
	 * Opens an existing package using the specified stream. The caller must keep the stream open 
	 * until this instance of the class is closed.  Changes to the package are 
	 * delayed until the package is closed or <b>Flush</b> is called.
	 *
	 * @param stream Package stream.
	 * @param ownStream True to make this class to destroy the underlying stream when the package is closed
	 */
	public final void open(TElStream stream, boolean ownStream)
	{
		open(stream, ownStream, false);
	}
	
	/**
	 * Opens an existing package.
	 *
	 * Opens an existing package using the specified stream. The caller must keep the stream open 
	 * until this instance of the class is closed.  Changes to the package are 
	 * delayed until the package is closed or <b>Flush</b> is called.
	 *
	 * @param stream Package stream.
	 * @param ownStream True to make this class to destroy the underlying stream when the package is closed
	 * @param readOnly Read-only mode.
	 */
	public final void open(TElStream stream, boolean ownStream, boolean readOnly)
	{
		close();
		FStream = stream;
		FStreamOffset = stream.getPosition();
		FOwnStream = ownStream;
		FIsReadOnly = readOnly;
		FOpened = true;
		try
		{
			// On any failure the package is closed and the error rethrown, leaving the instance
			// unopened.
			FZipReader.open(FStream);
			extractPackageInfo();
		}
		catch (Throwable e)
		{
			close();
	        throw e;
		}
	}
	
	/**
	 * Opens a package from an existing zip reader.
	 *
	 * The package instance takes ownership of the zip reader instance, and the later 
	 * should not be used by the caller.
	 *
	 * @param stream Package stream.
	 * @param streamOffset Stream offset.
	 * @param ownStream True to make this class to destroy the underlying stream when the package is closed
	 * @param readOnly Read-only mode.
	 * @param zipReader Instance of TElZipReader class.
	 */
	public final void open(TElStream stream, long streamOffset, boolean ownStream, boolean readOnly, TElZipReader zipReader)
	{
		// The previous reader is freed and the given one is used as is, without being opened
		// again. It must already have read the archive that starts at streamOffset.
		close();
		Object[] tmpObj = new Object[]{FZipReader};
		SBUtils.freeAndNil(tmpObj);
		FZipReader = (TElZipReader) tmpObj[0];
		FZipReader = zipReader;
		FStream = stream;
		FStreamOffset = streamOffset;
		FOwnStream = ownStream;
		FIsReadOnly = readOnly;
		FOpened = true;
		try
		{
			extractPackageInfo();
		}
		catch (Throwable e)
		{
			close();
	        throw e;
		}
	}
	
	/// <summary>
	/// Helpers for the Flush method.
	/// </summary>
	private static final class LocalUtils
	{
		/// <summary>
		/// Sets the compression of a zip entry: the mimetype and encrypted entries are stored, the rest is deflated.
		/// </summary>
		static void setupZipEntry(flush___locals fcontext, TElZipArchiveDirectoryEntry zipEntry)
		{
			TElOpenOfficeXMLManifestFileEntry fileEntry;
			
			fileEntry = null;
			if ( system.fpc_unicodestr_compare_equal(zipEntry.getPath(), "mimetype") == 0 )
			{
				zipEntry.setCompressionMethod(0);
			}
			else
			{
				fileEntry = fcontext.owner.FManifest.getFileEntryByFullPath(SBStrUtils.zipPathReverseSlashes(zipEntry.getPath()));
				if ((fileEntry == null) || !fileEntry.getIsEncrypted())
				{
					zipEntry.setCompressionMethod(8);
					zipEntry.setCompressionLevel(fcontext.owner.FCompressionLevel);
				}
				else
				{
					zipEntry.setCompressionMethod(0);
				}
			}
		}
		
		/// <summary>
		/// Adds all entries from the directory entries recursively.
		/// </summary>
		static void addEntries(flush___locals fcontext, TElZipWriter zipWriter, TElZipArchiveDirectoryEntry dirEntry)
		{
			int i;
			TElZipArchiveDirectoryEntry arcEntry;
			
			arcEntry = null;
			for (i = 0; i < ((TElArchiveDirectoryEntry) dirEntry).getEntriesCount(); i++)
			{
				arcEntry = dirEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i);
				if (!((TElArchiveDirectoryEntry) arcEntry).getIsDirectory())
				{
					if ( fcontext.owner.FDeletedPathes.indexOf(arcEntry.getPath()) < 0 )
					{
						setupZipEntry(fcontext, zipWriter.getDirectory().addEntry(arcEntry.getPath()));
					}
				}
				else
				{
					((TElArchiveDirectoryEntry) zipWriter.getDirectory().addEntry(arcEntry.getPath())).setIsDirectory(true);
					addEntries(fcontext, zipWriter, arcEntry);
				}
			}
		}
		
	}
	
	/// <summary>
	/// The context for the Flush method.
	/// </summary>
	private static final class flush___locals
	{
		TElOpenOfficePackage owner;
		long currentPosition;
		long avgStreamSize;
		boolean dirty;
		boolean hasPureStreams;
		TElStream tempStream;
		boolean freeOnClose;
		TElZipArchiveDirectoryEntry arcEntry;
		int i;
		TElOfficeZipStreamInfo streamInfo;
	
		TElZipWriter zipWriter;
	}
	
	/**
	 * Writes all changes to the package.
	 *
	 * The entire package is rebuilt in a temporary stream, which is then copied 
	 * back to the underlying stream.
	 *
	 */
	public final void flush()
	{
		flush___locals __ = new flush___locals();
		
		__.owner = this;
		// A read-only package is never written.
		if (!__.owner.getIsReadOnly())
		{
			__.tempStream = null;
			__.freeOnClose = false;
			// The package is rebuilt only when the manifest changed, a part was deleted, or some
			// part stream was opened for writing. Otherwise flush returns without touching the
			// stream.
			if (__.owner.FManifest.getIsModified() || __.owner.FDeletedPathes.getCount() > 0)
			{
				__.dirty = true;
			}
			else
			{
				__.dirty = false;
			}
			__.hasPureStreams = false;
			if (!__.dirty)
			{
				
				for (__.i = 0; __.i < __.owner.FStreamList.getCount(); __.i++)
				{
					if (!((TElOfficeZipStreamInfo) __.owner.FStreamList.getItem(__.i)).getIsReadOnly())
					{
						__.dirty = true;
						break;
					}
				}
				
				for (__.i = 0; __.i < __.owner.FStreamList.getCount(); __.i++)
				{
					if (!((TElOfficeZipStreamInfo) __.owner.FStreamList.getItem(__.i)).getCustomData())
					{
						__.hasPureStreams = true;
						break;
					}
				}
			}
			if (!__.dirty)
			{
				return;
			}
			// Writes the manifest into its own part stream, so it goes into the archive like any
			// other part.
			__.owner.flushManifest();
			__.currentPosition = __.owner.FStream.getPosition();
			// The size hint is twice the bytes from the current position to the end of the
			// package, plus 4096. For example, a 10000-byte package read from position 0 gives
			// 24096. A handler may use this to size its temporary stream.
			__.avgStreamSize = ((__.owner.FStream.getLength() - __.currentPosition) << 1) + 4096;
			TElStream[] tempStreamHolder = new TElStream[]{__.tempStream};
			boolean[] freeOnCloseHolder = new boolean[]{__.freeOnClose};
			__.owner.doCreateTemporaryStream(__.avgStreamSize, tempStreamHolder, freeOnCloseHolder);
			__.tempStream = tempStreamHolder[0];
			__.freeOnClose = freeOnCloseHolder[0];
			try
			{
				__.zipWriter = new TElZipWriter(null);
				try
				{
					// The first pass writes an archive that holds only the mimetype entry, stored
					// with method 0. The writer is then reopened on that archive and the other
					// parts are appended, so mimetype is always the first, uncompressed entry.
					__.zipWriter.createArchive();
					__.zipWriter.setCompressionAlgorithm(8);
					__.zipWriter.setCompressionLevel(__.owner.FCompressionLevel);
					__.arcEntry = __.zipWriter.getDirectory().addEntry("mimetype");
					__.arcEntry.setCompressionMethod(0);
					__.zipWriter.setOnCompressionStreamNeeded(new TSBZipCompressionStreamNeededEvent(__.owner, "handleCompressionStreamNeeded", new Class[]{TObject.class, TElZipArchiveDirectoryEntry.class}));
					__.zipWriter.setOnCompressionFinished(new TSBZipCompressionFinishedEvent(__.owner, "handleCompressionFinished", new Class[]{TObject.class, TElZipArchiveDirectoryEntry.class}));
					__.tempStream.setPosition(0);
					__.zipWriter.compress(__.tempStream);
					__.zipWriter.close();
					__.zipWriter.open(__.tempStream);
					for (__.i = 0; __.i < __.owner.FStreamList.getCount(); __.i++)
					{
						LocalUtils.setupZipEntry(__, __.zipWriter.getDirectory().addEntry(((TElOfficeZipStreamInfo) __.owner.FStreamList.getItem(__.i)).getPath()));
					}
					LocalUtils.addEntries(__, __.zipWriter, __.owner.getZipReader().getDirectory());
					// When any non-custom part is open, the manifest is left out of the main pass.
					// It is then rewritten by flushManifest and appended in a final pass, so it is
					// the last entry and reflects the manifest state after the other parts were
					// compressed. hasPureStreams is only computed when the manifest and the
					// deleted list were unchanged, so otherwise this extra pass never runs.
					if (__.hasPureStreams)
					{
						__.zipWriter.getDirectory().removeEntry("META-INF/manifest.xml");
					}
					__.tempStream.setPosition(0);
					__.zipWriter.compress(__.tempStream);
					__.zipWriter.close();
					if (__.hasPureStreams)
					{
						__.owner.flushManifest();
						__.zipWriter.open(__.tempStream);
						LocalUtils.setupZipEntry(__, __.zipWriter.getDirectory().addEntry("META-INF/manifest.xml"));
						__.tempStream.setPosition(0);
						__.zipWriter.compress(__.tempStream);
						__.zipWriter.close();
					}
				}
				finally
				{
					Object[] tmpObj = new Object[]{__.zipWriter};
					SBUtils.freeAndNil(tmpObj);
					__.zipWriter = (TElZipWriter) tmpObj[0];
				}
				__.tempStream.setPosition(0);
				// The reader must be closed before the underlying stream is overwritten, because
				// the rebuilt package replaces the old bytes starting at FStreamOffset.
				__.owner.FZipReader.close();
				__.owner.FStream.setPosition(__.owner.FStreamOffset);
				SBStreams.copyStream(__.tempStream, __.owner.FStream, 0, __.tempStream.getLength(), true);
				// Truncates the underlying stream so that a rebuilt package shorter than the old
				// one leaves no stale tail.
				__.owner.FStream.setLength(__.owner.FStream.getPosition());
			}
			finally
			{
				__.owner.doCloseTemporaryStream(__.tempStream, __.freeOnClose);
			}
			
			// After a rebuild every part stream is released and the list is emptied, including
			// writable and virtual parts. Stream handles obtained earlier become invalid, and the
			// reader is reopened on the new content.
			for (__.i = 0; __.i < __.owner.FStreamList.getCount(); __.i++)
			{
				__.streamInfo = (TElOfficeZipStreamInfo)__.owner.FStreamList.getItem(__.i);
				if (!__.streamInfo.getCustomData())
				{
					__.owner.doCloseTemporaryStream(__.streamInfo.getStream(), __.streamInfo.getFreeOnClose());
				}
				else if (__.streamInfo.getStream() != null && __.owner.FOnCloseDataStream.method.code != null)
				{
					__.owner.FOnCloseDataStream.invoke(__.owner, __.streamInfo.getStream());
				}
				__.streamInfo.setStream(null);
				Object[] tmpObj = new Object[]{__.streamInfo};
				SBUtils.freeAndNil(tmpObj);
				__.streamInfo = (TElOfficeZipStreamInfo) tmpObj[0];
			}
			__.owner.FStreamList.clear();
			__.owner.FDeletedPathes.clear();
			__.owner.FStream.setPosition(__.owner.FStreamOffset);
			__.owner.FZipReader.open(__.owner.FStream);
		}
	}
	
	/**
	 * Writes the manifest to its part stream if the manifest was modified.
	 *
	 */
	public final void flushManifest()
	{
		TElXMLDOMDocument doc;
		TElStream stream;
		
		stream = null;
		// Nothing is written unless the manifest is marked modified. The flag is reset only after
		// a successful save.
		if (FManifest.getIsModified())
		{
			doc = new TElXMLDOMDocument();
			try
			{
				doc.appendChild(FManifest.saveToXML(doc));
				stream = getStream("META-INF/manifest.xml", false);
				if (stream == null)
				{
					// 65536 is only the size hint passed to the temporary stream event.
					stream = createStream("META-INF/manifest.xml", 65536);
				}
				try
				{
					doc.saveToStream(stream);
					stream.setLength(stream.getPosition());
				}
				finally
				{
					closeStream(stream);
				}
			}
			finally
			{
				Object[] docHolder = new Object[]{doc};
				SBUtils.freeAndNil(docHolder);
				doc = (TElXMLDOMDocument) docHolder[0];
			}
			FManifest.setIsModified(false);
		}
	}
	
	/**
	 * Closes a package.
	 *
	 * Closing a package immediately applies all changes to the underlying package.
	 *
	 */
	public final void close()
	{
		int i;
		TElOfficeZipStreamInfo streamInfo;
		
		streamInfo = null;
		// Calling close on an unopened package does nothing.
		if (FOpened)
		{
			flush();
			FManifest.clear();
			FMimeType = "";
			// This loop releases streams that flush left open, namely read-only parts when nothing
			// was dirty and all parts of a read-only package.
			for (i = 0; i < FStreamList.getCount(); i++)
			{
				streamInfo = (TElOfficeZipStreamInfo)FStreamList.getItem(i);
				if (!streamInfo.getCustomData())
				{
					doCloseTemporaryStream(streamInfo.getStream(), streamInfo.getFreeOnClose());
				}
				else if (streamInfo.getStream() != null && FOnCloseDataStream.method.code != null)
				{
					FOnCloseDataStream.invoke(this, streamInfo.getStream());
				}
				streamInfo.setStream(null);
				Object[] tmpObj = new Object[]{streamInfo};
				SBUtils.freeAndNil(tmpObj);
				streamInfo = (TElOfficeZipStreamInfo) tmpObj[0];
			}
			FStreamList.clear();
			FDeletedPathes.clear();
			FZipReader.close();
			// The underlying stream is freed only when it was handed over with ownStream.
			// Otherwise the reference is just dropped.
			if (!FOwnStream)
			{
				FStream = null;
			}
			else
			{
				Object[] tmpObj = new Object[]{FStream};
				SBUtils.freeAndNil(tmpObj);
				FStream = (TElStream) tmpObj[0];
			}
			FStreamOffset = 0;
			FOwnStream = false;
			FOpened = false;
		}
	}
	
	/**
	 * Creates an empty entry in the archive.
	 * Creates a virtual archive entry in the archive. The entry won't have any 
	 * kind of generated data until the stream is requested.
	 *
	 */
	public final void createEntry(String path)
	{
		TElOfficeZipStreamInfo streamInfo;
		int i;
		
		streamInfo = null;
		if (!FIsReadOnly)
		{
			path = normalizePath(path);
			// Creating a part at a deleted path cancels that deletion.
			i = FDeletedPathes.indexOf(path);
			if (i >= 0)
			{
				FDeletedPathes.removeAt(i);
			}
			
			// Only parts already in the stream list count as duplicates. A part that exists only
			// in the archive is not checked here.
			for (i = 0; i < FStreamList.getCount(); i++)
			{
				if (system.fpc_unicodestr_compare_equal( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(),path) == 0 )
				{
					throw new EElOfficePackageError("The stream already exists (%s)", new Object[]{path});
				}
			}
			streamInfo = new TElOfficeZipStreamInfo();
			streamInfo.setStream(null);
			streamInfo.setFreeOnClose(false);
			streamInfo.setCustomData(true);
			streamInfo.setArchiveEntry(null);
			streamInfo.setPath(path);
			streamInfo.setIsReadOnly(true);
			FStreamList.add(streamInfo);
		}
		else
		{
			throw new EElOfficePackageError("Failed to create part stream (package is read-only)");
		}
	}
	
	/**
	 * Creates a new stream.
	 *
	 * Create a new stream for the specified data part. If the part already exists, an 
	 * exception is raised.
	 *
	 * The returned stream is write-enabled.
	 *
	 * @param path The path of the new stream.
	 * @param expectedStreamSize Expected stream size, passed to the temporary stream event.
	 * @return A writable stream.
	 */
	public final TElStream createStream(String path, long expectedStreamSize)
	{
		TElStream result = null;
		
		TElOfficeZipStreamInfo streamInfo;
		int i;
		boolean freeOnClose;
		
		streamInfo = null;
		result = null;
		freeOnClose = false;
		if (!FIsReadOnly)
		{
			path = normalizePath(path);
			i = FDeletedPathes.indexOf(path);
			if (i >= 0)
			{
				FDeletedPathes.removeAt(i);
			}
			
			for (i = 0; i < FStreamList.getCount(); i++)
			{
				if (system.fpc_unicodestr_compare_equal( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(),path) == 0 )
				{
					throw new EElOfficePackageError("The stream already exists (%s)", new Object[]{path});
				}
			}
			
			
			{
				TElStream[] __tempVar_0 = new TElStream[]{result};
				boolean[] __tempVar_1 = new boolean[]{freeOnClose};
				try
				{
					doCreateTemporaryStream(expectedStreamSize, __tempVar_0, __tempVar_1);
				}
				finally
				{
					result = __tempVar_0[0];
					freeOnClose = __tempVar_1[0];
				}
			}
			// The new stream is registered as writable, so it is kept until flush or close and
			// makes the package dirty.
			if (result != null)
			{
				streamInfo = new TElOfficeZipStreamInfo();
				streamInfo.setStream(result);
				streamInfo.setFreeOnClose(freeOnClose);
				streamInfo.setCustomData(false);
				streamInfo.setArchiveEntry(null);
				streamInfo.setPath(path);
				streamInfo.setIsReadOnly(false);
				FStreamList.add(streamInfo);
			}
		}
		else
		{
			throw new EElOfficePackageError("Failed to create part stream (package is read-only)");
		}
		return result;
	}
	
	/**
	 * Opens a stream.
	 *
	 * Opens the stream with the specified path in read-only mode.
	 *
	 * When the call completes successfully, the stream position is set to the 
	 * beginning of the stream. If the stream does not exist, null is returned.
	 *
	 */
	public final TElStream getStream(String path)
	{
		TElStream result = null;
		
		result = getStream(path, true);
		return result;
	}
	
	/**
	 * Opens a stream.
	 *
	 * Opens the stream with the specified path. The stream may be opened in read-only 
	 * mode.
	 *
	 * If the package is opened in read-only mode but the stream itself is to be 
	 * opened in write-enabled mode, an exception is raised. If the stream does 
	 * not exist, null is returned.
	 *
	 * When the call completes successfully, the stream position is set to the 
	 * beginning of the stream.
	 *
	 */
	public final TElStream getStream(String path, boolean readOnly)
	{
		TElStream result = null;
		
		TElOfficeZipStreamInfo streamInfo;
		int i;
		TElZipArchiveDirectoryEntry arcEntry;
		long len;
		boolean freeOnClose;
		
		streamInfo = null;
		arcEntry = null;
		freeOnClose = false;
		result = null;
		// A read-only package still allows read-only opens. A request for writing throws.
		if (!FIsReadOnly || readOnly)
		{
			path = normalizePath(path);
			// A deleted path is treated as missing and yields null.
			if (FDeletedPathes.indexOf(path) < 0)
			{
				for (i = 0; i < FStreamList.getCount(); i++)
				{
					if (system.fpc_unicodestr_compare_equal( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(),path) == 0 )
					{
						// A part that is already open returns the same stream instance, rewound to
						// 0, so all callers share one position.
						result = ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getStream();
						if (result == null)
						{
							if (!readOnly)
							{
								throw new EElOfficePackageError("Failed to open part stream for writing");
							}
							else if (( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getCustomData() && FOnGetDataStream.method.code != null ))
							{
								result = FOnGetDataStream.invoke(this, path);
								((TElOfficeZipStreamInfo) FStreamList.getItem(i)).setStream(result);
							}
							if (result == null)
							{
								return result;
							}
						}
						result.setPosition(0);
						// Opening once for writing marks the part writable for good, so
						// closeStream no longer releases it and flush treats the package as dirty.
						if (!readOnly && ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getIsReadOnly())
						{
							((TElOfficeZipStreamInfo) FStreamList.getItem(i)).setIsReadOnly(false);
						}
						return result;
					}
				}
				// try loading the part stream from the archive
				arcEntry = FZipReader.getDirectory();
				arcEntry = arcEntry.entryWithPath(path);
				// Directory entries are not parts. The archive data is extracted into a temporary
				// stream sized by the entry's uncompressed size.
				if (arcEntry != null && !((TElArchiveDirectoryEntry) arcEntry).getIsDirectory())
				{
					len = ((TElArchiveDirectoryEntry) arcEntry).getFileSize();
					
					{
						TElStream[] __tempVar_2 = new TElStream[]{result};
						boolean[] __tempVar_3 = new boolean[]{freeOnClose};
						try
						{
							doCreateTemporaryStream(len, __tempVar_2, __tempVar_3);
						}
						finally
						{
							result = __tempVar_2[0];
							freeOnClose = __tempVar_3[0];
						}
					}
					if (result != null)
					{
						streamInfo = new TElOfficeZipStreamInfo();
						streamInfo.setStream(result);
						streamInfo.setFreeOnClose(freeOnClose);
						streamInfo.setCustomData(false);
						streamInfo.setArchiveEntry(arcEntry);
						streamInfo.setPath(path);
						streamInfo.setIsReadOnly(readOnly);
						FStreamList.add(streamInfo);
						arcEntry.setExtractionStream(result);
						try
						{
							FZipReader.extract(arcEntry, "");
						}
						finally
						{
							arcEntry.setExtractionStream(null);
						}
						result.setPosition(0);
					}
				}
			}
		}
		else
		{
			throw new EElOfficePackageError("Failed to open part stream for writing");
		}
		return result;
	}
	
	/**
	 * Closes a stream.
	 */
	public final void closeStream(TElStream stream)
	{
		TElOfficeZipStreamInfo streamInfo;
		int i;
		
		streamInfo = null;
		if (stream != null)
		{
			for (i = 0; i < FStreamList.getCount(); i++)
			{
				if ( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getStream() == stream )
				{
					streamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
					// Writable streams are not released here. They are kept until flush or close
					// writes them into the package.
					if (!streamInfo.getIsReadOnly())
					{
						break;
					}
					streamInfo.setStream(null);
					// A virtual part stays in the list with no stream, so the next read asks
					// OnGetDataStream again. Other read-only parts are dropped from the list.
					if (!streamInfo.getCustomData())
					{
						doCloseTemporaryStream(stream, streamInfo.getFreeOnClose());
						FStreamList.removeAt(i);
						Object[] tmpObj = new Object[]{streamInfo};
						SBUtils.freeAndNil(tmpObj);
						streamInfo = (TElOfficeZipStreamInfo) tmpObj[0];
					}
					else if (stream != null && FOnCloseDataStream.method.code != null)
					{
						FOnCloseDataStream.invoke(this, stream);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Closes a stream.
	 */
	public final void closeStream(String path)
	{
		TElOfficeZipStreamInfo streamInfo;
		int i;
		
		streamInfo = null;
		path = normalizePath(path);
		for (i = 0; i < FStreamList.getCount(); i++)
		{
			if (system.fpc_unicodestr_compare_equal( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(),path) == 0 )
			{
				streamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
				// Same rule as closing by stream: a writable part stays open.
				if (!streamInfo.getIsReadOnly())
				{
					break;
				}
				if (!streamInfo.getCustomData())
				{
					doCloseTemporaryStream(streamInfo.getStream(), streamInfo.getFreeOnClose());
					streamInfo.setStream(null);
					FStreamList.removeAt(i);
					Object[] tmpObj = new Object[]{streamInfo};
					SBUtils.freeAndNil(tmpObj);
					streamInfo = (TElOfficeZipStreamInfo) tmpObj[0];
				}
				else
				{
					if (streamInfo.getStream() != null && FOnCloseDataStream.method.code != null)
					{
						FOnCloseDataStream.invoke(this, streamInfo.getStream());
					}
					streamInfo.setStream(null);
				}
				break;
			}
		}
	}
	
	/**
	 * Deletes a stream from the package.
	 *
	 * The opened stream with the specified path is closed, and the part is 
	 * excluded from the package if it exists in the archive.
	 *
	 */
	public final void deleteStream(String path)
	{
		TElOfficeZipStreamInfo streamInfo;
		TElZipArchiveDirectoryEntry arcEntry;
		int i;
		
		streamInfo = null;
		arcEntry = null;
		if (!FIsReadOnly)
		{
			path = normalizePath(path);
			for (i = 0; i < FStreamList.getCount(); i++)
			{
				if (system.fpc_unicodestr_compare_equal( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(),path) == 0 )
				{
					streamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
					if (!streamInfo.getCustomData())
					{
						doCloseTemporaryStream(streamInfo.getStream(), streamInfo.getFreeOnClose());
					}
					else
					{
						if (streamInfo.getStream() != null && FOnCloseDataStream.method.code != null)
						{
							FOnCloseDataStream.invoke(this, streamInfo.getStream());
						}
					}
					streamInfo.setStream(null);
					FStreamList.removeAt(i);
					Object[] tmpObj = new Object[]{streamInfo};
					SBUtils.freeAndNil(tmpObj);
					streamInfo = (TElOfficeZipStreamInfo) tmpObj[0];
					break;
				}
			}
			// The path is recorded as deleted only if the old archive holds it. A part created in
			// this session and never flushed simply disappears.
			if (FDeletedPathes.indexOf(path) < 0)
			{
				arcEntry = FZipReader.getDirectory();
				arcEntry = arcEntry.entryWithPath(path);
				if (arcEntry != null)
				{
					FDeletedPathes.add(path);
				}
			}
		}
		else
		{
			throw new EElOfficePackageError("Failed to delete part stream (package is read-only)");
		}
		return;
	}
	
	/**
	 * Checks for a stream existence.
	 *
	 * Use this method to define whether the package contains a stream with the 
	 * specified path.
	 *
	 */
	public final boolean streamExists(String path)
	{
		boolean result = false;
		
		TElZipArchiveDirectoryEntry arcEntry;
		int i;
		
		arcEntry = null;
		result = false;
		path = normalizePath(path);
		if (FDeletedPathes.indexOf(path) < 0)
		{
			// Open and virtual parts are checked before the archive. Archive directories do not
			// count as parts.
			for (i = 0; i < FStreamList.getCount(); i++)
			{
				if (system.fpc_unicodestr_compare_equal( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(),path) == 0 )
				{
					result = true;
					return result;
				}
			}
			arcEntry = FZipReader.getDirectory();
			arcEntry = arcEntry.entryWithPath(path);
			if (arcEntry != null && !((TElArchiveDirectoryEntry) arcEntry).getIsDirectory())
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Indicates whether the opened package is read-only.
	 *
	 */
	public boolean getIsReadOnly()
	{
		boolean result = false;
		
		result = FIsReadOnly;
		return result;
	}
	
	/**
	 * Specifies the opened package mimetype.
	 *
	 */
	public String getMimeType()
	{
		String result = "";
		
		result = FMimeType;
		return result;
	}
	
	/**
	 * Exposes a manifest of the opened package.
	 *
	 * Use this property to read (or write data to) the package manifest. To make 
	 * changes to the package permanent, call Flush or Close after changing the 
	 * manifest.
	 *
	 */
	public TElOpenOfficeXMLManifest getManifest()
	{
		TElOpenOfficeXMLManifest result = null;
		
		result = FManifest;
		return result;
	}
	
	/**
	 * Contains the compression level used by the package writer.
	 *
	 */
	public int getCompressionLevel()
	{
		int result = 0;
		
		result = FCompressionLevel;
		return result;
	}
	
	public void setCompressionLevel(int newValue)
	{
		FCompressionLevel = newValue;
	}
	
	/**
	 * Exposes the zip reader used internally to read the package.
	 *
	 */
	public TElZipReader getZipReader()
	{
		TElZipReader result = null;
		
		result = FZipReader;
		return result;
	}
	
	/**
	 * Occurs when the package needs a temporary stream.
	 *
	 * Use this event to provide your own temporary stream to the class. By default 
	 * the class creates a memory stream as the temporary stream.
	 *
	 */
	public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
	{
		// Returns a copy, so changing it does not alter the handler assigned to the package.
		TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
		FOnCreateTemporaryStream.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent newValue)
	{
		// The given handler is copied into the field, so later changes to the argument have no
		// effect.
		newValue.fpcDeepCopy(FOnCreateTemporaryStream);
	}
	
	/**
	 * Occurs when the package closes the temporary stream for a part.
	 *
	 */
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
	
	/**
	 * Request a data stream for a virtual part.
	 *
	 */
	public TSBOfficeGetDataStreamEvent getOnGetDataStream()
	{
		TSBOfficeGetDataStreamEvent result = new TSBOfficeGetDataStreamEvent();
		FOnGetDataStream.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnGetDataStream(TSBOfficeGetDataStreamEvent newValue)
	{
		newValue.fpcDeepCopy(FOnGetDataStream);
	}
	
	/**
	 * Notification about no longer needed data stream.
	 *
	 */
	public TSBOfficeCloseDataStreamEvent getOnCloseDataStream()
	{
		TSBOfficeCloseDataStreamEvent result = new TSBOfficeCloseDataStreamEvent();
		FOnCloseDataStream.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCloseDataStream(TSBOfficeCloseDataStreamEvent newValue)
	{
		newValue.fpcDeepCopy(FOnCloseDataStream);
	}
	
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
