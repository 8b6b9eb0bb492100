package ObnoRix.ZIP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Writes a ZIP archive. createArchive() starts an empty one, open() takes the entries of an
 * existing archive for an update; entries are added to getDirectory() (or from disk with add),
 * and compress() writes the whole archive to a stream. A new entry's data comes from its input
 * stream, from its file, or else from the OnCompressionStreamNeeded event; entries of an opened
 * archive are copied as they are. Entries are written in directory order, depth first.
 */
public class TElZipWriter extends TObject
{
    TElZipArchiveDirectoryEntry FDirectory = new TElZipArchiveDirectoryEntry();
    int FCompressionAlgorithm = 8;
    int FCompressionLevel = 6;
    TSBZipCompressionStreamNeededEvent FOnCompressionStreamNeeded;
    TSBZipCompressionFinishedEvent FOnCompressionFinished;

    /** The owner is not used. */
    public TElZipWriter(Object Owner)
    {
    }

    /** Starts a new, empty archive. */
    public void createArchive()
    {
        close();
    }

    /**
     * Takes the entries of the archive in Stream, so that compress() writes them again together
     * with the entries added since. Their data is read now, so compress() may overwrite the
     * same stream.
     */
    public void open(TElStream Stream)
    {
        long start;
        close();
        start = TElZipReader.readDirectory(Stream, FDirectory);
        loadRawData(Stream, start, FDirectory);
    }

    /** Drops the archive's entries. Compression settings and events are kept. */
    public void close()
    {
        FDirectory = new TElZipArchiveDirectoryEntry();
    }

    @Override
    public void Destroy()
    {
        close();
        super.Destroy();
    }

    public TElZipArchiveDirectoryEntry getDirectory()
    {
        TElZipArchiveDirectoryEntry result;
        result = FDirectory;
        return result;
    }

    /**
     * Adds a file from disk as an entry of the root, or the files and folders inside a folder
     * (not the folder itself), keeping their relative paths. The files are read by compress().
     */
    public void add(String Path)
    {
        File file;
        file = new File(Path);
        if (file.isDirectory())
            addFolder(file, FDirectory);
        else if (file.isFile())
            FDirectory.addEntry(file.getName()).FSourceFile = file;
        else
            throw new EObnoRixError("File not found (" + Path + ")");
    }

    /**
     * Writes the archive to Stream at its position, which is left after the archive's end.
     */
    public void compress(TElStream Stream)
    {
        long start;
        int[] count;
        byte[] cd;
        ByteArrayOutputStream central;
        ByteBuffer end;
        start = Stream.getPosition();
        central = new ByteArrayOutputStream();
        count = new int[1];
        writeEntries(Stream, start, FDirectory, central, count);
        cd = central.toByteArray();
        end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        end.putInt(SBZipUtils.ZIP_SIGNATURE_END_OF_CENTRAL_DIRECTORY).putShort((short) 0).putShort((short) 0)
            .putShort((short) count[0]).putShort((short) count[0]).putInt(cd.length)
            .putInt((int) (Stream.getPosition() - start)).putShort((short) 0);
        Stream.write(cd, 0, cd.length);
        Stream.write(end.array(), 0, 22);
    }

    /** Method (0 stored, 8 deflated) of entries that set none. */
    public void setCompressionAlgorithm(int Value)
    {
        FCompressionAlgorithm = Value;
    }

    /** Deflate level (0..9) of entries that set none. */
    public void setCompressionLevel(int Value)
    {
        FCompressionLevel = Value;
    }

    public void setOnCompressionStreamNeeded(TSBZipCompressionStreamNeededEvent Value)
    {
        FOnCompressionStreamNeeded = Value;
    }

    public void setOnCompressionFinished(TSBZipCompressionFinishedEvent Value)
    {
        FOnCompressionFinished = Value;
    }

    static boolean assigned(FpcBaseProcVarType Event)
    {
        return Event != null && Event.method != null && Event.method.code != null;
    }

