package ObnoRix.ZIP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/**
 * Reads a ZIP archive from a stream: open() reads the central directory into a tree of entries
 * (getDirectory()), extract() decompresses one entry. Entry data is read from the stream when
 * extracted, so the stream must stay open until close(). Stored and deflated entries are read;
 * entries written with data descriptors are read from their central directory record.
 */
public class TElZipReader extends TObject
{
    TElStream FStream;
    /** Position of the archive's first byte in FStream. */
    long FArchiveStart;
    TElZipArchiveDirectoryEntry FDirectory = new TElZipArchiveDirectoryEntry();

    /** The owner is not used. */
    public TElZipReader(Object Owner)
    {
    }

    /**
     * Reads the archive's directory. The archive is found from the end of the stream, so it may
     * start at any position of it.
     */
    public void open(TElStream Stream)
    {
        close();
        FArchiveStart = readDirectory(Stream, FDirectory);
        FStream = Stream;
    }

    /** Forgets the stream and the directory; the stream itself is left open. */
    public void close()
    {
        FStream = null;
        FArchiveStart = 0;
        FDirectory = new TElZipArchiveDirectoryEntry();
    }

    @Override
    public void Destroy()
    {
        close();
        super.Destroy();
    }

    /** Root entry of the archive (empty while no archive is open). */
    public TElZipArchiveDirectoryEntry getDirectory()
    {
        TElZipArchiveDirectoryEntry result;
        result = FDirectory;
        return result;
    }

