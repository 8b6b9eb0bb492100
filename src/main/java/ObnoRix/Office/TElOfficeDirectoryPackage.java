/*
 * Implements the Office package storage on top of a folder on disk, where each part URI maps to a
 * file under FDirectoryPath. Open part files are tracked in FStreamList as one info record per
 * path, and each record owns its stream. createStream, getStream and the closeStream overloads
 * keep that list in step with what is open, and flush, close and Destroy free every record. open
 * sets the folder and the read-only flag, then calls extractPackageInfo and closes again if that
 * fails. getZipPackageStream packs the whole folder into a temporary zip stream that stays cached
 * until closeZipPackageStream.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.ZIP.TElZipWriter;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeDirectoryPackage extends TElOfficePackage {
	
	/**
	 * Info records for the files currently open; freeing a record also frees its stream.
	 */
	protected ArrayList FStreamList = new ArrayList();
	protected String FDirectoryPath;
			
	/**
	 * Cached zip image of the folder, built lazily by getZipPackageStream; null while it has not
	 * been built.
	 */
	protected TElStream FZipPackageStream;
	/**
	 * Ownership flag set by doCreateTemporaryStream and handed back to doCloseTemporaryStream
	 * together with the stream.
	 */
	protected boolean FOwnZipPackageStream;
	
	@Override
	protected TElStream createStream(String path, long expectedStreamSize) {
		TElStream result = null;		
		TElOfficeDirectoryStreamInfo StreamInfo = null;
		int i = 0;
		result = null;
		// A path that is already tracked is rejected instead of reopened, so the same file never
		// gets two tracked streams.
		if (!super.FIsReadOnly) {
			StreamInfo = null;
			i = 0;
			while (i < FStreamList.getCount()) {
				if (system.fpc_unicodestr_compare_equal(((TElOfficeDirectoryStreamInfo)(FStreamList.getItem(i))).getPath(), path) == 0) {						
					Object[] os = new Object[1];
					os[0] = path;
					throw new EElOfficePackageError("The stream already exists (%s)", os);
				}
				i++;
			}			
			// Missing parent folders are created so that nested part paths can be written.
			new java.io.File(path).getParentFile().mkdirs();
			// Opened for read and write, and tracked as writable from the start.
			result = new TElFileStream(path, "rw", false);
			StreamInfo = new TElOfficeDirectoryStreamInfo();
			StreamInfo.setStream(result);
			StreamInfo.setPath(path);
			StreamInfo.setIsReadOnly(false);
			FStreamList.add(StreamInfo);
		} else {
			throw new EElOfficePackageError("Failed to create part stream (package is read-only)");
		}
		return result;
	}

	@Override
	protected TElStream getStream(String path, boolean readOnly) {
		TElStream result = null;
		TElOfficeDirectoryStreamInfo StreamInfo = null;
		int i = 0;
		StreamInfo = null;
		// A read-only package still serves read-only requests; only write requests throw.
		if (!super.FIsReadOnly || readOnly) {
			result = null;
			i = 0;
			while(i < FStreamList.getCount()) {
				if (system.fpc_unicodestr_compare_equal(((TElOfficeDirectoryStreamInfo)(FStreamList.getItem(i))).getPath(), path) == 0) {
					StreamInfo = (TElOfficeDirectoryStreamInfo)(FStreamList.getItem(i));
					// A stream first opened read-only is freed and reopened read-write when a
					// write request arrives, so the caller gets a new stream object and any
					// earlier reference to the old one is no longer valid.
					if (!readOnly && StreamInfo.getIsReadOnly()) {
						StreamInfo.getStream().Free();
						StreamInfo.setStream(null);
						StreamInfo.setStream(new TElFileStream(path, "rw", false));
						StreamInfo.setIsReadOnly(false);
					}
					result = StreamInfo.getStream();
					// Tracked streams are shared between requests, so every request rewinds to the
					// start.
					result.setPosition(0l);
					return result;
				}
				i++;
			}
			// A missing file yields null instead of an error; only a directory at that path
			// throws.
			if (!SBUtils.fileExists(path)) {
				if (SBUtils.directoryExists(path))
				throw new EElOfficePackageError("Failed to get interleaved part stream");
			} else {
				// A read-only request opens the file "r". The readOnly flag is recorded, and it
				// decides whether a later write request reopens the file.
				if (!readOnly) {
					result = new TElFileStream(path, "rw", false);
				} else {
					result = new TElFileStream(path, "r", false);
				}
				StreamInfo = new TElOfficeDirectoryStreamInfo();
				StreamInfo.setStream(result);
				StreamInfo.setPath(path);
				StreamInfo.setIsReadOnly(readOnly);
				FStreamList.add(StreamInfo);
				result.setPosition(0l);
			}
		}
		else
		throw new EElOfficePackageError("Failed to open part stream for writing");
		return result;
	}
	
	@Override
	protected void closeStream(TElStream Stream) {
		int i = 0;
		if (Stream != null) {
			i = 0;
			while (i < FStreamList.getCount()) {
				// Matched by reference. Only the first matching record is freed, and freeing it
				// also frees the stream.
				if (((TElOfficeDirectoryStreamInfo)FStreamList.getItem(i)).getStream() == Stream) {
					((TElOfficeDirectoryStreamInfo)FStreamList.getItem(i)).Free();
					FStreamList.removeAt(i);
					break;
				}
				i++;
			}
		}
	}

	@Override
	protected void closeStream(String Path) {
		int i = 0;
		i = 0;
		while (i < FStreamList.getCount()) {
			// Matched by exact path string; a path that is not tracked is ignored.
			if (system.fpc_unicodestr_compare_equal(((TElOfficeDirectoryStreamInfo)FStreamList.getItem(i)).getPath(), Path) == 0) {
				((TElOfficeDirectoryStreamInfo)FStreamList.getItem(i)).Free();
				FStreamList.removeAt(i);
				break;
			}
			i++;
		}
	}

	@Override
	protected void deleteStream(String path) {
		if (!super.FIsReadOnly) {
			// The tracked stream is closed first so the file is not held open while it is deleted.
			closeStream(path);
			SBUtils.deleteFile(path);
		} else {
			throw new EElOfficePackageError("Failed to delete part stream (package is read-only)");
		}
	}	

	@Override
	protected String getPathFromURI(String URI){
		String result = "";
		// Part URIs are resolved relative to the package folder after their slashes are
		// normalized.
		result = SBStrUtils.pathConcatenate(FDirectoryPath, SBStrUtils.pathNormalizeSlashes(URI));
		return result;
	}	

	/**
	 * Built as TElOfficeZipPackage builds it; an empty part path gives the package relationships
	 * file of the folder.
	 */
	@Override
	protected String getRelationshipsPath(String PartPath) {
		String result = "";
		// A part's relationships file sits in a _rels folder next to the part and is named after
		// it with .rels appended.
		result = SBStrUtils.pathLastComponent(PartPath);
		if (result != null && result.length() != 0)
			result = SBStrUtils.pathConcatenate(SBStrUtils.pathConcatenate(SBStrUtils.pathCutLastComponent(PartPath), "_rels"), result + ".rels");
		else
			result = SBStrUtils.pathConcatenate(FDirectoryPath, "_rels/.rels");
		return result;
	}	

	/**
	 * Every file of the folder tree whose name has a content type is a part, except relationships
	 * and names beginning with '[' such as [Content_Types].xml.
	 */
	@Override
	protected void readParts(){
		readParts(new java.io.File(FDirectoryPath), "");
	}

	final void readParts(java.io.File Dir, String DirURI) {
		String Name, URI, ContentType;
		boolean[] Found = new boolean[1];
		// Name builds the URI up from the package root, so a file in folder b inside folder a
		// becomes /a/b/file.
		for (java.io.File F : Dir.listFiles()) {
			Name = DirURI + "/" + F.getName();
			if (F.isDirectory())
				readParts(F, Name);
			else if (!F.getName().startsWith("[")) {
				URI = SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.convertPartIRIToURI(Name));
				ContentType = getContentType(URI, Found);
				// Files with no known content type are skipped, and so are relationships files.
				if (Found[0] && system.fpc_unicodestr_compare_equal(ContentType, SBOfficeXMLCore.ooxmlRelationshipsContentType) != 0)
					FParts.add(new TElOfficePackagePart(this, getPathFromURI(Name), URI, ContentType, 0));
			}
		}
	}

	@Override
	public void Destroy() {
		// The package is closed before the list is freed, because close walks the list.
		if (super.FOpened)
			close();
		Object [] holder = new Object[1];
		holder[0] = FStreamList;
		SBUtils.freeAndNil(holder);
		FStreamList = (ArrayList)holder[0];
		
		super.Destroy();
	}

	public final void open(String DirPath, boolean ReadOnly) {
		// Any folder already open is closed first, so one instance serves one folder at a time.
		close();
		if ( !SBUtils.directoryExists(DirPath) )
			throw new EElOfficePackageError("The package directory does not exists");
		FDirectoryPath = DirPath;
		super.FIsReadOnly = ReadOnly;
		super.FOpened = true;
		try {
			// If reading the package structure fails, close resets the state and the error is
			// rethrown.
			extractPackageInfo();
		}
		catch (Throwable unused) {
			close();
			throw unused;
		}
	}

	@Override
	public void flush(){
		int i = 0;
		// Only writable packages are affected. The package XML is written first, then all tracked
		// streams are freed and forgotten, and later getStream calls reopen the files.
		if (!getIsReadOnly()) {
			super.flush();
			i = 0;
			while (i < FStreamList.getCount()) {
				((TElOfficeDirectoryStreamInfo)FStreamList.getItem(i)).Free();
				FStreamList.setItem(i, null);
				i++;
			}
		FStreamList.clear();
		}
	}

	@Override
	public void close() {
		int i = 0;
		if (super.FOpened) {
			super.close();
			i = 0;
			while (i < FStreamList.getCount()) {
				((TElOfficeDirectoryStreamInfo)(FStreamList.getItem(i))).Free();
				FStreamList.setItem(i, null);
				i++;
			}
			FStreamList.clear();
			closeZipPackageStream();
			FDirectoryPath = "";
		}
	}

	@Override
	public TElStream getZipPackageStream() {
		TElStream result = null;
		TElZipWriter ZipWriter = null;
		// Built only once; later calls return the cached stream, so changes made after the first
		// call are missing from it until closeZipPackageStream is called.
		if (FZipPackageStream == null) {
			TElStream [] streamRef = new TElStream[1];
			streamRef[0] = FZipPackageStream;
			boolean [] ownZipRef = new boolean[1];
			ownZipRef[0] = FOwnZipPackageStream;
			
			// 1000000 bytes is requested as the expected size; the stream is trimmed to its real
			// length after compression.
			doCreateTemporaryStream(1000000L, streamRef, ownZipRef);
			
			FZipPackageStream = streamRef[0];
			FOwnZipPackageStream = ownZipRef[0];
			ZipWriter = new TElZipWriter(null);
			try {
				ZipWriter.createArchive();
				ZipWriter.setCompressionAlgorithm(8);
				ZipWriter.setCompressionLevel(6);
				
				// The package XML is written to the folder first so that the archive holds its
				// current state.
				flushCoreProperties();
				flushRelationships();
				flushPackageRelationships();
				flushContentTypes();
				
				// The whole folder is added, so every file in it goes into the archive, including
				// files that are not parts.
				ZipWriter.add(FDirectoryPath);
				
				FZipPackageStream.setPosition(0l);
				ZipWriter.compress(FZipPackageStream);
				
				// Truncates the stream to the bytes written, dropping anything it held beyond
				// them.
				FZipPackageStream.setLength(FZipPackageStream.getPosition());
			} catch (Throwable e) {
				closeZipPackageStream();
				throw e;
			} finally {
				// The writer is freed even on failure, and a failed zip stream is not cached.
				Object[] objs = new Object[1];
				objs[0] = ZipWriter;
				SBUtils.freeAndNil(objs);
				ZipWriter = (TElZipWriter)objs[0];
			}				
			// Rewound so the caller reads the archive from its first byte.
			FZipPackageStream.setPosition(0l);
			result = FZipPackageStream;
		} else {
			result = FZipPackageStream;
		}
		return result;		
	}
	
	@Override
	public void closeZipPackageStream() {
		if (FZipPackageStream != null) {
			try {
				doCloseTemporaryStream(FZipPackageStream, FOwnZipPackageStream);
			} finally {
				// Cleared even if closing throws, so the next request builds a fresh archive.
				FZipPackageStream = null;
			}
		}
	}	
	
	public static TElOfficeDirectoryPackage create__fpcvirtualclassmethod__(Class c) {
		Object placeholder = null;		
		// The class argument is not consulted; a TElOfficeDirectoryPackage is always constructed.
		TElOfficeDirectoryPackage result = new TElOfficeDirectoryPackage();
		return result;
	}

	// dispatches by name to create__fpcvirtualclassmethod__ of the given class
	public static TElOfficeDirectoryPackage create(Class c) {
		ClassMethodCall proc = new ClassMethodCall();
		Object placeholder = null;
		Class [] tempClasses = new Class[1];
		tempClasses[0] = Class.class;
		new ClassMethodCall(c, "create__fpcvirtualclassmethod__", tempClasses).fpcDeepCopy(proc);
		TElOfficeDirectoryPackage result = proc.invoke();
		return result;
	}

	static {
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {
	}
	
	/**
	 * Reflective wrapper that calls a named method of a class and casts the result to a directory
	 * package.
	 */
	private static final class ClassMethodCall extends FpcBaseProcVarType {
		
		ClassMethodCall(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		ClassMethodCall(TMethod meth) {
			super(meth);
		}

		ClassMethodCall() {
		}

		public TElOfficeDirectoryPackage invoke() {
			TElOfficeDirectoryPackage result = null;
			Object[] args = new Object[0];
			Object[] argsRef = args;
			// invoke passes an empty argument array to the wrapped method.
			result = (TElOfficeDirectoryPackage)(invokeObjectFunc(args));			
			return result;
			}   
		}				
}
