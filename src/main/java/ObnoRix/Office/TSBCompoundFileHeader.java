/*
 * Holds a compound file header as one mutable record. The constructor allocates its two fixed-size
 * arrays, and initialize must give CLSID a value before it is used. clone builds a fresh record
 * and fills it through fpcDeepCopy. release passes CLSID to freeAndNil through a one-element
 * holder.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.system;

public final class TSBCompoundFileHeader extends FpcBaseRecordType
{
  
  public byte[] Signature;
  public java.util.UUID CLSID;
  public short MinorVersion;
  public short MajorVersion;
  public short ByteOrder;
  public short SectorShift;
  public short MiniSectorShift;
  public short Reserved1;
  public int Reserved2;
  public int DirectorySectorsCount;
  public int FATSectorsCount;
  public int FirstDirectorySector;
  public int TransactionSignatureNumber;
  public int MiniStreamCutoffSize;
  public int FirstMiniFATSector;
  public int MiniFATSectorsCount;
  public int FirstDIFATSector;
  public int DIFATSectorsCount;
  public int[] DIFAT;

  static
  {
    TSBCompoundFileHeader.fpc_init_typed_consts_helper();
  }

  /**
   * The constructor leaves CLSID null, so call this before any code reads CLSID.
   */
  public final void initialize()
  {
    CLSID = new java.util.UUID(0, 0);
  }

  public final void release()
  {
    // A one-element array lets freeAndNil replace the reference; the field then takes whatever the
    // call left in slot 0.
    final Object[] holder = new Object[1];
    holder[0] = CLSID;

    ObnoRix.Base.SBUtils.freeAndNil(holder);
    CLSID = (java.util.UUID)holder[0];
  }

  public TSBCompoundFileHeader()
  {
    // fpcDeepCopy passes these destination arrays to the copy call, so they must exist before it
    // runs; Signature gets 8 bytes and DIFAT 109 ints.
    Signature = new byte[8];
    DIFAT = new int[109];
  }

  public Object clone()
  {
    TSBCompoundFileHeader newRec = new TSBCompoundFileHeader();

    // The copy writes into arrays the new record's constructor allocated, so the clone holds
    // different array objects from this record.
    fpcDeepCopy(newRec);
    return newRec;
  }

  public final void fpcDeepCopy(FpcBaseRecordType _dst)
  {
    TSBCompoundFileHeader dst = (TSBCompoundFileHeader)_dst;

    system.fpc_copy_shallow_array(Signature, dst.Signature, -1, -1);
    // UUID is immutable, so copying the reference gives the same value.
    dst.CLSID = CLSID;
    // Masking with 0xFFFF and casting back to short leaves the value unchanged, e.g. -2 stays -2,
    // and masking an int with 0xFFFFFFFF does the same, so each line is a plain copy.
    dst.MinorVersion = (short)(MinorVersion & 0xFFFF);
    dst.MajorVersion = (short)(MajorVersion & 0xFFFF);
    dst.ByteOrder = (short)(ByteOrder & 0xFFFF);
    dst.SectorShift = (short)(SectorShift & 0xFFFF);
    dst.MiniSectorShift = (short)(MiniSectorShift & 0xFFFF);
    dst.Reserved1 = (short)(Reserved1 & 0xFFFF);
    dst.Reserved2 = (Reserved2 & 0xFFFFFFFF);
    dst.DirectorySectorsCount = (DirectorySectorsCount & 0xFFFFFFFF);
    dst.FATSectorsCount = (FATSectorsCount & 0xFFFFFFFF);
    dst.FirstDirectorySector = (FirstDirectorySector & 0xFFFFFFFF);
    dst.TransactionSignatureNumber = (TransactionSignatureNumber & 0xFFFFFFFF);
    dst.MiniStreamCutoffSize = (MiniStreamCutoffSize & 0xFFFFFFFF);
    dst.FirstMiniFATSector = (FirstMiniFATSector & 0xFFFFFFFF);
    dst.MiniFATSectorsCount = (MiniFATSectorsCount & 0xFFFFFFFF);
    dst.FirstDIFATSector = (FirstDIFATSector & 0xFFFFFFFF);
    dst.DIFATSectorsCount = (DIFATSectorsCount & 0xFFFFFFFF);
    system.fpc_copy_shallow_array(DIFAT, dst.DIFAT, -1, -1);
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

}
