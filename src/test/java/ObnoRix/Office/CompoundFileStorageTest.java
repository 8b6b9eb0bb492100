/*
 * Writes compound files into memory streams, flushes and reopens them, and checks that stream
 * contents, nested storages, the root CLSID and a timestamp read back unchanged for both format
 * versions. A second file is filled by SBCompoundFile.copyStorage from the reopened tree, read
 * back, and used to check deletion rules. The data, writeStream and readStream helpers move bytes
 * in and out of single streams. A cut-off sample document checks that a short file is refused on
 * open.
 */
package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TestLicense;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Compound files written, flushed, reopened and read back. */
class CompoundFileStorageTest
{
	@BeforeAll
	static void licence()
	{
		TestLicense.grant();
	}

	/**
	 * Fills size bytes with (i * 31 + seed) cut to a byte, e.g. i = 1 and seed = 2 give 33; each
	 * stream gets its own seed, so a mixed-up stream fails the comparison.
	 */
	static byte[] data(int size, int seed)
	{
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++)
			result[i] = (byte)(i * 31 + seed);
		return result;
	}

	static void writeStream(TElCompoundFileStorageEntry storage, String name, byte[] content)
	{
		TElCompoundFileVirtualStream stream = storage.createStream(name).getStream();
		stream.write(content, 0, content.length);
		stream.close();
	}

	static byte[] readStream(TElCompoundFileStorageEntry storage, String name)
	{
		TElCompoundFileVirtualStream stream = storage.getStream(name).getStream();
		byte[] result = new byte[(int)stream.getLength()];
		// Rewinds before reading, and the assertion fails if read returns fewer bytes than
		// getLength reported.
		stream.setPosition(0);
		assertEquals(result.length, stream.read(result, 0, result.length));
		stream.close(false);
		return result;
	}

	@ParameterizedTest
	@ValueSource(ints = {3, 4})
	void writtenDataReadsBackAfterReopen(int version)
	{
		TElMemoryStream file = new TElMemoryStream();
		TElCompoundFileStorage storage = new TElCompoundFileStorage();
		storage.createNew(file, version);
		TElCompoundFileStorageEntry root = storage.getRootEntry();
		UUID clsid = UUID.fromString("00020906-0000-0000-c000-000000000046");
		root.setCLSID(clsid);
		TElCompoundFileStorageEntry sub = root.createSubStorage("Sub");
		TElCompoundFileStorageEntry nested = sub.createSubStorage("Nested");
		Date modified = new Date(1700000000000L);
		nested.setModifiedTime(modified);
		byte[] small = data(100, 1), large = data(70000, 2), nestedData = data(5000, 3);
		writeStream(root, "Small", small);
		writeStream(root, "Large", large);
		writeStream(nested, "Deep", nestedData);
		// Gone is written and then deleted before the flush, so the reopened file must not list
		// it.
		writeStream(root, "Gone", data(10, 4));
		root.deleteStream("Gone");
		storage.flush();
		storage.close();

		TElCompoundFileStorage reopened = new TElCompoundFileStorage();
		// Rewinds the memory stream so open reads the file from its first byte.
		file.setPosition(0);
		reopened.open(file);
		TElCompoundFileStorageEntry root2 = reopened.getRootEntry();
		assertEquals(version, reopened.getFileVersion());
		assertEquals(clsid, root2.getCLSID());
		assertArrayEquals(small, readStream(root2, "Small"));
		assertArrayEquals(large, readStream(root2, "Large"));
		assertFalse(root2.streamExists("Gone"));
		TElCompoundFileStorageEntry nested2 = root2.getSubStorage("Sub").getSubStorage("Nested");
		assertArrayEquals(nestedData, readStream(nested2, "Deep"));
		// Compared in whole seconds, so sub-second rounding of the stored time does not fail the
		// check.
		assertEquals(modified.getTime() / 1000, nested2.getModifiedTime().getTime() / 1000);
		// The 100-byte stream is expected in the mini stream and the 70000-byte one outside it.
		assertTrue(root2.getStream("Small").getStream().getIsMiniStream());
		assertFalse(root2.getStream("Large").getStream().getIsMiniStream());

		TElCompoundFileStorage copy = new TElCompoundFileStorage();
		TElMemoryStream copyFile = new TElMemoryStream();
		copy.createNew(copyFile, version);
		SBCompoundFile.copyStorage(root2, copy.getRootEntry());
		copy.flush();
		copy.close();
		reopened.close();
		copyFile.setPosition(0);
		TElCompoundFileStorage copied = new TElCompoundFileStorage();
		copied.open(copyFile);
		assertArrayEquals(large, readStream(copied.getRootEntry(), "Large"));
		assertArrayEquals(nestedData, readStream(copied.getRootEntry().getSubStorage("Sub").getSubStorage("Nested"), "Deep"));
		TElCompoundFileStorageEntry sub3 = copied.getRootEntry().getSubStorage("Sub");
		// Nested still holds Deep, so deleting the storage fails; once its stream is deleted the
		// same call succeeds and the entry is gone.
		assertThrows(EElCompoundFileError.class, () -> sub3.deleteSubStorage("Nested"));
		sub3.getSubStorage("Nested").deleteStream("Deep");
		sub3.deleteSubStorage("Nested");
		assertNull(sub3.findEntryByName("Nested"));
		copied.close();
	}

	@Test
	void cutFileFromAMemoryStreamIsAReadError() throws Exception
	{
		// Only the first 1000 bytes of the sample are kept, and opening them must raise a read
		// error.
		byte[] cut = Arrays.copyOf(Fixtures.resource("sample.doc"), 1000);
		TElMemoryStream file = new TElMemoryStream(new ByteArrayInputStream(cut));
		assertThrows(EElCompoundFileReadError.class, () -> new TElCompoundFileStorage().open(file));
	}
}
