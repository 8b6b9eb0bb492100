/*
 * Holds one signer certificate record: signer and issuer names, expiry and signing times, a hash
 * algorithm id, and four byte blobs (signature, encoded certificate, serial number, issuer blob).
 * loadFromStream reads a fixed header of name lengths, times, blob sizes and two must-be-zero
 * fields, then the two names, then the blobs in a fixed order, checking each length. saveToStream
 * writes the same fields in the same order, so a change to one method must be mirrored in the
 * other. Destroy releases every string and array field before the base class cleanup.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

/**
*The class implements an information about the CryptoAPI certificate serialization.
*/
public class TElOfficeCertificateInfo extends TElOfficeBinaryObject 
{
    /**
     * Both times hold what swapTimeEncoding returned on load, and saveToStream passes them through
     * swapTimeEncoding again before writing.
     */
    long FExpireTime;
    long FSignTime;
    String FSignerName;
    String FIssuerName;
    byte[] FSignature;
    byte[] FEncodedCertificate;
    int FAlgIDHash;
    byte[] FSerialNumber;
    byte[] FIssuerBlob;
   /**
   *The property contains the certificate validation time.
   */
    public long getExpireTime()
    {
        long result = 0;
        result = FExpireTime;
        return result;
    }

    public void setExpireTime(long __fpc_newval__)
    {
        FExpireTime = __fpc_newval__;
    }

   /**
   *The property contains the certificate creation time.
   */
    public long getSignTime()
    {
        long result = 0;
        result = FSignTime;
        return result;
    }

    public void setSignTime(long __fpc_newval__)
    {
        FSignTime = __fpc_newval__;
    }

   /**
   *The property contains the hashing algorithm identifier that was used to sign the certificate.
   */
    public int getAlgIDHash()
    {
        int result = 0;
        result = FAlgIDHash;
        return result;
    }

    public void setAlgIDHash(int __fpc_newval__)
    {
        FAlgIDHash = __fpc_newval__;
    }

   /**
   *The property contains the digital signer name.
   */
    public String getSignerName()
    {
        String result = "";
        result = FSignerName;
        return result;
    }

    public void setSignerName(String __fpc_newval__)
    {
        FSignerName = __fpc_newval__;
    }

   /**
   *The property contains the certificate issuer name.
   */
    public String getIssuerName()
    {
        String result = "";
        result = FIssuerName;
        return result;
    }

    public void setIssuerName(String __fpc_newval__)
    {
        FIssuerName = __fpc_newval__;
    }

   /**
   *The property contains a digital signature that was issued by the encoded certificate.
   */
    public byte[] getSignature()
    {
        byte[] result = new byte[0];
        // Returns the stored array reference itself, so a caller changing its contents changes
        // what saveToStream later writes.
        result = FSignature;
        return result;
    }

    public final void setSignature(byte[] Value)
    {
        FSignature = SBUtils.cloneArray(Value);
    }

   /**
   *The property contains the encoded certificate.
   */
    public byte[] getEncodedCertificate()
    {
        byte[] result = new byte[0];
        result = FEncodedCertificate;
        return result;
    }

    public final void setEncodedCertificate(byte[] Value)
    {
        FEncodedCertificate = SBUtils.cloneArray(Value);
    }

   /**
   *The property contains serial number of the certificate.
   */
    public byte[] getSerialNumber()
    {
        byte[] result = new byte[0];
        result = FSerialNumber;
        return result;
    }

    public final void setSerialNumber(byte[] Value)
    {
        FSerialNumber = SBUtils.cloneArray(Value);
    }

   /**
   *The property contains data that identify an exact signer that have signed digital signature.
   */
    public byte[] getIssuerBlob()
    {
        byte[] result = new byte[0];
        result = FIssuerBlob;
        return result;
    }

    public final void setIssuerBlob(byte[] Value)
    {
        FIssuerBlob = SBUtils.cloneArray(Value);
    }

