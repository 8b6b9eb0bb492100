package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import org.freepascal.rtl.TObject;

/**
 * An X.509 certificate (JDK CertificateFactory), with its private key when it was loaded from a
 * PKCS#12 file (JDK KeyStore "PKCS12").
 */
public class TElX509Certificate extends TObject {
  private X509Certificate FCertificate;
  private PrivateKey FPrivateKey;

  public TElX509Certificate(Object Owner) {
  }

  /** Loads a DER or PEM certificate; throws when the data is not one. */
  public void loadFromBuffer(byte[] Buffer, int Offset, int Count) {
    try {
      FCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(Buffer, Offset, Count));
      FPrivateKey = null;
    } catch (CertificateException e) {
      throw new EObnoRixError("Invalid certificate data: " + e.getMessage(), e);
    }
  }

  /**
   * Loads a DER or PEM certificate, or the first key entry (certificate and private key) of a
   * PKCS#12 file opened with Password. Returns 0 on success, 1 when the data is neither.
   */
  public int loadFromBufferAuto(byte[] Buffer, int Offset, int Count, String Password) {
    int result = 0;
    try {
      loadFromBuffer(Buffer, Offset, Count);
    } catch (EObnoRixError e) {
      try {
        char[] Pass = (Password == null ? "" : Password).toCharArray();
        KeyStore Store = KeyStore.getInstance("PKCS12");
        Store.load(new ByteArrayInputStream(Buffer, Offset, Count), Pass);
        result = 1;
        for (String Alias : Collections.list(Store.aliases())) {
          Key K = Store.getKey(Alias, Pass);
          if (K instanceof PrivateKey && Store.getCertificate(Alias) instanceof X509Certificate) {
            FCertificate = (X509Certificate) Store.getCertificate(Alias);
            FPrivateKey = (PrivateKey) K;
            result = 0;
            break;
          }
        }
      } catch (Exception e2) {
        result = 1;
      }
    }
    return result;
  }

  /** Makes Dest a copy of this certificate, with the private key when CopyPrivateKey is set. */
  public void clone(TElX509Certificate Dest, boolean CopyPrivateKey) {
    Dest.FCertificate = FCertificate;
    Dest.FPrivateKey = CopyPrivateKey ? FPrivateKey : null;
  }

  /** The DER encoding. */
  public byte[] getCertificateBinary() {
    try {
      byte[] result = FCertificate.getEncoded();
      return result;
    } catch (CertificateEncodingException e) {
      throw new EObnoRixError("Invalid certificate: " + e.getMessage(), e);
    }
  }

  public long getCertificateSize() {
    long result = getCertificateBinary().length;
    return result;
  }

  public void saveToStream(ByteArrayOutputStream Stream) {
    Stream.writeBytes(getCertificateBinary());
  }

  /** The public key, and the private key when one was loaded (else null), for TElRSAPublicKeyCrypto. */
  public Object getKeyMaterial() {
    Object result = new KeyPair(FCertificate.getPublicKey(), FPrivateKey);
    return result;
  }

  /** One of the SB_CERT_ALGORITHM_* identifiers. */
  public int getPublicKeyAlgorithm() {
    int result;
    switch (FCertificate.getPublicKey().getAlgorithm()) {
      case "RSA": result = SBConstants.SB_CERT_ALGORITHM_ID_RSA_ENCRYPTION; break;
      case "DSA": result = SBConstants.SB_CERT_ALGORITHM_ID_DSA; break;
      case "RSASSA-PSS": result = SBConstants.SB_CERT_ALGORITHM_ID_RSAPSS; break;
      default: result = SBConstants.SB_CERT_ALGORITHM_UNKNOWN;
    }
    return result;
  }

  /** The serial number as the contents of its DER INTEGER (big-endian). */
  public byte[] getSerialNumber() {
    byte[] result = FCertificate.getSerialNumber().toByteArray();
    return result;
  }

  /** The DER encoding of the issuer name. */
  public byte[] writeIssuer() {
    byte[] result = FCertificate.getIssuerX500Principal().getEncoded();
    return result;
  }

  public TName getIssuerName() {
    return toName(FCertificate.getIssuerX500Principal());
  }

  public TName getSubjectName() {
    return toName(FCertificate.getSubjectX500Principal());
  }

  private static TName toName(X500Principal Principal) {
    TName result = new TName();
    try {
      // the RDNs come least specific first: the last CN is the most specific one
      for (Rdn R : new LdapName(Principal.getName(X500Principal.RFC2253)).getRdns())
        if (R.getType().equalsIgnoreCase("CN"))
          result.CommonName = R.getValue().toString();
    } catch (InvalidNameException e) {
      throw new EObnoRixError("Invalid certificate name: " + e.getMessage(), e);
    }
    return result;
  }

  /** The JDK certificate, for the certificate storages. */
  X509Certificate getX509() {
    return FCertificate;
  }
}
