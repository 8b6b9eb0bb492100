/*
 * Signs DOCX, DOC and ODT samples with XAdES qualifying properties, either directly or through the
 * asynchronous path, and validates the saved files. open copies a sample and attaches the handler
 * type of its format. signXAdES and the async test call generateXAdES before signing, and validate
 * reopens the file, checks that there is a single signature and returns its status together with
 * the XAdES processor. The three handler families share no signing or validating method here, so
 * each step branches on the handler's type. changeSigningTime edits the raw signature text to show
 * that the signed properties are covered by a reference.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.certificate;
import static ObnoRix.Office.Fixtures.copy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCLocalSigningService;
import ObnoRix.Base.TElLocalTSPClient;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TestLicense;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Documents signed with XAdES-BES / XAdES-T qualifying properties validate after reopening,
 * and not once their signed properties were changed. Signatures begun with
 * initiateAsyncSign, signed by the remote signing service and finished through
 * TElOfficeDocument.completeAsyncSign validate, with their XAdES-T time-stamp.
 */
class XAdESAndAsyncSigningTest {
  /** The sample of each format (the .doc was saved by LibreOffice) and its statuses. */
  enum Format {
    /**
     * Each format keeps the status enum of its own handler family, which is why valid and
     * invalidReference are typed Enum<?> and compared with assertEquals.
     */
    DOCX("sample.docx", TSBOfficeOpenXMLSignatureValidationStatus.svsValid, TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidReferenceDigest),
    DOC("sample.doc", TSBOfficeBinarySignatureValidationStatus.bsvsValid, TSBOfficeBinarySignatureValidationStatus.bsvsInvalidReferenceDigest),
    ODT("sample.odt", TSBOpenOfficeSignatureValidationStatus.osvsValid, TSBOpenOfficeSignatureValidationStatus.osvsInvalidReferenceDigest);

    final String sample;
    final Enum<?> valid, invalidReference;

    Format(String Sample, Enum<?> Valid, Enum<?> InvalidReference) {
      sample = Sample;
      valid = Valid;
      invalidReference = InvalidReference;
    }
  }

  @TempDir
  Path dir;

  /** Opens a fresh copy of the format's sample and attaches a signature handler covering it. */
  TElOfficeCustomSignatureHandler open(TElOfficeDocument Doc, Format F) throws Exception {
    // The license is granted here because the class has no setup method, and every signing path
    // starts by calling open.
    TestLicense.grant();
    Doc.open(copy(F.sample, dir).toString());
    // DOCX gets an OpenXML handler, DOC a binary XML handler and ODT an OpenOffice handler.
    TElOfficeCustomSignatureHandler h = F == Format.DOCX ? new TElOfficeOpenXMLSignatureHandler()
        : F == Format.DOC ? new TElOfficeBinaryXMLSignatureHandler() : new TElOpenOfficeSignatureHandler();
    Doc.addSignature(h, true);
    // The OpenXML and OpenOffice handlers are told to sign the document; nothing is added for the
    // binary handler here.
    if (h instanceof TElOfficeOpenXMLSignatureHandler)
      ((TElOfficeOpenXMLSignatureHandler) h).addDocument();
    if (h instanceof TElOpenOfficeSignatureHandler)
      ((TElOpenOfficeSignatureHandler) h).addDocument();
    return h;
  }

  Path file(Format F) {
    return dir.resolve(F.sample);
  }

  /** Opens the saved file and validates its only signature; XAdES receives its XAdES processor. */
  static Enum<?> validate(Path File, TElXAdESProcessor[] XAdES) {
    TElOfficeDocument doc = new TElOfficeDocument();
    // The status is read before close, and the XAdES processor is handed back through the
    // one-element array.
    doc.open(File.toString(), true);
    assertEquals(1, doc.getSignatureHandlerCount());
    TElOfficeCustomSignatureHandler h = doc.getSignatureHandler(0);
    Enum<?> result;
    if (h instanceof TElOfficeOpenXMLBaseSignatureHandler) {
      result = ((TElOfficeOpenXMLBaseSignatureHandler) h).validate();
      XAdES[0] = ((TElOfficeOpenXMLBaseSignatureHandler) h).getXAdESProcessor();
    } else if (h instanceof TElOfficeBinaryXMLSignatureHandler) {
      result = ((TElOfficeBinaryXMLSignatureHandler) h).validate();
      XAdES[0] = ((TElOfficeBinaryXMLSignatureHandler) h).getXAdESProcessor();
    } else {
      result = ((TElOpenOfficeSignatureHandler) h).validate();
      XAdES[0] = ((TElOpenOfficeSignatureHandler) h).getXAdESProcessor();
    }
    doc.close();
    return result;
  }

