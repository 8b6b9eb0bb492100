package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

/**
*The class implements an information about the CryptoAPI certificate storage unlimited serialization.
*/
public class TElOfficeCertStoreCertificateGroup extends TElOfficeBinaryObject 
{
    byte[] FCertificateData;
    int FEncodingType;
   /**
   *The property contains the certificates data including certificate chains.
   */
    public final void setCertificateData(byte[] Value)
    {
        FCertificateData = SBUtils.cloneArray(Value);
    }


    public void Destroy()
    {
        byte[][] ref1 = new byte[1][];
        system.fpc_initialize_array_dynarr(ref1, 0);
        byte[][] ref = ref1;
        ref[0] = FCertificateData;
        SBUtils.releaseArray(ref);
        FCertificateData = ref[0];
        super.Destroy();
    }

   /**
   *The method loads an object from the stream.
   */
    public void loadFromStream(TElStream Stream)
    {
        long Pos = 0;
        int _Type = 0;
        int Len = 0;
        int Id = 0;
        if (Stream != null)
        {
            Pos = Stream.getPosition();
            Id = readUInt32(Stream);
            _Type = readUInt32(Stream);
            Len = readUInt32(Stream);
            while (true)
            {
                if ((Id == 32) || (Id == 0))
                    break;
                Stream.setPosition((Len & 0xFFFFFFFFL) + Stream.getPosition());
                Pos = Stream.getPosition();
                Id = readUInt32(Stream);
                _Type = readUInt32(Stream);
                Len = readUInt32(Stream);
            }

            if (Id != 0)
            {
                FEncodingType = _Type;
                FCertificateData = (byte[])system.fpc_setlength_dynarr_generic(FCertificateData, new byte[Len], false, true);
                if ((FCertificateData != null ? FCertificateData.length : 0) != Stream.read(FCertificateData, 0, FCertificateData != null ? FCertificateData.length : 0))
                    throw new EElOfficeReadError("Failed to read value");

            }
            else
                Stream.setPosition(Pos);
        }
        else
            throw new EElOfficeReadError("No Stream Available");
    }

   /**
   *The method saves an object to the stream.
   */
    public void saveToStream(TElStream Stream)
    {
        if (Stream != null)
        {
            getBytes32(Stream, 0x20);
            getBytes32(Stream, FEncodingType);
            getBytes32(Stream, FCertificateData != null ? FCertificateData.length : 0);
            Stream.write(FCertificateData, 0, FCertificateData != null ? FCertificateData.length : 0);
        }
        else
            throw new EElOfficeWriteError("No Stream Available");
    }

   /**
   *The property indicates the encoding type of the certificates data.
   */
    public int getEncodingType()
    {
        int result = 0;
        result = FEncodingType;
        return result;
    }

    public void setEncodingType(int __fpc_newval__)
    {
        FEncodingType = __fpc_newval__;
    }

   /**
   *The property contains the certificates data including certificate chains.
   */
    public byte[] getCertificateData()
    {
        byte[] result = new byte[0];
        result = FCertificateData;
        return result;
    }

   /**
   *The class implements an information about the CryptoAPI certificate storage unlimited serialization.
   */
    public TElOfficeCertStoreCertificateGroup()
    {
        super();
        FCertificateData = new byte[0];
        FEncodingType = 0;
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }
}
