package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.system;

/**
 * One 128-byte directory entry of a compound file, in the field order of its on-disk layout
 * (SBCompoundFileBase converts it to and from bytes, little endian).
 */
public final class TSBCompoundFileDirectoryEntry extends FpcBaseRecordType
{
  /** UTF-16LE name with its terminator, always 64 bytes. */
  public byte[] Name;
  /** Length of Name in bytes, terminator included. */
  public short NameLength;
  /** 0 unused, 1 storage, 2 stream, 5 root storage. */
  public int ObjectType;
  /** Red-black tree colour: 0 red, 1 black. */
  public int ColorFlag;
  public int LeftSiblingID;
  public int RightSiblingID;
  public int ChildID;
  public java.util.UUID CLSID;
  public int StateBits;
  /** FILETIME values. */
  public long CreationTime;
  public long ModifiedTime;
  public int StartingSector;
  public long StreamSize;

  public TSBCompoundFileDirectoryEntry()
  {
    initialize();
  }

  /**
   * Resets every field to zero (an unused entry), as the readers expect before filling it and
   * as deleted entries are written back.
   */
  public final void initialize()
  {
    Name = new byte[64];
    NameLength = 0;
    ObjectType = 0;
    ColorFlag = 0;
    LeftSiblingID = 0;
    RightSiblingID = 0;
    ChildID = 0;
    CLSID = new java.util.UUID(0, 0);
    StateBits = 0;
    CreationTime = 0L;
    ModifiedTime = 0L;
    StartingSector = 0;
    StreamSize = 0L;
  }

  /**
   * Drops the references the record holds; initialize() makes it usable again.
   */
  public final void release()
  {
    Name = null;
    CLSID = null;
  }

  /**
   * Copies every field into _dst; the name bytes are copied into a 64-byte array of its own.
   */
  public final void fpcDeepCopy(FpcBaseRecordType _dst)
  {
    TSBCompoundFileDirectoryEntry dst = (TSBCompoundFileDirectoryEntry)_dst;
    if (dst.Name == null || dst.Name.length != 64)
      dst.Name = new byte[64];
    system.fpc_copy_shallow_array(Name, dst.Name, -1, -1);
    dst.NameLength = NameLength;
    dst.ObjectType = ObjectType;
    dst.ColorFlag = ColorFlag;
    dst.LeftSiblingID = LeftSiblingID;
    dst.RightSiblingID = RightSiblingID;
    dst.ChildID = ChildID;
    // java.util.UUID is immutable, so the copy shares the reference.
    dst.CLSID = CLSID;
    dst.StateBits = StateBits;
    dst.CreationTime = CreationTime;
    dst.ModifiedTime = ModifiedTime;
    dst.StartingSector = StartingSector;
    dst.StreamSize = StreamSize;
  }
}
