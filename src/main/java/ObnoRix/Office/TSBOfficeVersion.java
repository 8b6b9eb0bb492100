/*
 * Major/minor version record; fpcDeepCopy copies both shorts into another record, and the masks
 * and casts leave each value unchanged.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBOfficeVersion extends FpcBaseRecordType
{
  
  public short Major;
  public short Minor;

  static
  {
    TSBOfficeVersion.fpc_init_typed_consts_helper();
  }

  public final void fpcDeepCopy(FpcBaseRecordType _dst)
  {
    TSBOfficeVersion dst = (TSBOfficeVersion)_dst;

    dst.Major = (short)(Major & 0xFFFF);
    dst.Minor = (short)(Minor & 0xFFFF);
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

}
