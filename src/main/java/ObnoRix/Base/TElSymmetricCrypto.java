/*
 * Maps an algorithm identifier and chaining mode onto a JDK Cipher transformation and runs it over
 * byte arrays or streams. Set the key material before any initialize or one-shot call, since
 * createCipher reads its key and IV at that moment. Every buffer method goes through process,
 * which sizes the output with getOutputSize and then calls update or doFinal on the Cipher held in
 * FCipher. FCipher is null until initializeEncryption or initializeDecryption runs, so the *Update
 * and finalize* methods need one of them first.
 */
package ObnoRix.Base;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.freepascal.rtl.TObject;

/**
 * A symmetric cipher (SB_ALGORITHM_CNT_*) run by the JDK's Cipher. The buffer methods take the
 * output as a var parameter (Out[0]) with its capacity OutSize: when OutSize is smaller than the
 * output, nothing is processed and the needed size is returned; otherwise the number of bytes
 * written is returned. encrypt/decrypt process a whole message with the current key material,
 * the *Update and finalize* methods continue the message started by initialize*.
 */
public class TElSymmetricCrypto extends TObject {
  protected final int FAlgorithm;
  protected final TSBSymmetricCryptoMode FMode;
  protected TSBSymmetricCipherPadding FPadding = TSBSymmetricCipherPadding.cpNone;
  protected TElSymmetricKeyMaterial FKeyMaterial;
  private Cipher FCipher;

