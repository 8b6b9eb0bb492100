package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.TObject;

/**
 * Base of the OPC packages (a ZIP file or an unpacked folder). It keeps the parts list, the
 * content types ([Content_Types].xml), the package relationships (_rels/.rels) and the core
 * properties, and writes them back into part streams on flush. Storage is left to the subclass:
 * part streams are addressed by paths that getPathFromURI and getRelationshipsPath build.
 */
public abstract class TElOfficePackage extends TObject
{
	protected ArrayList FParts;
	protected boolean FOpened;
	protected boolean FIsReadOnly;
	protected TElOfficeOpenXMLContentTypes FContentTypes;
	protected TElOfficeOpenXMLRelationships FRelationships;
	protected TElOfficeOpenXMLCoreProperties FCoreProperties;
	/** Core properties are read from their part on first use. */
	boolean FCorePropertiesLoaded;
	protected TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;
	protected TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;

	static final String CONTENT_TYPES_URI = "/[Content_Types].xml";
	static final String CORE_PROPERTIES_URI = "/docProps/core.xml";

	/** Creates a new writable stream for a part path that is not in the package yet. */
	protected abstract TElStream createStream(String Path, long ExpectedStreamSize);

	/** Opens the stream of an existing path at position 0, or returns null. */
	protected abstract TElStream getStream(String Path, boolean ReadOnly);

	protected abstract void closeStream(TElStream Stream);

	protected abstract void closeStream(String Path);

	protected abstract void deleteStream(String Path);

	/** Maps a part name (IRI form) to the storage path of its stream. */
	protected abstract String getPathFromURI(String URI);

	/** Storage path of the relationships of a part path; "" gives the package relationships. */
	protected abstract String getRelationshipsPath(String PartPath);

	/** Fills FParts; called by extractPackageInfo once the content types are known. */
	protected abstract void readParts();

	/** The whole package as a ZIP archive, with all pending changes written into it. */
	public abstract TElStream getZipPackageStream();

	public abstract void closeZipPackageStream();

	public TElOfficePackage()
	{
		super();
		FParts = new ArrayList();
		FContentTypes = new TElOfficeOpenXMLContentTypes();
		FRelationships = new TElOfficeOpenXMLRelationships();
		FCoreProperties = new TElOfficeOpenXMLCoreProperties();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOpened = false;
		FIsReadOnly = false;
		FCorePropertiesLoaded = false;
	}

	@Override
	public void Destroy()
	{
		if (FOpened)
			close();
		Object[] Ref = new Object[] {FParts};
		SBUtils.freeAndNil(Ref);
		FParts = (ArrayList) Ref[0];
		Ref[0] = FContentTypes;
		SBUtils.freeAndNil(Ref);
		FContentTypes = (TElOfficeOpenXMLContentTypes) Ref[0];
		Ref[0] = FRelationships;
		SBUtils.freeAndNil(Ref);
		FRelationships = (TElOfficeOpenXMLRelationships) Ref[0];
		Ref[0] = FCoreProperties;
		SBUtils.freeAndNil(Ref);
		FCoreProperties = (TElOfficeOpenXMLCoreProperties) Ref[0];
		super.Destroy();
	}

	/**
	 * Frees the parts (which release their streams through the subclass, so subclasses call this
	 * before dropping their own streams) and forgets the package XML. Nothing is written: call
	 * flush first to keep changes.
	 */
	public void close()
	{
		int i;
		if (FOpened)
		{
			for (i = 0; i < FParts.getCount(); i++)
			{
				((TElOfficePackagePart) FParts.getItem(i)).Free();
				FParts.setItem(i, null);
			}
			FParts.clear();
			FContentTypes.clear();
			FRelationships.clear();
			FCoreProperties.clear();
			FCorePropertiesLoaded = false;
			FIsReadOnly = false;
			FOpened = false;
		}
	}

	/**
	 * Writes the pending core properties, relationships and content types into their part
	 * streams. Subclasses then store those streams.
	 */
	public void flush()
	{
		if (FOpened && !FIsReadOnly)
		{
			flushCoreProperties();
			flushRelationships();
			flushPackageRelationships();
			flushContentTypes();
		}
	}

