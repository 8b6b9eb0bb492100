/*
 * Reads and writes a serialized certificate store. The stream holds a zero version word, a fixed
 * file-type marker, a run of certificate group entries, and a terminator of three zero 32-bit
 * words. The store owns every TElOfficeCertStoreCertificateGroup in FCertificateList, since clear,
 * deleteCertificate and Destroy free them. A caller must therefore not free a group after passing
 * it to addCertificate or insertCertificate. loadFromStream clears the list first, so loading
 * replaces the contents rather than appending to them.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeDocSigSerializedCertStore extends TElOfficeBinaryObject 
{
    /**
     * Holds the groups in order; these positions are the indexes used by getCertificate and
     * deleteCertificate.
     */
    ArrayList FCertificateList = new ArrayList();
    
    final int getCertificateCount()
    {   
        int result = 0;
        result = FCertificateList.getCount();
        return result;
    }

    public final TElOfficeCertStoreCertificateGroup getCertificate(int Index)
    {   
        TElOfficeCertStoreCertificateGroup result = null;
        // Rejects negative indexes and any index at or past the count; with 3 entries, only 0 to 2
        // are valid.
        if ((Index < 0) || (FCertificateList.getCount() <= Index))
            throw new EElOfficeError(SBStrUtils.format("Index out of bounds (%d)", new Object[] { Index }));
        result = (TElOfficeCertStoreCertificateGroup) FCertificateList.getItem(Index);
        return result;
    }

    public void Destroy()
    {   
        // Frees the groups before the list itself; the one-element array lets freeAndNil replace
        // the reference, which the field then takes back.
        clear();
        Object[] os = new Object[] { FCertificateList };
        SBUtils.freeAndNil(os);
        FCertificateList = (ArrayList) os[0];
        super.Destroy();
    }

    public void loadFromStream(TElStream Stream)
    {   
        int StreamVersion = 0;
        int EntryType = 0;
        int EntrySize = 0;
        long Pos = 0;
        TElOfficeCertStoreCertificateGroup Cert = null;
        clear();
        if (Stream == null)
            throw new EElOfficeReadError("No Stream Available");
        StreamVersion = readUInt32(Stream);
        if (StreamVersion != 0)
            throw new EElOfficeReadError("Invalid DocSigSerializedCertStore version");
        EntryType = readUInt32(Stream);
        // file type marker
        if (EntryType != 1414677827)
            throw new EElOfficeReadError("Invalid DocSigSerializedCertStore file type");
        // Remembers where the next entry starts, because its size word is read ahead to test for
        // the terminator and must be handed back to the group's own reader.
        Pos = Stream.getPosition();
        while (true)
        {
            // a zero entry starts the end element marker
            EntrySize = readUInt32(Stream);
            // A zero size is the first terminator word; the position is not rewound, so the loop
            // ends with the stream just past it.
            if (EntrySize == 0)
                break;
            // Rewinds so the group's loadFromStream reads the entry from its size word onward.
            Stream.setPosition(Pos);
            Cert = new TElOfficeCertStoreCertificateGroup();
            try
            {
                Cert.loadFromStream(Stream);
                FCertificateList.add(Cert);
            }
            catch (Throwable e)
            {
                // Frees the group that failed to load before rethrowing; groups already added stay
                // in the list until the next clear.
                Object[] os = new Object[] { Cert };
                SBUtils.freeAndNil(os);
                Cert = (TElOfficeCertStoreCertificateGroup) os[0];
                throw e;
            }
            Pos = Stream.getPosition();
        }
        // Checks the second and third terminator words; a stream ending 0,0,0 passes, while 0,5,0
        // fails at this check.
        EntrySize = readUInt32(Stream);
        if (EntrySize != 0)
            throw new EElOfficeReadError("Invalid EndElementMarkerEntry");
        EntrySize = readUInt32(Stream);
        if (EntrySize != 0)
            throw new EElOfficeReadError("Invalid EndElementMarkerEntry");
    }

    public void saveToStream(TElStream Stream)
    {   
        int i = 0;
        if (Stream == null)
            throw new EElOfficeWriteError("No Stream Available");
        // Writes the header that loadFromStream expects: version 0, then the file-type marker.
        getBytes32(Stream, 0);
        getBytes32(Stream, 1414677827);
        for (i = 0; i < getCount(); i++)
        {
            getCertificate(i).saveToStream(Stream);
        }
        // Three zero words form the terminator; the first stops the reader's loop and the other
        // two are verified after it.
        getBytes32(Stream, 0);
        getBytes32(Stream, 0);
        getBytes32(Stream, 0);
    }

    public final void clear()
    {   
        int i = 0;
        // Empties each slot after freeing its group, then empties the list; on an empty list
        // nothing is freed.
        for (i = 0; i < FCertificateList.getCount(); i++)
        {
            ((TElOfficeCertStoreCertificateGroup) FCertificateList.getItem(i)).Free();
            FCertificateList.setItem(i, null);
        }
        FCertificateList.clear();
    }

    public final int addCertificate(byte [] Buf)
    {   
        int result = 0;
        TElOfficeCertStoreCertificateGroup Cert = null;
        // A null or empty buffer adds nothing and returns -1; otherwise the result is whatever the
        // list's add returns.
        if ((Buf != null ? Buf.length : 0) <= 0)
        {
            result = -1;
            return result;
        }
        // Wraps the raw bytes in a new group, which the store then owns and frees.
        Cert = new TElOfficeCertStoreCertificateGroup();
        Cert.setEncodingType(1);
        Cert.setCertificateData(Buf);
        result = FCertificateList.add(Cert);
        return result;
    }

    public final int addCertificate(TElOfficeCertStoreCertificateGroup Cert)
    {   
        int result = 0;
        if (Cert == null)
        {
            result = -1;
            return result;
        }
        result = FCertificateList.add(Cert);
        return result;
    }

    public final void insertCertificate(int Index, TElOfficeCertStoreCertificateGroup Cert)
    {
        // A null group is ignored silently; the index goes to the list unchecked here.
        if (Cert != null)
            FCertificateList.insert(Index, Cert);
    }

    public final void deleteCertificate(int Index)
    {   
        if ((Index < 0) || (FCertificateList.getCount() <= Index))
            throw new EElOfficeError("Index out of bounds (%d)", new Object[] { Index });
        ((TElOfficeCertStoreCertificateGroup) FCertificateList.getItem(Index)).Free();
        FCertificateList.removeAt(Index);
    }

    public final int getCount()
    {   
        int result = 0;
        // This is the public count that bounds saveToStream's loop.
        result = getCertificateCount();
        return result;
    }

}
