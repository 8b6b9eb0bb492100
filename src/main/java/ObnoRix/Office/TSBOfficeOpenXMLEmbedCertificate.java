package ObnoRix.Office;

/**
 Where an OPC signature keeps the signing certificate: in the signature's KeyInfo, in a
 certificate part (unsigned or signed with the other parts), or nowhere.
 The constants keep the declaration order whose ordinals the Office code compares.
 */
public enum TSBOfficeOpenXMLEmbedCertificate
{
    ecInSignature,
    ecInCertificatePart,
    ecInSignedCertificatePart,
    ecNone;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