	/**
	 * Reads the content types, then lets the subclass list the parts, then reads the package
	 * relationships. A package without [Content_Types].xml is rejected.
	 */
	protected void extractPackageInfo()
	{
		TElStream Stream;
		TElXMLDOMDocument Doc;
		FContentTypes.clear();
		FRelationships.clear();
		FCoreProperties.clear();
		FCorePropertiesLoaded = false;
		Stream = getStream(getPathFromURI(CONTENT_TYPES_URI), true);
		if (Stream == null)
			throw new EElOfficePackageError("Content types part not found");
		try
		{
			Doc = new TElXMLDOMDocument();
			try
			{
				Doc.loadFromStream(Stream);
				FContentTypes.loadFromXML(Doc.getDocumentElement());
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] {Doc});
			}
		}
		finally
		{
			closeStream(Stream);
		}
		FContentTypes.setIsModified(false);
		readParts();
		readRelationships("", FRelationships);
	}

	/**
	 * Loads the relationships stored for PartPath ("" for the package) into Rels. A missing
	 * relationships stream leaves Rels empty.
	 */
	public void readRelationships(String PartPath, TElOfficeOpenXMLRelationships Rels)
	{
		TElStream Stream;
		TElXMLDOMDocument Doc;
		Rels.clear();
		Stream = getStream(getRelationshipsPath(PartPath), true);
		if (Stream != null)
		{
			try
			{
				Doc = new TElXMLDOMDocument();
				try
				{
					Doc.loadFromStream(Stream);
					Rels.loadFromXML(Doc.getDocumentElement());
				}
				finally
				{
					SBUtils.freeAndNil(new Object[] {Doc});
				}
			}
			finally
			{
				closeStream(Stream);
			}
		}
		Rels.setIsModified(false);
	}

	/**
	 * Serializes Element into the stream at Path, creating the stream when the path does not
	 * exist yet, and cuts off whatever the stream held beyond the new content.
	 */
	public void flushXMLElement(TElOfficeOpenXMLElement Element, String Path)
	{
		TElXMLDOMDocument Doc;
		TElStream Stream;
		Doc = new TElXMLDOMDocument();
		try
		{
			Doc.appendChild(Element.saveToXML(Doc));
			Stream = getStream(Path, false);
			if (Stream == null)
				Stream = createStream(Path, 65536);
			try
			{
				Stream.setPosition(0);
				Doc.saveToStream(Stream);
				Stream.setLength(Stream.getPosition());
			}
			finally
			{
				closeStream(Stream);
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {Doc});
		}
	}

	public void flushContentTypes()
	{
		if (FContentTypes.getIsModified())
		{
			flushXMLElement(FContentTypes, getPathFromURI(CONTENT_TYPES_URI));
			FContentTypes.setIsModified(false);
		}
	}

	/**
	 * An emptied relationships list deletes the package relationships stream.
	 */
	public void flushPackageRelationships()
	{
		flushRelationships(FRelationships, "", "/");
	}

	/**
	 * Writes the modified relationships of every part, as TElOfficePackagePart.getRelationshipsStream
	 * does for one part.
	 */
	public void flushRelationships()
	{
		TElOfficePackagePart Part;
		int i;
		for (i = 0; i < FParts.getCount(); i++)
		{
			Part = (TElOfficePackagePart) FParts.getItem(i);
			if (Part.FRelationships != null)
				flushRelationships(Part.FRelationships, Part.FPath, Part.getURI());
		}
	}

	/**
	 * Writes Rels, if modified, as the relationships of the part at PartPath named PartURI ("" and
	 * "/" for the package); an emptied list deletes the relationships stream.
	 */
	final void flushRelationships(TElOfficeOpenXMLRelationships Rels, String PartPath, String PartURI)
	{
		String Path;
		if (Rels.getIsModified())
		{
			Path = getRelationshipsPath(PartPath);
			if (Rels.getCount() <= 0)
				deleteStream(Path);
			else
			{
				flushXMLElement(Rels, Path);
				setContentType(SBOfficeXMLCore.getRelationshipURI(PartURI), SBOfficeXMLCore.ooxmlRelationshipsContentType);
			}
			Rels.setIsModified(false);
		}
	}

	/**
	 * Writes modified core properties into their part. A package without one gets
	 * /docProps/core.xml and a package relationship to it.
	 */
	public void flushCoreProperties()
	{
		TElOfficePackagePart Part;
		if (FCorePropertiesLoaded && FCoreProperties.getIsModified())
		{
			Part = getCorePropertiesPart();
			if (Part == null)
			{
				Part = createPart(CORE_PROPERTIES_URI, SBOfficeXMLCore.ooxmlCorePropertiesContentType);
				FRelationships.add(SBOfficeXMLCore.generateUniqueIdForRelationship(FRelationships), SBOfficeXMLCore.getRelativePartURI(Part.getURI(), "/"), SBOfficeXMLCore.ooxmlCorePropertiesRelationshipType);
			}
			// the part may cache a stream that the write below replaces
			Part.closeStream();
			flushXMLElement(FCoreProperties, Part.FPath);
			FCoreProperties.setIsModified(false);
		}
	}

	/**
	 * Creates a part with an empty stream and registers its content type. The URI must be a
	 * valid part name that the package does not hold yet.
	 */
	public TElOfficePackagePart createPart(String URI, String ContentType)
	{
		return createPart(URI, ContentType, 0);
	}

	public TElOfficePackagePart createPart(String URI, String ContentType, long ExpectedStreamSize)
	{
		TElOfficePackagePart result;
		String Path;
		TElStream Stream;
		if (!FOpened)
			throw new EElOfficePackageError("Package is not opened");
		if (FIsReadOnly)
			throw new EElOfficePackageError("Failed to create part (package is read-only)");
		if (!SBOfficeXMLCore.isValidPartURI(URI))
			throw new EElOfficePackageError("Invalid part name (%s)", new Object[] {URI});
		URI = SBOfficeXMLCore.normalizePartURI(URI);
		if (getPart(URI) != null)
			throw new EElOfficePackageError("Duplicate part (%s)", new Object[] {URI});
		Path = getPathFromURI(SBOfficeXMLCore.convertPartURIToIRI(URI));
		Stream = createStream(Path, ExpectedStreamSize);
		if (Stream == null)
			throw new EElOfficePackageError("Failed to create part stream (%s)", new Object[] {URI});
		// the package keeps a created stream until flush; the part reopens it on demand
		closeStream(Stream);
		setContentType(URI, ContentType);
		result = new TElOfficePackagePart(this, Path, URI, ContentType, 0);
		FParts.add(result);
		return result;
	}

	/**
	 * Removes the part, its relationships stream and its content type override.
	 */
	public void deletePart(String URI)
	{
		TElOfficePackagePart Part;
		Part = getPart(URI);
		if (Part == null)
			throw new EElOfficePackageError("Part not found (%s)", new Object[] {URI});
		if (FIsReadOnly)
			throw new EElOfficePackageError("Failed to delete part (package is read-only)");
		Part.closeStream();
		deleteStream(Part.FPath);
		deleteStream(getRelationshipsPath(Part.FPath));
		removeOverride(SBOfficeXMLCore.getRelationshipURI(Part.getURI()));
		removeOverride(Part.getURI());
		FParts.remove(Part);
		Part.Free();
	}

	final void removeOverride(String URI)
	{
		int i;
		while ((i = indexOfOverride(URI)) >= 0)
		{
			FContentTypes.getOverrides().delete(i);
			FContentTypes.setIsModified(true);
		}
	}

	/** Index of the first Override for the part name (compared case-insensitively), or -1. */
	final int indexOfOverride(String URI)
	{
		int result = -1;
		int i;
		TElOfficeOpenXMLOverrideList Overrides = FContentTypes.getOverrides();
		for (i = 0; i < Overrides.getCount() && result < 0; i++)
		{
			if (SBOfficeXMLCore.comparePartURI(Overrides.getOverride(i).getPartName(), URI) == 0)
				result = i;
		}
		return result;
	}

	/** Index of the Default for the part's extension (compared case-insensitively), or -1. */
	final int indexOfDefault(String URI)
	{
		int result = -1;
		String Ext;
		int i;
		TElOfficeOpenXMLDefaultList Defaults = FContentTypes.getDefaults();
		Ext = SBOfficeXMLCore.getPartURIExtension(URI);
		if (Ext != null && Ext.length() > 0)
		{
			for (i = 0; i < Defaults.getCount() && result < 0; i++)
			{
				if (Ext.equalsIgnoreCase(Defaults.getDefault(i).getExtension()))
					result = i;
			}
		}
		return result;
	}

	/**
	 * Returns the part with this name (compared case-insensitively after normalization), or null.
	 */
	public TElOfficePackagePart getPart(String URI)
	{
		TElOfficePackagePart result = null;
		int i;
		URI = SBOfficeXMLCore.normalizePartURI(URI);
		for (i = 0; i < FParts.getCount(); i++)
		{
			if (SBOfficeXMLCore.comparePartURI(((TElOfficePackagePart) FParts.getItem(i)).getURI(), URI) == 0)
			{
				result = (TElOfficePackagePart) FParts.getItem(i);
				break;
			}
		}
		return result;
	}

	public int getPartCount()
	{
		int result;
		result = FParts.getCount();
		return result;
	}

	public TElOfficePackagePart getParts(int Index)
	{
		TElOfficePackagePart result;
		result = (TElOfficePackagePart) FParts.getItem(Index);
		return result;
	}

	/** Opens a part stream read-only by its storage path. */
	public TElStream getStream(String Path)
	{
		TElStream result;
		result = getStream(Path, true);
		return result;
	}

	/**
	 * The target of Part's first internal relationship of RelType, resolved against Part's
	 * folder; null when there is none or the target part does not exist.
	 */
	public TElOfficePackagePart getRelatedPartByType(TElOfficePackagePart Part, String RelType)
	{
		TElOfficePackagePart result = null;
		TElOfficeOpenXMLRelationship Rel;
		if (Part != null)
		{
			Rel = Part.getRelationships().getRelationshipByType(RelType);
			if (Rel != null && Rel.getTargetMode().fpcOrdinal() == 0)
				result = getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
		}
		return result;
	}

	/** As getRelatedPartByType for the package relationships, whose targets resolve against "/". */
	public TElOfficePackagePart getPackageRelatedPartByType(String RelType)
	{
		TElOfficePackagePart result = null;
		TElOfficeOpenXMLRelationship Rel;
		Rel = FRelationships.getRelationshipByType(RelType);
		if (Rel != null && Rel.getTargetMode().fpcOrdinal() == 0)
			result = getPart(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
		return result;
	}

	/**
	 * The package relationships stream, written first if the relationships were changed. Release
	 * it with closePackageRelationshipsStream.
	 */
	public TElStream getPackageRelationshipsStream()
	{
		TElStream result;
		flushPackageRelationships();
		result = getStream(getRelationshipsPath(""), true);
		return result;
	}

	public void closePackageRelationshipsStream()
	{
		closeStream(getRelationshipsPath(""));
	}

	public String getContentType(String URI)
	{
		String result;
		result = getContentType(URI, new boolean[1]);
		return result;
	}

	/**
	 * An Override for the part name wins over a Default for its extension (both compared
	 * case-insensitively). Found[0] tells whether either matched; if not, "" is returned.
	 */
	public String getContentType(String URI, boolean[] Found)
	{
		String result = "";
		int i;
		i = indexOfOverride(URI);
		Found[0] = i >= 0;
		if (Found[0])
			result = FContentTypes.getOverrides().getOverride(i).getContentType();
		else
		{
			i = indexOfDefault(URI);
			Found[0] = i >= 0;
			if (Found[0])
				result = FContentTypes.getDefaults().getDefault(i).getContentType();
		}
		return result;
	}

	/**
	 * Records ContentType for the part: nothing when the Default of its extension already gives
	 * it, otherwise an Override (added, changed, or dropped when it only repeats the Default).
	 */
	public void setContentType(String URI, String ContentType)
	{
		TElOfficeOpenXMLOverrideList Overrides = FContentTypes.getOverrides();
		TElOfficeOpenXMLOverride Override;
		String DefaultType = null;
		int OverrideIndex = indexOfOverride(URI);
		int DefaultIndex = indexOfDefault(URI);
		if (DefaultIndex >= 0)
			DefaultType = FContentTypes.getDefaults().getDefault(DefaultIndex).getContentType();
		if (OverrideIndex >= 0)
		{
			Override = Overrides.getOverride(OverrideIndex);
			if (ContentType.equalsIgnoreCase(Override.getContentType()))
				return;
			if (ContentType.equalsIgnoreCase(DefaultType))
			{
				Overrides.delete(OverrideIndex);
				FContentTypes.setIsModified(true);
			}
			else
				Override.setContentType(ContentType);
		}
		else if (!ContentType.equalsIgnoreCase(DefaultType))
		{
			Override = new TElOfficeOpenXMLOverride();
			Override.setPartName(URI);
			Override.setContentType(ContentType);
			Overrides.add(Override);
		}
	}

	public TElOfficeOpenXMLContentTypes getContentTypes()
	{
		TElOfficeOpenXMLContentTypes result;
		result = FContentTypes;
		return result;
	}

	public TElOfficeOpenXMLRelationships getRelationships()
	{
		TElOfficeOpenXMLRelationships result;
		result = FRelationships;
		return result;
	}

	/**
	 * Read from the part that the package core-properties relationship names, on first use. Empty
	 * when there is no such part; flushCoreProperties then creates one if they are changed.
	 */
	public TElOfficeOpenXMLCoreProperties getCoreProperties()
	{
		TElOfficeOpenXMLCoreProperties result;
		TElOfficePackagePart Part;
		TElStream Stream;
		TElXMLDOMDocument Doc;
		if (FOpened && !FCorePropertiesLoaded)
		{
			FCorePropertiesLoaded = true;
			Part = getCorePropertiesPart();
			Stream = Part == null ? null : Part.getStream();
			if (Stream != null)
			{
				try
				{
					Stream.setPosition(0);
					Doc = new TElXMLDOMDocument();
					try
					{
						Doc.loadFromStream(Stream);
						FCoreProperties.loadFromXML(Doc.getDocumentElement());
					}
					finally
					{
						SBUtils.freeAndNil(new Object[] {Doc});
					}
				}
				finally
				{
					Part.closeStream();
				}
			}
			FCoreProperties.setIsModified(false);
		}
		result = FCoreProperties;
		return result;
	}

	/**
	 * The part the core-properties relationship names; packages that use the older relationship
	 * type (".../officedocument/2006/relationships/metadata/core-properties", as office suites
	 * still write) are matched by the part's content type instead.
	 */
	final TElOfficePackagePart getCorePropertiesPart()
	{
		TElOfficePackagePart result;
		int i;
		result = getPackageRelatedPartByType(SBOfficeXMLCore.ooxmlCorePropertiesRelationshipType);
		for (i = 0; result == null && i < FParts.getCount(); i++)
		{
			if (SBOfficeXMLCore.ooxmlCorePropertiesContentType.equalsIgnoreCase(((TElOfficePackagePart) FParts.getItem(i)).getContentType()))
				result = (TElOfficePackagePart) FParts.getItem(i);
		}
		return result;
	}

	public boolean getIsReadOnly()
	{
		boolean result;
		result = FIsReadOnly;
		return result;
	}

	/**
	 * Asks OnCreateTemporaryStream for a stream; without a handler, or when it gives none, a
	 * memory stream that is freed on close is used.
	 */
	public void doCreateTemporaryStream(long ExpectedSize, TElStream[] Stream, boolean[] FreeOnClose)
	{
		TElOfficeCreateTemporaryStreamEventParams Params;
		Stream[0] = null;
		FreeOnClose[0] = true;
		if (FOnCreateTemporaryStream.method != null && FOnCreateTemporaryStream.method.code != null)
		{
			Params = new TElOfficeCreateTemporaryStreamEventParams();
			try
			{
				Params.FreeOnClose = true;
				FOnCreateTemporaryStream.invoke(this, ExpectedSize, Params);
				Stream[0] = Params.Stream;
				FreeOnClose[0] = Params.FreeOnClose;
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] {Params});
			}
		}
		if (Stream[0] == null)
		{
			Stream[0] = new TElMemoryStream();
			FreeOnClose[0] = true;
		}
	}

	/**
	 * Frees a stream that is freed on close; any other stream is handed to OnCloseTemporaryStream.
	 */
	public void doCloseTemporaryStream(TElStream Stream, boolean FreeOnClose)
	{
		if (Stream == null)
			return;
		if (FreeOnClose)
			SBUtils.freeAndNil(new Object[] {Stream});
		else if (FOnCloseTemporaryStream.method != null && FOnCloseTemporaryStream.method.code != null)
			FOnCloseTemporaryStream.invoke(this, Stream);
	}

	public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent Value)
	{
		Value.fpcDeepCopy(FOnCreateTemporaryStream);
	}

	public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent Value)
	{
		Value.fpcDeepCopy(FOnCloseTemporaryStream);
	}
}
