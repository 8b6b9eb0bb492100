package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A set of certificates. A chain is identified by its end certificate: one that issued none of
 * the other certificates of the storage.
 */
public abstract class TElCustomCertStorage extends TObject {
  /** Adds a copy of Certificate, with its private key when CopyPrivateKey is set. */
  public abstract void add(TElX509Certificate Certificate, boolean CopyPrivateKey);

  public abstract void clear();

  public abstract TElX509Certificate getCertificate(int Index);

  public abstract int getCount();

  /** Adds copies of all certificates, with their private keys, to Storage. */
  public void exportTo(TElCustomCertStorage Storage) {
    for (int I = 0; I < getCount(); I++)
      Storage.add(getCertificate(I), true);
  }

  private boolean isEndCertificate(int Index) {
    TElX509Certificate Cert = getCertificate(Index);
    for (int I = 0; I < getCount(); I++)
      if (!getCertificate(I).getX509().equals(Cert.getX509())
          && getCertificate(I).getX509().getIssuerX500Principal().equals(Cert.getX509().getSubjectX500Principal()))
        return false;
    return true;
  }

  public int getChainCount() {
    int result = 0;
    for (int I = 0; I < getCount(); I++)
      if (isEndCertificate(I))
        result++;
    return result;
  }

  /** The index of the end certificate of chain Index, or -1. */
  public int getChain(int Index) {
    int result = -1;
    for (int I = 0; I < getCount() && result < 0; I++)
      if (isEndCertificate(I) && Index-- == 0)
        result = I;
    return result;
  }
}