    final void loadRawData(TElStream Stream, long Start, TElZipArchiveDirectoryEntry Dir)
    {
        TElZipArchiveDirectoryEntry entry;
        for (int i = 0; i < Dir.getEntriesCount(); i++)
        {
            entry = Dir.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i);
            if (entry.getIsDirectory())
                loadRawData(Stream, Start, entry);
            else
                entry.FRawData = TElZipReader.readRawData(Stream, Start, entry);
        }
    }

    final void addFolder(File Folder, TElZipArchiveDirectoryEntry Dir)
    {
        File[] files;
        TElZipArchiveDirectoryEntry entry;
        files = Folder.listFiles();
        if (files == null)
            throw new EObnoRixError("Cannot list folder (" + Folder + ")");
        Arrays.sort(files);
        for (File f : files)
        {
            entry = Dir.addEntry(f.getName());
            if (f.isDirectory())
            {
                entry.setIsDirectory(true);
                addFolder(f, entry);
            }
            else
                entry.FSourceFile = f;
        }
    }

    /**
     * A directory gets a record of its own only when it is empty: the paths of its entries
     * imply it otherwise. A new entry without data is left out.
     */
    final void writeEntries(TElStream Stream, long Start, TElZipArchiveDirectoryEntry Dir, ByteArrayOutputStream Central, int[] Count)
    {
        TElZipArchiveDirectoryEntry entry;
        boolean fresh;
        for (int i = 0; i < Dir.getEntriesCount(); i++)
        {
            entry = Dir.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i);
            if (entry.getIsDirectory())
            {
                if (entry.getEntriesCount() > 0)
                {
                    writeEntries(Stream, Start, entry, Central, Count);
                    continue;
                }
                entry.FRawData = new byte[0];
                entry.FRawMethod = 0;
                entry.FFlags = 0;
                entry.FCrc = 0;
                entry.FFileSize = 0;
                entry.FCompressedSize = 0;
                entry.FDosDateTime = dosDateTime();
                fresh = false;
            }
            else
            {
                fresh = entry.FRawData == null;
                if (fresh && !compressEntry(entry))
                    continue;
            }
            writeEntry(Stream, Start, entry, Central);
            Count[0]++;
            if (fresh && assigned(FOnCompressionFinished))
                FOnCompressionFinished.invoke(this, entry);
        }
    }

    /** Gets a new entry's data and compresses it into FRawData; false when it has no data. */
    final boolean compressEntry(TElZipArchiveDirectoryEntry Entry)
    {
        byte[] data;
        TElStream input;
        CRC32 crc;
        int method, level;
        if (Entry.FSourceFile != null)
        {
            try
            {
                data = Files.readAllBytes(Entry.FSourceFile.toPath());
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        else
        {
            input = Entry.FInputStream;
            if (input == null && assigned(FOnCompressionStreamNeeded))
                input = FOnCompressionStreamNeeded.invoke(this, Entry);
            if (input == null)
                return false;
            data = TElZipReader.readToEnd(input);
        }
        crc = new CRC32();
        crc.update(data);
        Entry.FCrc = (int) crc.getValue();
        Entry.FFileSize = data.length;
        Entry.FDosDateTime = dosDateTime();
        method = Entry.FCompressionMethod >= 0 ? Entry.FCompressionMethod : FCompressionAlgorithm;
        level = Entry.FCompressionLevel >= 0 ? Entry.FCompressionLevel : FCompressionLevel;
        if (method == 8)
        {
            Entry.FRawData = deflate(data, level);
            Entry.FFlags = level >= 8 ? 2 : level == 2 ? 4 : level == 1 ? 6 : 0;
        }
        else if (method == 0)
        {
            Entry.FRawData = data;
            Entry.FFlags = 0;
        }
        else
            throw new EObnoRixError("Unsupported ZIP compression method " + method);
        Entry.FRawMethod = method;
        Entry.FCompressedSize = Entry.FRawData.length;
        return true;
    }

    static byte[] deflate(byte[] Data, int Level)
    {
        ByteArrayOutputStream result;
        Deflater deflater;
        byte[] buf;
        result = new ByteArrayOutputStream(Data.length / 2 + 64);
        deflater = new Deflater(Math.min(Level, 9), true);
        try
        {
            deflater.setInput(Data);
            deflater.finish();
            buf = new byte[65536];
            while (!deflater.finished())
                result.write(buf, 0, deflater.deflate(buf));
        }
        finally
        {
            deflater.end();
        }
        return result.toByteArray();
    }

    /** Writes the local header and data of the entry and adds its central directory record. */
    final void writeEntry(TElStream Stream, long Start, TElZipArchiveDirectoryEntry Entry, ByteArrayOutputStream Central)
    {
        byte[] name;
        int flags;
        long offset;
        ByteBuffer h;
        name = (Entry.getPath() + (Entry.getIsDirectory() ? "/" : "")).getBytes(StandardCharsets.UTF_8);
        // Data descriptors are not written: the sizes and CRC are in the headers.
        flags = Entry.FFlags & ~0x0008;
        for (byte c : name)
            if (c < 0)
                flags |= 0x0800;
        offset = Stream.getPosition() - Start;
        h = ByteBuffer.allocate(30 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER).putShort((short) 20).putShort((short) flags)
            .putShort((short) Entry.FRawMethod).putInt(Entry.FDosDateTime).putInt(Entry.FCrc)
            .putInt((int) Entry.FCompressedSize).putInt((int) Entry.FFileSize)
            .putShort((short) name.length).putShort((short) 0).put(name);
        Stream.write(h.array(), 0, h.capacity());
        Stream.write(Entry.FRawData, 0, Entry.FRawData.length);
        h = ByteBuffer.allocate(46 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER).putShort((short) 20).putShort((short) 20)
            .putShort((short) flags).putShort((short) Entry.FRawMethod).putInt(Entry.FDosDateTime)
            .putInt(Entry.FCrc).putInt((int) Entry.FCompressedSize).putInt((int) Entry.FFileSize)
            .putShort((short) name.length).putShort((short) 0).putShort((short) 0).putShort((short) 0)
            .putShort((short) 0).putInt(Entry.getIsDirectory() ? 0x10 : 0).putInt((int) offset).put(name);
        Central.write(h.array(), 0, h.capacity());
        Entry.FLocalHeaderOffset = offset;
    }

    /** The current local time in MS-DOS date/time form (date in the high half). */
    static int dosDateTime()
    {
        LocalDateTime t;
        t = LocalDateTime.now();
        return (t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16
            | t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() / 2;
    }
}
