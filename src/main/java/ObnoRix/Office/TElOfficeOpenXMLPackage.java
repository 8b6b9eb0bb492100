/*
 * Wraps an Office Open XML package, either a ZIP-backed one built from a stream or one the caller
 * supplies, and manages its digital signatures. Every open first closes any previous package,
 * routes the package's temporary-stream events to this object, then has extractSignatureInfo find
 * the signature origin part and load one handler per signature part it references. addSignature
 * creates the origin part on demand and registers a caller's handler, while removeSignature
 * deletes a signature part and its origin relationship. Two lists share handlers:
 * FSignatureHandlers holds every registered handler, and FOwnSignatureHandlers holds the subset
 * this object frees.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLPackage extends TObject 
{
	protected TElOfficePackage FPackage;
	/**
	 * Origin part found while opening or created by the first addSignature; null until then and
	 * reset by close.
	 */
	protected TElOfficePackagePart FOriginPart;
	protected ArrayList FSignatureHandlers;
	/**
	 * Subset of FSignatureHandlers that this object frees in close and removeSignature; handlers
	 * added with OwnHandler false are listed only in FSignatureHandlers and stay the caller's to
	 * free.
	 */
	protected ArrayList FOwnSignatureHandlers;
	protected TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;
	protected TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;
	protected TSBOfficeDocumentFormat FDocumentFormat;
	/**
	 * Guards close so that freeing handlers and the package runs once per open.
	 */
	protected boolean FOpened;
	
	static
	{
		fpc_init_typed_consts_helper();
	}

	protected void extractDocumentInfo() 
	{
		extractSignatureInfo();
	}

	/**
	 * Scans package-level relationships for the origin type and skips those with an empty target.
	 * An external target raises a security error, and an unresolvable part raises another. If
	 * several origin relationships exist, the last one processed decides FOriginPart, and a part
	 * whose content type is not the origin type leaves it null. Each origin relationship whose
	 * target resolves to an existing part then gets a handler chosen by relationship type and
	 * document format.
	 */
	protected final void extractSignatureInfo() 
	{
		TElOfficeOpenXMLRelationship Rel = null;
		TElOfficePackagePart SigPart = null;
		TElOfficeOpenXMLCustomSignatureHandler SigHandler = null;
		int i = 0;
		int stop = FPackage.getRelationships().getCount() - 1;
		if (stop >= 0)
		for (i = 0; i <= stop; i++)
		{
			if (system.fpc_unicodestr_compare_equal(FPackage.getRelationships().getRelationship(i).getRelationshipType(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin") != 0)
			{
				continue;
			}

			Rel = FPackage.getRelationships().getRelationship(i);
			if ((Rel.getTarget() == null ? 0 : Rel.getTarget().length()) == 0)
			{
				continue;
			}

			if (Rel.getTargetMode().fpcOrdinal() != 0)
			{
				throw new EElOfficeSecurityError("Package signature corrupted");
			}

			// Targets of package-level relationships resolve against the root "/".
			FOriginPart = FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
			if (FOriginPart == null)
			{
				throw new EElOfficeSecurityError("Digital Signature Origin part not found");
			}

			if (system.fpc_unicodestr_compare_equal(FOriginPart.getContentType(), "application/vnd.openxmlformats-package.digital-signature-origin") != 0)
			{
				FOriginPart = null;
			}
		}
		
		if (FOriginPart != null)
		{
			int stop1 = FOriginPart.getRelationships().getCount() - 1;
			if (stop1 >= 0)
			for (i = 0; i <= stop1; i++)
			{
				// Origin relationships resolve against the origin part's own folder, not the root.
				SigPart = FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI()), SBOfficeXMLCore.convertPartIRIToURI(FOriginPart.getRelationships().getRelationship(i).getTarget())));
				if (SigPart != null)
				{
					SigHandler = SBOffice.getOpenXMLSignatureHandler(SBOfficeXMLCore.convertPartIRIToURI(FOriginPart.getRelationships().getRelationship(i).getRelationshipType()), FDocumentFormat);
					if (SigHandler == null)
					{
						// With no registered handler for this relationship type, the part is still
						// loaded so the signature stays listed and counted.
						SigHandler = new TElOfficeOpenXMLUnsupportedSignatureHandler(null);
						SigHandler.loadFromPart(SigPart);
					}
					else
					{
						try
						{
							SigHandler.loadFromPart(SigPart);
							SigHandler.FOriginPart = FOriginPart;
						}
						catch(Exception __ex)
						{
							Object[] Temp = new Object[]{SigHandler};
							SBUtils.freeAndNil(Temp);
							SigHandler = (TElOfficeOpenXMLCustomSignatureHandler)Temp[0];
							
							SigHandler = new TElOfficeOpenXMLInvalidSignatureHandler(null);
							SigHandler.loadFromPart(SigPart);
							((TElOfficeOpenXMLInvalidSignatureHandler)SigHandler).FErrorMessage = __ex.getMessage();
						}
					}

					// Handlers loaded here go into both lists, so close frees them.
					FSignatureHandlers.add(SigHandler);
					FOwnSignatureHandlers.add(SigHandler);
				}
			}
		}
	}

	protected final void handleCreateTemporaryStream(TObject Sender, long Size, TElOfficeCreateTemporaryStreamEventParams Params) 
	{
		// An event whose method code is null is treated as unassigned, which makes the call a
		// no-op.
		if (!(FOnCreateTemporaryStream.method.code == null))
		{
			FOnCreateTemporaryStream.invoke(Sender, Size, Params);
		}
	}

	protected final void handleCloseTemporaryStream(TObject Sender, TElStream Stream) 
	{
		if (!(FOnCloseTemporaryStream.method.code == null))
		{
			FOnCloseTemporaryStream.invoke(Sender, Stream);
		}
	}

	/**
	 * All checks run before any state changes, so a rejected call leaves both view and handler as
	 * they were. Passing null as Handler only detaches the current handler. The handler must
	 * already be in FSignatureHandlers, must not be calculated, and must not belong to another
	 * view. The current handler is detached before the new one is attached.
	 */
	protected final void attachSignatureHandlerToSignatureView(TElOfficeOpenXMLCustomSignatureHandler Handler, TElOfficeOpenXMLSignatureView View) 
	{
		if (View.getSignatureHandler() == Handler)
		{
			return;
		}

		if (Handler != null)
		{
			if (((TElOfficeCustomSignatureHandler)Handler).getIsCalculated())
			{
				throw new EElOfficeDocumentError("Cannot attach (signature already calculated)");
			}

			if (FSignatureHandlers.indexOf(Handler) < 0)
			{
				throw new EElOfficeDocumentError("The signature handler is not attached to a document");
			}

			if (Handler.FSignatureView != null)
			{
				throw new EElOfficeDocumentError("Cannot attach (signature already attached)");
			}

		}

		if (View.getSignatureHandler() != null)
		{
			if (((TElOfficeCustomSignatureHandler)View.getSignatureHandler()).getIsCalculated())
			{
				throw new EElOfficeDocumentError("Cannot detach (signature already calculated)");
			}

			View.getSignatureHandler().detachFromSignatureView(View);
			View.FSignatureHandler = null;
		}

		if (Handler != null)
		{
			Handler.attachToSignatureView(View);
			View.FSignatureHandler = Handler;
		}
	}

	public boolean getEncryptable() 
	{
		boolean result = false;
		result = false;
		return result;
	}

	/**
	 * True as soon as any handler is registered, including one added by addSignature that has not
	 * produced a signature yet.
	 */
	public final boolean getIsSigned() 
	{
		boolean result = false;
		if (getSignatureHandlerCount() <= 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		
		return result;
	}

	public final boolean getSignable() 
	{
		boolean result = false;
		result = true;
		return result;
	}

	public final int getSignatureHandlerCount() 
	{
		int result = 0;
		result = FSignatureHandlers.getCount();
		return result;
	}

	protected final TElOfficeOpenXMLCustomSignatureHandler getSignatureHandler(int Index) 
	{
		TElOfficeOpenXMLCustomSignatureHandler result = null;
		// Valid indexes are 0 to count minus 1; with an empty list every index raises.
		if (Index < 0 || FSignatureHandlers.getCount() <= Index)
		{
			throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)", new Object[]{Index}));
		}

		result = (TElOfficeOpenXMLCustomSignatureHandler)FSignatureHandlers.getItem(Index);
		return result;
	}

	public final TElOfficeOpenXMLCoreProperties getCoreProperties() 
	{
		TElOfficeOpenXMLCoreProperties result = null;
		if (FPackage != null)
		{
			result = FPackage.getCoreProperties();
		}
		else
		{
			throw new EElOfficeDocumentError("Document is not opened");
		}
		
		return result;
	}

	protected final TElOfficePackagePart getPackageRelatedPartByType(String RelType) 
	{
		TElOfficePackagePart result = null;
		if (FPackage != null)
		{
			result = FPackage.getPackageRelatedPartByType(RelType);
		}
		else
		{
			throw new EElOfficeDocumentError("Document is not opened");
		}
		
		return result;
	}

	public final TElOfficePackagePart getThumbnailPart() 
	{
		TElOfficePackagePart result = null;
		result = getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
		return result;
	}

	public TElOfficeOpenXMLPackage()
	{
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
		FSignatureHandlers = new ArrayList();
		FOwnSignatureHandlers = new ArrayList();
		FDocumentFormat = TSBOfficeDocumentFormat.dfOpenXML;
		FOpened = false;
	}
	
	@Override
	public void Destroy()
	{
		// freeAndNil takes the reference through a one-element array, and each field is reassigned
		// from that slot afterwards.
		Object[] Temp = new Object[1];
		
		if (FOpened)
		{
			close();
		}

		Temp[0] = FSignatureHandlers;
		SBUtils.freeAndNil(Temp);
		FSignatureHandlers = (ArrayList)Temp[0];
		Temp[0] = FOwnSignatureHandlers;
		SBUtils.freeAndNil(Temp);
		FOwnSignatureHandlers = (ArrayList)Temp[0];
		super.Destroy();
	}

	/**
	 * The caller's package becomes this object's to free, because a later close or Destroy frees
	 * FPackage.
	 */
	public final void open(TElOfficePackage APackage) 
	{
		close();
		FPackage = APackage;
		FPackage.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
		FPackage.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[]{TObject.class, TElStream.class}));
		FOpened = true;
		extractDocumentInfo();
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
		TElOfficeZipPackage ZipPackage = null;
		close();
		ZipPackage = new TElOfficeZipPackage();
		FPackage = ZipPackage;
		FPackage.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
		FPackage.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class[]{TObject.class, TElStream.class}));
		// The temporary-stream events are wired before the ZIP opens, so an open that asks for a
		// temporary stream already reaches this object's handlers.
		ZipPackage.open(Stream, OwnStream, ReadOnly);
		FOpened = true;
		extractDocumentInfo();
	}

	/**
	 * Frees only the owned handlers but clears both lists, then frees the package. A second call,
	 * or a call before any open, does nothing because FOpened is false.
	 */
	public void close()
	{
		Object[] Temp = new Object[1];
		int i = 0;
		if (FOpened)
		{
			int stop = FOwnSignatureHandlers.getCount() - 1;
			if (stop >= 0)
			for (i = 0; i <= stop; i++)
			{
				((TElOfficeOpenXMLCustomSignatureHandler)FOwnSignatureHandlers.getItem(i)).Free();
				FOwnSignatureHandlers.setItem(i, null);
			}
			FOwnSignatureHandlers.clear();
			FSignatureHandlers.clear();
			FOriginPart = null;
			Temp[0] = FPackage;
			SBUtils.freeAndNil(Temp);
			FPackage = (TElOfficePackage)Temp[0];
			FOpened = false;
		}
	}

	public final void flush() 
	{
		if (FPackage != null)
		{
			FPackage.flush();
		}
		else
		{
			throw new EElOfficeDocumentError("Document is not opened");
		}
	}

	public final int addSignature(TElOfficeOpenXMLCustomSignatureHandler Handler)
	{
		int result = addSignature(Handler, false);
		return result;
	}

	/**
	 * Returns the handler's index in FSignatureHandlers, which is the index removeSignature and
	 * getSignatureHandlers accept. Any handler state is reset before the package and origin part
	 * are assigned.
	 */
	public final int addSignature(TElOfficeOpenXMLCustomSignatureHandler Handler, boolean OwnHandler) 
	{
		int result = 0;
		String URI = "";
		int i = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		
		if ((0 != SBUtils.getVersion()) || (0 != system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName())))
		{
			SBOffice.tickCounter();
		}
		
		if (FOriginPart == null)
		{
			// look for an unused signatures folder: /_xmlsignatures, /_xmlsignatures1, ...
			i = 0;
			URI = "/_xmlsignatures";
			while (true)
			{
				// A folder counts as free only when neither a part at the folder URI nor its
				// origin.sigs exists. For example, if /_xmlsignatures/origin.sigs exists, i
				// becomes 1 and /_xmlsignatures1 is tried next.
				if (FPackage.getPart(URI) == null && FPackage.getPart(URI + "/origin.sigs") == null)
				{
					FOriginPart = FPackage.createPart(URI + "/origin.sigs", "application/vnd.openxmlformats-package.digital-signature-origin");
					// The new package-level relationship points at the origin part by a path
					// relative to "/" under a freshly generated id.
					FPackage.getRelationships().add(SBOfficeXMLCore.generateUniqueIdForRelationship(FPackage.getRelationships()), SBOfficeXMLCore.getRelativePartURI(FOriginPart.getURI(), "/"), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
					break;
				}

				i = i + 1;
				URI = "/_xmlsignatures" + SBStrUtils.intToStr(i);
			}
		}

		Handler.reset();
		Handler.FPackage = getPackage();
		Handler.FOriginPart = FOriginPart;
		result = FSignatureHandlers.add(Handler);
		if (OwnHandler)
		{
			FOwnSignatureHandlers.add(Handler);
		}

		return result;
	}

	/**
	 * Raises for an out-of-range index before anything is deleted. A handler without a signature
	 * part is only unlisted.
	 */
	public final void removeSignature(int Index) 
	{
		TElOfficeOpenXMLCustomSignatureHandler SigHandler = null;
		int i = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		
		if ((0 != SBUtils.getVersion()) || (0 != system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName())))
		{
			SBOffice.tickCounter();
		}
		
		SigHandler = getSignatureHandlers(Index);
		if (SigHandler.getSignaturePart() != null)
		{
			if (FOriginPart != null)
			{
				int stop = FOriginPart.getRelationships().getCount() - 1;
				// Walks backwards so deleting relationship i does not shift entries still to be
				// visited.
				if (stop >= 0)
				for (i = stop; i >= 0; i--)
				{
					// Only internal-mode signature relationships match, and the target may be
					// stored either as the absolute part URI or relative to the origin part's
					// folder.
					if ((FOriginPart.getRelationships().getRelationship(i).getTargetMode().fpcOrdinal() == 0) && 
						(system.fpc_unicodestr_compare_equal(FOriginPart.getRelationships().getRelationship(i).getRelationshipType(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature") == 0) && 
						((system.fpc_unicodestr_compare_equal(FOriginPart.getRelationships().getRelationship(i).getTarget(), SigHandler.getSignaturePart().getURI()) == 0) || 
						(system.fpc_unicodestr_compare_equal(FOriginPart.getRelationships().getRelationship(i).getTarget(), SBOfficeXMLCore.getRelativePartURI(SigHandler.getSignaturePart().getURI(), SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI()))) == 0)))
					{
						FOriginPart.getRelationships().delete(i);
					}
				}
			}

			FPackage.deletePart(SigHandler.getSignaturePart().getURI());
			SigHandler.reset();
		}

		// Removal shifts later handlers down by one, so indexes returned earlier by addSignature
		// after this one drop by one.
		FSignatureHandlers.removeAt(Index);
		// Only handlers this object owns are freed here; caller-owned handlers stay alive after
		// removal.
		i = FOwnSignatureHandlers.indexOf(SigHandler);
		if (i >= 0)
		{
			FOwnSignatureHandlers.removeAt(i);
			Object[] Temp = new Object[]{SigHandler};
			SBUtils.freeAndNil(Temp);
			SigHandler = (TElOfficeOpenXMLCustomSignatureHandler)Temp[0];
		}

	}

	public final void completeAsyncSign(TElOfficeOpenXMLCustomSignatureHandler Handler, TElDCAsyncState State) 
	{
		((TElOfficeCustomSignatureHandler)Handler).completeAsyncSign(State);
	}

	public final TElOfficeOpenXMLCustomSignatureHandler getSignatureHandlers(int Index)
	{
		TElOfficeOpenXMLCustomSignatureHandler result = null;
		result = getSignatureHandler(Index);
		return result;
	}
	
	public TElOfficePackage getPackage()
	{
		TElOfficePackage result = null;
		result = FPackage;
		return result;
	}
	
	public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
	{
		TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
		FOnCreateTemporaryStream.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * The setter copies into the existing field object instead of replacing it, and the getter
	 * returns a separate object filled from that field.
	 */
	public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnCreateTemporaryStream);
	}
	
	public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
	{
		TSBOfficeCloseTemporaryStreamEvent result = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCloseTemporaryStream.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnCloseTemporaryStream);
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