   /**
   *The class implements an information about the CryptoAPI certificate serialization.
   */
    public TElOfficeCertificateInfo()
    {
        super();
        FSignerName = "";
        FIssuerName = "";
        FSignature = new byte[0];
        FEncodedCertificate = new byte[0];
        FIssuerBlob = new byte[0];
        FSerialNumber = new byte[0];
        // FExpireTime and FSignTime are not set here and keep the Java default of 0.
        FAlgIDHash = 0;
    }


    public void Destroy()
    {
        // Each field goes through a one-element holder so that SBUtils can replace the reference,
        // and the result is then written back to the field.
        String[] ref1 = new String[1];
        system.fpc_initialize_array_unicodestring(ref1, 0);
        String[] ref = ref1;
        ref[0] = FSignerName;
        SBUtils.releaseString(ref);
        FSignerName = ref[0];
        String[] ref3 = new String[1];
        system.fpc_initialize_array_unicodestring(ref3, 0);
        String[] ref2 = ref3;
        ref2[0] = FIssuerName;
        SBUtils.releaseString(ref2);
        FIssuerName = ref2[0];
        byte[][] ref5 = new byte[1][];
        system.fpc_initialize_array_dynarr(ref5, 0);
        byte[][] ref4 = ref5;
        ref4[0] = FSignature;
        SBUtils.releaseArray(ref4);
        FSignature = ref4[0];
        byte[][] ref7 = new byte[1][];
        system.fpc_initialize_array_dynarr(ref7, 0);
        byte[][] ref6 = ref7;
        ref6[0] = FEncodedCertificate;
        SBUtils.releaseArray(ref6);
        FEncodedCertificate = ref6[0];
        byte[][] ref9 = new byte[1][];
        system.fpc_initialize_array_dynarr(ref9, 0);
        byte[][] ref8 = ref9;
        ref8[0] = FIssuerBlob;
        SBUtils.releaseArray(ref8);
        FIssuerBlob = ref8[0];
        byte[][] ref11 = new byte[1][];
        system.fpc_initialize_array_dynarr(ref11, 0);
        byte[][] ref10 = ref11;
        ref10[0] = FSerialNumber;
        SBUtils.releaseArray(ref10);
        FSerialNumber = ref10[0];
        super.Destroy();
    }

   /**
   *The method loads an object from the stream.
   */
    public void loadFromStream(TElStream Stream)
    {
        int SignerLength = 0;
        int IssuerLength = 0;
        if (Stream != null)
        {
            // The two name lengths come first in the header but are only checked after the names
            // themselves are read further on.
            SignerLength = readInt32(Stream);
            IssuerLength = readInt32(Stream);
            FExpireTime = SBOfficeBinaryCore.swapTimeEncoding(readInt64(Stream));
            FSignTime = SBOfficeBinaryCore.swapTimeEncoding(readInt64(Stream));
            FAlgIDHash = readInt32(Stream);
            // Each blob size from the header allocates its array now; the bytes are filled only
            // after both names are read, so the header order fixes the later read order.
            FSignature = (byte[])system.fpc_setlength_dynarr_generic(FSignature, new byte[readUInt32(Stream)], false, true);
            FEncodedCertificate = (byte[])system.fpc_setlength_dynarr_generic(FEncodedCertificate, new byte[readUInt32(Stream)], false, true);
            // A nonzero value here is rejected as an unknown version; saveToStream writes 0 in
            // this slot.
            if (readUInt32(Stream) != 0)
                throw new EElOfficeReadError("Invalid CertificateInfo version");

            FSerialNumber = (byte[])system.fpc_setlength_dynarr_generic(FSerialNumber, new byte[readUInt32(Stream)], false, true);
            FIssuerBlob = (byte[])system.fpc_setlength_dynarr_generic(FIssuerBlob, new byte[readUInt32(Stream)], false, true);
            if (readUInt32(Stream) != 0)
                throw new EElOfficeReadError("Invalid reserved value");

            // Lengths are compared in characters, and a null name counts as 0, so a header length
            // of 0 accepts a null name.
            FSignerName = readUnicodeStringPtr(Stream);
            if ((FSignerName == null ? 0 : FSignerName.length()) != SignerLength)
                throw new EElOfficeReadError("Invalid CertificateInfo signer name length");

            FIssuerName = readUnicodeStringPtr(Stream);
            if ((FIssuerName == null ? 0 : FIssuerName.length()) != IssuerLength)
                throw new EElOfficeReadError("Invalid CertificateInfo issuer name length");

            // Each read must fill the whole array; a short read, such as a stream ending early,
            // throws instead of leaving trailing zero bytes in the blob.
            if ((FSignature != null ? FSignature.length : 0) != Stream.read(FSignature, 0, FSignature != null ? FSignature.length : 0))
                throw new EElOfficeReadError("Failed to read value");

            // The signature passes through reverseBuffer here and again in saveToStream, keeping
            // the two paths symmetric.
            FSignature = SBOfficeBinaryCore.reverseBuffer(FSignature);
            if ((FEncodedCertificate != null ? FEncodedCertificate.length : 0) != Stream.read(FEncodedCertificate, 0, FEncodedCertificate != null ? FEncodedCertificate.length : 0))
                throw new EElOfficeReadError("Failed to read value");

            if ((FSerialNumber != null ? FSerialNumber.length : 0) != Stream.read(FSerialNumber, 0, FSerialNumber != null ? FSerialNumber.length : 0))
                throw new EElOfficeReadError("Failed to read value");

            if ((FIssuerBlob != null ? FIssuerBlob.length : 0) != Stream.read(FIssuerBlob, 0, FIssuerBlob != null ? FIssuerBlob.length : 0))
                throw new EElOfficeReadError("Failed to read value");

        }
        else
            throw new EElOfficeReadError("No Stream Available");
    }

