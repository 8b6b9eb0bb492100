package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import org.junit.jupiter.api.Test;

class BinaryRC4EncryptionHandlerTest {
  /** A fresh handler that reads the encryption header and is given a password. */
  private static TElOfficeBinaryRC4EncryptionHandler reader(TElMemoryStream Header, String Password) {
    TElOfficeBinaryRC4EncryptionHandler result = new TElOfficeBinaryRC4EncryptionHandler();
    Header.setPosition(0);
    result.loadFromStream(Header, TSBOfficeBinaryDocumentType.dtDocument);
    result.setPassword(Password);
    return result;
  }

  @Test
  void headerWrittenForAPasswordAcceptsOnlyThatPassword() {
    TElOfficeBinaryRC4EncryptionHandler writer = new TElOfficeBinaryRC4EncryptionHandler();
    writer.setPassword("Secret#1");
    TElMemoryStream header = new TElMemoryStream();
    writer.saveToStream(header, TSBOfficeBinaryDocumentType.dtDocument);

    assertTrue(reader(header, "Secret#1").isPasswordValid());
    assertFalse(reader(header, "secret#1").isPasswordValid());
  }
}
