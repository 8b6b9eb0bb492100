package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** The parts of a distinguished name that the library reads: its common name. */
public class TName extends FpcBaseRecordType {
  public String CommonName = "";

  public final void fpcDeepCopy(FpcBaseRecordType _dst) {
    TName dst = (TName) _dst;
    dst.CommonName = CommonName;
  }
}
