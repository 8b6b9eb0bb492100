/*
 * Represents one directory entry of a compound file: its name, a copy of its raw directory record,
 * its stream ID and its links to parent, left, right and child entries. init fills the entry from
 * a record read from storage, checking and decoding the UTF-16LE name. setName validates a new
 * name and rewrites the record's name bytes and length. Renaming marks the entry changed and
 * re-inserts it into its parent storage entry, and Destroy clears every link.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCompoundFileCustomEntry extends TObject 
{
  protected TElCompoundFileStorage FStorage;
  protected int FSID;
  protected TSBCompoundFileDirectoryEntry FDirEntry = new TSBCompoundFileDirectoryEntry();
  protected TElCompoundFileStorageEntry FParentStorageEntry;
  protected TElCompoundFileCustomEntry FParentEntry;
  protected TElCompoundFileCustomEntry FLeftEntry;
  protected TElCompoundFileCustomEntry FRightEntry;
  protected TElCompoundFileCustomEntry FChildEntry;
  protected byte FColor;
  protected boolean FChanged;
  String FName;

  public final void setName(String Value) 
  {
    if (!SBCompoundFile.isValidDirectoryEntryName(Value))
      throw new EElCompoundFileError("Invalid directory entry name");

    if (system.fpc_unicodestr_compare_equal(Value, FName) != 0)
    {
      // SID 0 marks the root entry, which keeps its name. Because this test comes before the
      // read-only test, renaming the root reports the root message even in read-only storage.
      if (FSID == 0)
        throw new EElCompoundFileError("Cannot change name for root entry");

      if (FStorage.getIsReadOnly())
        throw new EElCompoundFileError("Cannot write data (storage is read-only)");

      FName = Value;
      SBUtils.strCopyTo(FName, 1, FDirEntry.Name, 0, FName == null ? 0 : FName.length());
      // This zeroes the remaining (32 - len) * 2 bytes of the 64-byte name field after the
      // characters. For "Data", bytes 0 to 7 hold the characters and bytes 8 to 63 become zero,
      // and NameLength below becomes 10.
      SBUtils.fillChar(FDirEntry.Name, 32 - (FName == null ? 0 : FName.length()) << 1, (byte)0, (FName == null ? 0 : FName.length()) << 1);
      // name length in bytes, including the terminating null character
      FDirEntry.NameLength = (short)(((FName == null ? 0 : FName.length()) << 1) + 2 & 0xffff);
      FChanged = true;
      if (FParentStorageEntry != null)
      {
        // Removing the entry and adding it back places it under its parent again according to its
        // new name.
        FParentStorageEntry.deleteChild(this, false);
        FParentStorageEntry.addChild(this);
      }
    }
  }

  protected TElCompoundFileCustomEntry(TElCompoundFileStorage Storage) 
  {
    super();
    FStorage = Storage;
    FDirEntry.initialize();
    FParentStorageEntry = null;
    FParentEntry = null;
    FLeftEntry = null;
    FRightEntry = null;
    FChildEntry = null;
    FColor = 1;
    FChanged = false;
    FName = "";
  }

  protected final void init(int ASID, TSBCompoundFileDirectoryEntry DirEntry) 
  {
    int NameLength;
    FSID = ASID;
    DirEntry.fpcDeepCopy(FDirEntry);
    // A valid length is even and between 2 and 64 bytes, which allows at most 31 UTF-16 characters
    // plus the two-byte terminator.
    if ((DirEntry.NameLength & 0xffff) > 64 || (DirEntry.NameLength & 0xffff) < 2 || 
    (DirEntry.NameLength & 0xffff & 1) != 0)
      throw new EElCompoundFileStructureError("Invalid directory entry name");

    NameLength = DirEntry.NameLength & 0xffff;
    if (NameLength < 4)
    {
      if (DirEntry.Name[0] == 0)
        throw new EElCompoundFileStructureError("Invalid directory entry name");

      // A length of 2 covers only the terminator. If the first name byte is nonzero, the length is
      // treated as 4 so that one character is still read.
      NameLength = NameLength + 2;
    }

    // The terminator is dropped here: NameLength 10 gives (9 >>> 1) << 1 = 8 bytes, which is four
    // characters. The adjusted length 4 gives 2 bytes, one character.
    FName = SBUtils.getStringUTF16LE(DirEntry.Name, 0, (NameLength - 1 >>> 1) << 1);
    if (FStorage.getFileVersion() == 3)
    {
      // version 3 files keep only the low 32 bits of the stream size
      FDirEntry.StreamSize &= 0xffffffffL;
    }
    // Children start at the shared sentinel node rather than at null.
    FChildEntry = SBCompoundFile.SentinelNode;
  }

  @Override
  public void Destroy()  
  {
    FDirEntry.release();
    String[] name = new String[1];
    name[0] = FName;
    SBUtils.releaseString(name);
    FName = name[0];
    FStorage = null;
    FParentStorageEntry = null;
    FParentEntry = null;
    FLeftEntry = null;
    FRightEntry = null;
    FChildEntry = null;
    super.Destroy();
  }

  public TElCompoundFileCustomEntry() 
  {
    super();
  }

  public String getName()  
  {
    String result = "";
    result = FName;
    return result;
  }

  public TElCompoundFileStorageEntry getParent()  
  {
    TElCompoundFileStorageEntry result = null;
    result = FParentStorageEntry;
    return result;
  }

  public TElCompoundFileStorage getStorage()  
  {
    TElCompoundFileStorage result = null;
    result = FStorage;
    return result;
  }

  static 
  {
    fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper() 
  {
  }

}
