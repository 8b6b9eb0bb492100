/*
 * Abstract base for objects that wrap and unwrap the encryption key of an agile-encrypted Office
 * Open XML document and convert to and from an XML key-encryptor description. Subclasses supply
 * the four abstract operations. The base keeps a reference to the encryption handler and two
 * user-info flags, both false after either constructor.
 */
package ObnoRix.Office;

import org.freepascal.rtl.TObject;

public abstract class TElOfficeOpenXMLKeyEncryptor extends TObject {
    protected TElOfficeOpenXMLAgileEncryptionHandler FHandler;
    protected boolean FUserInfoValid;
    protected boolean FUserInfoChecked;

    static {
        fpc_init_typed_consts_helper();
    }

    protected abstract void encryptEncryptionKey(byte[] ek);
    protected abstract byte[] decryptEncryptionKey();
    protected abstract TElOfficeXMLKeyEncryptor createXMLKeyEncryptor();
    protected abstract void loadFromXMLKeyEncryptor(TElOfficeXMLKeyEncryptor Src);

    public TElOfficeOpenXMLKeyEncryptor() {
        super();
        FHandler = null;
        FUserInfoValid = false;
        FUserInfoChecked = false;
    }

    public TElOfficeOpenXMLKeyEncryptor(TElOfficeOpenXMLAgileEncryptionHandler Handler) {
        super();
        FHandler = Handler;
        FUserInfoValid = false;
        FUserInfoChecked = false;
    }

    @Override
    public void Destroy() {
        // Only the reference is cleared; the handler itself is not freed here.
        FHandler = null;
        super.Destroy();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
