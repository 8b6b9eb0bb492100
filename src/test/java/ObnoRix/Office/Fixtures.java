package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;

/** The sample files, the test certificate and stream contents, shared by the Office tests. */
final class Fixtures {
  /** The bytes of a file of src/test/resources, e.g. "sample.doc". */
  static byte[] resource(String Name) throws Exception {
    try (InputStream in = Fixtures.class.getResourceAsStream("/" + Name)) {
      return in.readAllBytes();
    }
  }

  /** A copy of a file of src/test/resources in Dir, under the same name (an older copy is replaced). */
  static Path copy(String Name, Path Dir) throws Exception {
    Path result = Dir.resolve(Name);
    try (InputStream in = Fixtures.class.getResourceAsStream("/" + Name)) {
      Files.copy(in, result, StandardCopyOption.REPLACE_EXISTING);
    }
    return result;
  }

  /** The signing certificate with its private key, from test.pfx (password "test"). */
  static TElX509Certificate certificate() throws Exception {
    byte[] pfx = resource("test.pfx");
    TElX509Certificate result = new TElX509Certificate(null);
    assertEquals(0, result.loadFromBufferAuto(pfx, 0, pfx.length, "test"));
    return result;
  }

  /** The whole content of Stream. */
  static byte[] bytes(TElStream Stream) {
    byte[] result = new byte[(int) Stream.getLength()];
    Stream.setPosition(0);
    Stream.read(result, 0, result.length);
    return result;
  }

  static String text(TElStream Stream) {
    return new String(bytes(Stream), StandardCharsets.UTF_8);
  }

  /** Replaces the content of Stream with Text. */
  static void write(TElStream Stream, String Text) {
    byte[] data = Text.getBytes(StandardCharsets.UTF_8);
    Stream.setPosition(0);
    Stream.write(data, 0, data.length);
    Stream.setLength(data.length);
  }
}
