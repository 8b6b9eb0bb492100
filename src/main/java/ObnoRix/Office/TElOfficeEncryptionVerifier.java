/*
 * Reads and writes a verifier record in one fixed order: a 32-bit salt size, the salt, a 16-byte
 * encrypted verifier, a 32-bit hash size, and the encrypted verifier hash.
 * ExpectedEncryptedVerifierHashSize must be set before loading, since it decides how many hash
 * bytes are taken. Each array setter stores the result of SBUtils.cloneArray, while the getters
 * return the stored arrays.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionVerifier extends TElOfficeBinaryObject {



  byte[] FSalt = new byte[0];
  byte[] FEncryptedVerifier = new byte[0];
  byte[] FEncryptedVerifierHash = new byte[0];
  int FVerifierHashSize = 0;
  /**
   * Hash length for the next load; zero or negative means the hash runs to the end of the stream.
   */
  int FExpectedEncryptedVerifierHashSize = 0;

  static {
    fpc_init_typed_consts_helper();
  }

  public final void setSalt( byte[] Value) {
    FSalt = SBUtils.cloneArray(Value);
  }

  public final void setEncryptedVerifier(byte[] Value) {
    FEncryptedVerifier = SBUtils.cloneArray(Value);
  }

  public final void setEncryptedVerifierHash(byte[] Value) {
    FEncryptedVerifierHash = SBUtils.cloneArray(Value);
  }

  public void Destroy() {
    byte[][] tmpFSalt = new byte[1][];
    system.fpc_initialize_array_dynarr(tmpFSalt, 0);
    tmpFSalt[0] = FSalt;
    SBUtils.releaseArray(tmpFSalt);
    FSalt = tmpFSalt[0];
    byte[][] tmpFEncryptedVerifier = new byte[1][];
    system.fpc_initialize_array_dynarr(tmpFEncryptedVerifier, 0);
    tmpFEncryptedVerifier[0] = FEncryptedVerifier;
    SBUtils.releaseArray(tmpFEncryptedVerifier);
    FEncryptedVerifier = tmpFEncryptedVerifier[0];
    byte[][] tmpFEncryptedVerifierHash = new byte[1][];
    system.fpc_initialize_array_dynarr(tmpFEncryptedVerifierHash, 0);
    tmpFEncryptedVerifierHash[0] = FEncryptedVerifierHash;
    SBUtils.releaseArray(tmpFEncryptedVerifierHash);
    FEncryptedVerifierHash = tmpFEncryptedVerifierHash[0];
    super.Destroy();
  }

  public  void loadFromStream(TElStream Stream) {
    long Position = 0;
    int Size = 0;
    int i = 0;
    if (Stream != null) {
      Size = readUInt32(Stream);
      // Only a 16-byte salt is accepted; any other size fails before any array is filled.
      if (Size == 0x10) {
        FSalt = (byte []) system.fpc_setlength_dynarr_generic(FSalt, new byte[Size], false, true);
        // The int size is widened as unsigned for the comparison with the count that read returns.
        if ((Size & 0xFFFFFFFFL) == Stream.read(FSalt, 0, Size)) {
          FEncryptedVerifier = (byte []) system.fpc_setlength_dynarr_generic(FEncryptedVerifier, new byte[0x10], false, true);
          if (Stream.read(FEncryptedVerifier, 0, 0x10)== 0x10) {
            // The hash size word is kept as read and does not size the hash buffer.
            FVerifierHashSize = readUInt32(Stream);
            // without an expected size the hash takes the rest of the stream
            Size = FExpectedEncryptedVerifierHashSize;
            if (Size <= 0) {
              Position = Stream.getPosition();
              // Example: with the expected size 0, a 100-byte stream read from 0 sits at 40 after
              // 4+16+16+4 bytes, so the hash gets the last 60 bytes.
              Size = (int) (Stream.getLength() - Position);
            }
            FEncryptedVerifierHash = (byte []) system.fpc_setlength_dynarr_generic(FEncryptedVerifierHash, new byte[Size], false, true);
            // Getting fewer bytes than the buffer length fails the load, including when the
            // expected size exceeds what remains.
            if (Stream.read(FEncryptedVerifierHash, 0,  (FEncryptedVerifierHash != null)? FEncryptedVerifierHash.length:0)!=  ((FEncryptedVerifierHash != null)? FEncryptedVerifierHash.length:0))
            {
              throw new EElOfficeReadError("Failed to read value");
            }
              
          }
          else
            throw new EElOfficeReadError("Failed to read value");
        }
        else
          throw new EElOfficeReadError("Failed to read value");
      }
      else
        throw new EElOfficeReadError("Invalid EncryptionVerifier salt size");
    }
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    if (Stream != null) {
      // The size written is the salt's current length and loading accepts only 16, so the salt
      // must be 16 bytes to load back.
      getBytes32(Stream,  (FSalt != null)? FSalt.length:0);
      Stream.write(FSalt, 0,  (FSalt != null)? FSalt.length:0);
      // No length precedes the verifier, so loading reads back exactly 16 bytes whatever length it
      // has here.
      Stream.write(FEncryptedVerifier, 0,  (FEncryptedVerifier != null)? FEncryptedVerifier.length:0);
      // The stored hash size is written unchanged, not taken from the hash array's length.
      getBytes32(Stream, FVerifierHashSize);
      Stream.write(FEncryptedVerifierHash, 0,  (FEncryptedVerifierHash != null)? FEncryptedVerifierHash.length:0);
    }
    else
      throw new EElOfficeWriteError("No Stream Available");
  }



  public byte[] getSalt() {
    byte[] result = new byte[0];
    result = FSalt;
    return result;
  }

  public byte[] getEncryptedVerifier() {
    byte[] result = new byte[0];
    result = FEncryptedVerifier;
    return result;
  }

  public int getVerifierHashSize() {
    int result = 0;
    result = FVerifierHashSize;
    return result;
  }

  public void setVerifierHashSize(int value) {
    FVerifierHashSize = value;
  }

  public byte[] getEncryptedVerifierHash() {
    byte[] result = new byte[0];
    result = FEncryptedVerifierHash;
    return result;
  }

  public int getExpectedEncryptedVerifierHashSize() {
    int result = 0;
    result = FExpectedEncryptedVerifierHashSize;
    return result;
  }

  public void setExpectedEncryptedVerifierHashSize(int value) {
    FExpectedEncryptedVerifierHashSize = value;
  }

  public static void fpc_init_typed_consts_helper() {}

}
