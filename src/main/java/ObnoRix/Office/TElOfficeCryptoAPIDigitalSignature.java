/*
 * Holds an ordered list of certificate-info records plus an intermediate certificate store, and
 * serializes them as one block: a size-prefixed store, a zero reserved field, then a chain of
 * size-prefixed records ended by a zero size. loadFromStream checks every size prefix against the
 * bytes each part actually consumed, while saveToStream writes zero placeholders and patches them
 * once each part's length is known. The list owns its records: clear, deleteCertificateInfo and
 * Destroy free them, so a record handed to addCertificateInfo or insertCertificateInfo must not be
 * freed by the caller.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

/**
*The class implements the document object serialization in CryptoAPI format.
*/
public class TElOfficeCryptoAPIDigitalSignature extends TElOfficeBinaryObject 
{
    /**
     * Holds TElOfficeCertificateInfo records in signing order; the index used by
     * getCertificateInfo is the position here.
     */
    ArrayList FCertificateInfoList;
    TElOfficeDocSigSerializedCertStore FIntermediateCertificatesStore;
   /**
   *The property contains a number of certificates used to sign the object.
   */
    public final int getCertificateInfoCount()
    {
        int result = 0;
        result = FCertificateInfoList.getCount();
        return result;
    }

   /**
   *The property contains the array of certificates used to sign the object.
   */
    public final TElOfficeCertificateInfo getCertificateInfo(int Index)
    {
        TElOfficeCertificateInfo result = null;
        // Valid indexes run from 0 to count minus 1; anything else throws, including any index on
        // an empty list.
        if ((Index < 0) || (FCertificateInfoList.getCount() <= Index))
            throw new EElOfficeError("Index out of bounds " +
      "(%d)", new  Object[]{ Integer.valueOf(Index)});

        result = (TElOfficeCertificateInfo)(FCertificateInfoList.getItem(Index));
        return result;
    }

    public final void clear()
    {
        int I = 0;
        // Each record is freed and its slot nulled before the list is emptied, so no freed object
        // stays reachable through the list.
        for (int stop = FCertificateInfoList.getCount() - 1, i = 0; i <= stop; i++)
        {
            I = i;
            ((TElOfficeCertificateInfo)(FCertificateInfoList.getItem(I))).Free();
            FCertificateInfoList.setItem(I, null);
        }

        FCertificateInfoList.clear();
        FIntermediateCertificatesStore.clear();
    }

   /**
   *The method adds a new certificate used to sign the object.
   */
    public final int addCertificateInfo(TElOfficeCertificateInfo CertInfo)
    {
        int result = 0;
        // A null record is not stored and yields -1 instead of an index.
        if (CertInfo == null)
            result = -1;
        else
            result = FCertificateInfoList.add(CertInfo);

        return result;
    }

   /**
   *The method insert a new certificate used to sign the object.
   */
    public final void insertCertificateInfo(int Index, TElOfficeCertificateInfo CertInfo)
    {
        // A null record is ignored silently, and no index check is made here, unlike
        // getCertificateInfo.
        if (CertInfo != null)
            FCertificateInfoList.insert(Index, CertInfo);

    }

   /**
   *The method deletes a certificate used to sign the object.
   */
    public final void deleteCertificateInfo(int Index)
    {
        if ((Index < 0) || (FCertificateInfoList.getCount() <= Index))
            throw new EElOfficeError(SBStrUtils.format("Index out of bounds (%d)", new Object[]{ Integer.valueOf(Index)}));

        ((TElOfficeCertificateInfo)(FCertificateInfoList.getItem(Index))).Free();
        FCertificateInfoList.removeAt(Index);
    }

   /**
   *The property contains other certificates of the certificate chains.
   */
    public TElOfficeDocSigSerializedCertStore getIntermediateCertificatesStore()
    {
        TElOfficeDocSigSerializedCertStore result = null;
        result = FIntermediateCertificatesStore;
        return result;
    }

   /**
   *The class implements the document object serialization in CryptoAPI format.
   */
    public TElOfficeCryptoAPIDigitalSignature()
    {
        super();
        FCertificateInfoList = new ArrayList();
        FIntermediateCertificatesStore = new TElOfficeDocSigSerializedCertStore();
    }