    /**
     * Decompresses the entry and checks its CRC. The data goes to the entry's extraction stream
     * when one is set, else to the file at the entry's path below the folder Path.
     */
    public void extract(TElZipArchiveDirectoryEntry Entry, String Path)
    {
        byte[] data;
        java.nio.file.Path file;
        if (FStream == null)
            throw new EObnoRixError("ZIP archive is not opened");
        data = Entry.getIsDirectory() ? new byte[0] : decode(Entry, readRawData(FStream, FArchiveStart, Entry));
        if (Entry.FExtractionStream != null)
            Entry.FExtractionStream.write(data, 0, data.length);
        else
        {
            file = Paths.get(Path, Entry.getPath());
            if (!file.toAbsolutePath().normalize().startsWith(Paths.get(Path).toAbsolutePath().normalize()))
                throw new EObnoRixError("Invalid ZIP archive (entry path outside the extraction folder: " + Entry.getPath() + ")");
            try
            {
                if (Entry.getIsDirectory())
                    Files.createDirectories(file);
                else
                {
                    if (file.getParent() != null)
                        Files.createDirectories(file.getParent());
                    Files.write(file, data);
                }
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Reads the central directory of the archive in Stream into Root and returns the position
     * where the archive starts.
     */
    static long readDirectory(TElStream Stream, TElZipArchiveDirectoryEntry Root)
    {
        long length, endPos, start, cdSize, cdOffset;
        int tail, p, q, count, nameLen;
        byte[] buf;
        ByteBuffer b, cd;
        String name;
        TElZipArchiveDirectoryEntry entry;
        length = Stream.getLength();
        // The end record is 22 bytes followed by a comment of at most 65535 bytes.
        tail = (int) Math.min(length, 22 + 65535);
        buf = readAt(Stream, length - tail, tail);
        p = tail - 22;
        while (p >= 0 && SBZipUtils.bufferToUINT32(buf, p) != SBZipUtils.ZIP_SIGNATURE_END_OF_CENTRAL_DIRECTORY)
            p--;
        if (p < 0)
            throw new EObnoRixError("Invalid ZIP archive (end of central directory not found)");
        b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        count = b.getShort(p + 10) & 0xFFFF;
        cdSize = b.getInt(p + 12) & 0xFFFFFFFFL;
        cdOffset = b.getInt(p + 16) & 0xFFFFFFFFL;
        endPos = length - tail + p;
        start = endPos - cdSize - cdOffset;
        if (start < 0)
            throw new EObnoRixError("Invalid ZIP archive (bad central directory offset)");
        cd = ByteBuffer.wrap(readAt(Stream, start + cdOffset, (int) cdSize)).order(ByteOrder.LITTLE_ENDIAN);
        q = 0;
        for (int i = 0; i < count; i++)
        {
            if (cd.getInt(q) != SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER)
                throw new EObnoRixError("Invalid ZIP archive (bad central directory record)");
            nameLen = cd.getShort(q + 28) & 0xFFFF;
            name = new String(cd.array(), q + 46, nameLen, StandardCharsets.UTF_8);
            entry = Root.addEntry(name);
            if (name.endsWith("/") || name.endsWith("\\"))
                entry.FIsDirectory = true;
            else
            {
                entry.FFlags = cd.getShort(q + 8) & 0xFFFF;
                entry.FRawMethod = cd.getShort(q + 10) & 0xFFFF;
                entry.FDosDateTime = cd.getInt(q + 12);
                entry.FCrc = cd.getInt(q + 16);
                entry.FCompressedSize = cd.getInt(q + 20) & 0xFFFFFFFFL;
                entry.FFileSize = cd.getInt(q + 24) & 0xFFFFFFFFL;
                entry.FLocalHeaderOffset = cd.getInt(q + 42) & 0xFFFFFFFFL;
                entry.FCompressionLevel = entry.FRawMethod != 8 ? 0
                    : new int[] {6, 9, 2, 1}[(entry.FFlags >> 1) & 3];
            }
            q += 46 + nameLen + (cd.getShort(q + 30) & 0xFFFF) + (cd.getShort(q + 32) & 0xFFFF);
        }
        return start;
    }

    /** The entry's data as stored in the archive (compressed), found through its local header. */
    static byte[] readRawData(TElStream Stream, long ArchiveStart, TElZipArchiveDirectoryEntry Entry)
    {
        byte[] header;
        long dataPos;
        header = readAt(Stream, ArchiveStart + Entry.FLocalHeaderOffset, 30);
        if (SBZipUtils.bufferToUINT32(header, 0) != SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER)
            throw new EObnoRixError("Invalid ZIP archive (bad local header of " + Entry.getPath() + ")");
        dataPos = ArchiveStart + Entry.FLocalHeaderOffset + 30
            + SBUtils.getWordLEFromByteArray(header, 26) + SBUtils.getWordLEFromByteArray(header, 28);
        return readAt(Stream, dataPos, (int) Entry.FCompressedSize);
    }

    /** Decompresses raw entry data and checks it against the entry's size and CRC. */
    static byte[] decode(TElZipArchiveDirectoryEntry Entry, byte[] Raw)
    {
        byte[] result;
        Inflater inflater;
        CRC32 crc;
        if (Entry.FRawMethod == 0)
            result = Raw;
        else if (Entry.FRawMethod == 8)
        {
            inflater = new Inflater(true);
            try
            {
                inflater.setInput(Raw);
                result = new byte[(int) Entry.FFileSize];
                int n = 0;
                while (n < result.length && !inflater.finished())
                {
                    int k = inflater.inflate(result, n, result.length - n);
                    if (k == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                        break;
                    n += k;
                }
                if (n != result.length)
                    throw new EObnoRixError("Invalid ZIP archive (size mismatch in " + Entry.getPath() + ")");
            }
            catch (DataFormatException e)
            {
                throw new EObnoRixError("Invalid ZIP archive (bad compressed data in " + Entry.getPath() + ")");
            }
            finally
            {
                inflater.end();
            }
        }
        else
            throw new EObnoRixError("Unsupported ZIP compression method " + Entry.FRawMethod + " (" + Entry.getPath() + ")");
        crc = new CRC32();
        crc.update(result);
        if ((int) crc.getValue() != Entry.FCrc)
            throw new EObnoRixError("Invalid ZIP archive (CRC mismatch in " + Entry.getPath() + ")");
        return result;
    }

    /** Reads exactly Count bytes at Position. */
    static byte[] readAt(TElStream Stream, long Position, int Count)
    {
        byte[] result;
        int n, k;
        result = new byte[Count];
        Stream.setPosition(Position);
        n = 0;
        while (n < Count)
        {
            k = Stream.read(result, n, Count - n);
            if (k <= 0)
                throw new EObnoRixError("Invalid ZIP archive (unexpected end of data)");
            n += k;
        }
        return result;
    }

    /** Reads the stream from its position to its end. */
    static byte[] readToEnd(TElStream Stream)
    {
        ByteArrayOutputStream result;
        byte[] buf;
        int k;
        result = new ByteArrayOutputStream();
        buf = new byte[65536];
        while ((k = Stream.read(buf, 0, buf.length)) > 0)
            result.write(buf, 0, k);
        return result.toByteArray();
    }
}
