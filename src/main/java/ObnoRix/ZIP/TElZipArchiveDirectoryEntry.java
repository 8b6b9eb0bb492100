package ObnoRix.ZIP;

import java.io.File;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStream;

/**
 * An entry of a ZIP archive's directory tree. The root entry has an empty name and path; a
 * path is the names from the root joined by '/', e.g. "META-INF/manifest.xml". Paths given to
 * the look-up methods may use '/' or '\' and may start with a separator.
 */
public class TElZipArchiveDirectoryEntry extends TElArchiveDirectoryEntry
{
    /** 0 = stored, 8 = deflated; -1 = the writer's algorithm. */
    int FCompressionMethod = -1;
    /** 0..9; -1 = the writer's level. */
    int FCompressionLevel = -1;
    /** Method of FRawData as written in the archive. */
    int FRawMethod;
    int FFlags;
    int FCrc;
    long FCompressedSize;
    int FDosDateTime;
    long FLocalHeaderOffset;
    /** Compressed data ready to be written (entries of an archive opened for update). */
    byte[] FRawData;
    /** File on disk whose content the writer stores (entries made by TElZipWriter.add). */
    File FSourceFile;
    TElStream FInputStream;
    TElStream FExtractionStream;

    /**
     * Returns the entry at the path below this one, creating it and any missing directories on
     * the way. An entry that already exists is returned as it is.
     */
    public TElZipArchiveDirectoryEntry addEntry(String Path)
    {
        TElZipArchiveDirectoryEntry result, child;
        result = this;
        for (String name : splitPath(Path))
        {
            child = result.entryWithName(name);
            if (child == null)
            {
                child = new TElZipArchiveDirectoryEntry();
                child.FName = name;
                child.FParent = result;
                result.FEntries.add(child);
            }
            result.FIsDirectory = true;
            result = child;
        }
        return result;
    }

    /** The entry directly inside this one with the given name (case-sensitive), or null. */
    public TElZipArchiveDirectoryEntry entryWithName(String Name)
    {
        TElZipArchiveDirectoryEntry result;
        result = null;
        for (TElArchiveDirectoryEntry e : FEntries)
        {
            if (e.FName.equals(Name))
            {
                result = (TElZipArchiveDirectoryEntry) e;
                break;
            }
        }
        return result;
    }

    /** The entry at the path below this one, or null. */
    public TElZipArchiveDirectoryEntry entryWithPath(String Path)
    {
        TElZipArchiveDirectoryEntry result;
        result = this;
        for (String name : splitPath(Path))
        {
            result = result.entryWithName(name);
            if (result == null)
                break;
        }
        return result;
    }

    /** Removes the entry at the path below this one, with everything inside it. */
    public void removeEntry(String Path)
    {
        TElZipArchiveDirectoryEntry entry;
        entry = entryWithPath(Path);
        if (entry != null && entry.FParent != null)
            entry.FParent.FEntries.remove(entry);
    }

    /** Indexed Entries property: the Index-th entry directly inside this one. */
    public TElZipArchiveDirectoryEntry tElZipArchiveDirectoryEntry$Entries$public$getter$407(int Index)
    {
        TElZipArchiveDirectoryEntry result;
        result = (TElZipArchiveDirectoryEntry) FEntries.get(Index);
        return result;
    }

    public String getFileName()
    {
        String result;
        result = FName;
        return result;
    }

    public String getPath()
    {
        String result;
        if (FParent == null)
            result = "";
        else
        {
            result = ((TElZipArchiveDirectoryEntry) FParent).getPath();
            result = result.isEmpty() ? FName : result + "/" + FName;
        }
        return result;
    }

    /**
     * Level the entry was (or is to be) deflated with. For an entry read from an archive it is
     * told by the entry's flags: 9 maximum, 6 normal, 2 fast, 1 super fast, 0 stored.
     */
    public int getCompressionLevel()
    {
        int result;
        result = FCompressionLevel;
        return result;
    }

    public void setCompressionLevel(int Value)
    {
        FCompressionLevel = Value;
    }

    /** 0 stores the entry, 8 deflates it. Applies to entries the writer compresses. */
    public void setCompressionMethod(int Value)
    {
        FCompressionMethod = Value;
    }

    /** Stream whose remaining content the writer stores as the entry's data. */
    public TElStream getInputStream()
    {
        TElStream result;
        result = FInputStream;
        return result;
    }

    public void setInputStream(TElStream Value)
    {
        FInputStream = Value;
    }

    /** Stream that TElZipReader.extract writes the entry's data to, at its position. */
    public void setExtractionStream(TElStream Value)
    {
        FExtractionStream = Value;
    }

    static String[] splitPath(String Path)
    {
        String p;
        p = SBStrUtils.pathNormalizeSlashes(Path);
        while (p.startsWith("/"))
            p = p.substring(1);
        while (p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/+");
    }
}