    public void Destroy()
    {
        // clear runs first because it needs both the list and the store, which are freed right
        // after it.
        clear();
        Object[] ref1 = new Object[1];
        ref1[0] = FIntermediateCertificatesStore;
        SBUtils.freeAndNil(ref1);
        FIntermediateCertificatesStore = (TElOfficeDocSigSerializedCertStore)ref1[0];
        Object[] ref = new Object[1];
        ref[0] = FCertificateInfoList;
        SBUtils.freeAndNil(ref);
        FCertificateInfoList = (ArrayList)ref[0];
        super.Destroy();
    }

   /**
   *The method loads an object from the stream.
   */
    public void loadFromStream(TElStream Stream)
    {
        long Pos = 0;
        TElOfficeCertificateInfo CertificateInfo = null;
        long CertInfoPos = 0;
        int A = 0;
        long B = 0;
        // Records from any earlier load are freed first, even when Stream is null and the call
        // then throws.
        clear();
        if (Stream != null)
        {
            // The first 32-bit value is the store's byte size; 0 means no store follows, and the
            // store stays empty after clear.
            A = readUInt32(Stream);
            if (A != 0)
            {
                Pos = Stream.getPosition();
                FIntermediateCertificatesStore.loadFromStream(Stream);
                B = Stream.getPosition() - Pos;
                // A is masked to compare it as unsigned; for example, A = 0x120 requires the store
                // load to have consumed exactly 288 bytes.
                if ((A & 0xFFFFFFFFL) != B)
                    throw new EElOfficeReadError("Invalid IntermediateCertificatesStore size");

            }

            if (readUInt32(Stream) != 0)
                throw new EElOfficeReadError("Invalid reserved value");

            // Each record is preceded by its size, and a size of 0 ends the list.
            A = readUInt32(Stream);
            while (true)
            {
                if (A == 0)
                    break;
                CertInfoPos = Stream.getPosition();
                CertificateInfo = new TElOfficeCertificateInfo();
                
                try
                {
                    CertificateInfo.loadFromStream(Stream);
                    B = Stream.getPosition() - CertInfoPos;
                    if ((A & 0xFFFFFFFFL) != B)
                        throw new EElOfficeReadError("Invalid CertificateInfo size");

                    // A record joins the list only after its size check passes.
                    FCertificateInfoList.add(CertificateInfo);
                }
                catch (Throwable e)
                {
                    // On any failure the half-loaded record is freed and the error rethrown;
                    // records added earlier in the loop stay in the list.
                    Object[] ref1 = new Object[1];
                    ref1[0] = CertificateInfo;
                    SBUtils.freeAndNil(ref1);
                    CertificateInfo = (TElOfficeCertificateInfo)ref1[0];
                    throw e;
                }

                A = readUInt32(Stream);
            }

        }
        else
            throw new EElOfficeReadError("No Stream Available");
    }

   /**
   *The method saves an object to the stream.
   */
    public void saveToStream(TElStream Stream)
    {
        int I = 0;
        long Pos = 0;
        long CertInfoPos = 0;
        long TmpPos = 0;
        if (Stream != null)
        {
            // A zero placeholder for the store size is written first and patched once the store's
            // length is known.
            Pos = Stream.getPosition();
            getBytes32(Stream, 0);
            FIntermediateCertificatesStore.saveToStream(Stream);
            TmpPos = Stream.getPosition();
            Stream.setPosition(Pos);
            // The 4 subtracted is the placeholder itself: with the placeholder at position 10 and
            // a 200-byte store, TmpPos is 214 and 214 - 10 - 4 = 200 is written.
            getBytes32(Stream, (int)(TmpPos - Pos - 4));
            Stream.setPosition(TmpPos);
            // This zero is the reserved field that loadFromStream requires to be 0.
            getBytes32(Stream, 0);
            CertInfoPos = Stream.getPosition();
            // This placeholder precedes the first record; with no records it stays 0 and ends the
            // list at once.
            getBytes32(Stream, 0);
            for (int stop = getCertificateInfoCount() - 1, i = 0; i <= stop; i++)
            {
                I = i;
                getCertificateInfo(I).saveToStream(Stream);
                Pos = Stream.getPosition();
                Stream.setPosition(CertInfoPos);
                // Patches the placeholder before this record with its length, then writes a new
                // zero placeholder after it, which remains as the terminator after the last
                // record.
                getBytes32(Stream, (int)(Pos - CertInfoPos - 4));
                Stream.setPosition(Pos);
                CertInfoPos = Pos;
                getBytes32(Stream, 0);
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
