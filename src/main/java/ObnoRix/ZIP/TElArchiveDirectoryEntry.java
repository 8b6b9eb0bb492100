package ObnoRix.ZIP;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * A node of an archive's directory tree: a file, or a directory holding further entries.
 */
public class TElArchiveDirectoryEntry extends TObject
{
    String FName = "";
    TElArchiveDirectoryEntry FParent;
    final ArrayList<TElArchiveDirectoryEntry> FEntries = new ArrayList<>();
    boolean FIsDirectory;
    long FFileSize;

    /** Number of entries directly inside this one. */
    public int getEntriesCount()
    {
        int result;
        result = FEntries.size();
        return result;
    }

    /** Uncompressed size of the file's data. */
    public long getFileSize()
    {
        long result;
        result = FFileSize;
        return result;
    }

    public boolean getIsDirectory()
    {
        boolean result;
        result = FIsDirectory;
        return result;
    }

    public void setIsDirectory(boolean Value)
    {
        FIsDirectory = Value;
    }
}