   /**
   *The method saves an object to the stream.
   */
    public void saveToStream(TElStream Stream)
    {
        byte[] Buf = new byte[0];
        if (Stream != null)
        {
            // Header order here matches loadFromStream: two name lengths, two times, algorithm id,
            // signature and certificate sizes, a zero version, serial and issuer-blob sizes, then
            // a zero reserved field.
            getBytes32(Stream, FSignerName == null ? 0 : FSignerName.length());
            getBytes32(Stream, FIssuerName == null ? 0 : FIssuerName.length());
            writeInt64(Stream, SBOfficeBinaryCore.swapTimeEncoding(FExpireTime));
            writeInt64(Stream, SBOfficeBinaryCore.swapTimeEncoding(FSignTime));
            writeInt32(Stream, FAlgIDHash);
            getBytes32(Stream, FSignature != null ? FSignature.length : 0);
            getBytes32(Stream, FEncodedCertificate != null ? FEncodedCertificate.length : 0);
            getBytes32(Stream, 0);
            getBytes32(Stream, FSerialNumber != null ? FSerialNumber.length : 0);
            getBytes32(Stream, FIssuerBlob != null ? FIssuerBlob.length : 0);
            getBytes32(Stream, 0);
            writeUnicodeStringPtr(Stream, FSignerName);
            writeUnicodeStringPtr(Stream, FIssuerName);
            // The signature goes through reverseBuffer into a temporary buffer, mirroring
            // loadFromStream, and FSignature is not reassigned.
            Buf = SBOfficeBinaryCore.reverseBuffer(FSignature);
            try 
            {
                Stream.write(Buf, 0, Buf != null ? Buf.length : 0);
                Stream.write(FEncodedCertificate, 0, FEncodedCertificate != null ? FEncodedCertificate.length : 0);
                Stream.write(FSerialNumber, 0, FSerialNumber != null ? FSerialNumber.length : 0);
                Stream.write(FIssuerBlob, 0, FIssuerBlob != null ? FIssuerBlob.length : 0);
            }
            finally
            {
                // Buf is released in finally so it is dropped even when one of the writes throws.
                byte[][] ref1 = new byte[1][];
                system.fpc_initialize_array_dynarr(ref1, 0);
                byte[][] ref = ref1;
                ref[0] = Buf;
                SBUtils.releaseArray(ref);
                Buf = ref[0];
            }
        }
        else
            throw new EElOfficeWriteError("No Stream Available");
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }
}
