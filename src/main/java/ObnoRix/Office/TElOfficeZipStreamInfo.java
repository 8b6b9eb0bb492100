/*
 * Bookkeeping record that ties an open stream to its ZIP directory entry and path, with flags for
 * free-on-close, read-only use and custom data. Every member is a plain getter or setter, and no
 * method here acts on the flags. Destroy releases the path string and drops the stream and entry
 * references without destroying those objects.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

class TElOfficeZipStreamInfo extends TObject 
{

TElStream FStream;

TElZipArchiveDirectoryEntry FArchiveEntry;

String FPath;

/**
 * This flag is only stored; no method in this class frees FStream based on it.
 */
boolean FFreeOnClose;

boolean FIsReadOnly;

boolean FCustomData;

static 
{
    fpc_init_typed_consts_helper();
}

public boolean getFreeOnClose()
{
    boolean result;

    result = false;
    result = FFreeOnClose;

    return result;
}

public void setFreeOnClose(boolean newValue)
{
    FFreeOnClose = newValue;
}

public TElStream getStream()
{
    TElStream result;

    result = null;
    result = FStream;

    return result;
}

public void setStream(TElStream newValue)
{
    FStream = newValue;
}

public TElZipArchiveDirectoryEntry getArchiveEntry()
{
    TElZipArchiveDirectoryEntry result;

    result = null;
    result = FArchiveEntry;

    return result;
}

public void setArchiveEntry(TElZipArchiveDirectoryEntry newValue)
{
    FArchiveEntry = newValue;
}

public String getPath()
{
    String result;

    result = "";
    result = FPath;

    return result;
}

public void setPath(String newValue)
{
    FPath = newValue;
}

public boolean getIsReadOnly()
{
    boolean result;

    result = false;
    result = FIsReadOnly;

    return result;
}

public void setIsReadOnly(boolean newValue)
{
    FIsReadOnly = newValue;
}

public boolean getCustomData()
{
    boolean result;

    result = false;
    result = FCustomData;

    return result;
}

public void setCustomData(boolean newValue)
{
    FCustomData = newValue;
}

/**
 * Defaults are no stream, no entry, an empty path and all three flags false.
 */
public TElOfficeZipStreamInfo()
{
    super();
    FStream = null;
    FArchiveEntry = null;
    FPath = SBStrUtils.EmptyString;
    FFreeOnClose = false;
    FIsReadOnly = false;
    FCustomData = false;
}

/**
 * The path is released through a one-element array passed by reference, and the released value is
 * written back.
 */
public void Destroy()
{
    {
        String[] __refArg0 = new String[1];
        system.fpc_initialize_array_unicodestring(__refArg0,0);
        String[] s = __refArg0;
        s[0] = FPath;
        SBUtils.releaseString(s);
        FPath = s[0];
    }

    // These lines only drop the references; the stream is not closed or freed here, even when
    // FFreeOnClose is true.
    FStream = null;
    FArchiveEntry = null;
    super.Destroy();
}

public static void fpc_init_typed_consts_helper()
{
}


}