  /** Signs a copy of the sample with XAdES of the given form and saves it. */
  void signXAdES(Format F, short Form) throws Exception {
    TElOfficeDocument doc = new TElOfficeDocument();
    TElOfficeCustomSignatureHandler h = open(doc, F);
    TElX509Certificate cert = certificate();
    // A time-stamp client is created only for XAdES-T; XAdES-BES passes null.
    TElLocalTSPClient tsa = Form == TElXAdESProcessor.XAdES_T ? new TElLocalTSPClient() : null;
    if (h instanceof TElOfficeOpenXMLSignatureHandler) {
      ((TElOfficeOpenXMLSignatureHandler) h).generateXAdES(Form, cert, tsa);
      ((TElOfficeOpenXMLSignatureHandler) h).sign(cert);
    } else if (h instanceof TElOfficeBinaryXMLSignatureHandler) {
      ((TElOfficeBinaryXMLSignatureHandler) h).generateXAdES(Form, cert, tsa);
      ((TElOfficeBinaryXMLSignatureHandler) h).sign(cert);
    } else {
      ((TElOpenOfficeSignatureHandler) h).generateXAdES(Form, cert, tsa);
      ((TElOpenOfficeSignatureHandler) h).sign(cert);
    }
    doc.flush();
    doc.close();
  }

  @ParameterizedTest
  @EnumSource(Format.class)
  void xadesSignaturesValidate(Format F) throws Exception {
    // Each form signs a new copy of the sample into the same file, so validate's check for exactly
    // one signature holds in both rounds.
    for (short form : new short[] { TElXAdESProcessor.XAdES_BES, TElXAdESProcessor.XAdES_T }) {
      signXAdES(F, form);
      TElXAdESProcessor[] xades = new TElXAdESProcessor[1];
      assertEquals(F.valid, validate(file(F), xades), "form " + form);
      assertEquals(form, xades[0].getXAdESForm());
      assertNotNull(xades[0].getSigningTime());
      // Only an XAdES-T signature carries a signature time-stamp time.
      assertEquals(form == TElXAdESProcessor.XAdES_T, ((TElXAdESVerifier) xades[0]).getSignatureTimeStampTime() != null);
    }
  }

  @Test
  void aRetryAfterARefusedXAdESTSigningLeavesOneSignature() throws Exception {
    TElOfficeDocument doc = new TElOfficeDocument();
    TElOpenOfficeSignatureHandler h = (TElOpenOfficeSignatureHandler) open(doc, Format.ODT);
    TElX509Certificate cert = certificate();
    // XAdES-T is requested without a TSP client, so sign must fail with this message.
    h.generateXAdES(TElXAdESProcessor.XAdES_T, cert);
    assertEquals("No TSP client for the XAdES-T time-stamp", assertThrows(EElXMLError.class, () -> h.sign(cert)).getMessage());
    // generateXAdES is called again, this time with a client; validate's check for exactly one
    // signature shows the refused attempt left nothing behind.
    h.generateXAdES(TElXAdESProcessor.XAdES_T, cert, new TElLocalTSPClient());
    h.sign(cert);
    doc.flush();
    doc.close();
    TElXAdESProcessor[] xades = new TElXAdESProcessor[1];
    assertEquals(Format.ODT.valid, validate(file(Format.ODT), xades));
    assertNotNull(((TElXAdESVerifier) xades[0]).getSignatureTimeStampTime());
  }

  @ParameterizedTest
  @EnumSource(Format.class)
  void changedSigningTimeIsRefused(Format F) throws Exception {
    signXAdES(F, TElXAdESProcessor.XAdES_T);
    changeSigningTime(file(F));
    // Changing the signing time breaks the digest of the reference covering the signed properties,
    // so each format reports its own invalid-reference status.
    assertEquals(F.invalidReference, validate(file(F), new TElXAdESProcessor[1]));
  }

