package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.ZIP.SBZipUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeBinaryDocument extends TObject
{
    
    TElCompoundFileStorage FStorage;
    
    TElOfficeDataSpaceMap FDataSpaceMap;
    
    TElOfficeDataSpaceDefinition FDataSpaceDefinition;
    
    ArrayList /* of TElOfficeCustomSignatureHandler */ FSignatureHandlers;
    
    ArrayList /* of TElOfficeCustomSignatureHandler */ FOwnSignatureHandlers;
    
    TElMemoryCertStorage FIntermediateCertificatesStorage;
    
    TElOfficeCustomEncryptionHandler FEncryptionHandler;
    
    boolean FOwnEncryptionHandler;
    
    boolean FEncrypted;
    
    TSBOfficeDocumentFormat FDocumentFormat;
    
    TSBOfficeBinaryDocumentType FDocumentType;
    
    int FPPTOffsetToCurrentEdit;
    
    int FPPTNewOffsetToCurrentEdit;
    
    int FEncryptionHeaderSize;
    
    boolean FUpdateSignatureStream;
    
    // Field sizes of the FBSE record, each processed as a separate block
    static int[] FBSERecordSizes = new int[11];
    
    static
    {
        system.fpc_tcon_longint_array_from_string("", FBSERecordSizes, 0, 11);
        fpc_init_typed_consts_helper();
    }
    
    final void extractDocumentInfo()
    {
        if (FStorage.getRootEntry().streamExists("WordDocument"))
            FDocumentType = TSBOfficeBinaryDocumentType.dtDocument;
        else if (FStorage.getRootEntry().streamExists("Workbook"))
            FDocumentType = TSBOfficeBinaryDocumentType.dtSpreadsheet;
        else if (FStorage.getRootEntry().streamExists("PowerPoint Document"))
            FDocumentType = TSBOfficeBinaryDocumentType.dtPresentation;
        else
            FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
        
        extractEncryptionInfo();
        extractSignatureInfo();
    }
    
    final void extractEncryptionInfo()
    {
        if (FStorage.getRootEntry().subStorageExists("\u0006DataSpaces"))
        {
            readDataSpaces();
            
            if (FDocumentFormat == TSBOfficeDocumentFormat.dfOpenXML)
                return;
        }
        
        switch (FDocumentType)
        {
            case dtDocument:
                extractWordDocumentEncryptionInfo();
                break;
            case dtSpreadsheet:
                extractWorkbookEncryptionInfo();
                break;
            case dtPresentation:
                extractPowerPointEncryptionInfo();
                break;
        } 
    }
    
    final void extractPowerPointEncryptionInfo()
    {
        byte[] Buf = {};
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TElOfficePowerPointRecordHeader RecHdr = null;
        TElOfficePowerPointUserEditAtom UserEditAtom = null;
        TElOfficePowerPointPersistDirectoryAtom PersistDirectoryAtom = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeEncryptionInfo EncInfo = null;
        int Offset;
        
        StreamEntry = FStorage.getRootEntry().getStream("Current User");
        
        if (StreamEntry == null)
            return;
        
        try 
        {
            VS = StreamEntry.getStream();
            
            try 
            {
                if (VS.getSize() < 20)
                    return;
                
                Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [8], false, true);
                VS.setPosition(12);
                VS.read(Buf, 0, Buf != null ? Buf.length : 0);
                FPPTOffsetToCurrentEdit = SBZipUtils.bufferToUINT32(Buf, 4);
                if (SBZipUtils.bufferToUINT32(Buf, 0) == 0xF3D1C4DF)
                    FEncrypted = true;
                
            }
            finally
            {
                Object[] status_0_ = new Object [] {VS};
                SBUtils.freeAndNil(status_0_);
                VS = (TElCompoundFileVirtualStream)status_0_[0];
            }
            
            if (!FEncrypted)
                return;
            
            StreamEntry = FStorage.getRootEntry().getStream("PowerPoint Document");
            
            if (StreamEntry == null)
                return;
            
            VS = StreamEntry.getStream();
            
            try 
            {
                RecHdr = new TElOfficePowerPointRecordHeader();
                
                try 
                {
                    UserEditAtom = new TElOfficePowerPointUserEditAtom();
                    
                    try 
                    {
                        PersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
                        
                        try 
                        {
                            VS.setPosition(FPPTOffsetToCurrentEdit & 0xffffffffL);
                            RecHdr.loadFromStream(VS);
                            
                            // UserEditAtom record
                            if ((RecHdr.getRecordType() & 0xffff) == 0x0FF5)
                            {
                                if ((RecHdr.getRecordLength() & 0xffffffffL) >= 32)
                                {
                                    UserEditAtom.loadFromStream(VS, RecHdr.getRecordLength());
                                    VS.setPosition(UserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
                                    RecHdr.loadFromStream(VS);
                                    
                                    // PersistDirectoryAtom record
                                    if ((RecHdr.getRecordType() & 0xffff) == 0x1772)
                                    {
                                        PersistDirectoryAtom.loadFromStream(VS, RecHdr.getRecordLength());
                                        Offset = PersistDirectoryAtom.getOffsetById(UserEditAtom.getEncryptSessionPersistIdRef());
                                        if ((UserEditAtom.getOffsetLastEdit() & 0xffffffffL) <= (Offset & 0xffffffffL) &&
                                            (UserEditAtom.getOffsetPersistDirectory() & 0xffffffffL) > (Offset & 0xffffffffL))
                                        {
                                            VS.setPosition(Offset & 0xffffffffL);
                                            RecHdr.loadFromStream(VS);
                                            
                                            // CryptSession10Container record
                                            if ((RecHdr.getRecordType() & 0xffff) == 0x2F14)
                                            {
                                                EncInfo = new TElOfficeEncryptionInfo();
                                                
                                                try 
                                                {
                                                    EncInfo.loadFromStream(VS);
                                                    EncHandler = SBOffice.getBinaryEncryptionHandler(EncInfo.getEncryptionVersionInfo());
                                                    FEncryptionHandler = EncHandler;
                                                    if (FEncryptionHandler != null)
                                                    {
                                                        FOwnEncryptionHandler = true;
                                                        EncHandler.loadFromStream(VS, FDocumentType);
                                                    }
                                                }
                                                finally
                                                {
                                                    Object[] status_1_ = new Object [] {EncInfo};
                                                    SBUtils.freeAndNil(status_1_);
                                                    EncInfo = (TElOfficeEncryptionInfo)status_1_[0];
                                                }
                                            }
                                            
                                        }
                                        
                                    }
                                    
                                }
                                
                            }
                            
                        }
                        finally
                        {
                            Object[] status_2_ = new Object [] {PersistDirectoryAtom};
                            SBUtils.freeAndNil(status_2_);
                            PersistDirectoryAtom = (TElOfficePowerPointPersistDirectoryAtom)status_2_[0];
                        }
                        
                    }
                    finally
                    {
                        Object[] status_3_ = new Object [] {UserEditAtom};
                        SBUtils.freeAndNil(status_3_);
                        UserEditAtom = (TElOfficePowerPointUserEditAtom)status_3_[0];
                    }
                    
                }
                finally
                {
                    Object[] status_4_ = new Object [] {RecHdr};
                    SBUtils.freeAndNil(status_4_);
                    RecHdr = (TElOfficePowerPointRecordHeader)status_4_[0];
                }
                
            }
            finally
            {
                VS.close();
            }
            
        }
        finally
        {
            byte[][] status_58_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_58_);
            Buf = status_58_[0];
        }
        
    }
    
    final void extractWordDocumentEncryptionInfo()
    {
        TElOfficeWordFIBBase FIBBase = null;
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TElCompoundFileVirtualStream TblVS = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeEncryptionInfo EncInfo = null;
        String TableName = "";
        TSBOfficeVersion Version;
        Version = new TSBOfficeVersion();
        
        try 
        {
            StreamEntry = FStorage.getRootEntry().getStream("WordDocument");
            
            if (StreamEntry != null)
            {
                VS = StreamEntry.getStream();
                
                try 
                {
                    FIBBase = new TElOfficeWordFIBBase();
                    
                    try 
                    {
                        VS.setPosition(0);
                        FIBBase.loadFromStream(VS);
                        
                        if ((FIBBase.getIdent() & 0xffff) != 0xA5EC)
                        {
                            FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
                            return;
                        }
                        
                        // fWhichTblStm flag
                        if (((FIBBase.getFlags() & 0xffff) & 0x200) <= 0)
                            TableName = "0Table";
                        else
                            TableName = "1Table";
                        
                        // fEncrypted flag
                        if (((FIBBase.getFlags() & 0xffff) & 0x100) > 0)
                        {
                            FEncrypted = true;
                            // fObfuscated flag
                            if (((FIBBase.getFlags() & 0xffff) & 0x8000) > 0)
                            {
                                Version.Major = 0;
                                Version.Minor = 0;
                                FEncryptionHandler = SBOffice.getBinaryEncryptionHandler(Version);
                                if (FEncryptionHandler != null)
                                    FOwnEncryptionHandler = true;
                                
                            }
                            else 
                            {
                                if (FIBBase.getKey() == 0)
                                    return;
                                
                                
                                StreamEntry = FStorage.getRootEntry().getStream(TableName);
                                
                                if (StreamEntry == null)
                                    return;
                                
                                
                                TblVS = StreamEntry.getStream();
                                
                                try 
                                {
                                    EncInfo = new TElOfficeEncryptionInfo();
                                    
                                    try 
                                    {
                                        TblVS.setPosition(0);
                                        EncInfo.loadFromStream(TblVS);
                                        EncHandler = SBOffice.getBinaryEncryptionHandler(EncInfo.getEncryptionVersionInfo());
                                        FEncryptionHandler = EncHandler;
                                        if (FEncryptionHandler != null)
                                        {
                                            FOwnEncryptionHandler = true;
                                            EncHandler.loadFromStream(TblVS, FDocumentType);
                                            FEncryptionHeaderSize = (int)TblVS.getPosition();
                                        }
                                        
                                    }
                                    finally
                                    {
                                        Object[] status_5_ = new Object [] {EncInfo};
                                        SBUtils.freeAndNil(status_5_);
                                        EncInfo = (TElOfficeEncryptionInfo)status_5_[0];
                                    }
                                    
                                }
                                finally
                                {
                                    TblVS.close();
                                }
                                
                            }
                            
                        }
                        
                    }
                    finally
                    {
                        Object[] status_6_ = new Object [] {FIBBase};
                        SBUtils.freeAndNil(status_6_);
                        FIBBase = (TElOfficeWordFIBBase)status_6_[0];
                    }
                    
                }
                finally
                {
                    VS.close();
                }
                
            }
            
        }
        finally
        {
            String[] status_59_ = new String[] {TableName};
            SBUtils.releaseString(status_59_);
            TableName = status_59_[0];
        }
        
    }
    
    final void extractWorkbookEncryptionInfo()
    {
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TElOfficeWorkbookRecordInfo RecInfo = null;
        TElOfficeWorkbookFilePass FilePass = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeEncryptionInfo EncInfo = null;
        long RecordEnd;
        TSBOfficeVersion Version;
        Version = new TSBOfficeVersion();
        
        StreamEntry = FStorage.getRootEntry().getStream("Workbook");
        
        if (StreamEntry != null)
        {
            VS = StreamEntry.getStream();
            
            try 
            {
                RecInfo = new TElOfficeWorkbookRecordInfo();
                
                try 
                {
                    VS.setPosition(0);
                    RecInfo.loadFromStream(VS);
                    
                    // BOF record
                    if ((RecInfo.getRecordType() & 0xffff) != 0x0809)
                        return;
                    
                    
                    RecordEnd = VS.getPosition() + (RecInfo.getRecordSize() & 0xffff);
                    VS.setPosition(RecordEnd);
                    
                    while (true)
                    {
                        // stop at the end of the stream or at the EOF record
                        if (VS.getPosition() + 4 > VS.getSize() || (RecInfo.getRecordType() & 0xffff) == 0x000A)
                            return;
                        
                        
                        RecInfo.loadFromStream(VS);
                        
                        // FilePass record
                        if ((RecInfo.getRecordType() & 0xffff) == 0x002F)
                            break;
                        
                        
                        RecordEnd = VS.getPosition() + (RecInfo.getRecordSize() & 0xffff);
                        VS.setPosition(RecordEnd);
                    }
                    
                    FEncrypted = true;
                    FilePass = new TElOfficeWorkbookFilePass();
                    
                    try 
                    {
                        EncInfo = new TElOfficeEncryptionInfo();
                        
                        try 
                        {
                            FilePass.loadFromStream(VS);
                            if ((FilePass.getEncryptionType() & 0xffff) == 1)
                            {
                                EncInfo.loadFromStream(VS);
                                EncHandler = SBOffice.getBinaryEncryptionHandler(EncInfo.getEncryptionVersionInfo());
                                FEncryptionHandler = EncHandler;
                                if (FEncryptionHandler != null)
                                {
                                    FOwnEncryptionHandler = true;
                                    EncHandler.loadFromStream(VS, FDocumentType);
                                }
                                
                            }
                            else 
                            {
                                if ((FilePass.getEncryptionType() & 0xffff) == 0)
                                {
                                    Version.Major = 0;
                                    Version.Minor = 0;
                                    EncHandler = SBOffice.getBinaryEncryptionHandler(Version);
                                    FEncryptionHandler = EncHandler;
                                    if (FEncryptionHandler != null)
                                    {
                                        FOwnEncryptionHandler = true;
                                        EncHandler.loadFromStream(VS, FDocumentType);
                                    }
                                    
                                }
                                
                            }
                            
                            
                        }
                        finally
                        {
                            Object[] status_7_ = new Object [] {EncInfo};
                            SBUtils.freeAndNil(status_7_);
                            EncInfo = (TElOfficeEncryptionInfo)status_7_[0];
                        }
                        
                    }
                    finally
                    {
                        Object[] status_8_ = new Object [] {FilePass};
                        SBUtils.freeAndNil(status_8_);
                        FilePass = (TElOfficeWorkbookFilePass)status_8_[0];
                    }
                    
                }
                finally
                {
                    Object[] status_9_ = new Object [] {RecInfo};
                    SBUtils.freeAndNil(status_9_);
                    RecInfo = (TElOfficeWorkbookRecordInfo)status_9_[0];
                }
                
            }
            finally
            {
                VS.close();
            }
            
        }
        
    }
    
    final void extractSignatureInfo()
    {
        byte[] Buf = {};
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileStorageEntry StorageEntry = null;
        TElCompoundFileCustomEntry CustomEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TElOfficeCryptoAPIDigitalSignature SigStructure = null;
        TElX509Certificate Cert = null;
        TElOfficeBinaryCustomSignatureHandler SigHandler = null;
        try 
        {
            StreamEntry = FStorage.getRootEntry().getStream("_signatures");
            
            if (StreamEntry != null)
            {
                try 
                {
                    SigStructure = new TElOfficeCryptoAPIDigitalSignature();
                    VS = StreamEntry.getStream();
                    
                    try 
                    {
                        VS.setPosition(0);
                        SigStructure.loadFromStream(VS);
                        
                        for (int I_0 = 0, last_0 = SigStructure.getIntermediateCertificatesStore().getCount() - 1; I_0 <= last_0; I_0++)
                        {
                            Buf = SigStructure.getIntermediateCertificatesStore().getCertificate(I_0).getCertificateData();
                            Cert = new TElX509Certificate(null);
                            
                            try 
                            {
                                try 
                                {
                                    Cert.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
                                    FIntermediateCertificatesStorage.add(Cert, true);
                                }
                                catch (Throwable __e)
                                {
                                    // invalid certificates are skipped
                                }
                                
                                
                            }
                            finally
                            {
                                Object[] status_10_ = new Object [] {Cert};
                                SBUtils.freeAndNil(status_10_);
                                Cert = (TElX509Certificate)status_10_[0];
                            }
                            
                        }
                        
                        for (int I_1 = 0, last_1 = SigStructure.getCertificateInfoCount() - 1; I_1 <= last_1; I_1++)
                        {
                            SigHandler = SBOffice.getBinarySignatureHandler("urn:schemas-eldos-com:signatures");
                            
                            if (SigHandler == null)
                            {
                                SigHandler = new TElOfficeBinaryUnsupportedSignatureHandler(null);
                                SigHandler.loadFromStream(null, StreamEntry);
                            }
                            else 
                            {
                                try 
                                {
                                    SigHandler.loadFromCertificateInfo(SigStructure.getCertificateInfo(I_1), StreamEntry);
                                    SigHandler.FIntermediateCertificatesStorage = FIntermediateCertificatesStorage;
                                }
                                catch (Exception __e)
                                {
                                    {
                                        Object[] status_11_ = new Object [] {SigHandler};
                                        SBUtils.freeAndNil(status_11_);
                                        SigHandler = (TElOfficeBinaryCustomSignatureHandler)status_11_[0];
                                    }
                                    
                                    SigHandler = new TElOfficeBinaryInvalidSignatureHandler(null);
                                    SigHandler.loadFromStream(null, StreamEntry);
                                    ((TElOfficeBinaryInvalidSignatureHandler)SigHandler).FErrorMessage = __e.getMessage();
                                }
                                
                                
                            }
                            
                            
                            FSignatureHandlers.add(SigHandler);
                            FOwnSignatureHandlers.add(SigHandler);
                        }
                        
                    }
                    finally
                    {
                        VS.close();
                        Object[] status_12_ = new Object [] {SigStructure};
                        SBUtils.freeAndNil(status_12_);
                        SigStructure = (TElOfficeCryptoAPIDigitalSignature)status_12_[0];
                    }
                    
                }
                catch (Exception __e)
                {
                    SigHandler = new TElOfficeBinaryInvalidSignatureHandler(null);
                    SigHandler.loadFromStream(null, StreamEntry);
                    ((TElOfficeBinaryInvalidSignatureHandler)SigHandler).FErrorMessage = __e.getMessage();
                    FSignatureHandlers.add(SigHandler);
                    FOwnSignatureHandlers.add(SigHandler);
                }
                
                
            }
            
            StorageEntry = FStorage.getRootEntry().getSubStorage("_xmlsignatures");
            
            if (StorageEntry != null)
            {
                for (CustomEntry = StorageEntry.getFirstChild(); CustomEntry != null; CustomEntry = StorageEntry.getNextEntry(CustomEntry))
                {
                    if (CustomEntry instanceof TElCompoundFileStreamEntry)
                    {
                        StreamEntry = (TElCompoundFileStreamEntry)CustomEntry;
                        SigHandler = SBOffice.getBinarySignatureHandler("urn:schemas-eldos-com:xmlsignatures");
                        
                        if (SigHandler == null)
                        {
                            SigHandler = new TElOfficeBinaryUnsupportedSignatureHandler(null);
                            SigHandler.loadFromStream(null, StreamEntry);
                        }
                        else 
                        {
                            try 
                            {
                                VS = StreamEntry.getStream();
                                
                                try 
                                {
                                    VS.setPosition(0);
                                    SigHandler.loadFromStream(VS, StreamEntry);
                                }
                                finally
                                {
                                    VS.close();
                                }
                                
                            }
                            catch (Exception __e)
                            {
                                {
                                    Object[] status_13_ = new Object [] {SigHandler};
                                    SBUtils.freeAndNil(status_13_);
                                    SigHandler = (TElOfficeBinaryCustomSignatureHandler)status_13_[0];
                                }
                                
                                SigHandler = new TElOfficeBinaryInvalidSignatureHandler(null);
                                SigHandler.loadFromStream(null, StreamEntry);
                                ((TElOfficeBinaryInvalidSignatureHandler)SigHandler).FErrorMessage = __e.getMessage();
                            }
                            
                            
                        }
                        
                        
                        FSignatureHandlers.add(SigHandler);
                        FOwnSignatureHandlers.add(SigHandler);
                    }
                    
                }
                
            }
            
        }
        finally
        {
            byte[][] status_60_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_60_);
            Buf = status_60_[0];
        }
        
        
    }
    
    final void readDataSpaces()
    {
        TElCompoundFileStorageEntry DataSpacesStorage = null;
        TElCompoundFileStorageEntry StorageEntry = null;
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TElOfficeDataSpaceVersionInfo DataSpaceVersionInfo = null;
        TElOfficeTransformInfoHeader TransformInfoHeader = null;
        TElOfficeEncryptionTransformInfo EncTransformInfo = null;
        TElOfficeOpenXMLCustomEncryptionHandler EncHandler = null;
        TElOfficeEncryptionInfo EncInfo = null;
        DataSpacesStorage = FStorage.getRootEntry();
        DataSpacesStorage = DataSpacesStorage.getSubStorage("\u0006DataSpaces");
        
        if (DataSpacesStorage == null)
            return;
        
        
        StreamEntry = DataSpacesStorage.getStream("Version");
        
        if (StreamEntry == null)
            throw new EElOfficeSecurityError("DataSpaces\\Version stream entry not found");
        
        
        VS = StreamEntry.getStream();
        DataSpaceVersionInfo = new TElOfficeDataSpaceVersionInfo();
        
        try 
        {
            VS.setPosition(0);
            DataSpaceVersionInfo.loadFromStream(VS);
        }
        finally
        {
            Object[] status_14_ = new Object [] {DataSpaceVersionInfo};
            SBUtils.freeAndNil(status_14_);
            DataSpaceVersionInfo = (TElOfficeDataSpaceVersionInfo)status_14_[0];
            VS.close();
        }
        
        
        StreamEntry = DataSpacesStorage.getStream("DataSpaceMap");
        
        if (StreamEntry == null)
            throw new EElOfficeSecurityError("DataSpaceMap stream entry not found");
        
        
        VS = StreamEntry.getStream();
        
        try 
        {
            VS.setPosition(0);
            FDataSpaceMap.loadFromStream(VS);
        }
        finally
        {
            VS.close();
        }
        
        
        if (FDataSpaceMap.getCount() == 1 &&
            system.fpc_unicodestr_compare_equal(FDataSpaceMap.getMapEntry(0).getDataSpaceName(), "StrongEncryptionDataSpace") == 0 &&
            FDataSpaceMap.getMapEntry(0).getCount() == 1 &&
            FDataSpaceMap.getMapEntry(0).getReferenceComponent(0).getReferenceComponentType() == 0 &&
            system.fpc_unicodestr_compare_equal(FDataSpaceMap.getMapEntry(0).getReferenceComponent(0).getReferenceComponent(), "EncryptedPackage") == 0)
        {
            FDocumentFormat = TSBOfficeDocumentFormat.dfOpenXML;
            FEncrypted = true;
        }
        else 
        {
            return;
        }
        
        
        StorageEntry = DataSpacesStorage.getSubStorage("DataSpaceInfo");
        
        if (StorageEntry == null)
            throw new EElOfficeSecurityError("DataSpaceInfo storage entry not found");
        
        
        StreamEntry = StorageEntry.getStream("StrongEncryptionDataSpace");
        
        if (StreamEntry == null)
            throw new EElOfficeSecurityError("StrongEncryptionDataSpace stream entry not found");
        
        
        VS = StreamEntry.getStream();
        
        try 
        {
            VS.setPosition(0);
            FDataSpaceDefinition.loadFromStream(VS);
            if (FDataSpaceDefinition.getCount() != 1 ||
                system.fpc_unicodestr_compare_equal(FDataSpaceDefinition.getTransformReference(0), "StrongEncryptionTransform") != 0)
                throw new EElOfficeSecurityError("Invalid DataSpaceDefinition TransformReference entry");
            
        }
        finally
        {
            VS.close();
        }
        
        
        StorageEntry = DataSpacesStorage.getSubStorage("TransformInfo");
        
        if (StorageEntry == null)
            throw new EElOfficeSecurityError("DataSpaces\\TransformInfo storage entry not found");
        
        
        StorageEntry = StorageEntry.getSubStorage("StrongEncryptionTransform");
        
        if (StorageEntry == null)
            throw new EElOfficeSecurityError("DataSpaces\\TransformInfo\\StrongEncryptionTransform storage entry not found");
        
        
        StreamEntry = StorageEntry.getStream("\u0006Primary");
        
        if (StreamEntry == null)
            throw new EElOfficeSecurityError("DataSpaces\\TransformInfo\\StrongEncryptionTransform\\Primary stream entry not found");
        
        
        VS = StreamEntry.getStream();
        
        try 
        {
            TransformInfoHeader = new TElOfficeTransformInfoHeader();
            
            try 
            {
                EncTransformInfo = new TElOfficeEncryptionTransformInfo();
                
                try 
                {
                    VS.setPosition(0);
                    TransformInfoHeader.loadFromStream(VS);
                    if (system.fpc_unicodestr_compare_equal(TransformInfoHeader.getTransformID(), "{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}") != 0 ||
                        system.fpc_unicodestr_compare_equal(TransformInfoHeader.getTransformName(), "Microsoft.Container.EncryptionTransform") != 0 ||
                        TransformInfoHeader.getTransformType() != 1 ||
                        (TransformInfoHeader.getReaderVersion().Major & 0xffff) != 1)
                        throw new EElOfficeSecurityError("Invalid TransformInfoHeader");
                    
                    EncTransformInfo.loadFromStream(VS);
                }
                finally
                {
                    Object[] status_15_ = new Object [] {EncTransformInfo};
                    SBUtils.freeAndNil(status_15_);
                    EncTransformInfo = (TElOfficeEncryptionTransformInfo)status_15_[0];
                }
                
            }
            finally
            {
                Object[] status_16_ = new Object [] {TransformInfoHeader};
                SBUtils.freeAndNil(status_16_);
                TransformInfoHeader = (TElOfficeTransformInfoHeader)status_16_[0];
            }
            
        }
        finally
        {
            VS.close();
        }
        
        
        StreamEntry = FStorage.getRootEntry().getStream("EncryptionInfo");
        
        if (StreamEntry == null)
            throw new EElOfficeSecurityError("EncryptionInfo stream entry not found");
        
        
        VS = StreamEntry.getStream();
        
        try 
        {
            EncInfo = new TElOfficeEncryptionInfo();
            
            try 
            {
                VS.setPosition(0);
                EncInfo.loadFromStream(VS);
                EncHandler = SBOffice.getOpenXMLEncryptionHandler(EncInfo.getEncryptionVersionInfo());
                FEncryptionHandler = EncHandler;
                if (FEncryptionHandler != null)
                {
                    FOwnEncryptionHandler = true;
                    EncHandler.loadFromStream(VS);
                }
                
            }
            finally
            {
                Object[] status_17_ = new Object [] {EncInfo};
                SBUtils.freeAndNil(status_17_);
                EncInfo = (TElOfficeEncryptionInfo)status_17_[0];
            }
            
        }
        finally
        {
            VS.close();
        }
        
        
        if (FStorage.getRootEntry().subStorageExists("WordDocument"))
            FDocumentType = TSBOfficeBinaryDocumentType.dtDocument;
        
    }
    
    final void updateSignatureStream()
    {
        byte[] Buf = {};
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TElOfficeCryptoAPIDigitalSignature SigStructure = null;
        TElOfficeBinaryCustomSignatureHandler SigHandler = null;
        SigStructure = new TElOfficeCryptoAPIDigitalSignature();
        
        try 
        {
            for (int I_0 = 0, last_0 = FIntermediateCertificatesStorage.getCount() - 1; I_0 <= last_0; I_0++)
            {
                Buf = FIntermediateCertificatesStorage.getCertificate(I_0).getCertificateBinary();
                SigStructure.getIntermediateCertificatesStore().addCertificate(Buf);
            }
            
            for (int I_1 = 0, last_1 = FSignatureHandlers.getCount() - 1; I_1 <= last_1; I_1++)
            {
                SigHandler = (TElOfficeBinaryCustomSignatureHandler)FSignatureHandlers.getItem(I_1);
                if (TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(SigHandler.getClass(), "urn:schemas-eldos-com:signatures", TSBOfficeDocumentFormat.dfBinary))
                    SigStructure.addCertificateInfo(SigHandler.createCertificateInfo());
            }
            
            StreamEntry = FStorage.getRootEntry().getStream("_signatures");
            if (StreamEntry == null)
                StreamEntry = FStorage.getRootEntry().createStream("_signatures");
            
            VS = StreamEntry.getStream();
            
            try 
            {
                VS.setPosition(0);
                SigStructure.saveToStream(VS);
                VS.setSize(VS.getPosition());
            }
            finally
            {
                VS.close();
            }
            
            
        }
        finally
        {
            Object[] status_18_ = new Object [] {SigStructure};
            SBUtils.freeAndNil(status_18_);
            SigStructure = (TElOfficeCryptoAPIDigitalSignature)status_18_[0];
            byte[][] status_61_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_61_);
            Buf = status_61_[0];
        }
        
        
        FUpdateSignatureStream = false;
    }
    
    final void addStreamEntryToEncryptionStream(TElCompoundFileStreamEntry StreamEntry, TElStream EncStream, ArrayList /* of TElOfficeEncryptedStreamDescriptor */ Descriptors)
    {
        TElOfficeEncryptedStreamDescriptor Desc = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElCompoundFileVirtualStream VS = null;
        EncStream.setPosition(EncStream.getLength());
        Desc = new TElOfficeEncryptedStreamDescriptor();
        Desc.setBlock((short)(Descriptors.getCount() & 0xffff));
        Descriptors.add(Desc);
        Desc.setFlags((byte)1);
        Desc.setStreamName(StreamEntry.getName());
        Desc.setStreamOffset((int)(EncStream.getPosition()));
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
        VS = StreamEntry.getStream();
        
        try 
        {
            VS.setPosition(0);
            EncHandler.encryptBlock(VS, EncStream, VS.getLength(), false);
        }
        finally
        {
            VS.close();
        }
        
        
        Desc.setStreamSize((int)(EncStream.getLength() - (Desc.getStreamOffset() & 0xffffffffL)));
    }
    
    final void addStorageEntryToEncryptionStream(TElCompoundFileStorageEntry StorageEntry, TElStream EncStream, ArrayList /* of TElOfficeEncryptedStreamDescriptor */ Descriptors)
    {
        TElOfficeEncryptedStreamDescriptor Desc = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElStream TmpStream = null;
        TElCompoundFileStorage TmpStorage = null;
        EncStream.setPosition(EncStream.getLength());
        TmpStream = new TElMemoryStream();
        
        try 
        {
            TmpStorage = new TElCompoundFileStorage();
            
            try 
            {
                TmpStorage.createNew(TmpStream, 3);
                SBCompoundFile.copyStorage(StorageEntry, TmpStorage.getRootEntry());
            }
            finally
            {
                Object[] status_19_ = new Object [] {TmpStorage};
                SBUtils.freeAndNil(status_19_);
                TmpStorage = (TElCompoundFileStorage)status_19_[0];
            }
            
            
            Desc = new TElOfficeEncryptedStreamDescriptor();
            Desc.setBlock((short)(Descriptors.getCount() & 0xffff));
            Descriptors.add(Desc);
            Desc.setFlags((byte)0);
            Desc.setStreamName(StorageEntry.getName());
            Desc.setStreamOffset((int)(EncStream.getPosition()));
            TmpStream.setPosition(0);
            EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
            EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
            EncHandler.encryptBlock(TmpStream, EncStream, TmpStream.getLength(), false);
            Desc.setStreamSize((int)(EncStream.getLength() - (Desc.getStreamOffset() & 0xffffffffL)));
        }
        finally
        {
            Object[] status_20_ = new Object [] {TmpStream};
            SBUtils.freeAndNil(status_20_);
            TmpStream = (TElStream)status_20_[0];
        }
        
    }
    
    final void decryptEncryptionStream(TElStream EncStream, TElCompoundFileStorageEntry StorageEntry)
    {
        int Size;
        byte[] Buf = {};
        TElOfficeEncryptedStreamDescriptor Desc = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElCompoundFileVirtualStream VS = null;
        TElCompoundFileStorage TmpStorage = null;
        TElStream TmpStream = null;
        TElStream StgStream = null;
        EncStream.setPosition(0);
        
        try 
        {
            if (EncStream.getLength() < 8)
                return;
            
            Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [8], false, true);
            EncStream.read(Buf, 0, 8);
            if (SBOfficeBinaryCore.bufferToInt32(Buf, 0) == 0 && SBOfficeBinaryCore.bufferToInt32(Buf, 4) == 0)
                return;
            
            
            EncStream.setPosition(0);
            EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
            EncHandler.resetBlock(getDocumentType(), 0, false);
            TmpStream = new TElMemoryStream();
            
            try 
            {
                EncHandler.decryptBlock(EncStream, TmpStream, 8, false);
                Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [8], false, true);
                TmpStream.setPosition(0);
                TmpStream.read(Buf, 0, 8);
                EncStream.setPosition(SBOfficeBinaryCore.bufferToInt32(Buf, 0));
                Size = SBOfficeBinaryCore.bufferToInt32(Buf, 4);
                if (Size + EncStream.getPosition() != EncStream.getLength())
                    throw new EElOfficeSecurityError("Invalid encryption stream");
                
                
                TmpStream.setLength(0);
                TmpStream.setPosition(0);
                EncHandler.resetBlock(getDocumentType(), 0, false);
                EncHandler.decryptBlock(EncStream, TmpStream, Size, false);
                TmpStream.setPosition(0);
                TmpStream.read(Buf, 0, 4);
                Size = SBOfficeBinaryCore.bufferToInt32(Buf, 0);
                
                for (int I_0 = 0, last_0 = Size - 1; I_0 <= last_0; I_0++)
                {
                    Desc = new TElOfficeEncryptedStreamDescriptor();
                    
                    try 
                    {
                        Desc.loadFromStream(TmpStream);
                        if ((Desc.getStreamOffset() + Desc.getStreamSize() & 0xffffffffL) > EncStream.getLength())
                            throw new EElOfficeSecurityError("Invalid encryption stream");
                        
                        
                        // flag 1 marks a stream, otherwise the block holds a whole storage
                        if ((Desc.getFlags() & 0xff) == 1)
                        {
                            VS = StorageEntry.createStream(Desc.getStreamName()).getStream();
                            
                            try 
                            {
                                EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
                                EncStream.setPosition(Desc.getStreamOffset() & 0xffffffffL);
                                EncHandler.decryptBlock(EncStream, VS, Desc.getStreamSize() & 0xffffffffL, false);
                            }
                            finally
                            {
                                VS.close();
                            }
                            
                            
                        }
                        else 
                        {
                            StgStream = new TElMemoryStream();
                            
                            try 
                            {
                                EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
                                EncStream.setPosition(Desc.getStreamOffset() & 0xffffffffL);
                                EncHandler.decryptBlock(EncStream, StgStream, Desc.getStreamSize() & 0xffffffffL, false);
                                StgStream.setPosition(0);
                                TmpStorage = new TElCompoundFileStorage();
                                
                                try 
                                {
                                    TmpStorage.open(StgStream, false, true);
                                    SBCompoundFile.copyStorage(TmpStorage.getRootEntry(), StorageEntry);
                                }
                                finally
                                {
                                    Object[] status_21_ = new Object [] {TmpStorage};
                                    SBUtils.freeAndNil(status_21_);
                                    TmpStorage = (TElCompoundFileStorage)status_21_[0];
                                }
                                
                                
                            }
                            finally
                            {
                                Object[] status_22_ = new Object [] {StgStream};
                                SBUtils.freeAndNil(status_22_);
                                StgStream = (TElStream)status_22_[0];
                            }
                            
                            
                        }
                        
                    }
                    finally
                    {
                        Object[] status_23_ = new Object [] {Desc};
                        SBUtils.freeAndNil(status_23_);
                        Desc = (TElOfficeEncryptedStreamDescriptor)status_23_[0];
                    }
                    
                }
                
            }
            finally
            {
                Object[] status_24_ = new Object [] {TmpStream};
                SBUtils.freeAndNil(status_24_);
                TmpStream = (TElStream)status_24_[0];
            }
            
            
        }
        finally
        {
            byte[][] status_62_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_62_);
            Buf = status_62_[0];
        }
        
        
    }
    
    final String getEncryptionStreamName()
    {
        String result = "";
        if (FDocumentType != TSBOfficeBinaryDocumentType.dtPresentation)
            result = "encryption";
        else
            result = "EncryptedSummary";
        
        return result;
    }
    
    final void finalizeEncryptionStream(TElStream EncStream, ArrayList /* of TElOfficeEncryptedStreamDescriptor */ Descriptors)
    {
        byte[] Buf = {};
        TElStream TmpStream = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        TmpStream = new TElMemoryStream();
        
        try 
        {
            Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [8], false, true);
            byte[][] status_63_ = new byte[][] {Buf};
            SBOfficeBinaryCore.int32ToBuffer(status_63_, 0, Descriptors.getCount());
            Buf = status_63_[0];
            TmpStream.write(Buf, 0, 4);
            
            for (int I = 0, last = Descriptors.getCount() - 1; I <= last; I++)
                ((TElOfficeEncryptedStreamDescriptor)Descriptors.getItem(I)).saveToStream(TmpStream);
            
            byte[][] status_64_ = new byte[][] {Buf};
            SBOfficeBinaryCore.int32ToBuffer(status_64_, 0, (int)(EncStream.getLength()));
            Buf = status_64_[0];
            byte[][] status_65_ = new byte[][] {Buf};
            SBOfficeBinaryCore.int32ToBuffer(status_65_, 4, (int)(TmpStream.getLength()));
            Buf = status_65_[0];
            TmpStream.setPosition(0);
            EncStream.setPosition(EncStream.getLength());
            EncHandler.resetBlock(getDocumentType(), 0, false);
            EncHandler.encryptBlock(TmpStream, EncStream, TmpStream.getLength(), false);
            TmpStream.setLength(0);
            TmpStream.setPosition(0);
            TmpStream.write(Buf, 0, 8);
            TmpStream.setPosition(0);
            EncStream.setPosition(0);
            EncHandler.resetBlock(getDocumentType(), 0, false);
            EncHandler.encryptBlock(TmpStream, EncStream, TmpStream.getLength(), false);
        }
        finally
        {
            Object[] status_25_ = new Object [] {TmpStream};
            SBUtils.freeAndNil(status_25_);
            TmpStream = (TElStream)status_25_[0];
            byte[][] status_66_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_66_);
            Buf = status_66_[0];
        }
        
    }
    
    final void decryptPowerPointDocument(TElStream Source, TElStream Dest)
    {
        TElOfficePowerPointRecordHeader RecHdr = null;
        TElOfficePowerPointUserEditAtom UserEditAtom = null;
        TElOfficePowerPointPersistDirectoryAtom PersistDirectoryAtom = null;
        TElOfficePowerPointPersistDirectoryAtom NewPersistDirectoryAtom = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        long Pos;
        int PersistId;
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        RecHdr = new TElOfficePowerPointRecordHeader();
        
        try 
        {
            UserEditAtom = new TElOfficePowerPointUserEditAtom();
            
            try 
            {
                PersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
                
                try 
                {
                    NewPersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
                    
                    try 
                    {
                        Source.setPosition(FPPTOffsetToCurrentEdit & 0xffffffffL);
                        RecHdr.loadFromStream(Source);
                        
                        if ((RecHdr.getRecordType() & 0xffff) != 0x0FF5 ||
                            (RecHdr.getRecordLength() & 0xffffffffL) < 32)
                            throw new EElOfficeDocumentError("Invalid UserEditAtom");
                        
                        
                        UserEditAtom.loadFromStream(Source, RecHdr.getRecordLength());
                        // only a single edit is expected in an encrypted document
                        if (UserEditAtom.getOffsetLastEdit() != 0)
                            throw new EElOfficeDocumentError("Invalid UserEditAtom");
                        
                        
                        Source.setPosition(UserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
                        RecHdr.loadFromStream(Source);
                        
                        if ((RecHdr.getRecordType() & 0xffff) != 0x1772)
                            throw new EElOfficeDocumentError("Invalid PersistDirectoryAtom");
                        
                        
                        PersistDirectoryAtom.loadFromStream(Source, RecHdr.getRecordLength());
                        
                        for (int I = 0, last = PersistDirectoryAtom.getCount() - 1; I <= last; I++)
                        {
                            for (int J = 0, last_0 = (PersistDirectoryAtom.getEntry(I).getPersistOffsets() != null ? PersistDirectoryAtom.getEntry(I).getPersistOffsets().length : 0) - 1; J <= last_0; J++)
                            {
                                PersistId = PersistDirectoryAtom.getEntry(I).getPersistId() + J;
                                if (UserEditAtom.getEncryptSessionPersistIdRef() != PersistId)
                                {
                                    EncHandler.resetBlock(FDocumentType, PersistId, false);
                                    Source.setPosition(PersistDirectoryAtom.getEntry(I).getPersistOffsets()[J] & 0xffffffffL);
                                    Pos = Dest.getPosition();
                                    EncHandler.decryptBlock(Source, Dest, 8, false);
                                    Dest.setPosition(Pos);
                                    RecHdr.loadFromStream(Dest);
                                    EncHandler.decryptBlock(Source, Dest, RecHdr.getRecordLength() & 0xffffffffL, false);
                                    NewPersistDirectoryAtom.addPersistId(PersistId, (int)(Pos));
                                }
                                
                            }
                            
                        }
                        
                        Pos = Dest.getPosition();
                        RecHdr.setRecordVersion((byte)(0 & 0xff));
                        RecHdr.setRecordInstance((short)(0 & 0xffff));
                        RecHdr.setRecordType((short)(0x1772 & 0xffff));
                        RecHdr.setRecordLength(0);
                        RecHdr.saveToStream(Dest);
                        NewPersistDirectoryAtom.saveToStream(Dest);
                        RecHdr.setRecordLength((int)(Dest.getPosition() - Pos - 8));
                        Dest.setPosition(Pos);
                        RecHdr.saveToStream(Dest);
                        Dest.setPosition(Pos + (RecHdr.getRecordLength() & 0xffffffffL) + 8);
                        FPPTNewOffsetToCurrentEdit = (int)(Dest.getPosition());
                        RecHdr.setRecordType((short)(0x0FF5 & 0xffff));
                        RecHdr.setRecordLength(28);
                        RecHdr.saveToStream(Dest);
                        UserEditAtom.setOffsetPersistDirectory((int)(Pos));
                        UserEditAtom.saveToStream(Dest, false);
                    }
                    finally
                    {
                        Object[] status_26_ = new Object [] {NewPersistDirectoryAtom};
                        SBUtils.freeAndNil(status_26_);
                        NewPersistDirectoryAtom = (TElOfficePowerPointPersistDirectoryAtom)status_26_[0];
                    }
                    
                }
                finally
                {
                    Object[] status_27_ = new Object [] {PersistDirectoryAtom};
                    SBUtils.freeAndNil(status_27_);
                    PersistDirectoryAtom = (TElOfficePowerPointPersistDirectoryAtom)status_27_[0];
                }
                
            }
            finally
            {
                Object[] status_28_ = new Object [] {UserEditAtom};
                SBUtils.freeAndNil(status_28_);
                UserEditAtom = (TElOfficePowerPointUserEditAtom)status_28_[0];
            }
            
        }
        finally
        {
            Object[] status_29_ = new Object [] {RecHdr};
            SBUtils.freeAndNil(status_29_);
            RecHdr = (TElOfficePowerPointRecordHeader)status_29_[0];
        }
        
    }
    
    final void encryptPowerPointDocument(TElStream Source, TElStream Dest)
    {
        TElOfficePowerPointRecordHeader RecHdr = null;
        TElOfficePowerPointUserEditAtom UserEditAtom = null;
        TElOfficePowerPointUserEditAtom PrevUserEditAtom = null;
        TElOfficePowerPointPersistDirectoryAtom PersistDirectoryAtom = null;
        TElOfficePowerPointPersistDirectoryAtom NewPersistDirectoryAtom = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeEncryptionInfo EncInfo = null;
        long Pos;
        int OffsetLastEdit;
        int PersistId;
        int MaxId;
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        RecHdr = new TElOfficePowerPointRecordHeader();
        
        try 
        {
            UserEditAtom = new TElOfficePowerPointUserEditAtom();
            
            try 
            {
                PrevUserEditAtom = new TElOfficePowerPointUserEditAtom();
                
                try 
                {
                    PersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
                    
                    try 
                    {
                        NewPersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
                        
                        try 
                        {
                            Source.setPosition(FPPTOffsetToCurrentEdit & 0xffffffffL);
                            RecHdr.loadFromStream(Source);
                            
                            if ((RecHdr.getRecordType() & 0xffff) != 0x0FF5)
                                throw new EElOfficeDocumentError("Invalid UserEditAtom");
                            
                            
                            UserEditAtom.loadFromStream(Source, RecHdr.getRecordLength());
                            Source.setPosition(UserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
                            OffsetLastEdit = UserEditAtom.getOffsetLastEdit();
                            MaxId = 0;
                            // walk the chain of edits from the newest to the oldest
                            while (true)
                            {
                                RecHdr.loadFromStream(Source);
                                
                                if ((RecHdr.getRecordType() & 0xffff) != 0x1772)
                                    throw new EElOfficeDocumentError("Invalid PersistDirectoryAtom");
                                
                                
                                PersistDirectoryAtom.loadFromStream(Source, RecHdr.getRecordLength());
                                
                                for (int I = 0, last = PersistDirectoryAtom.getCount() - 1; I <= last; I++)
                                {
                                    for (int J = 0, last_0 = (PersistDirectoryAtom.getEntry(I).getPersistOffsets() != null ? PersistDirectoryAtom.getEntry(I).getPersistOffsets().length : 0) - 1; J <= last_0; J++)
                                    {
                                        if ((PersistDirectoryAtom.getEntry(I).getPersistOffsets()[J] & 0xffffffffL) > (FPPTOffsetToCurrentEdit & 0xffffffffL))
                                            throw new EElOfficeDocumentError("Invalid PersistDirectoryAtom");
                                        
                                        
                                        PersistId = PersistDirectoryAtom.getEntry(I).getPersistId() + J;
                                        if (NewPersistDirectoryAtom.getOffsetById(PersistId) == -1)
                                        {
                                            EncHandler.resetBlock(FDocumentType, PersistId, false);
                                            Source.setPosition(PersistDirectoryAtom.getEntry(I).getPersistOffsets()[J] & 0xffffffffL);
                                            RecHdr.loadFromStream(Source);
                                            Source.setPosition(PersistDirectoryAtom.getEntry(I).getPersistOffsets()[J] & 0xffffffffL);
                                            NewPersistDirectoryAtom.addPersistId(PersistId, (int)(Dest.getPosition()));
                                            EncHandler.encryptBlock(Source, Dest, (RecHdr.getRecordLength() + 8) & 0xffffffffL, false);
                                            if ((MaxId & 0xffffffffL) < (PersistId & 0xffffffffL))
                                                MaxId = PersistId;
                                            
                                        }
                                        
                                    }
                                    
                                }
                                
                                
                                if (OffsetLastEdit == 0)
                                    break;
                                
                                
                                Source.setPosition(OffsetLastEdit & 0xffffffffL);
                                RecHdr.loadFromStream(Source);
                                
                                if ((RecHdr.getRecordType() & 0xffff) != 0x0FF5)
                                    throw new EElOfficeDocumentError("Invalid UserEditAtom");
                                
                                
                                PrevUserEditAtom.loadFromStream(Source, RecHdr.getRecordLength());
                                Source.setPosition(PrevUserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
                                OffsetLastEdit = PrevUserEditAtom.getOffsetLastEdit();
                            }
                            
                            MaxId++;
                            UserEditAtom.setEncryptSessionPersistIdRef(MaxId);
                            NewPersistDirectoryAtom.addPersistId(MaxId, (int)(Dest.getPosition()));
                            Pos = Dest.getPosition();
                            RecHdr.setRecordVersion((byte)(0xF & 0xff));
                            RecHdr.setRecordInstance((short)(0 & 0xffff));
                            RecHdr.setRecordType((short)(0x2F14 & 0xffff));
                            RecHdr.setRecordLength(0);
                            RecHdr.saveToStream(Dest);
                            EncInfo = new TElOfficeEncryptionInfo();
                            try 
                            {
                                EncInfo.setEncryptionVersionInfo(EncHandler.getEncryptionVersionInfo());
                                EncInfo.saveToStream(Dest);
                                EncHandler.saveToStream(Dest, FDocumentType);
                            }
                            finally
                            {
                                Object[] status_30_ = new Object [] {EncInfo};
                                SBUtils.freeAndNil(status_30_);
                                EncInfo = (TElOfficeEncryptionInfo)status_30_[0];
                            }
                            
                            RecHdr.setRecordLength((int)(Dest.getPosition() - Pos - 8));
                            Dest.setPosition(Pos);
                            RecHdr.saveToStream(Dest);
                            Dest.setPosition(Pos + (RecHdr.getRecordLength() & 0xffffffffL) + 8);
                            Pos = Dest.getPosition();
                            RecHdr.setRecordVersion((byte)(0 & 0xff));
                            RecHdr.setRecordInstance((short)(0 & 0xffff));
                            RecHdr.setRecordType((short)(0x1772 & 0xffff));
                            RecHdr.setRecordLength(0);
                            RecHdr.saveToStream(Dest);
                            NewPersistDirectoryAtom.saveToStream(Dest);
                            RecHdr.setRecordLength((int)(Dest.getPosition() - Pos - 8));
                            Dest.setPosition(Pos);
                            RecHdr.saveToStream(Dest);
                            Dest.setPosition(Pos + (RecHdr.getRecordLength() & 0xffffffffL) + 8);
                            FPPTNewOffsetToCurrentEdit = (int)(Dest.getPosition());
                            RecHdr.setRecordType((short)(0x0FF5 & 0xffff));
                            RecHdr.setRecordLength(32);
                            RecHdr.saveToStream(Dest);
                            UserEditAtom.setOffsetLastEdit(0);
                            UserEditAtom.setOffsetPersistDirectory((int)(Pos));
                            UserEditAtom.saveToStream(Dest, true);
                        }
                        finally
                        {
                            Object[] status_31_ = new Object [] {NewPersistDirectoryAtom};
                            SBUtils.freeAndNil(status_31_);
                            NewPersistDirectoryAtom = (TElOfficePowerPointPersistDirectoryAtom)status_31_[0];
                        }
                        
                    }
                    finally
                    {
                        Object[] status_32_ = new Object [] {PersistDirectoryAtom};
                        SBUtils.freeAndNil(status_32_);
                        PersistDirectoryAtom = (TElOfficePowerPointPersistDirectoryAtom)status_32_[0];
                    }
                    
                }
                finally
                {
                    Object[] status_33_ = new Object [] {PrevUserEditAtom};
                    SBUtils.freeAndNil(status_33_);
                    PrevUserEditAtom = (TElOfficePowerPointUserEditAtom)status_33_[0];
                }
                
            }
            finally
            {
                Object[] status_34_ = new Object [] {UserEditAtom};
                SBUtils.freeAndNil(status_34_);
                UserEditAtom = (TElOfficePowerPointUserEditAtom)status_34_[0];
            }
            
        }
        finally
        {
            Object[] status_35_ = new Object [] {RecHdr};
            SBUtils.freeAndNil(status_35_);
            RecHdr = (TElOfficePowerPointRecordHeader)status_35_[0];
        }
        
    }
    
    final void decryptTableStream(TElStream Source, TElStream Dest)
    {
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        long Pos;
        Source.setPosition(FEncryptionHeaderSize);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(FDocumentType, 0, true);
        EncHandler.decryptBlock(Source, Dest, Source.getPosition(), true);
        Pos = Source.getPosition();
        EncHandler.decryptBlock(Source, Dest, Source.getLength() - Pos, false);
    }
    
    final void encryptTableStream(TElStream Source, TElStream Dest)
    {
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeEncryptionInfo EncInfo = null;
        long Pos;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncInfo = new TElOfficeEncryptionInfo();
        
        try 
        {
            EncInfo.setEncryptionVersionInfo(EncHandler.getEncryptionVersionInfo());
            EncInfo.saveToStream(Dest);
            EncHandler.saveToStream(Dest, FDocumentType);
            FEncryptionHeaderSize = (int)Dest.getPosition();
        }
        finally
        {
            Object[] status_36_ = new Object [] {EncInfo};
            SBUtils.freeAndNil(status_36_);
            EncInfo = (TElOfficeEncryptionInfo)status_36_[0];
        }
        
        EncHandler.resetBlock(FDocumentType, 0, true);
        EncHandler.encryptBlock(Source, Dest, Dest.getPosition(), true);
        Pos = Source.getPosition();
        EncHandler.encryptBlock(Source, Dest, Source.getLength() - Pos, false);
    }
    
    final void decryptWordDocumentStream(TElStream Source, TElStream Dest)
    {
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeWordFIB FIB = null;
        long Pos;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(FDocumentType, 0, true);
        EncHandler.decryptBlock(Source, Dest, 68, true);
        SBStreams.copyStream(Source, Dest, Source.getPosition(), 68, false);
        Pos = Source.getPosition();
        EncHandler.decryptBlock(Source, Dest, Source.getLength() - Pos, false);
        Dest.setPosition(0);
        FIB = new TElOfficeWordFIB();
        
        try 
        {
            FIB.loadFromStream(Dest);
            // clear the fEncrypted and fObfuscated flags
            FIB.getFIBBase().setFlags((short)((((FIB.getFIBBase().getFlags() & 0xffff) & ~0x100) & ~0x8000) & 0xffff));
            FIB.getFIBBase().setKey(0);
            FIB.getFIBRgFcLcb().changeOffsets(-FEncryptionHeaderSize);
            Dest.setPosition(0);
            FIB.saveToStream(Dest);
        }
        finally
        {
            Object[] status_37_ = new Object [] {FIB};
            SBUtils.freeAndNil(status_37_);
            FIB = (TElOfficeWordFIB)status_37_[0];
        }
        
    }
    
    final void encryptWordDocumentStream(TElStream Source, TElStream Dest)
    {
        TElOfficeWordFIB FIB = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElStream TmpStream = null;
        long Pos;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(FDocumentType, 0, true);
        TmpStream = new TElMemoryStream();
        
        try 
        {
            FIB = new TElOfficeWordFIB();
            
            try 
            {
                FIB.loadFromStream(Source);
                FIB.getFIBBase().setFlags((short)(((FIB.getFIBBase().getFlags() & 0xffff) | 0x100) & 0xffff));
                if ((EncHandler.getEncryptionVersionInfo().Major & 0xffff) == 0)
                    FIB.getFIBBase().setFlags((short)(((FIB.getFIBBase().getFlags() & 0xffff) | 0x8000) & 0xffff));
                
                FIB.getFIBBase().setKey(FEncryptionHeaderSize);
                FIB.getFIBRgFcLcb().changeOffsets(FEncryptionHeaderSize);
                FIB.saveToStream(TmpStream);
                TmpStream.setPosition(0);
                EncHandler.encryptBlock(TmpStream, Dest, 68, true);
                SBStreams.copyStream(TmpStream, Dest, 0, 68, false);
                Pos = TmpStream.getPosition();
                EncHandler.encryptBlock(TmpStream, Dest, TmpStream.getLength() - Pos, false);
            }
            finally
            {
                Object[] status_38_ = new Object [] {FIB};
                SBUtils.freeAndNil(status_38_);
                FIB = (TElOfficeWordFIB)status_38_[0];
            }
            
        }
        finally
        {
            Object[] status_39_ = new Object [] {TmpStream};
            SBUtils.freeAndNil(status_39_);
            TmpStream = (TElStream)status_39_[0];
        }
        
        Pos = Source.getPosition();
        EncHandler.encryptBlock(Source, Dest, Source.getLength() - Pos, false);
    }
    
    final void decryptWorkbookStream(TElStream Source, TElStream Dest)
    {
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeWorkbookRecordInfo RecInfo = null;
        long RecordEnd;
        long Pos;
        int FilePassOfs;
        int FilePassSize;
        boolean FirstBOF;
        boolean ExpectBOF;
        FilePassOfs = 0;
        FilePassSize = 0;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(FDocumentType, 0, true);
        RecInfo = new TElOfficeWorkbookRecordInfo();
        
        try 
        {
            FirstBOF = true;
            ExpectBOF = true;
            while (Source.getPosition() + 4 <= Source.getLength())
            {
                RecInfo.loadFromStream(Source);
                
                if (ExpectBOF)
                {
                    if ((RecInfo.getRecordType() & 0xffff) != 0x0809)
                    {
                        if (!FirstBOF)
                        {
                            Source.setPosition(Source.getPosition() - 4);
                            break;
                        }
                        
                        throw new EElOfficeDocumentError("Workbook BOF record not found");
                    }
                    
                    ExpectBOF = false;
                    FirstBOF = false;
                }
                
                
                // the FilePass record is dropped from the output
                if ((RecInfo.getRecordType() & 0xffff) == 0x002F &&
                    FilePassSize == 0)
                {
                    FilePassOfs = (int)(Source.getPosition() - 4);
                    FilePassSize = (RecInfo.getRecordSize() & 0xffff) + 4;
                    EncHandler.decryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) + 4, true);
                    Pos = RecInfo.getRecordSize() & 0xffff;
                    Source.setPosition(Source.getPosition() + Pos);
                    continue;
                }
                
                
                RecInfo.saveToStream(Dest);
                // BOF, UsrExcl, FileLock, InterfaceHdr, RRDInfo and RRDHead records are not encrypted
                if ((RecInfo.getRecordType() & 0xffff) == 0x0809 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0194 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0195 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x00E1 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0138 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0196)
                {
                    EncHandler.decryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) + 4, true);
                    SBStreams.copyStream(Source, Dest, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
                }
                // BoundSheet8 record: the stream offset is not encrypted
                else if ((RecInfo.getRecordType() & 0xffff) == 0x0085)
                {
                    SBStreams.copyStream(Source, Dest, Source.getPosition(), 4, false);
                    EncHandler.decryptBlock(Source, Dest, 8, true);
                    EncHandler.decryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) - 4, false);
                }
                else 
                {
                    if ((RecInfo.getRecordType() & 0xffff) == 0x000A)
                        ExpectBOF = true;
                    
                    EncHandler.decryptBlock(Source, Dest, 4, true);
                    EncHandler.decryptBlock(Source, Dest, RecInfo.getRecordSize() & 0xffff, false);
                }
                
            }
            
            Pos = Source.getPosition();
            EncHandler.decryptBlock(Source, Dest, Source.getLength() - Pos, false);
            if (FilePassOfs <= 0)
                return;
            
            
            // shift the stream offsets stored in the records by the size of the removed FilePass record
            Dest.setPosition(0);
            
            ExpectBOF = true;
            while (Dest.getPosition() + 4 <= Dest.getLength())
            {
                RecInfo.loadFromStream(Dest);
                
                if (ExpectBOF)
                {
                    if ((RecInfo.getRecordType() & 0xffff) != 0x0809)
                        return;
                    
                    
                    ExpectBOF = false;
                }
                
                
                RecordEnd = RecInfo.getRecordSize() & 0xffff;
                Pos = Dest.getPosition() + RecordEnd;
                switch (RecInfo.getRecordType() & 0xffff)
                {
                    case 0x020B:
                        Dest.setPosition(Dest.getPosition() + 12);
                        decryptWorkbookFixFilePointers(FilePassOfs, Dest, (int)((Pos - Dest.getPosition()) >>> 2), -FilePassSize);
                        break;
                    case 0x0085:
                        decryptWorkbookFixFilePointers(FilePassOfs, Dest, 1, -FilePassSize);
                        break;
                    case 0x000A:
                        ExpectBOF = true;
                        break;
                    case 0x00FF:
                        Dest.setPosition(Dest.getPosition() + 2);
                        for (int I_0 = 0, last_0 = (int)((Pos - Dest.getPosition()) >>> 3) - 1; I_0 <= last_0; I_0++)
                        {
                            decryptWorkbookFixFilePointers(FilePassOfs, Dest, 1, -FilePassSize);
                            Dest.setPosition(Dest.getPosition() + 4);
                        }
                        
                        break;
                }
                Dest.setPosition(Pos);
            }
            
        }
        finally
        {
            Object[] status_40_ = new Object [] {RecInfo};
            SBUtils.freeAndNil(status_40_);
            RecInfo = (TElOfficeWorkbookRecordInfo)status_40_[0];
        }
        
    }
    
    // Adds Shift to each of the next Count offsets that point past the FilePass record
    public static final void decryptWorkbookFixFilePointers(int FilePassOfs, final TElStream Stream, int Count, int Shift)
    {
        byte[] Buf = {};
        int FilePointer;
        try 
        {
            Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [4], false, true);
            while (Count > 0 && Stream.read(Buf, 0, 4) == 4)
            {
                FilePointer = SBOfficeBinaryCore.bufferToInt32(Buf, 0);
                if (FilePassOfs < FilePointer)
                {
                    FilePointer += Shift;
                    Stream.setPosition(Stream.getPosition() - 4);
                    byte[][] status_67_ = new byte[][] {Buf};
                    SBOfficeBinaryCore.int32ToBuffer(status_67_, 0, FilePointer);
                    Buf = status_67_[0];
                    Stream.write(Buf, 0, 4);
                }
                
                Count--;
            }
        }
        finally
        {
            byte[][] status_68_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_68_);
            Buf = status_68_[0];
        }
        
    }
    
    final void encryptWorkbookStream(TElStream Source, TElStream Dest)
    {
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElStream TmpStream = null;
        TElOfficeWorkbookRecordInfo RecInfo = null;
        TElOfficeEncryptionInfo EncInfo = null;
        TElOfficeWorkbookFilePass FilePass = null;
        long Pos;
        int FilePassOfs;
        int FilePassSize;
        boolean FirstBOF;
        boolean ExpectBOF;
        FilePassOfs = 0;
        FilePassSize = 0;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(FDocumentType, 0, true);
        RecInfo = new TElOfficeWorkbookRecordInfo();
        
        try 
        {
            TmpStream = new TElMemoryStream();
            
            try 
            {
                FirstBOF = true;
                ExpectBOF = true;
                
                while (Source.getPosition() + 4 <= Source.getLength())
                {
                    RecInfo.loadFromStream(Source);
                    if (ExpectBOF)
                    {
                        if ((RecInfo.getRecordType() & 0xffff) != 0x0809)
                        {
                            if (!FirstBOF)
                            {
                                Source.setPosition(Source.getPosition() - 4);
                                break;
                            }
                            
                            throw new EElOfficeDocumentError("Workbook BOF record not found");
                        }
                        
                        ExpectBOF = false;
                    }
                    
                    
                    RecInfo.saveToStream(Dest);
                    
                    // BOF, FilePass, UsrExcl, FileLock, InterfaceHdr, RRDInfo and RRDHead records are not encrypted
                    if ((RecInfo.getRecordType() & 0xffff) == 0x0809 ||
                        (RecInfo.getRecordType() & 0xffff) == 0x002F ||
                        (RecInfo.getRecordType() & 0xffff) == 0x0194 ||
                        (RecInfo.getRecordType() & 0xffff) == 0x0195 ||
                        (RecInfo.getRecordType() & 0xffff) == 0x00E1 ||
                        (RecInfo.getRecordType() & 0xffff) == 0x0138 ||
                        (RecInfo.getRecordType() & 0xffff) == 0x0196)
                    {
                        EncHandler.encryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) + 4, true);
                        SBStreams.copyStream(Source, Dest, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
                    }
                    else 
                    {
                        switch (RecInfo.getRecordType() & 0xffff)
                        {
                            case 0x020B:
                                TmpStream.setLength(0);
                                TmpStream.setPosition(0);
                                SBStreams.copyStream(Source, TmpStream, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
                                TmpStream.setPosition(12);
                                encryptWorkbookFixFilePointers(FilePassOfs, TmpStream, (int)((TmpStream.getLength() - TmpStream.getPosition()) >>> 2), FilePassSize);
                                TmpStream.setPosition(0);
                                EncHandler.encryptBlock(Source, Dest, 4, true);
                                EncHandler.encryptBlock(TmpStream, Dest, RecInfo.getRecordSize() & 0xffff, false);
                                break;
                            case 0x0085:
                                SBStreams.copyStream(Source, Dest, Source.getPosition(), 4, false);
                                Dest.setPosition(Dest.getPosition() - 4);
                                encryptWorkbookFixFilePointers(FilePassOfs, Dest, 1, FilePassSize);
                                EncHandler.encryptBlock(Source, Dest, 8, true);
                                EncHandler.encryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) - 4, false);
                                break;
                            case 0x000A:
                                ExpectBOF = true;
                                EncHandler.encryptBlock(Source, Dest, 4, true);
                                EncHandler.encryptBlock(Source, Dest, RecInfo.getRecordSize() & 0xffff, false);
                                break;
                            case 0x00FF:
                                TmpStream.setLength(0);
                                TmpStream.setPosition(0);
                                SBStreams.copyStream(Source, TmpStream, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
                                TmpStream.setPosition(2);
                                for (int I_0 = 0, last_0 = (int)((TmpStream.getLength() - TmpStream.getPosition()) >>> 3) - 1; I_0 <= last_0; I_0++)
                                {
                                    encryptWorkbookFixFilePointers(FilePassOfs, TmpStream, 1, FilePassSize);
                                    TmpStream.setPosition(TmpStream.getPosition() + 4);
                                }
                                
                                TmpStream.setPosition(0);
                                EncHandler.encryptBlock(Source, Dest, 4, true);
                                EncHandler.encryptBlock(TmpStream, Dest, RecInfo.getRecordSize() & 0xffff, false);
                                break;
                            default: 
                                EncHandler.encryptBlock(Source, Dest, 4, true);
                                EncHandler.encryptBlock(Source, Dest, RecInfo.getRecordSize() & 0xffff, false);
                                break;
                        }
                    }
                    
                    
                    // insert the FilePass record right after the first BOF record
                    if (FirstBOF)
                    {
                        FirstBOF = false;
                        FilePassOfs = (int)(Dest.getPosition());
                        RecInfo.setRecordType((short)(0x002F & 0xffff));
                        RecInfo.setRecordSize((short)0);
                        RecInfo.saveToStream(Dest);
                        EncInfo = new TElOfficeEncryptionInfo();
                        try 
                        {
                            FilePass = new TElOfficeWorkbookFilePass();
                            
                            try 
                            {
                                EncInfo.setEncryptionVersionInfo(EncHandler.getEncryptionVersionInfo());
                                if ((EncInfo.getEncryptionVersionInfo().Major & 0xffff) <= 0)
                                    FilePass.setEncryptionType((short)0);
                                else
                                    FilePass.setEncryptionType((short)1);
                                
                                FilePass.saveToStream(Dest);
                                if ((FilePass.getEncryptionType() & 0xffff) == 1)
                                    EncInfo.saveToStream(Dest);
                                
                                EncHandler.saveToStream(Dest, FDocumentType);
                            }
                            finally
                            {
                                Object[] status_41_ = new Object [] {FilePass};
                                SBUtils.freeAndNil(status_41_);
                                FilePass = (TElOfficeWorkbookFilePass)status_41_[0];
                            }
                            
                        }
                        finally
                        {
                            Object[] status_42_ = new Object [] {EncInfo};
                            SBUtils.freeAndNil(status_42_);
                            EncInfo = (TElOfficeEncryptionInfo)status_42_[0];
                        }
                        
                        Pos = Dest.getPosition();
                        FilePassSize = (int)(Pos - FilePassOfs);
                        Dest.setPosition(FilePassOfs);
                        RecInfo.setRecordSize((short)((FilePassSize - 4) & 0xffff));
                        RecInfo.saveToStream(Dest);
                        Dest.setPosition(Pos);
                        EncHandler.encryptBlock(Source, Dest, FilePassSize, true);
                    }
                    
                }
                
                Pos = Source.getPosition();
                EncHandler.encryptBlock(Source, Dest, Source.getLength() - Pos, false);
            }
            finally
            {
                Object[] status_43_ = new Object [] {TmpStream};
                SBUtils.freeAndNil(status_43_);
                TmpStream = (TElStream)status_43_[0];
            }
            
        }
        finally
        {
            Object[] status_44_ = new Object [] {RecInfo};
            SBUtils.freeAndNil(status_44_);
            RecInfo = (TElOfficeWorkbookRecordInfo)status_44_[0];
        }
        
    }
    
    // Adds Shift to each of the next Count offsets that point past the FilePass record
    public static final void encryptWorkbookFixFilePointers(int FilePassOfs, final TElStream Stream, int Count, int Shift)
    {
        byte[] Buf = {};
        int FilePointer;
        try 
        {
            Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [4], false, true);
            while (Count > 0 && Stream.read(Buf, 0, 4) == 4)
            {
                FilePointer = SBOfficeBinaryCore.bufferToInt32(Buf, 0);
                if (FilePassOfs < FilePointer)
                {
                    FilePointer += Shift;
                    Stream.setPosition(Stream.getPosition() - 4);
                    byte[][] status_69_ = new byte[][] {Buf};
                    SBOfficeBinaryCore.int32ToBuffer(status_69_, 0, FilePointer);
                    Buf = status_69_[0];
                    Stream.write(Buf, 0, 4);
                }
                
                Count--;
            }
        }
        finally
        {
            byte[][] status_70_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_70_);
            Buf = status_70_[0];
        }
        
    }
    
    final void processDocumentStream(TElStream Source, TElStream Dest, boolean Encrypt)
    {
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        long Pos;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(FDocumentType, 0, true);
        if (!Encrypt)
        {
            Pos = Source.getPosition();
            EncHandler.decryptBlock(Source, Dest, Source.getLength() - Pos, false);
        }
        else 
        {
            Pos = Source.getPosition();
            EncHandler.encryptBlock(Source, Dest, Source.getLength() - Pos, false);
        }
        
    }
    
    final void processPicturesStream(TElStream Source, TElStream Dest, boolean Encrypt)
    {
        byte[] Buf = {};
        TElOfficePowerPointRecordHeader RecHdr = null;
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        long Pos;
        long Size;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        RecHdr = new TElOfficePowerPointRecordHeader();
        
        try 
        {
            while (Source.getPosition() + 8 <= Source.getLength())
            {
                EncHandler.resetBlock(FDocumentType, 0, false);
                if (!Encrypt)
                {
                    Pos = Dest.getPosition();
                    EncHandler.decryptBlock(Source, Dest, 8, false);
                    Dest.setPosition(Pos);
                    RecHdr.loadFromStream(Dest);
                }
                else 
                {
                    Pos = Source.getPosition();
                    RecHdr.loadFromStream(Source);
                    Source.setPosition(Pos);
                    EncHandler.encryptBlock(Source, Dest, 8, false);
                }
                
                
                if ((RecHdr.getRecordType() & 0xffff) != 0xF007 &&
                    ((RecHdr.getRecordType() & 0xffff) < 0xF018 ||
                    (RecHdr.getRecordType() & 0xffff) > 0xF117))
                    throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                
                
                if (Source.getPosition() + (RecHdr.getRecordLength() & 0xffffffffL) > Source.getLength())
                    throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                
                
                Size = RecHdr.getRecordLength() & 0xffffffffL;
                // blip records
                if ((RecHdr.getRecordType() & 0xffff) >= 0xF01A &&
                    (RecHdr.getRecordType() & 0xffff) <= 0xF020)
                {
                    if (Size < 16)
                        throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                    
                    
                    EncHandler.resetBlock(FDocumentType, 0, false);
                    if (!Encrypt)
                        EncHandler.decryptBlock(Source, Dest, 16, false);
                    else
                        EncHandler.encryptBlock(Source, Dest, 16, false);
                    
                    Size -= 16;
                    
                    // instances that carry a second 16-byte identifier
                    if ((RecHdr.getRecordType() & 0xffff) == 0xF01A && (RecHdr.getRecordInstance() & 0xffff) == 0x3D5 ||
                        (RecHdr.getRecordType() & 0xffff) == 0xF01B && (RecHdr.getRecordInstance() & 0xffff) == 0x217 ||
                        (RecHdr.getRecordType() & 0xffff) == 0xF01C && (RecHdr.getRecordInstance() & 0xffff) == 0x543 ||
                        (RecHdr.getRecordType() & 0xffff) == 0xF01D && ((RecHdr.getRecordInstance() & 0xffff) == 0x46B || (RecHdr.getRecordInstance() & 0xffff) == 0x6E3) ||
                        (RecHdr.getRecordType() & 0xffff) == 0xF01E && (RecHdr.getRecordInstance() & 0xffff) == 0x6E1 ||
                        (RecHdr.getRecordType() & 0xffff) == 0xF01F && (RecHdr.getRecordInstance() & 0xffff) == 0x7A9 ||
                        (RecHdr.getRecordType() & 0xffff) == 0xF020 && (RecHdr.getRecordInstance() & 0xffff) == 0x6E5)
                    {
                        if (Size < 16)
                            throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                        
                        
                        EncHandler.resetBlock(FDocumentType, 0, false);
                        if (!Encrypt)
                            EncHandler.decryptBlock(Source, Dest, 16, false);
                        else
                            EncHandler.encryptBlock(Source, Dest, 16, false);
                        
                        Size -= 16;
                    }
                    
                    
                    if ((RecHdr.getRecordType() & 0xffff) >= 0xF01A &&
                        (RecHdr.getRecordType() & 0xffff) <= 0xF01C)
                    {
                        if (Size < 34)
                            throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                        
                        
                        EncHandler.resetBlock(FDocumentType, 0, false);
                        if (!Encrypt)
                            EncHandler.decryptBlock(Source, Dest, 34, false);
                        else
                            EncHandler.encryptBlock(Source, Dest, 34, false);
                        
                        Size -= 34;
                        
                        EncHandler.resetBlock(FDocumentType, 0, false);
                        if (!Encrypt)
                            EncHandler.decryptBlock(Source, Dest, Size, false);
                        else
                            EncHandler.encryptBlock(Source, Dest, Size, false);
                        
                    }
                    else 
                    {
                        if (Size < 1)
                            throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                        
                        
                        EncHandler.resetBlock(FDocumentType, 0, false);
                        if (!Encrypt)
                            EncHandler.decryptBlock(Source, Dest, 1, false);
                        else
                            EncHandler.encryptBlock(Source, Dest, 1, false);
                        
                        Size -= 1;
                        
                        EncHandler.resetBlock(FDocumentType, 0, false);
                        if (!Encrypt)
                            EncHandler.decryptBlock(Source, Dest, Size, false);
                        else
                            EncHandler.encryptBlock(Source, Dest, Size, false);
                        
                    }
                    
                    
                }
                // FBSE record
                else if ((RecHdr.getRecordType() & 0xffff) == 0xF007)
                {
                    for (int I_0 = 0, last_0 = FBSERecordSizes.length - 1; I_0 <= last_0; I_0++)
                    {
                        if (FBSERecordSizes[I_0] > Size)
                            throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                        
                        
                        EncHandler.resetBlock(FDocumentType, 0, false);
                        if (!Encrypt)
                            EncHandler.decryptBlock(Source, Dest, FBSERecordSizes[I_0], false);
                        else
                            EncHandler.encryptBlock(Source, Dest, FBSERecordSizes[I_0], false);
                        
                        Size -= FBSERecordSizes[I_0];
                    }
                    
                    // name length byte
                    Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [1], false, true);
                    if (!Encrypt)
                    {
                        Pos = Dest.getPosition();
                        Dest.setPosition(Dest.getPosition() - 3);
                        Dest.read(Buf, 0, 1);
                        Dest.setPosition(Pos);
                    }
                    else 
                    {
                        Pos = Source.getPosition();
                        Source.setPosition(Source.getPosition() - 3);
                        Source.read(Buf, 0, 1);
                        Source.setPosition(Pos);
                    }
                    
                    
                    if ((Buf[0] & 0xff) > 0)
                    {
                        if ((Buf[0] & 0xff) > Size)
                            throw new EElOfficeDocumentError("Invalid OfficeArtBStoreContainerFileBlock");
                        
                        
                        EncHandler.resetBlock(FDocumentType, 0, false);
                        if (!Encrypt)
                            EncHandler.decryptBlock(Source, Dest, Buf[0] & 0xff, false);
                        else
                            EncHandler.encryptBlock(Source, Dest, Buf[0] & 0xff, false);
                        
                        Size -= (Buf[0] & 0xff);
                    }
                    
                    
                    EncHandler.resetBlock(FDocumentType, 0, false);
                    if (!Encrypt)
                        EncHandler.decryptBlock(Source, Dest, Size, false);
                    else
                        EncHandler.encryptBlock(Source, Dest, Size, false);
                    
                }
                else 
                {
                    throw new EElOfficeDocumentError("Unsupported OfficeArtBStoreContainerFileBlock");
                }
                
                
            }
            
        }
        finally
        {
            Object[] status_45_ = new Object [] {RecHdr};
            SBUtils.freeAndNil(status_45_);
            RecHdr = (TElOfficePowerPointRecordHeader)status_45_[0];
            byte[][] status_71_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_71_);
            Buf = status_71_[0];
        }
        
        
    }
    
    final void processSpreadsheetStream(TElStream Source, TElStream Dest, boolean Encrypt)
    {
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElOfficeWorkbookRecordInfo RecInfo = null;
        long Pos;
        boolean ExpectBOF;
        Source.setPosition(0);
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        EncHandler.resetBlock(FDocumentType, 0, true);
        RecInfo = new TElOfficeWorkbookRecordInfo();
        
        try 
        {
            ExpectBOF = true;
            while (Source.getPosition() + 4 <= Source.getLength())
            {
                RecInfo.loadFromStream(Source);
                if (ExpectBOF)
                {
                    if ((RecInfo.getRecordType() & 0xffff) != 0x0809)
                    {
                        Source.setPosition(Source.getPosition() - 4);
                        break;
                    }
                    
                    ExpectBOF = false;
                }
                
                
                RecInfo.saveToStream(Dest);
                // BOF, FilePass, UsrExcl, FileLock, InterfaceHdr, RRDInfo and RRDHead records are not encrypted
                if ((RecInfo.getRecordType() & 0xffff) == 0x0809 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x002F ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0194 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0195 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x00E1 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0138 ||
                    (RecInfo.getRecordType() & 0xffff) == 0x0196)
                {
                    if (!Encrypt)
                        EncHandler.decryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) + 4, true);
                    else
                        EncHandler.encryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) + 4, true);
                    
                    SBStreams.copyStream(Source, Dest, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
                }
                else 
                {
                    // BoundSheet8 record: the stream offset is not encrypted
                    if ((RecInfo.getRecordType() & 0xffff) == 0x0085)
                    {
                        SBStreams.copyStream(Source, Dest, Source.getPosition(), 4, false);
                        if (!Encrypt)
                        {
                            EncHandler.decryptBlock(Source, Dest, 8, true);
                            EncHandler.decryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) - 4, false);
                        }
                        else 
                        {
                            EncHandler.encryptBlock(Source, Dest, 8, true);
                            EncHandler.encryptBlock(Source, Dest, (RecInfo.getRecordSize() & 0xffff) - 4, false);
                        }
                        
                        
                    }
                    else 
                    {
                        if ((RecInfo.getRecordType() & 0xffff) == 0x000A)
                            ExpectBOF = true;
                        
                        if (!Encrypt)
                        {
                            EncHandler.decryptBlock(Source, Dest, 4, true);
                            EncHandler.decryptBlock(Source, Dest, RecInfo.getRecordSize() & 0xffff, false);
                        }
                        else 
                        {
                            EncHandler.encryptBlock(Source, Dest, 4, true);
                            EncHandler.encryptBlock(Source, Dest, RecInfo.getRecordSize() & 0xffff, false);
                        }
                        
                        
                    }
                    
                }
                
            }
            
            if (!Encrypt)
            {
                Pos = Source.getPosition();
                EncHandler.decryptBlock(Source, Dest, Source.getLength() - Pos, false);
            }
            else 
            {
                Pos = Source.getPosition();
                EncHandler.encryptBlock(Source, Dest, Source.getLength() - Pos, false);
            }
            
            
        }
        finally
        {
            Object[] status_46_ = new Object [] {RecInfo};
            SBUtils.freeAndNil(status_46_);
            RecInfo = (TElOfficeWorkbookRecordInfo)status_46_[0];
        }
        
        
    }
    
    final void processStorage(TElCompoundFileStorageEntry SourceStorage, TElCompoundFileStorageEntry DestStorage, ArrayList /* of TElOfficeEncryptedStreamDescriptor */ EncDescriptors, String Path, boolean Encrypt)
    {
        String FullPath = "";
        byte[] Buf = {};
        TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
        TElCompoundFileStreamEntry SrcStreamEntry = null;
        TElCompoundFileStreamEntry DstStreamEntry = null;
        TElCompoundFileVirtualStream SrcVS = null;
        TElCompoundFileVirtualStream DstVS = null;
        TElCompoundFileVirtualStream EncVS = null;
        TElCompoundFileCustomEntry CustomEntry = null;
        EncHandler = (TElOfficeBinaryCustomEncryptionHandler)getEncryptionHandler();
        
        CustomEntry = SourceStorage.getFirstChild();
        EncVS = null;
        
        try 
        {
            while (CustomEntry != null)
            {
                if (!(CustomEntry instanceof TElCompoundFileStorageEntry))
                {
                    if (!EncHandler.isStreamEncryptedInEncryptionStream(Path + CustomEntry.getName(), FDocumentType))
                    {
                        if (system.fpc_unicodestr_compare_equal(Path, "/") != 0 ||
                            system.fpc_unicodestr_compare_equal(CustomEntry.getName(), getEncryptionStreamName()) != 0)
                        {
                            SrcStreamEntry = (TElCompoundFileStreamEntry)CustomEntry;
                            DstStreamEntry = DestStorage.createStream(SrcStreamEntry.getName());
                            SrcVS = SrcStreamEntry.getStream();
                            
                            try 
                            {
                                SrcVS.setPosition(0);
                                DstVS = DstStreamEntry.getStream();
                                
                                try 
                                {
                                    DstVS.setPosition(0);
                                    
                                    FullPath = Path + SrcStreamEntry.getName();
                                    
                                    if (!EncHandler.isStreamEncrypted(FullPath, FDocumentType))
                                    {
                                        SBStreams.copyStream(SrcVS, DstVS, 0, SrcVS.getSize(), true);
                                    }
                                    else 
                                    {
                                        switch (FDocumentType)
                                        {
                                            case dtDocument:
                                                if (system.fpc_unicodestr_compare_equal(FullPath, "/0Table") != 0 &&
                                                    system.fpc_unicodestr_compare_equal(FullPath, "/1Table") != 0)
                                                {
                                                    if (system.fpc_unicodestr_compare_equal(FullPath, "/WordDocument") != 0)
                                                    {
                                                        processDocumentStream(SrcVS, DstVS, Encrypt);
                                                    }
                                                    else if (!Encrypt)
                                                    {
                                                        decryptWordDocumentStream(SrcVS, DstVS);
                                                    }
                                                    else 
                                                    {
                                                        encryptWordDocumentStream(SrcVS, DstVS);
                                                    }
                                                }
                                                else if (!Encrypt)
                                                {
                                                    decryptTableStream(SrcVS, DstVS);
                                                }
                                                else 
                                                {
                                                    encryptTableStream(SrcVS, DstVS);
                                                }
                                                
                                                break;
                                            case dtSpreadsheet:
                                                if (system.fpc_unicodestr_compare_equal(FullPath, "/Workbook") != 0)
                                                {
                                                    processSpreadsheetStream(SrcVS, DstVS, Encrypt);
                                                }
                                                else if (!Encrypt)
                                                {
                                                    decryptWorkbookStream(SrcVS, DstVS);
                                                }
                                                else 
                                                {
                                                    encryptWorkbookStream(SrcVS, DstVS);
                                                }
                                                
                                                break;
                                            case dtPresentation:
                                                if (system.fpc_unicodestr_compare_equal(FullPath, "/PowerPoint Document") != 0)
                                                {
                                                    if (system.fpc_unicodestr_compare_equal(FullPath, "/Pictures") == 0)
                                                    {
                                                        processPicturesStream(SrcVS, DstVS, Encrypt);
                                                    }
                                                    
                                                }
                                                else if (!Encrypt)
                                                {
                                                    decryptPowerPointDocument(SrcVS, DstVS);
                                                }
                                                else 
                                                {
                                                    encryptPowerPointDocument(SrcVS, DstVS);
                                                }
                                                
                                                break;
                                            default: 
                                                throw new EElOfficeDocumentError("Invalid document type");
                                        }
                                    }
                                    
                                    
                                }
                                finally
                                {
                                    DstVS.close();
                                }
                                
                            }
                            finally
                            {
                                SrcVS.close();
                            }
                            
                            
                        }
                        
                    }
                    else if (Encrypt)
                    {
                        if (EncVS == null)
                        {
                            DstStreamEntry = ((TElCompoundFileCustomEntry)DestStorage).getStorage().getRootEntry().getStream(getEncryptionStreamName());
                            if (DstStreamEntry == null)
                                DstStreamEntry = ((TElCompoundFileCustomEntry)DestStorage).getStorage().getRootEntry().createStream(getEncryptionStreamName());
                            
                            EncVS = DstStreamEntry.getStream();
                            
                            // reserve space for the header written on finalization
                            if (EncVS.getSize() == 0)
                            {
                                Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [8], false, true);
                                EncVS.write(Buf, 0, Buf != null ? Buf.length : 0);
                            }
                            
                        }
                        
                        addStreamEntryToEncryptionStream((TElCompoundFileStreamEntry)CustomEntry, EncVS, EncDescriptors);
                    }
                    
                    
                }
                else 
                {
                    if (!EncHandler.isStorageEncryptedInEncryptionStream(Path + CustomEntry.getName(), FDocumentType))
                    {
                        processStorage((TElCompoundFileStorageEntry)CustomEntry, DestStorage.createSubStorage(CustomEntry.getName()), EncDescriptors, Path + CustomEntry.getName() + "/", Encrypt);
                    }
                    else if (Encrypt)
                    {
                        if (EncVS == null)
                        {
                            DstStreamEntry = ((TElCompoundFileCustomEntry)DestStorage).getStorage().getRootEntry().getStream(getEncryptionStreamName());
                            if (DstStreamEntry == null)
                                DstStreamEntry = ((TElCompoundFileCustomEntry)DestStorage).getStorage().getRootEntry().createStream(getEncryptionStreamName());
                            
                            EncVS = DstStreamEntry.getStream();
                            
                            // reserve space for the header written on finalization
                            if (EncVS.getSize() == 0)
                            {
                                Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [8], false, true);
                                EncVS.write(Buf, 0, Buf != null ? Buf.length : 0);
                            }
                            
                        }
                        
                        addStorageEntryToEncryptionStream((TElCompoundFileStorageEntry)CustomEntry, EncVS, EncDescriptors);
                    }
                    
                    
                }
                
                CustomEntry = SourceStorage.getNextEntry(CustomEntry);
            }
            
            if (system.fpc_unicodestr_compare_equal(Path, "/") != 0 ||
                FDocumentType != TSBOfficeBinaryDocumentType.dtPresentation)
                return;
            
            
            DstStreamEntry = DestStorage.getStream("Current User");
            
            if (DstStreamEntry == null)
                return;
            
            
            DstVS = DstStreamEntry.getStream();
            
            try 
            {
                updatePowerPointCurrentUserStream(DstVS, Encrypt);
            }
            finally
            {
                DstVS.close();
            }
            
        }
        finally
        {
            if (EncVS != null)
                EncVS.close();
            
            byte[][] status_72_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_72_);
            Buf = status_72_[0];
            String[] status_73_ = new String[] {FullPath};
            SBUtils.releaseString(status_73_);
            FullPath = status_73_[0];
        }
        
    }
    
    final void updatePowerPointCurrentUserStream(TElStream Stream, boolean Encrypt)
    {
        byte[] Buf = {};
        if (Stream.getLength() < 20)
            throw new EElOfficeDocumentError("Invalid Current User stream size");
        
        
        try 
        {
            Buf = (byte [])system.fpc_setlength_dynarr_generic(Buf, new byte [8], false, true);
            byte[][] status_74_ = new byte[][] {Buf};
            if (!Encrypt)
                SBZipUtils.uint32ToBuffer(status_74_, 0, 0xE391C05F);
            else
                SBZipUtils.uint32ToBuffer(status_74_, 0, 0xF3D1C4DF);
            Buf = status_74_[0];
            
            byte[][] status_75_ = new byte[][] {Buf};
            SBZipUtils.uint32ToBuffer(status_75_, 4, FPPTNewOffsetToCurrentEdit);
            Buf = status_75_[0];
            Stream.setPosition(12);
            Stream.write(Buf, 0, Buf != null ? Buf.length : 0);
        }
        finally
        {
            byte[][] status_76_ = new byte[][] {Buf};
            SBUtils.releaseArray(status_76_);
            Buf = status_76_[0];
        }
        
        
    }
    
    public final boolean getEncryptable()
    {
        boolean result = false;
        result = !FEncrypted && !getIsSigned();
        return result;
    }
    
    public final boolean getIsSigned()
    {
        boolean result = false;
        result = getSignatureHandlerCount() > 0;
        return result;
    }
    
    public final boolean getSignable()
    {
        boolean result = false;
        if (FDocumentFormat == TSBOfficeDocumentFormat.dfBinary &&
            (FDocumentType != TSBOfficeBinaryDocumentType.dtSpreadsheet || !SBOffice.isSharedWorkbook(FStorage)))
            result = true;
        else
            result = false;
        
        return result;
    }
    
    public final int getSignatureHandlerCount()
    {
        int result = 0;
        result = FSignatureHandlers.getCount();
        return result;
    }
    
    public final void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
    {
        if (!FEncrypted)
            FEncryptionHandler = Value;
        else
            throw new EElOfficeDocumentError("Cannot change encryption handler");
        
    }
    
    public final TElOfficeBinaryCustomSignatureHandler getSignatureHandler(int Index)
    {
        TElOfficeBinaryCustomSignatureHandler result = null;
        if (Index < 0 || FSignatureHandlers.getCount() <= Index)
            throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)", new Object[] {Index}));
        
        
        result = (TElOfficeBinaryCustomSignatureHandler)FSignatureHandlers.getItem(Index);
        return result;
    }
    
    public TElOfficeBinaryDocument()
    {
        FStorage = new TElCompoundFileStorage();
        FDataSpaceMap = new TElOfficeDataSpaceMap();
        FDataSpaceDefinition = new TElOfficeDataSpaceDefinition();
        FSignatureHandlers = new ArrayList();
        FOwnSignatureHandlers = new ArrayList();
        FIntermediateCertificatesStorage = new TElMemoryCertStorage(null);
        
        FDocumentFormat = TSBOfficeDocumentFormat.dfUnknown;
        FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
        
    }
    
    public void Destroy()
    {
        close();
        
        Object[] status_47_ = new Object [] {FSignatureHandlers};
        SBUtils.freeAndNil(status_47_);
        FSignatureHandlers = (ArrayList)status_47_[0];
        Object[] status_48_ = new Object [] {FOwnSignatureHandlers};
        SBUtils.freeAndNil(status_48_);
        FOwnSignatureHandlers = (ArrayList)status_48_[0];
        Object[] status_49_ = new Object [] {FIntermediateCertificatesStorage};
        SBUtils.freeAndNil(status_49_);
        FIntermediateCertificatesStorage = (TElMemoryCertStorage)status_49_[0];
        Object[] status_50_ = new Object [] {FDataSpaceMap};
        SBUtils.freeAndNil(status_50_);
        FDataSpaceMap = (TElOfficeDataSpaceMap)status_50_[0];
        Object[] status_51_ = new Object [] {FDataSpaceDefinition};
        SBUtils.freeAndNil(status_51_);
        FDataSpaceDefinition = (TElOfficeDataSpaceDefinition)status_51_[0];
        Object[] status_52_ = new Object [] {FStorage};
        SBUtils.freeAndNil(status_52_);
        FStorage = (TElCompoundFileStorage)status_52_[0];
        super.Destroy();
    }
    
    public final void open(TElStream Stream)
    {
        open(Stream, false, false);
    }
    
    
    public final void open(TElStream Stream, boolean OwnStream)
    {
        open(Stream, OwnStream, false);
    }
    
    
    public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
    {
        close();
        FStorage.open(Stream, OwnStream, ReadOnly);
        FDocumentFormat = TSBOfficeDocumentFormat.dfBinary;
        extractDocumentInfo();
    }
    
    public final void close()
    {
        if (FUpdateSignatureStream)
            updateSignatureStream();
        
        for (int I = 0, last = FOwnSignatureHandlers.getCount() - 1; I <= last; I++)
        {
            ((TElOfficeBinaryCustomSignatureHandler)FOwnSignatureHandlers.getItem(I)).Free();
            FOwnSignatureHandlers.setItem(I, null);
        }
        FOwnSignatureHandlers.clear();
        
        FSignatureHandlers.clear();
        FIntermediateCertificatesStorage.clear();
        if (!FOwnEncryptionHandler)
            FEncryptionHandler = null;
        else
        {
            Object[] status_53_ = new Object [] {FEncryptionHandler};
            SBUtils.freeAndNil(status_53_);
            FEncryptionHandler = (TElOfficeCustomEncryptionHandler)status_53_[0];
        }
        
        FOwnEncryptionHandler = false;
        
        FDocumentFormat = TSBOfficeDocumentFormat.dfUnknown;
        FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
        FEncrypted = false;
        
        FStorage.close();
    }
    
    public final void flush()
    {
        if (FUpdateSignatureStream)
            updateSignatureStream();
        
        FStorage.flush();
    }
    
    public final void decryptTo(TElStream NewStream)
    {
        TElCompoundFileStorage NewStorage = null;
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBOffice.tickCounter();
        
        if (!FEncrypted)
            throw new EElOfficeDocumentError("Document is not encrypted");
        
        
        if (FDocumentFormat != TSBOfficeDocumentFormat.dfOpenXML)
        {
            if (!(FEncryptionHandler instanceof TElOfficeBinaryCustomEncryptionHandler))
                throw new EElOfficeDocumentError("Invalid encryption handler");
            
            
            if (!((TElOfficeBinaryCustomEncryptionHandler)FEncryptionHandler).canEncrypt(FDocumentType))
                throw new EElOfficeDocumentError("Cannot encrypt document using this encryption handler");
            
            
            NewStorage = new TElCompoundFileStorage();
            
            try 
            {
                NewStorage.createNew(NewStream, 3);
                processStorage(FStorage.getRootEntry(), NewStorage.getRootEntry(), null, "/", false);
                StreamEntry = FStorage.getRootEntry().getStream(getEncryptionStreamName());
                if (StreamEntry != null)
                {
                    VS = StreamEntry.getStream();
                    
                    try 
                    {
                        decryptEncryptionStream(VS, NewStorage.getRootEntry());
                    }
                    finally
                    {
                        VS.close();
                    }
                    
                    
                }
                
                
            }
            finally
            {
                Object[] status_54_ = new Object [] {NewStorage};
                SBUtils.freeAndNil(status_54_);
                NewStorage = (TElCompoundFileStorage)status_54_[0];
            }
            
        }
        else 
        {
            if (!(FEncryptionHandler instanceof TElOfficeOpenXMLCustomEncryptionHandler))
                throw new EElOfficeDocumentError("Invalid encryption handler");
            
            
            StreamEntry = FStorage.getRootEntry().getStream("EncryptedPackage");
            
            if (StreamEntry == null)
                throw new EElOfficeDocumentError("EncryptedPackage stream entry not found");
            
            
            VS = StreamEntry.getStream();
            
            try 
            {
                VS.setPosition(0);
                ((TElOfficeOpenXMLCustomEncryptionHandler)FEncryptionHandler).decryptStream(VS, NewStream);
            }
            finally
            {
                VS.close();
            }
            
            
        }
        
    }
    
    public final void encryptTo(TElStream NewStream)
    {
        TElCompoundFileStorage NewStorage = null;
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        ArrayList EncDescriptors = null;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBOffice.tickCounter();
        
        if (getIsEncrypted())
            throw new EElOfficeDocumentError("Cannot encrypt encrypted document");
        
        
        if (getSignatureHandlerCount() > 0)
            throw new EElOfficeDocumentError("Cannot encrypt signed document");
        
        
        if (FDocumentFormat != TSBOfficeDocumentFormat.dfBinary)
            throw new EElOfficeDocumentError("Invalid document format");
        
        
        if (!(FEncryptionHandler instanceof TElOfficeBinaryCustomEncryptionHandler))
            throw new EElOfficeDocumentError("Invalid encryption handler");
        
        
        if (!((TElOfficeBinaryCustomEncryptionHandler)FEncryptionHandler).canEncrypt(FDocumentType))
            throw new EElOfficeDocumentError("Cannot encrypt document using this encryption handler");
        
        
        NewStorage = new TElCompoundFileStorage();
        
        try 
        {
            NewStorage.createNew(NewStream, 3);
            EncDescriptors = new ArrayList();
            
            try 
            {
                processStorage(FStorage.getRootEntry(), NewStorage.getRootEntry(), EncDescriptors, "/", true);
                StreamEntry = NewStorage.getRootEntry().getStream(getEncryptionStreamName());
                if (StreamEntry != null)
                {
                    VS = StreamEntry.getStream();
                    
                    try 
                    {
                        finalizeEncryptionStream(VS, EncDescriptors);
                    }
                    finally
                    {
                        VS.close();
                    }
                    
                    
                }
                
            }
            finally
            {
                for (int I_0 = 0, last_0 = EncDescriptors.getCount() - 1; I_0 <= last_0; I_0++)
                {
                    ((TElOfficeEncryptedStreamDescriptor)EncDescriptors.getItem(I_0)).Free();
                    EncDescriptors.setItem(I_0, null);
                }
                
                Object[] status_55_ = new Object [] {EncDescriptors};
                SBUtils.freeAndNil(status_55_);
                EncDescriptors = (ArrayList)status_55_[0];
            }
            
        }
        finally
        {
            Object[] status_56_ = new Object [] {NewStorage};
            SBUtils.freeAndNil(status_56_);
            NewStorage = (TElCompoundFileStorage)status_56_[0];
        }
        
    }
    
    public final int addSignature(TElOfficeBinaryCustomSignatureHandler Handler)
    {
        int result = 0;
        result = addSignature(Handler, false);
        return result;
    }
    
    public final int addSignature(TElOfficeBinaryCustomSignatureHandler Handler, boolean OwnHandler)
    {
        int result = 0;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBOffice.tickCounter();
        
        if (FDocumentFormat != TSBOfficeDocumentFormat.dfBinary)
            throw new EElOfficeDocumentError("Operation is not supported for this document format");
        
        
        if (FDocumentType == TSBOfficeBinaryDocumentType.dtSpreadsheet && SBOffice.isSharedWorkbook(FStorage))
            throw new EElOfficeDocumentError("Cannot sign shared workbook");
        
        
        Handler.reset();
        Handler.FStorage = getStorage();
        Handler.FIntermediateCertificatesStorage = FIntermediateCertificatesStorage;
        if (TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(Handler.getClass(), "urn:schemas-eldos-com:signatures", TSBOfficeDocumentFormat.dfBinary))
            FUpdateSignatureStream = true;
        
        result = FSignatureHandlers.add(Handler);
        if (OwnHandler)
            FOwnSignatureHandlers.add(Handler);
        
        return result;
    }
    
    public final void removeSignature(int Index)
    {
        TElOfficeBinaryCustomSignatureHandler TmpHandler = null;
        TElOfficeBinaryCustomSignatureHandler SigHandler = null;
        boolean Found;
        int OwnIndex;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBOffice.tickCounter();
        
        SigHandler = getSignatureHandler(Index);
        FSignatureHandlers.removeAt(Index);
        if (SigHandler.getSignatureStreamEntry() != null)
        {
            // the signature stream is deleted only if no other handler shares it
            Found = false;
            for (int I_0 = 0, last_0 = FSignatureHandlers.getCount() - 1; I_0 <= last_0; I_0++)
            {
                TmpHandler = (TElOfficeBinaryCustomSignatureHandler)FSignatureHandlers.getItem(I_0);
                if (TmpHandler.getSignatureStreamEntry() != null && system.fpc_unicodestr_compare_equal(((TElCompoundFileCustomEntry)TmpHandler.getSignatureStreamEntry()).getName(), ((TElCompoundFileCustomEntry)SigHandler.getSignatureStreamEntry()).getName()) == 0)
                {
                    Found = true;
                    break;
                }
                
            }
            
            if (!Found)
                ((TElCompoundFileCustomEntry)SigHandler.getSignatureStreamEntry()).getParent().deleteStream(((TElCompoundFileCustomEntry)SigHandler.getSignatureStreamEntry()).getName());
            else
                FUpdateSignatureStream = true;
            
            SigHandler.reset();
        }
        
        
        OwnIndex = FOwnSignatureHandlers.indexOf(SigHandler);
        if (OwnIndex >= 0)
        {
            FOwnSignatureHandlers.removeAt(OwnIndex);
            Object[] status_57_ = new Object [] {SigHandler};
            SBUtils.freeAndNil(status_57_);
            SigHandler = (TElOfficeBinaryCustomSignatureHandler)status_57_[0];
        }
        
    }
    
    public final void completeAsyncSign(TElOfficeBinaryCustomSignatureHandler Handler, TElDCAsyncState State)
    {
        if (FDocumentFormat != TSBOfficeDocumentFormat.dfBinary)
            throw new EElOfficeDocumentError("Operation is not supported for this document format");
        
        
        if (TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(Handler.getClass(), "urn:schemas-eldos-com:signatures", TSBOfficeDocumentFormat.dfBinary))
            FUpdateSignatureStream = true;
        
        Handler.completeAsyncSign(State);
    }
    
    public boolean getIsEncrypted()
    {
        boolean result = false;
        result = FEncrypted;
        return result;
    }
    
    
    public TSBOfficeDocumentFormat getDocumentFormat()
    {
        TSBOfficeDocumentFormat result = TSBOfficeDocumentFormat.dfUnknown;
        result = FDocumentFormat;
        return result;
    }
    
    
    public TSBOfficeBinaryDocumentType getDocumentType()
    {
        TSBOfficeBinaryDocumentType result = TSBOfficeBinaryDocumentType.dtUnknown;
        result = FDocumentType;
        return result;
    }
    
    
    public TElOfficeCustomEncryptionHandler getEncryptionHandler()
    {
        TElOfficeCustomEncryptionHandler result = null;
        result = FEncryptionHandler;
        return result;
    }
    
    
    public boolean getOwnEncryptionHandler()
    {
        boolean result = false;
        result = FOwnEncryptionHandler;
        return result;
    }
    
    public void setOwnEncryptionHandler(boolean value)
    {
        FOwnEncryptionHandler = value;
    }
    
    
    public TElCompoundFileStorage getStorage()
    {
        TElCompoundFileStorage result = null;
        result = FStorage;
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
    
}
