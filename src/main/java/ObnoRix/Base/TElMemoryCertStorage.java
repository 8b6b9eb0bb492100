/*
 * Stores copies of added certificates in an ArrayList, in the order they were added.
 * getCertificate hands out the stored copy itself rather than a new one, so changes made through
 * it change the storage's certificate.
 */
package ObnoRix.Base;

/** A certificate storage held in memory. */
public class TElMemoryCertStorage extends TElCustomCertStorage {
  private final java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<>();

  public TElMemoryCertStorage(Object Owner) {
  }

  @Override
  public void add(TElX509Certificate Certificate, boolean CopyPrivateKey) {
    TElX509Certificate Copy = new TElX509Certificate(null);
    Certificate.clone(Copy, CopyPrivateKey);
    FCertificates.add(Copy);
  }

  @Override
  public void clear() {
    FCertificates.clear();
  }

  @Override
  public TElX509Certificate getCertificate(int Index) {
    TElX509Certificate result = FCertificates.get(Index);
    return result;
  }

  @Override
  public int getCount() {
    int result = FCertificates.size();
    return result;
  }
}