  /** Moves the year of xades:SigningTime on by one, in the file or in its zip entry. */
  static void changeSigningTime(Path File) throws Exception {
    byte[] data = Files.readAllBytes(File);
    // ZIP packages begin with the byte P of their local header signature; anything else, here the
    // DOC compound file, is edited in place as raw bytes.
    if (data[0] != 'P') {
      // The year keeps four digits while it is below 9999, so the file length and any offsets
      // inside it stay the same.
      Files.write(File, changeSigningTime(data));
      return;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data)); ZipOutputStream zout = new ZipOutputStream(out)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
        // Every entry goes through the text change, but only entries with a match are altered.
        byte[] content = changeSigningTime(zin.readAllBytes());
        ZipEntry n = new ZipEntry(e.getName());
        // Each entry keeps its compression method; STORED entries need the CRC and both sizes set
        // before putNextEntry, so they are computed here from the new content.
        n.setMethod(e.getMethod());
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(content);
          n.setCrc(crc.getValue());
          n.setSize(content.length);
          n.setCompressedSize(content.length);
        }
        zout.putNextEntry(n);
        zout.write(content);
      }
    }
    Files.write(File, out.toByteArray());
  }

  static byte[] changeSigningTime(byte[] Data) {
    // ISO-8859-1 maps each byte to one character and back, so non-text bytes survive the round
    // trip unchanged.
    String text = new String(Data, StandardCharsets.ISO_8859_1);
    Matcher m = Pattern.compile("(SigningTime>)(\\d{4})").matcher(text);
    // Data without a SigningTime match is returned as is, and only the first match is ever
    // changed.
    if (!m.find())
      return Data;
    // Group 2 holds the four year digits, so a year Y becomes Y+1 and everything around it is
    // kept.
    return (text.substring(0, m.start(2)) + (Integer.parseInt(m.group(2)) + 1) + text.substring(m.end(2))).getBytes(StandardCharsets.ISO_8859_1);
  }

  @ParameterizedTest
  @EnumSource(Format.class)
  void asyncSignatureCompletedByTheSigningServiceValidates(Format F) throws Exception {
    TElOfficeDocument doc = new TElOfficeDocument();
    TElOfficeCustomSignatureHandler h = open(doc, F);
    TElX509Certificate cert = certificate();
    TElDCAsyncState state;
    if (h instanceof TElOfficeOpenXMLSignatureHandler) {
      ((TElOfficeOpenXMLSignatureHandler) h).generateXAdES(TElXAdESProcessor.XAdES_T, cert, new TElLocalTSPClient());
      // initiateAsyncSign returns the state to send to the signing service, after generateXAdES
      // has set up XAdES-T.
      state = ((TElOfficeOpenXMLSignatureHandler) h).initiateAsyncSign();
    } else if (h instanceof TElOfficeBinaryXMLSignatureHandler) {
      ((TElOfficeBinaryXMLSignatureHandler) h).generateXAdES(TElXAdESProcessor.XAdES_T, cert, new TElLocalTSPClient());
      state = ((TElOfficeBinaryXMLSignatureHandler) h).initiateAsyncSign();
    } else {
      ((TElOpenOfficeSignatureHandler) h).generateXAdES(TElXAdESProcessor.XAdES_T, cert, new TElLocalTSPClient());
      state = ((TElOpenOfficeSignatureHandler) h).initiateAsyncSign();
    }
    ByteArrayOutputStream request = new ByteArrayOutputStream(), response = new ByteArrayOutputStream();
    // The state travels as bytes, the form in which a remote service would receive it.
    state.saveToStream(request);
    new TElDCLocalSigningService(cert).process(new ByteArrayInputStream(request.toByteArray()), response);
    TElDCAsyncState completed = new TElDCAsyncState();
    // The response is loaded into a new state object, not into the one that was sent.
    completed.loadFromStream(new ByteArrayInputStream(response.toByteArray()));
    // completeAsyncSign takes the same handler that started the signing, and flush then writes the
    // completed signature into the file.
    doc.completeAsyncSign(h, completed);
    doc.flush();
    doc.close();
    TElXAdESProcessor[] xades = new TElXAdESProcessor[1];
    assertEquals(F.valid, validate(file(F), xades));
    assertNotNull(((TElXAdESVerifier) xades[0]).getSignatureTimeStampTime());
  }
}
