package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLDocument extends TElOfficeOpenXMLPackage
{
    protected ArrayList FSignatureLines;
    protected TElOfficeCustomEncryptionHandler FEncryptionHandler;
    protected boolean FOwnEncryptionHandler;
    protected TSBOfficeOpenXMLDocumentType FDocumentType;

    public final int getSignatureLineCount()
    {
        int Result = 0;
        Result = FSignatureLines.getCount();
        return Result;
    }

    protected void extractDocumentInfo()
        {
            TElOfficePackagePart Part;
            Part = null;
            super.extractDocumentInfo();
            Part = getOfficeDocumentPart();

            if (Part != null)
            {
                FDocumentType = SBOfficeXMLCore.getOpenXMLDocumentTypeFromContentType(Part.getContentType());
                extractSignatureLines();
            }

        }

    protected final void extractSignatureLines()
        {
            {
                TElStream Stream;
                Stream = null;
                TElOfficePackagePart Part;
                Part = null;
                TElXMLDOMDocument Doc;
                Doc = null;
                TElXMLNamespaceMap NSMap;
                NSMap = null;
                TElXMLNodeSet NodeSet;
                NodeSet = null;
                TElXMLDOMElement Element;
                Element = null;
                TElXMLDOMNode Node;
                Node = null;
                int i = 0;
                int k = 0;
                TElOfficeOpenXMLSignatureLine SigLine;
                SigLine = null;

                if ((FDocumentType.fpcOrdinal() == 0) || (FDocumentType.fpcOrdinal() == 5))
                    return;

                Part = getOfficeDocumentPart();
                if (Part == null)
                    return;

                Stream = Part.getStream();
                try {
                    Stream.setPosition(0L);
                    Doc = new TElXMLDOMDocument();
                    try {
                        Doc.loadFromStream(Stream);

                        NSMap = new TElXMLNamespaceMap();
                        try {
                            NSMap.addNamespace("o", "urn:schemas-microsoft-com:office:office");
                            NodeSet = Doc.selectNodes("//o:signatureline", NSMap);
                            for (i = 0; i <= NodeSet.getCount() - 1; i++)
                            {
                                if ( (NodeSet.getNode(i) instanceof TElXMLDOMElement) )
                                {
                                    Element = (TElXMLDOMElement)(NodeSet.getNode(i));
                                    SigLine = new TElOfficeOpenXMLSignatureLine(this);
                                    FSignatureLines.add(SigLine);
                                    SigLine.FID = Element.getAttribStrings("id");
                                    SigLine.FAdditionalSignatureInfo = Element.getAttributeNS("urn:schemas-microsoft-com:office:office", "addlxml");

                                    if (((SigLine.FAdditionalSignatureInfo == null)?0:SigLine.FAdditionalSignatureInfo.length()) == 0)
                                        SigLine.FAdditionalSignatureInfo = Element.getAttribStrings("addlxml");

                                    SigLine.FAllowComments = getSTBoolean(Element.getAttribStrings("allowcomments"), SigLine.FAllowComments);
                                    SigLine.FShowSignDate = getSTBoolean(Element.getAttribStrings("showsigndate"), SigLine.FShowSignDate);
                                    SigLine.FSignatureProviderId = Element.getAttribStrings("provid");
                                    SigLine.FSignatureProviderUrl = Element.getAttributeNS("urn:schemas-microsoft-com:office:office", "sigprovurl");

                                    if (((SigLine.FSignatureProviderUrl == null)?0:SigLine.FSignatureProviderUrl.length()) == 0)
                                        SigLine.FSignatureProviderUrl = Element.getAttribStrings("sigprovurl");

                                    if (getSTBoolean(Element.getAttribStrings("signinginstructionsset"), false))
                                    {
                                        SigLine.FSigningInstructions = Element.getAttributeNS("urn:schemas-microsoft-com:office:office", "signinginstructions");

                                        if (((SigLine.FSigningInstructions == null)?0:SigLine.FSigningInstructions.length()) == 0)
                                            SigLine.FSigningInstructions = Element.getAttribStrings("signinginstructions");

                                    }

                                    SigLine.FSuggestedSigner = Element.getAttributeNS("urn:schemas-microsoft-com:office:office", "suggestedsigner");

                                    if (((SigLine.FSuggestedSigner == null)?0:SigLine.FSuggestedSigner.length()) == 0)
                                        SigLine.FSuggestedSigner = Element.getAttribStrings("suggestedsigner");

                                    SigLine.FSuggestedSigner2 = Element.getAttributeNS("urn:schemas-microsoft-com:office:office", "suggestedsigner2");

                                    if (((SigLine.FSuggestedSigner2 == null)?0:SigLine.FSuggestedSigner2.length()) == 0)
                                        SigLine.FSuggestedSigner2 = Element.getAttribStrings("suggestedsigner2");

                                    SigLine.FSuggestedSignerEmail = Element.getAttributeNS("urn:schemas-microsoft-com:office:office", "suggestedsigneremail");

                                    if (((SigLine.FSuggestedSignerEmail == null)?0:SigLine.FSuggestedSignerEmail.length()) == 0)
                                        SigLine.FSuggestedSignerEmail = Element.getAttribStrings("suggestedsigneremail");

                                    if (getSTBoolean(Element.getAttribStrings("issignatureline"), true))
                                    {
                                        if ( ((Element.getParentNode() instanceof TElXMLDOMElement)) && (system.fpc_unicodestr_compare_equal(Element.getParentNode().getNamespaceURI(), "urn:schemas-microsoft-com:vml") == 0) && (system.fpc_unicodestr_compare_equal(Element.getParentNode().getLocalName(), "shape") == 0)) {

                                            Node = Element.getParentNode().getFirstChild();
                                            while (Node != null)
                                            {
                                                if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "imagedata") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:schemas-microsoft-com:vml") == 0))
                                                {
                                                    Node = ((TElXMLDOMElement) Node).getAttributes().getNamedItemNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
                                                    if (Node == null)
                                                        break;

                                                    SigLine.FImageDataID = Node.getNodeValue();
                                                    break;
                                                }
                                                else
                                                {
                                                    Node = Node.getNextSibling();
                                                }

                                            }
                                        }

                                    }

                                }

                            }

                            Object[] os = new Object[] { NodeSet };
                            SBUtils.freeAndNil(os);
                            NodeSet = (TElXMLNodeSet) os[0];
                        }
                        finally
                        {
                            Object[] os = new Object[] { NSMap };
                            SBUtils.freeAndNil(os);
                            NSMap = (TElXMLNamespaceMap) os[0];
                        }

                    }
                    finally
                    {
                        Object[] os = new Object[] { Doc };
                        SBUtils.freeAndNil(os);
                        Doc = (TElXMLDOMDocument) os[0];
                    }

                }
                finally
                {
                    Part.closeStream();
                }

                for (i = 0; i <= super.FSignatureHandlers.getCount() - 1; i++)
                {
                    for (k = 0; k <= FSignatureLines.getCount() - 1; k++)
                    {
                        SigLine = (TElOfficeOpenXMLSignatureLine) FSignatureLines.getItem(k);
                        if (SigLine.FSignatureHandler == null)
                        {
                            if (((TElOfficeOpenXMLCustomSignatureHandler)(super.FSignatureHandlers.getItem(i))).isAttachedToSignatureView(SigLine))
                            {
                                SigLine.FSignatureHandler = (TElOfficeOpenXMLCustomSignatureHandler) super.FSignatureHandlers.getItem(i);
                                ((TElOfficeOpenXMLCustomSignatureHandler)(super.FSignatureHandlers.getItem(i))).FSignatureView = SigLine;
                                break;
                            }

                        }

                    }

                }

            }

        }

    // Parses a true/false attribute value; an empty value yields the default.
    public static final boolean getSTBoolean(String s, boolean Default)
        {
            boolean Result = false;
            s = SBStrUtils.lowerCase(s);
            if ((system.fpc_unicodestr_compare_equal(s, "t") != 0) && (system.fpc_unicodestr_compare_equal(s, "true") != 0) && (system.fpc_unicodestr_compare_equal(s, "1") != 0))
            {
                if (!Default)
                {
                    Result = false;
                    return Result;
                }

                if (((s == null)?0:s.length()) != 0)
                {
                    Result = false;
                    return Result;
                }
            }

            Result = true;
            return Result;
        }

  public TSBOfficeOpenXMLDocumentType getDocumentType()
        {
            TSBOfficeOpenXMLDocumentType Result = TSBOfficeOpenXMLDocumentType.xdtUnknown;
                Result = FDocumentType;
            return Result;
        }

     public final TElOfficePackagePart getOfficeDocumentPart()
        {
            TElOfficePackagePart Result = null;
            Result = this.getPackageRelatedPartByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
            return Result;
        }

    public final TElOfficeCustomEncryptionHandler getEncryptionHandler()
        {
            TElOfficeCustomEncryptionHandler Result = null;
                Result = FEncryptionHandler;
            return Result;
        }

    public final void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
        {
                FEncryptionHandler = Value;
        }

    public final TElOfficeOpenXMLSignatureLine getSignatureLine(int Index)
        {
            TElOfficeOpenXMLSignatureLine Result = null;
            if (Index < 0 || FSignatureLines.getCount() <= Index)
            {
                throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)",new Object[] {new Integer(Index)}));
            }

            Result = (TElOfficeOpenXMLSignatureLine) FSignatureLines.getItem(Index);
            return Result;
        }

    public TElOfficeOpenXMLDocument()
        {
            FSignatureLines = new ArrayList();
            FOwnEncryptionHandler = false;
            FDocumentType = TSBOfficeOpenXMLDocumentType.xdtUnknown;
        }

    public void Destroy()
        {
            if (super.FOpened)
            {
                close();
            }

            Object[] os = new Object[] { FSignatureLines };
            SBUtils.freeAndNil(os);
            FSignatureLines = (ArrayList) os[0];
            super.Destroy();
        }

    public void close()
        {
            int i = 0;
            if (super.FOpened)
            {
                super.close();
                for (i = 0; i <= FSignatureLines.getCount() - 1; i++)
                {
                    ((TElOfficeOpenXMLSignatureLine)(FSignatureLines.getItem(i))).Free();
                    FSignatureLines.setItem(i, null);
                }

                FSignatureLines.clear();
                if (!FOwnEncryptionHandler)
                    FEncryptionHandler = null;
                else
                {
                    Object[] os = new Object[] { FEncryptionHandler };
                    SBUtils.freeAndNil(os);
                    FEncryptionHandler = (TElOfficeCustomEncryptionHandler) os[0];
                }

                FOwnEncryptionHandler = false;
                FDocumentType = TSBOfficeOpenXMLDocumentType.xdtUnknown;
            }

        }

    public boolean getEncryptable()
        {
            boolean Result = false;
                Result = true;

            return Result;
        }

    public final void encryptTo(TElStream NewStream)
        {
            TElCompoundFileStorage NewStorage;
            NewStorage = null;
            TElCompoundFileStorageEntry DataSpacesStorage;
            DataSpacesStorage = null;
            TSBOfficeVersion Version;
            Version = new TSBOfficeVersion();
            TElCompoundFileVirtualStream VS;
            VS = null;
            TElOfficeDataSpaceVersionInfo DataSpaceVersionInfo;
            DataSpaceVersionInfo = null;
            TElOfficeDataSpaceMap DataSpaceMap;
            DataSpaceMap = null;
            TElOfficeDataSpaceMapEntry DataSpaceMapEntry;
            DataSpaceMapEntry = null;
            TElOfficeDataSpaceDefinition DataSpaceDefinition;
            DataSpaceDefinition = null;
            TElOfficeTransformInfoHeader TransformInfoHeader;
            TransformInfoHeader = null;
            TElOfficeEncryptionInfo EncInfo;
            EncInfo = null;
            SBUtils.checkLicenseKey();
            if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            {
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            }

            if ( (SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
            {
                SBOffice.tickCounter();
            }

            if (!( (FEncryptionHandler instanceof TElOfficeOpenXMLCustomEncryptionHandler) ))
                throw new EElOfficeDocumentError("Invalid encryption handler");

            NewStorage = new TElCompoundFileStorage();
            try {
                NewStorage.createNew(NewStream, 3);
                DataSpacesStorage = NewStorage.getRootEntry().createSubStorage("\u0006DataSpaces");
                VS = DataSpacesStorage.createStream("Version").getStream();
                DataSpaceVersionInfo = new TElOfficeDataSpaceVersionInfo();
                try {
                    DataSpaceVersionInfo.saveToStream(VS);
                }
                finally
                {
                    Object[] os = new Object[] { DataSpaceVersionInfo };
                    SBUtils.freeAndNil(os);
                    DataSpaceVersionInfo = (TElOfficeDataSpaceVersionInfo) os[0];
                    VS.close();
                }

                DataSpaceMap = new TElOfficeDataSpaceMap();
                try {
                    DataSpaceMapEntry = new TElOfficeDataSpaceMapEntry();
                    DataSpaceMap.add(DataSpaceMapEntry);
                    DataSpaceMapEntry.setDataSpaceName("StrongEncryptionDataSpace");
                    DataSpaceMapEntry.add(new TElOfficeDataSpaceReferenceComponent());
                    DataSpaceMapEntry.getReferenceComponent(0).setReferenceComponentType(0);
                    DataSpaceMapEntry.getReferenceComponent(0).setReferenceComponent("EncryptedPackage");
                    VS = DataSpacesStorage.createStream("DataSpaceMap").getStream();
                    try {
                        DataSpaceMap.saveToStream(VS);
                    }
                    finally
                    {
                        VS.close();
                    }

                }
                finally
                {
                    Object[] os = new Object[] { DataSpaceMap };
                    SBUtils.freeAndNil(os);
                    DataSpaceMap = (TElOfficeDataSpaceMap) os[0];
                }

                VS = DataSpacesStorage.createSubStorage("DataSpaceInfo").createStream("StrongEncryptionDataSpace").getStream();
                DataSpaceDefinition = new TElOfficeDataSpaceDefinition();
                try {
                    DataSpaceDefinition.add("StrongEncryptionTransform");
                    DataSpaceDefinition.saveToStream(VS);
                }
                finally
                {
                    Object[] os = new Object[] { DataSpaceDefinition };
                    SBUtils.freeAndNil(os);
                    DataSpaceDefinition = (TElOfficeDataSpaceDefinition) os[0];
                    VS.close();
                }

                VS = (DataSpacesStorage.createSubStorage("TransformInfo").createSubStorage("StrongEncryptionTransform").createStream("\u0006Primary").getStream());
                TransformInfoHeader = new TElOfficeTransformInfoHeader();
                try {
                    TransformInfoHeader.setTransformID("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
                    TransformInfoHeader.setTransformName("Microsoft.Container.EncryptionTransform");
                    TransformInfoHeader.setTransformType(1);
                    Version.Major = 1;
                    Version.Minor = 0;
                    TransformInfoHeader.setReaderVersion(Version);
                    TransformInfoHeader.setWriterVersion(Version);
                    TransformInfoHeader.setUpdaterVersion(Version);
                    TransformInfoHeader.saveToStream(VS);
                    ((TElOfficeOpenXMLCustomEncryptionHandler) (FEncryptionHandler)).writeEncryptionTransformInfo(VS);
                }
                finally
                {
                    Object[] os = new Object[] { TransformInfoHeader };
                    SBUtils.freeAndNil(os);
                    TransformInfoHeader = (TElOfficeTransformInfoHeader) os[0];
                    VS.close();
                }


                VS = (NewStorage.getRootEntry().createStream("EncryptedPackage").getStream());
                try {
                    try {
                        ((TElOfficeOpenXMLCustomEncryptionHandler)(FEncryptionHandler)).encryptStream(super.FPackage.getZipPackageStream(), VS);
                    }
                    finally
                    {
                        super.FPackage.closeZipPackageStream();
                    }

                }
                finally
                {
                    VS.close();
                }


                VS = (NewStorage.getRootEntry().createStream("EncryptionInfo").getStream());
                EncInfo = new TElOfficeEncryptionInfo();
                try {
                    EncInfo.setEncryptionVersionInfo(((TElOfficeOpenXMLCustomEncryptionHandler)(FEncryptionHandler)).getEncryptionVersionInfo());
                    EncInfo.saveToStream(VS);
                    ((TElOfficeOpenXMLCustomEncryptionHandler)(FEncryptionHandler)).saveToStream(VS);
                }
                finally
                {
                    Object[] os = new Object[] { EncInfo };
                    SBUtils.freeAndNil(os);
                    EncInfo = (TElOfficeEncryptionInfo) os[0];
                    VS.close();
                }

            }
            finally
            {
                Object[] os = new Object[] { NewStorage };
                SBUtils.freeAndNil(os);
                NewStorage = (TElCompoundFileStorage) os[0];
            }

        }

    public boolean getOwnEncryptionHandler()
        {
            boolean Result = false;
                Result = FOwnEncryptionHandler;
            return Result;
        }

    public void setOwnEncryptionHandler(boolean value)
        {
                FOwnEncryptionHandler = value;
        }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
        }

}
