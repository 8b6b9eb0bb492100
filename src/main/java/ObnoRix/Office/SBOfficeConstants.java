/*
 * Holds named byte and string constants: byte values are zero, single bits 0x01 through 0x10, or
 * small type codes 1 and 2, and the strings are in braced GUID form or URN form.
 */
package ObnoRix.Office;

public final class SBOfficeConstants
{

    /**
     * Zero sets no bits, and the other DETAILS values each occupy one distinct bit, so they can be
     * ORed together and tested with AND.
     */
    public static final byte SB_OFFICE_SIGNATURE_PROVIDER_DETAILS_NO_RESTRICTION = 0;

    public static final byte SB_OFFICE_SIGNATURE_PROVIDER_DETAILS_UI = (byte)0x0001;

    public static final byte SB_OFFICE_SIGNATURE_PROVIDER_DETAILS_INVISIBLE = (byte)0x0002;

    public static final byte SB_OFFICE_SIGNATURE_PROVIDER_DETAILS_VISIBLE = (byte)0x0004;

    public static final byte SB_OFFICE_SIGNATURE_PROVIDER_DETAILS_APPLICATION_UI = (byte)0x0008;

    public static final byte SB_OFFICE_SIGNATURE_PROVIDER_DETAILS_APPLICATION_STAMP_UI = (byte)0x0010;

    public static final String SB_OFFICE_SIGNATURE_PROVIDER_ID_DEFAULT = "{00000000-0000-0000-0000-000000000000}";

    public static final String SB_OFFICE_SIGNATURE_PROVIDER_ID_EAST_ASIAN = "{000CD6A4-0000-0000-C000-000000000046}";

    public static final byte SB_OFFICE_SIGNATURE_TYPE_NO_PRINT = (byte)0x0001;

    public static final byte SB_OFFICE_SIGNATURE_TYPE_PRINT = (byte)0x0002;

    public static final String SB_OFFICE_BINARY_SIGNATURE_HANDLER_TYPE_CRYPTOAPI = "urn:schemas-vendor-example:signatures";

    public static final String SB_OFFICE_BINARY_SIGNATURE_HANDLER_TYPE_XML = "urn:schemas-vendor-example:xmlsignatures";
}