  protected TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode) {
    // Called only so that an unsupported identifier throws here; because of it, later lengths
    // calls for FAlgorithm cannot fail.
    lengths(Algorithm);
    FAlgorithm = Algorithm;
    FMode = Mode;
  }

  /** {default key length, block length} in bytes; RC4 is a stream cipher with block length 1. */
  static int[] lengths(int Algorithm) {
    int[] result;
    switch (Algorithm) {
      case SBConstants.SB_ALGORITHM_CNT_RC4: result = new int[] {16, 1}; break;
      case SBConstants.SB_ALGORITHM_CNT_DES: result = new int[] {8, 8}; break;
      case SBConstants.SB_ALGORITHM_CNT_3DES: result = new int[] {24, 8}; break;
      case SBConstants.SB_ALGORITHM_CNT_RC2: result = new int[] {16, 8}; break;
      case SBConstants.SB_ALGORITHM_CNT_AES128: result = new int[] {16, 16}; break;
      case SBConstants.SB_ALGORITHM_CNT_AES192: result = new int[] {24, 16}; break;
      case SBConstants.SB_ALGORITHM_CNT_AES256: result = new int[] {32, 16}; break;
      case SBConstants.SB_ALGORITHM_CNT_BLOWFISH: result = new int[] {16, 8}; break;
      default: throw new EObnoRixError("Unsupported algorithm (" + Algorithm + ")");
    }
    return result;
  }

  private String cipherName() {
    String result;
    switch (FAlgorithm) {
      // The default branch is reached only for the three AES identifiers; the JDK picks AES-128,
      // -192 or -256 from the key length, e.g. a 24-byte key gives AES-192.
      case SBConstants.SB_ALGORITHM_CNT_RC4: result = "ARCFOUR"; break;
      case SBConstants.SB_ALGORITHM_CNT_DES: result = "DES"; break;
      case SBConstants.SB_ALGORITHM_CNT_3DES: result = "DESede"; break;
      case SBConstants.SB_ALGORITHM_CNT_RC2: result = "RC2"; break;
      case SBConstants.SB_ALGORITHM_CNT_BLOWFISH: result = "Blowfish"; break;
      default: result = "AES";
    }
    return result;
  }

  public void setKeyMaterial(TElSymmetricKeyMaterial Value) {
    FKeyMaterial = Value;
  }

  public void setPadding(TSBSymmetricCipherPadding Value) {
    FPadding = Value;
  }

  public int getBlockSize() {
    int result = lengths(FAlgorithm)[1];
    return result;
  }

  public void initializeEncryption() {
    FCipher = createCipher(Cipher.ENCRYPT_MODE);
  }

  public void initializeDecryption() {
    FCipher = createCipher(Cipher.DECRYPT_MODE);
  }

  private Cipher createCipher(int OpMode) {
    Cipher result;
    String Name = cipherName();
    try {
      // RC4 takes no mode, padding or IV, so FMode and FPadding are ignored for it.
      if (FAlgorithm == SBConstants.SB_ALGORITHM_CNT_RC4) {
        result = Cipher.getInstance(Name);
        result.init(OpMode, new SecretKeySpec(FKeyMaterial.FKey, Name));
      } else {
        String Mode;
        switch (FMode) {
          case cmECB: Mode = "ECB"; break;
          case cmCTR: Mode = "CTR"; break;
          case cmCFB8: Mode = "CFB8"; break;
          // Both cmDefault and cmCBC fall here and run CBC.
          default: Mode = "CBC";
        }
        // With NoPadding, ECB and CBC need input that is a whole number of blocks, or doFinal
        // throws and process turns that into EObnoRixError; CTR and CFB8 take any length.
        String Padding = (FPadding == TSBSymmetricCipherPadding.cpPKCS5) ? "PKCS5Padding" : "NoPadding";
        result = Cipher.getInstance(Name + "/" + Mode + "/" + Padding);
        // Every mode but ECB needs an IV of the block length (16 bytes for AES, 8 for DES), or
        // init throws.
        if (FMode == TSBSymmetricCryptoMode.cmECB)
          result.init(OpMode, new SecretKeySpec(FKeyMaterial.FKey, Name));
        else
          result.init(OpMode, new SecretKeySpec(FKeyMaterial.FKey, Name), new IvParameterSpec(FKeyMaterial.FIV));
      }
    } catch (GeneralSecurityException e) {
      throw new EObnoRixError("Failed to initialize the " + Name + " cipher", e);
    }
    return result;
  }

  private int process(boolean Final, byte[] In, int InOffset, int InSize, byte[][] Out, int OutOffset, int OutSize) {
    // Upper bound for this call, counting bytes the cipher still holds; e.g. AES/CBC/PKCS5 doFinal
    // over 20 bytes gives 32, and with OutSize 16 the method returns 32 and processes nothing.
    int result = FCipher.getOutputSize(InSize);
    if (OutSize < result)
      return result;
    // Grows the array when it is shorter than OutOffset plus the bound, even if OutSize claimed
    // room; copyOf keeps the bytes already there.
    if (Out[0] == null || Out[0].length < OutOffset + result)
      Out[0] = Arrays.copyOf(Out[0] == null ? new byte[0] : Out[0], OutOffset + result);
    try {
      // The finalize calls pass null with InSize 0 to flush buffered bytes and padding.
      if (In == null)
        In = new byte[0];
      if (Final)
        result = FCipher.doFinal(In, InOffset, InSize, Out[0], OutOffset);
      else
        result = FCipher.update(In, InOffset, InSize, Out[0], OutOffset);
    } catch (GeneralSecurityException e) {
      throw new EObnoRixError("Symmetric cipher error: " + e.getMessage(), e);
    }
    // Bytes actually written, which can be less than the bound, e.g. when decryption strips PKCS5
    // padding.
    return result;
  }

  /**
   * Direction comes from the last initialize* call, not from this name; encryptUpdate after
   * initializeDecryption decrypts.
   */
  public int encryptUpdate(byte[] In, int InOffset, int InSize, byte[][] Out, int OutOffset, int OutSize) {
    return process(false, In, InOffset, InSize, Out, OutOffset, OutSize);
  }

  public int decryptUpdate(byte[] In, int InOffset, int InSize, byte[][] Out, int OutOffset, int OutSize) {
    return process(false, In, InOffset, InSize, Out, OutOffset, OutSize);
  }

  public int finalizeEncryption(byte[][] Out, int OutOffset, int OutSize) {
    return process(true, null, 0, 0, Out, OutOffset, OutSize);
  }

  public int finalizeDecryption(byte[][] Out, int OutOffset, int OutSize) {
    return process(true, null, 0, 0, Out, OutOffset, OutSize);
  }

  public int encrypt(byte[] In, int InOffset, int InSize, byte[][] Out, int OutOffset, int OutSize) {
    initializeEncryption();
    return process(true, In, InOffset, InSize, Out, OutOffset, OutSize);
  }

  public int decrypt(byte[] In, int InOffset, int InSize, byte[][] Out, int OutOffset, int OutSize) {
    initializeDecryption();
    return process(true, In, InOffset, InSize, Out, OutOffset, OutSize);
  }

  /** Encrypts Source from its position to its end into Dest. */
  public void encrypt(TElStream Source, TElStream Dest) {
    initializeEncryption();
    processStream(Source, Dest, Source.getLength() - Source.getPosition());
  }

  /** Decrypts Count bytes of Source (the rest of it when Count is 0) into Dest. */
  public void decrypt(TElStream Source, TElStream Dest, int Count) {
    initializeDecryption();
    // A Count of 0 means the rest of Source.
    processStream(Source, Dest, (Count == 0) ? Source.getLength() - Source.getPosition() : Count);
  }

  private void processStream(TElStream Source, TElStream Dest, long Count) {
    // The 64 spare bytes in Out hold a buffered partial block plus a padding block, since blocks
    // here are at most 16 bytes, so process writes output rather than returning a needed size.
    byte[] Buffer = new byte[65536];
    byte[][] Out = new byte[][] {new byte[Buffer.length + 64]};
    int Size;
    while (Count > 0) {
      int Read = Source.read(Buffer, 0, (int) Math.min(Buffer.length, Count));
      // A source that ends before Count bytes stops the loop, and the message is still finalized.
      if (Read <= 0)
        break;
      Count -= Read;
      Size = process(false, Buffer, 0, Read, Out, 0, Out[0].length);
      Dest.write(Out[0], 0, Size);
    }
    // Flushes what the cipher buffered; with NoPadding in ECB or CBC a trailing partial block
    // throws here.
    Size = process(true, null, 0, 0, Out, 0, Out[0].length);
    Dest.write(Out[0], 0, Size);
  }
}
