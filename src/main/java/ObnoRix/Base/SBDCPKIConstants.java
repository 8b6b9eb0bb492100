package ObnoRix.Base;

/**
 * Object identifiers of the remote (asynchronous) signing exchange.
 */
public final class SBDCPKIConstants
{
  /**
   * Key under which a signing service returns the DER certificate it signed with (contents
   * octets of the UUID-based OID 2.25.14331120446229405386314648706195403836).
   */
  public static final byte[] SB_OID_DC_SIGNING_CERTIFICATE = {(byte)0x69, (byte)0x95, (byte)0xC8, (byte)0x89,
    (byte)0xB2, (byte)0xCB, (byte)0xE6, (byte)0x9A, (byte)0x89, (byte)0x89, (byte)0x8D, (byte)0xB8, (byte)0xBA,
    (byte)0xB1, (byte)0x99, (byte)0xB5, (byte)0xE0, (byte)0xE8, (byte)0x3C};

  private SBDCPKIConstants()
  {
  }
}
