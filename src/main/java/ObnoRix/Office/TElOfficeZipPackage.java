/*
 * Implements an Office package stored as a zip archive inside a stream, which may begin at an
 * offset within that stream. Parts are read through a TElZipReader into temporary streams tracked
 * in FStreamList, and an interleaved part is assembled from its numbered piece entries. Deletions
 * are only recorded as paths until the archive is rebuilt. getZipPackageStream rebuilds the
 * archive with a TElZipWriter only when metadata, deletions, writable part streams or part
 * relationships have changed, and the compression callbacks hand each entry its part stream and
 * release it afterwards. flush copies the rebuilt archive back over the source stream, drops all
 * cached part state and reopens the reader, so open must come before any of these calls.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipReader;
import ObnoRix.ZIP.TElZipWriter;
import ObnoRix.ZIP.TSBZipCompressionFinishedEvent;
import ObnoRix.ZIP.TSBZipCompressionStreamNeededEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeZipPackage extends TElOfficePackage
{
    /**
     * Source stream holding the archive; it is freed on close only when FOwnStream is set.
     */
    protected TElStream FStream;
    /**
     * Position in FStream where the archive starts; flush writes the rebuilt archive back from
     * here and truncates the stream after it.
     */
    protected long FStreamOffset;
    protected boolean FOwnStream;
    /**
     * Reads the archive directory and extracts entries; after open it reads from FStream, and
     * Destroy frees whatever reader is held here, including one passed to the six-argument open.
     */
    protected TElZipReader FZipReader = new TElZipReader(null);
    /**
     * Holds one TElOfficeZipStreamInfo per open part stream, matched by path or by stream
     * identity; getStream looks here before extracting from the archive, so each path has at most
     * one open stream.
     */
    protected ArrayList FStreamList = new ArrayList();
    /**
     * Archive paths deleted since the last flush; getStream returns null for them and
     * getZipPackageStream leaves them out of the rebuilt archive.
     */
    protected TElStringList FDeletedPathes = new TElStringList();
    /**
     * Cached rebuilt archive; while it is non-null, getZipPackageStream returns it without
     * rebuilding, so closeZipPackageStream must clear it before later edits can be written.
     */
    protected TElStream FZipPackageStream;
    /**
     * Compression level for rebuilt entries; it is taken from the source archive on open and reset
     * to 6 on close.
     */
    protected int FCompressionLevel;
    /**
     * Ownership flag returned by doCreateTemporaryStream for FZipPackageStream and passed back
     * when that stream is closed.
     */
    protected boolean FOwnZipPackageStream;
    
    /**
     * Writer callback that supplies the data for one entry: it looks up the part stream by the
     * entry's path and rewinds it so the whole part is compressed. When no stream exists, the
     * entry gets a null input stream.
     */
    final TElStream handleCompressionStreamNeeded(TObject Sender, TElZipArchiveDirectoryEntry Entry)
    {
        TElStream result = null;
        result = getStream(Entry.getPath());
        if (result != null)
            result.setPosition(0);
        Entry.setInputStream(result);
        return result;
    }
    
    /**
     * Writer callback run after an entry is compressed. closeStream frees the stream only if it
     * was opened read-only; writable streams stay in FStreamList until flush or close.
     */
    final void handleCompressionFinished(TObject Sender, TElZipArchiveDirectoryEntry Entry)
    {
        if (Entry.getInputStream() != null)
        {
            closeStream(Entry.getInputStream());
            Entry.setInputStream(null);
        }
    }
    
    /**
     * Creates an empty writable stream for a new part and registers it under Path. A path that was
     * deleted is revived by removing it from the deleted list first. A path already open in
     * FStreamList is rejected with an error. A path that exists only in the archive is not
     * rejected, and the new stream takes its place, because getStream and the writer look in
     * FStreamList first.
     */
    protected TElStream createStream(String Path, long ExpectedStreamSize)
    {
        TElStream result;
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        boolean FreeOnClose;
        FreeOnClose = false;
        result = null;
        if (!super.FIsReadOnly)
        {
            i = FDeletedPathes.indexOf(Path);
            if (i >= 0)
                FDeletedPathes.removeAt(i);
            for (i = 0; i < FStreamList.getCount(); i++)
            {
                if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0)
                    throw new EElOfficePackageError("The stream already exists (%s)", new Object[] {Path});
            }
            TElStream[] StreamRef = new TElStream[] {result};
            boolean[] FreeOnCloseRef = new boolean[] {FreeOnClose};
            // The size hint lets the temporary-stream provider choose how to hold the data; the
            // out parameters return the stream and whether it must be freed on close.
            doCreateTemporaryStream(ExpectedStreamSize, StreamRef, FreeOnCloseRef);
            result = StreamRef[0];
            FreeOnClose = FreeOnCloseRef[0];
            if (result != null)
            {
                StreamInfo = new TElOfficeZipStreamInfo();
                StreamInfo.setStream(result);
                StreamInfo.setFreeOnClose(FreeOnClose);
                // No archive entry is linked and IsReadOnly is false, so the new stream counts as
                // a modification in getZipPackageStream.
                StreamInfo.setCustomData(false);
                StreamInfo.setArchiveEntry(null);
                StreamInfo.setPath(Path);
                StreamInfo.setIsReadOnly(false);
                FStreamList.add(StreamInfo);
            }
        }
        else
            throw new EElOfficePackageError("Failed to create part stream (package is read-only)");
        return result;
    }
    
    /**
     * Returns the stream for a part path, or null when the path is deleted, absent, or an
     * interleaved directory without a last piece. A read-only package only serves read-only
     * requests, and any other request throws. Each path is extracted at most once, because the
     * result is cached in FStreamList and later calls rewind and reuse it.
     */
    protected TElStream getStream(String Path, boolean ReadOnly)
    {
        TElStream result;
        TElZipArchiveDirectoryEntry PieceEntry, ArcEntry;
        TElOfficeZipStreamInfo StreamInfo;
        long Size;
        int i;
        boolean FreeOnClose;
        result = null;
        PieceEntry = null;
        StreamInfo = null;
        Size = 0;
        if (!super.FIsReadOnly || ReadOnly)
        {
            if (FDeletedPathes.indexOf(Path) < 0)
            {
                result = null;
                FreeOnClose = false;
                for (i = 0; i < FStreamList.getCount(); i++)
                {
                    if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0)
                    {
                        result = ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getStream();
                        result.setPosition(0);

                        // A writable request upgrades a cached read-only stream, so closeStream
                        // will keep it and getZipPackageStream will treat the package as modified.
                        if (!ReadOnly)
                            if (((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getIsReadOnly())
                                ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).setIsReadOnly(false);
                        break;
                    }
                }
                if (result == null)
                {
                    ArcEntry = FZipReader.getDirectory();
                    ArcEntry = ArcEntry.entryWithPath(Path);
                    if (ArcEntry != null)
                    {
                        if (!ArcEntry.getIsDirectory())
                        {
                            Size = ArcEntry.getFileSize();
                            TElStream[] StreamRef = new TElStream[] {result};
                            boolean[] FreeOnCloseRef = new boolean[] {FreeOnClose};
                            // The temporary stream is sized from the entry's uncompressed size
                            // before the entry is extracted into it.
                            doCreateTemporaryStream(Size, StreamRef, FreeOnCloseRef);
                            result = StreamRef[0];
                            FreeOnClose = FreeOnCloseRef[0];
                            if (result != null)
                            {
                                StreamInfo = new TElOfficeZipStreamInfo();
                                StreamInfo.setStream(result);
                                StreamInfo.setFreeOnClose(FreeOnClose);
                                StreamInfo.setCustomData(false);
                                StreamInfo.setArchiveEntry(ArcEntry);
                                StreamInfo.setPath(Path);
                                StreamInfo.setIsReadOnly(ReadOnly);
                                FStreamList.add(StreamInfo);
                                // The reader writes into the extraction stream set on the entry,
                                // and the finally block detaches it so the entry does not keep a
                                // reference to the part stream.
                                ArcEntry.setExtractionStream(result);

                                try
                                {
                                    FZipReader.extract(ArcEntry, "");
                                }
                                finally
                                {
                                    ArcEntry.setExtractionStream(null);
                                }
                            }
                        }
                        else
                        {
                            // An interleaved part is stored as a directory of numbered pieces followed by a last piece
                            Size = 0;
                            i = 0;
                            // First pass only counts the numbered pieces and adds up their sizes.
                            // For example, two pieces of 100 and 200 bytes end the loop with i = 2
                            // and Size = 300; the last piece is then looked up with index 2, and
                            // if it holds 50 bytes the total is 350.
                            PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true));
                            while (PieceEntry != null && !PieceEntry.getIsDirectory())
                            {
                                Size += PieceEntry.getFileSize();
                                i++;
                                PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true));
                            }

                            PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, true, true));
                            if (PieceEntry == null || PieceEntry.getIsDirectory())
                                return result;
                            Size += PieceEntry.getFileSize();
                            TElStream[] StreamRef = new TElStream[] {result};
                            boolean[] FreeOnCloseRef = new boolean[] {FreeOnClose};
                            doCreateTemporaryStream(Size, StreamRef, FreeOnCloseRef);
                            result = StreamRef[0];
                            FreeOnClose = FreeOnCloseRef[0];
                            if (result != null)
                            {
                                StreamInfo = new TElOfficeZipStreamInfo();
                                StreamInfo.setStream(result);
                                StreamInfo.setFreeOnClose(FreeOnClose);
                                StreamInfo.setCustomData(false);
                                StreamInfo.setArchiveEntry(ArcEntry);
                                StreamInfo.setPath(Path);
                                StreamInfo.setIsReadOnly(ReadOnly);
                                FStreamList.add(StreamInfo);
                                // Second pass extracts the pieces one after another into the same
                                // stream, so their data is joined in index order, with the last
                                // piece appended after them.
                                i = 0;
                                PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true));
                                while (PieceEntry != null && !PieceEntry.getIsDirectory())
                                {
                                    PieceEntry.setExtractionStream(result);
                                    try
                                    {
                                        FZipReader.extract(PieceEntry, "");
                                    }
                                    finally
                                    {
                                        PieceEntry.setExtractionStream(null);
                                    }
                                    i++;
                                    PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true));
                                }

                                PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, true, true));
                                if (PieceEntry != null && !PieceEntry.getIsDirectory())
                                {
                                    PieceEntry.setExtractionStream(result);
                                    try
                                    {
                                        FZipReader.extract(PieceEntry, "");
                                    }
                                    finally
                                    {
                                        PieceEntry.setExtractionStream(null);
                                    }
                                }
                            }
                        }
                        // Extraction leaves the position at the end of the data, so the stream is
                        // rewound before the caller reads it.
                        if (result != null)
                            result.setPosition(0);
                    }
                }
            }
        }
        else
            throw new EElOfficePackageError("Failed to open part stream for writing");
        return result;
    }
    
    /**
     * Releases a stream obtained from this package, matched by object identity. Read-only streams
     * are closed and removed from FStreamList, while writable ones are left in place so their
     * changes can still be written. A null stream, or one that is not in the list, is ignored.
     */
    protected void closeStream(TElStream Stream)
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        StreamInfo = null;
        if (Stream != null)
        {
            for (i = 0; i < FStreamList.getCount(); i++)
            {
                if (((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getStream() != Stream)
                    continue;
                StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                // Modified streams stay open until the package is flushed
                if (!StreamInfo.getIsReadOnly())
                    break;
                StreamInfo.setStream(null);
                doCloseTemporaryStream(Stream, StreamInfo.getFreeOnClose());
                FStreamList.removeAt(i);
                SBUtils.freeAndNil(new Object[] {StreamInfo});
                break;
            }
        }
    }
    
    /**
     * Same as the stream overload, but matched by path.
     */
    protected void closeStream(String Path)
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        StreamInfo = null;
        for (i = 0; i < FStreamList.getCount(); i++)
        {
            if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) != 0)
                continue;
            StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
            // Modified streams stay open until the package is flushed
            if (!StreamInfo.getIsReadOnly())
                break;
            doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
            StreamInfo.setStream(null);
            FStreamList.removeAt(i);
            SBUtils.freeAndNil(new Object[] {StreamInfo});
            break;
        }
    }
    
    /**
     * Drops any open stream for Path, even a writable one, so unsaved changes to it are lost. The
     * path is added to the deleted list only if the archive has an entry for it, so a stream that
     * was only created in memory simply disappears, and a repeated delete does not add the path
     * twice.
     */
    protected void deleteStream(String Path)
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        TElZipArchiveDirectoryEntry ArcEntry;
        StreamInfo = null;
        if (!super.FIsReadOnly)
        {
            for (i = 0; i < FStreamList.getCount(); i++)
            {
                if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0)
                {
                    StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                    doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                    StreamInfo.setStream(null);
                    FStreamList.removeAt(i);
                    SBUtils.freeAndNil(new Object[] {StreamInfo});
                    break;
                }
            }
            if (FDeletedPathes.indexOf(Path) < 0)
            {
                ArcEntry = FZipReader.getDirectory();
                ArcEntry = ArcEntry.entryWithPath(Path);
                if (ArcEntry != null)
                    FDeletedPathes.add(Path);
            }
        }
        else
            throw new EElOfficePackageError("Failed to delete part stream (package is read-only)");
    }
    
    /**
     * Turns a part URI into an archive path by normalizing the slashes and removing one leading
     * slash, so /word/document.xml becomes word/document.xml. An empty result stays empty.
     */
    protected String getPathFromURI(String URI)
    {
        String result;
        result = "";
        result = SBStrUtils.pathNormalizeSlashes(URI);
        if (result != null && result.length() > 0 && (result.charAt(0) == '\\' || result.charAt(0) == '/'))
            result = SBStrUtils.stringRemove(result, 1, 1);
        return result;
    }
    
    /**
     * Builds the relationships path for a part by putting a _rels folder beside the part and
     * appending .rels to the part's file name, so word/document.xml becomes
     * word/_rels/document.xml.rels. An empty last component means the package itself, which maps
     * to _rels/.rels.
     */
    protected String getRelationshipsPath(String PartPath)
    {
        String result;
        result = "";
        result = SBStrUtils.pathLastComponent(PartPath);
        if (result != null && result.length() != 0)
            result = SBStrUtils.pathConcatenate(SBStrUtils.pathConcatenate(SBStrUtils.pathCutLastComponent(PartPath), "_rels"), result + ".rels");
        else
            result = "_rels/.rels";
        return result;
    }
    
    /**
     * The base class reads the package metadata first. The compression level is then copied from
     * the [Content_Types].xml entry, so a rebuilt archive keeps the source level, and 6 is used
     * when that entry is missing.
     */
    protected void extractPackageInfo()
    {
        TElZipArchiveDirectoryEntry ArcEntry;
        super.extractPackageInfo();
        ArcEntry = FZipReader.getDirectory();
        ArcEntry = ArcEntry.entryWithName("[Content_Types].xml");
        if (ArcEntry == null)
            FCompressionLevel = 6;
        else
            FCompressionLevel = ArcEntry.getCompressionLevel();
    }
    
    protected void readParts()
    {
        enumerateEntries(FZipReader.getDirectory());
    }

    /**
     * Walks a directory of the archive recursively and registers a part for each entry whose URI
     * has a known content type. A directory with a known content type counts as an interleaved
     * part only when its numbered pieces end in a last piece; j then holds the number of numbered
     * pieces. An incomplete directory is searched like a normal folder instead. Relationship parts
     * are not registered as parts. A second part with the same URI throws.
     */
    final void enumerateEntries(TElZipArchiveDirectoryEntry DirEntry)
    {
        int i, j;
        String LastComponent = "", URI = "", ContentType = "";
        TElZipArchiveDirectoryEntry ArcEntry, PieceEntry;
        TElOfficePackagePart Part;
        boolean Found;
        try
        {
            PieceEntry = null;
            Part = null;
            Found = false;
            for (i = 0; i < DirEntry.getEntriesCount(); i++)
            {
                ArcEntry = DirEntry.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i);
                LastComponent = SBStrUtils.pathLastComponent(ArcEntry.getPath());
                // Entries such as [Content_Types].xml are not parts
                if (LastComponent != null && LastComponent.length() > 0 && LastComponent.charAt(0) == '[')
                    continue;
                URI = SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.convertPartIRIToURI(ArcEntry.getPath()));
                boolean[] FoundRef = new boolean[] {Found};
                // getContentType sets the flag to show whether a content type is defined for this
                // URI.
                ContentType = getContentType(URI, FoundRef);
                Found = FoundRef[0];
                // Entries with no content type are not parts, but a directory of that kind may
                // still hold parts, so it is searched recursively.
                if (!Found)
                {
                    if (ArcEntry.getIsDirectory())
                        enumerateEntries(ArcEntry);
                    continue;
                }
                j = 0;
                if (ArcEntry.getIsDirectory())
                {
                    PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(j, false, true));
                    while (PieceEntry != null && !PieceEntry.getIsDirectory())
                    {
                        j++;
                        PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(j, false, true));
                    }
                    PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(j, true, true));
                    if (PieceEntry == null || PieceEntry.getIsDirectory())
                    {
                        enumerateEntries(ArcEntry);
                        continue;
                    }
                }
                // Relationship files are reached through getRelationshipsPath, not through the
                // parts list.
                if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-package.relationships+xml") != 0)
                {
                    if (getPart(URI) != null)
                        throw new EElOfficePackageError("Duplicate part (%s)", new Object[] {URI});
                    Part = new TElOfficePackagePart(this, ArcEntry.getPath(), URI, ContentType, j);
                    FParts.add(Part);
                }
            }
        }
        finally
        {
            // The working strings are released even when a duplicate-part error interrupts the
            // walk.
            String[] LastComponentRef = new String[] {LastComponent};
            SBUtils.releaseString(LastComponentRef);
            LastComponent = LastComponentRef[0];
            String[] URIRef = new String[] {URI};
            SBUtils.releaseString(URIRef);
            URI = URIRef[0];
            String[] ContentTypeRef = new String[] {ContentType};
            SBUtils.releaseString(ContentTypeRef);
            ContentType = ContentTypeRef[0];
        }
    }
    
    /**
     * Starts closed, with no source stream, and with the default compression level that close also
     * restores.
     */
    public TElOfficeZipPackage()
    {
        super();
        FStream = null;
        FStreamOffset = 0;
        FOwnStream = false;
        FCompressionLevel = 6;
        FZipPackageStream = null;
        FOwnZipPackageStream = false;
    }
    
    /**
     * Closes an open package first so part streams and an owned source stream are released before
     * the lists and the reader are freed.
     */
    public void Destroy()
    {
        if (super.FOpened)
            close();
        Object[] DeletedPathesRef = new Object[] {FDeletedPathes};
        SBUtils.freeAndNil(DeletedPathesRef);
        FDeletedPathes = (TElStringList) DeletedPathesRef[0];
        Object[] StreamListRef = new Object[] {FStreamList};
        SBUtils.freeAndNil(StreamListRef);
        FStreamList = (ArrayList) StreamListRef[0];
        Object[] ZipReaderRef = new Object[] {FZipReader};
        SBUtils.freeAndNil(ZipReaderRef);
        FZipReader = (TElZipReader) ZipReaderRef[0];
        super.Destroy();
    }
    
    /**
     * Opens without taking ownership of the stream and with write access.
     */
    public final void open(TElStream Stream)
    {
        open(Stream, false, false);
    }
    
    public final void open(TElStream Stream, boolean OwnStream)
    {
        open(Stream, OwnStream, false);
    }
    
    /**
     * Reads a package from the stream's current position, which becomes the archive offset.
     * FOpened is set before reading so that close(), which does nothing on a closed package, can
     * undo a partial open when the reader or the metadata parsing fails; the error is then
     * rethrown.
     */
    public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
    {
        close();
        FStream = Stream;
        FStreamOffset = Stream.getPosition();
        FOwnStream = OwnStream;
        super.FIsReadOnly = ReadOnly;
        super.FOpened = true;

        try
        {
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
     * Opens with a reader supplied by the caller in place of the package's own reader, which is
     * freed here. This overload never opens the reader, so it must already be open on the archive.
     * The package then owns it, and Destroy frees it.
     */
    public final void open(TElStream Stream, long StreamOffset, boolean OwnStream, boolean ReadOnly, TElZipReader ZipReader)
    {
        close();
        Object[] ZipReaderRef = new Object[] {FZipReader};
        SBUtils.freeAndNil(ZipReaderRef);
        FZipReader = (TElZipReader) ZipReaderRef[0];
        FZipReader = ZipReader;
        FStream = Stream;
        FStreamOffset = StreamOffset;
        FOwnStream = OwnStream;
        super.FIsReadOnly = ReadOnly;
        super.FOpened = true;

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
    
    /**
     * Writes all changes back into the source stream at its offset and truncates whatever followed
     * the old archive. When getZipPackageStream returns the source stream itself, nothing changed
     * and nothing is written. A read-only package is never written.
     */
    public void flush()
    {
        TElStream TmpStream;
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        if (!getIsReadOnly())
        {
            TmpStream = getZipPackageStream();
            if (FStream != TmpStream)
            {
                // The reader reads from FStream, so it is closed before that stream is
                // overwritten.
                FZipReader.close();

                try
                {
                    FStream.setPosition(FStreamOffset);
                    SBStreams.copyStream(TmpStream, FStream, 0, TmpStream.getLength(), true);
                    FStream.setLength(FStream.getPosition());
                }
                finally
                {
                    // The rebuilt copy is released even if the copy fails, so a later call
                    // rebuilds the archive from the current state.
                    closeZipPackageStream();
                }
                // The cached streams and the deleted list describe the old archive, so they are
                // discarded before the reader is reopened on the new data.
                for (i = 0; i < FStreamList.getCount(); i++)
                {
                    StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                    doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                    StreamInfo.setStream(null);
                    SBUtils.freeAndNil(new Object[] {StreamInfo});
                }
                FStreamList.clear();
                FDeletedPathes.clear();
                FStream.setPosition(FStreamOffset);
                FZipReader.open(FStream);
            }
        }
    }
    
    /**
     * Does nothing unless open. Each slot is cleared before its record is freed, and then the
     * rebuilt archive, the reader and an owned source stream are released. A stream that is not
     * owned is only forgotten, so the caller still has to free it.
     */
    public void close()
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        if (super.FOpened)
        {
            super.close();
            for (i = 0; i < FStreamList.getCount(); i++)
            {
                StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                FStreamList.setItem(i, null);
                doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                StreamInfo.setStream(null);
                SBUtils.freeAndNil(new Object[] {StreamInfo});
            }
            FStreamList.clear();
            FDeletedPathes.clear();
            closeZipPackageStream();
            FZipReader.close();
            if (!FOwnStream)
                FStream = null;
            else
            {
                Object[] StreamRef = new Object[] {FStream};
                SBUtils.freeAndNil(StreamRef);
                FStream = (TElStream) StreamRef[0];
            }
            FStreamOffset = 0;
            FOwnStream = false;
            FCompressionLevel = 6;
        }
    }
    
    /**
     * Gives each written entry the package's current compression level.
     */
    final void setupZipEntry(TElZipArchiveDirectoryEntry ZipEntry)
    {
        // 8 = deflate
        ZipEntry.setCompressionMethod(8);
        ZipEntry.setCompressionLevel(FCompressionLevel);
    }
    
    /**
     * Returns the archive as it would be saved, rebuilding it only when something changed. When
     * nothing changed, it returns FStream itself, rewound to the offset, so the caller must not
     * free it; flush relies on this identity to skip writing. A rebuilt archive is cached until
     * closeZipPackageStream and returned at position 0.
     */
    public TElStream getZipPackageStream()
    {
        TElStream result;
        TElZipWriter ZipWriter;
        TElOfficePackagePart Part;
        int i;
        String RelPath = "";
        boolean Modified;
        result = null;
        if (FZipPackageStream == null)
        {
            if (!getContentTypes().getIsModified() && 
                !getRelationships().getIsModified() &&
                    !getCoreProperties().getIsModified() &&
                    FDeletedPathes.getCount() <= 0)
                Modified = false;
            else
                Modified = true;
            if (!Modified)
            {
                for (i = 0; i < FStreamList.getCount(); i++)
                {
                    if (!((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getIsReadOnly())
                    {
                        Modified = true;
                        break;
                    }
                }
            }
            // The relationships of a part count only if they were loaded, which is when
            // FRelationships is non-null.
            if (!Modified)
            {
                for (i = 0; i < FParts.getCount(); i++)
                {
                    if (((TElOfficePackagePart) FParts.getItem(i)).FRelationships != null && 
                        ((TElOfficeOpenXMLElement) ((TElOfficePackagePart) FParts.getItem(i)).FRelationships).getIsModified())
                    {
                        Modified = true;
                        break;
                    }
                }
            }
            if (!Modified)
            {
                FStream.setPosition(FStreamOffset);
                result = FStream;
            }
            else
            {

                // Metadata is saved into its part streams before the entry list is built, so the
                // writer reads the updated content through the callbacks.
                flushCoreProperties();
                flushRelationships();
                flushPackageRelationships();
                flushContentTypes();
                TElStream[] StreamRef = new TElStream[] {FZipPackageStream};
                boolean[] OwnStreamRef = new boolean[] {FOwnZipPackageStream};
                // The size hint is twice the remaining source bytes plus 4096; for 10000 bytes
                // left after the current position it is 24096.
                doCreateTemporaryStream(((FStream.getLength() - FStream.getPosition()) << 1) + 4096, StreamRef, OwnStreamRef);
                FZipPackageStream = StreamRef[0];
                FOwnZipPackageStream = OwnStreamRef[0];
                ZipWriter = new TElZipWriter(null);
                try
                {
                    ZipWriter.createArchive();
                    ZipWriter.setCompressionAlgorithm(8);
                    ZipWriter.setCompressionLevel(FCompressionLevel);
                    // Each part's relationships entry comes before the part itself, and only when
                    // it is not deleted and a stream for it can be opened. Deleted parts are
                    // skipped.
                    for (i = 0; i < FParts.getCount(); i++)
                    {
                        Part = (TElOfficePackagePart) FParts.getItem(i);
                        RelPath = getRelationshipsPath(Part.FPath);
                        if (FDeletedPathes.indexOf(RelPath) < 0 && getStream(RelPath) != null)
                            setupZipEntry(ZipWriter.getDirectory().addEntry(RelPath));
                        if (FDeletedPathes.indexOf(Part.FPath) < 0)
                            setupZipEntry(ZipWriter.getDirectory().addEntry(Part.FPath));
                    }
                    
                    RelPath = getRelationshipsPath("");
                    if (getStream(RelPath) != null)
                        setupZipEntry(ZipWriter.getDirectory().addEntry(RelPath));
                    // [Content_Types].xml is always added, after all parts and the package
                    // relationships.
                    setupZipEntry(ZipWriter.getDirectory().addEntry("[Content_Types].xml"));
                    ZipWriter.setOnCompressionStreamNeeded(new TSBZipCompressionStreamNeededEvent(this, "handleCompressionStreamNeeded", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}));
                    ZipWriter.setOnCompressionFinished(new TSBZipCompressionFinishedEvent(this, "handleCompressionFinished", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}));
                    FZipPackageStream.setPosition(0);
                    // Entries are compressed in the order they were added, and the two callbacks
                    // open and release each part stream during this call.
                    ZipWriter.compress(FZipPackageStream);
                    // Cuts off any data left over from an earlier, longer use of the temporary
                    // stream.
                    FZipPackageStream.setLength(FZipPackageStream.getPosition());
                }
                finally
                {
                    Object[] ZipWriterRef = new Object[] {ZipWriter};
                    SBUtils.freeAndNil(ZipWriterRef);
                    ZipWriter = (TElZipWriter) ZipWriterRef[0];
                    String[] RelPathRef = new String[] {RelPath};
                    SBUtils.releaseString(RelPathRef);
                    RelPath = RelPathRef[0];
                }
                FZipPackageStream.setPosition(0);
                result = FZipPackageStream;
            }
        }
        else
            result = FZipPackageStream;
        return result;
    }
    
    /**
     * The field is cleared even if closing the stream throws, so the next getZipPackageStream
     * builds a new archive.
     */
    public void closeZipPackageStream()
    {
        if (FZipPackageStream != null)
            try
            {
                doCloseTemporaryStream(FZipPackageStream, FOwnZipPackageStream);
            }
            finally
            {
                FZipPackageStream = null;
            }
    }
    
    public int getCompressionLevel()
    {
        int result;
        result = 0;
        result = FCompressionLevel;
        return result;
    }
    
    /**
     * Applies to entries written by the next rebuild. It is overwritten on open and reset to 6 by
     * close.
     */
    public void setCompressionLevel(int value)
    {
        FCompressionLevel = value;
    }
    
    /**
     * The reader stays owned by the package, and flush closes and reopens it.
     */
    public TElZipReader getZipReader()
    {
        TElZipReader result;
        result = null;
        result = FZipReader;
        return result;
    }
    
    public static TElOfficeZipPackage create__fpcvirtualclassmethod__(Class type)
    {
        TElOfficeZipPackage result;
        result = new TElOfficeZipPackage();
        return result;
    }
    
    /**
     * Builds a holder for the method create__fpcvirtualclassmethod__ on the given class, copies it
     * into invoker with fpcDeepCopy, and returns the instance that the call produces.
     */
    public static TElOfficeZipPackage create(Class type)
    {
        VirtualClassMethodHolder invoker;
        invoker = new VirtualClassMethodHolder();
        new VirtualClassMethodHolder(type, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(invoker);
        return invoker.invoke();
    }

    /**
     * Has an empty body, so the class initializer below has no further effect.
     */
    public static void fpc_init_typed_consts_helper()
    {

    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Wraps a method reference for create; invoke calls it with no arguments and casts the result
     * to TElOfficeZipPackage.
     */
    private static final class VirtualClassMethodHolder extends FpcBaseProcVarType
    {
        public VirtualClassMethodHolder(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodHolder(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodHolder()
        {
            super();
        }

        public final TElOfficeZipPackage invoke()
        {
            TElOfficeZipPackage result;
            result = null;
            result = (TElOfficeZipPackage) invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
