/*
 * Exactly one of FDigest and FMac is set, by whichever constructor ran, and update, finish and
 * reset forward to that object. Each constructor first looks the algorithm up by its JDK name
 * among the installed providers and, only when that fails, asks a single Bouncy Castle provider
 * that is created lazily and shared by all instances. Lookup and key failures become an
 * EObnoRixError. updateStream feeds a stream through update in 64 KiB reads.
 */
package ObnoRix.Base;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.freepascal.rtl.TObject;

/**
 * A message digest (SB_ALGORITHM_DGST_*) or an HMAC (SBConstants.getHMACAlgorithmByHashAlgorithm)
 * computed by the JDK.
 * finish returns the value and starts over, reset discards the data fed so far.
 */
public class TElHashFunction extends TObject {
  private static Provider FFallbackProvider;
  private MessageDigest FDigest;
  private Mac FMac;

  public TElHashFunction(int Algorithm, TElCPParameters Params, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider) {
    try {
      String Name = digestName(Algorithm);
      try {
        FDigest = MessageDigest.getInstance(Name);
      } catch (NoSuchAlgorithmException e) {
        FDigest = MessageDigest.getInstance(Name, fallbackProvider());
      }
    } catch (GeneralSecurityException e) {
      throw new EObnoRixError("Unsupported hash algorithm (" + Algorithm + ")", e);
    }
  }

  public TElHashFunction(int Algorithm, TElHMACKeyMaterial Key, TElCustomCryptoProviderManager Manager, Object Provider) {
    try {
      // An HMAC identifier is taken as its digest identifier plus 0x200, and the digest's JDK name
      // with its hyphens removed is prefixed with "Hmac", so "SHA-256" gives "HmacSHA256".
      String Name = "Hmac" + digestName(Algorithm - 0x200).replace("-", "");
      try {
        FMac = Mac.getInstance(Name);
      } catch (NoSuchAlgorithmException e) {
        FMac = Mac.getInstance(Name, fallbackProvider());
      }
      // The Mac is initialised only here; doFinal and reset keep the key, so finish and reset can
      // be repeated without it.
      FMac.init(new SecretKeySpec(Key.FKey, Name));
    } catch (GeneralSecurityException e) {
      throw new EObnoRixError("Unsupported MAC algorithm (" + Algorithm + ")", e);
    }
  }

  /** The JDK name of a digest identifier. */
  static String digestName(int Algorithm) {
    String result;
    switch (Algorithm) {
      case SBConstants.SB_ALGORITHM_DGST_SHA1: result = "SHA-1"; break;
      case SBConstants.SB_ALGORITHM_DGST_MD5: result = "MD5"; break;
      case SBConstants.SB_ALGORITHM_DGST_SHA256: result = "SHA-256"; break;
      case SBConstants.SB_ALGORITHM_DGST_SHA384: result = "SHA-384"; break;
      case SBConstants.SB_ALGORITHM_DGST_SHA512: result = "SHA-512"; break;
      case SBConstants.SB_ALGORITHM_DGST_MD4: result = "MD4"; break;
      case SBConstants.SB_ALGORITHM_DGST_RIPEMD160: result = "RIPEMD160"; break;
      // The error is thrown directly rather than wrapped, and since it is not a
      // GeneralSecurityException it passes through both constructors unchanged.
      default: throw new EObnoRixError("Unsupported hash algorithm (" + Algorithm + ")");
    }
    return result;
  }

  /** MD4 and RIPEMD-160 are not in the JDK: Bouncy Castle computes them. */
  private static synchronized Provider fallbackProvider() {
    // The method is synchronized, so the provider is created at most once even when threads race.
    if (FFallbackProvider == null)
      FFallbackProvider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    return FFallbackProvider;
  }

  public void update(byte[] Buffer) {
    update(Buffer, 0, (Buffer == null) ? 0 : Buffer.length);
  }

  public void update(byte[] Buffer, int Offset, int Count) {
    // A count of zero or less does nothing, which also makes update(null) harmless.
    if (Count <= 0)
      return;
    if (FDigest != null)
      FDigest.update(Buffer, Offset, Count);
    else
      FMac.update(Buffer, Offset, Count);
  }

  /** Hashes Count bytes from the stream's position, or the rest of the stream when Count is 0. */
  public void updateStream(TElStream Stream, long Count) {
    byte[] Buffer = new byte[65536];
    // For example, with length 100 and position 30, a Count of 0 hashes the remaining 70 bytes.
    long Left = (Count == 0) ? Stream.getLength() - Stream.getPosition() : Count;
    while (Left > 0) {
      int Read = Stream.read(Buffer, 0, (int) Math.min(Buffer.length, Left));
      // A read that returns 0 ends the loop early, so fewer than Count bytes may be hashed without
      // any error.
      if (Read <= 0)
        break;
      update(Buffer, 0, Read);
      Left -= Read;
    }
  }

  public byte[] finish() {
    // digest() and doFinal() also reset the object, so the next update starts a new value.
    byte[] result = (FDigest != null) ? FDigest.digest() : FMac.doFinal();
    return result;
  }

  public void reset() {
    if (FDigest != null)
      FDigest.reset();
    else
      FMac.reset();
  }
}
