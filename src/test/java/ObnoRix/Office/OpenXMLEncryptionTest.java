/*
 * Round-trips sample.docx through Standard and Agile OpenXML encryption. encrypt wraps the package
 * into a compound file, and open reloads it and checks that it is seen as encrypted OpenXML.
 * decrypt writes the plain package back, so it can be compared byte for byte with the original.
 * The handler loaded from the file does the decrypting, so it must receive the password before
 * decryptTo. A wrong password and a one-bit change to the EncryptedPackage stream are both
 * expected to raise EElOfficeSecurityError.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.bytes;
import static ObnoRix.Office.Fixtures.resource;
import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TestLicense;
import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** OpenXML Standard and Agile encryption through TElOfficeDocument. */
class OpenXMLEncryptionTest
{
	/**
	 * Loaded once for the class and only read afterwards; every test encrypts these bytes and
	 * compares its decrypted result against them.
	 */
	static byte[] sample;

	@BeforeAll
	static void setUp() throws Exception
	{
		// The license is granted before any document class is used.
		TestLicense.grant();
		sample = resource("sample.docx");
	}

	/** sample.docx encrypted with the handler: the bytes of the compound file written. */
	static byte[] encrypt(TElOfficeCustomEncryptionHandler handler)
	{
		TElOfficeDocument doc = new TElOfficeDocument();
		doc.open(new ByteArrayInputStream(sample));
		// The handler is set after open and before encryptTo, so the plain package read from
		// sample is what gets encrypted.
		doc.setEncryptionHandler(handler);
		TElMemoryStream out = new TElMemoryStream();
		doc.encryptTo(out);
		// close comes after encryptTo, by which point out already holds the whole compound file.
		doc.close();
		return bytes(out);
	}

	static TElOfficeDocument open(byte[] file)
	{
		TElOfficeDocument result = new TElOfficeDocument();
		result.open(new ByteArrayInputStream(file));
		assertNotNull(result.getBinaryDocument());
		assertEquals(TSBOfficeDocumentFormat.dfOpenXML, result.getDocumentFormat());
		assertTrue(result.getIsEncrypted());
		return result;
	}

	static byte[] decrypt(TElOfficeDocument doc)
	{
		TElMemoryStream out = new TElMemoryStream();
		doc.decryptTo(out);
		return bytes(out);
	}

	static byte[] agileEncrypted(String password)
	{
		TElOfficeOpenXMLAgileEncryptionHandler handler = new TElOfficeOpenXMLAgileEncryptionHandler();
		handler.addPasswordKeyEncryptor(password);
		return encrypt(handler);
	}

	static TElOfficeOpenXMLAgileEncryptionHandler agileHandler(TElOfficeDocument doc, String password)
	{
		// Takes the handler the document created while opening and sets the password on its first
		// key encryptor; agileEncrypted adds exactly one password encryptor, so index 0 is that
		// one.
		TElOfficeOpenXMLAgileEncryptionHandler result = (TElOfficeOpenXMLAgileEncryptionHandler)doc.getEncryptionHandler();
		((TElOfficeOpenXMLPasswordKeyEncryptor)result.getKeyEncryptor(0)).setPassword(password);
		return result;
	}

	@Test
	void standardEncryptedPackageDecryptsToTheOriginal()
	{
		TElOfficeOpenXMLStandardEncryptionHandler handler = new TElOfficeOpenXMLStandardEncryptionHandler();
		handler.setPassword("Secret#6");
		TElOfficeDocument doc = open(encrypt(handler));
		// The password goes to the handler read from the file, not to the one used for encrypting,
		// so the check runs on what was stored.
		TElOfficeOpenXMLStandardEncryptionHandler found = (TElOfficeOpenXMLStandardEncryptionHandler)doc.getEncryptionHandler();
		found.setPassword("Secret#6");
		assertTrue(found.isPasswordValid());
		assertArrayEquals(sample, decrypt(doc));
	}

	@ParameterizedTest
	@CsvSource({"28677, 28929", "28678, 28932", "28679, 28934"})
	void agileEncryptedPackageDecryptsToTheOriginal(int cipher, int hash)
	{
		TElOfficeOpenXMLAgileEncryptionHandler handler = new TElOfficeOpenXMLAgileEncryptionHandler();
		handler.setCipherAlgorithm(cipher);
		handler.setCipherChaining(TSBSymmetricCryptoMode.cmCBC);
		handler.setHashAlgorithm(hash);
		handler.addPasswordKeyEncryptor("Secret#7");
		TElOfficeDocument doc = open(encrypt(handler));
		TElOfficeOpenXMLAgileEncryptionHandler found = agileHandler(doc, "Secret#7");
		assertEquals(cipher, found.getCipherAlgorithm());
		assertEquals(hash, found.getHashAlgorithm());
		assertArrayEquals(sample, decrypt(doc));
	}

	@Test
	void wrongPasswordIsRefused()
	{
		TElOfficeOpenXMLStandardEncryptionHandler handler = new TElOfficeOpenXMLStandardEncryptionHandler();
		handler.setPassword("Secret#6");
		TElOfficeDocument standard = open(encrypt(handler));
		((TElOfficeOpenXMLStandardEncryptionHandler)standard.getEncryptionHandler()).setPassword("secret#6");
		assertFalse(((TElOfficeOpenXMLStandardEncryptionHandler)standard.getEncryptionHandler()).isPasswordValid());
		assertThrows(EElOfficeSecurityError.class, () -> decrypt(standard));

		TElOfficeDocument agile = open(agileEncrypted("Secret#7"));
		agileHandler(agile, "secret#7");
		assertThrows(EElOfficeSecurityError.class, () -> decrypt(agile));
	}

	@Test
	void tamperedAgilePackageFailsTheIntegrityCheck()
	{
		TElMemoryStream file = new TElMemoryStream();
		byte[] encrypted = agileEncrypted("Secret#7");
		file.write(encrypted, 0, encrypted.length);
		// Rewinds after the write, so the compound file storage reads from the start.
		file.setPosition(0);
		TElCompoundFileStorage storage = new TElCompoundFileStorage();
		storage.open(file);
		TElCompoundFileVirtualStream stream = storage.getRootEntry().getStream("EncryptedPackage").getStream();
		byte[] one = new byte[1];
		stream.setPosition(100);
		stream.read(one, 0, 1);
		// Flips the lowest bit of the byte at offset 100 and keeps the stream length, so only the
		// content differs.
		one[0] ^= 1;
		stream.setPosition(100);
		stream.write(one, 0, 1);
		// The virtual stream is closed and the storage flushed before close, so the changed byte
		// reaches file, which is then reopened as the altered document.
		stream.close();
		storage.flush();
		storage.close();

		TElOfficeDocument doc = open(bytes(file));
		agileHandler(doc, "Secret#7");
		EElOfficeSecurityError error = assertThrows(EElOfficeSecurityError.class, () -> decrypt(doc));
		// Checking the message ties this failure to the integrity check rather than to password
		// verification.
		assertEquals("Data integrity error", error.getMessage());
	}
}
