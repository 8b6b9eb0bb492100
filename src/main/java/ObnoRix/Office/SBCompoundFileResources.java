/*
 * Holds compound-file error message texts as string constants. Every constant whose name starts
 * with SFCFB carries one %d placeholder for a number, and every one starting with SCFB is a fixed
 * sentence with none. Of the code here, only SBCompoundFileBase's converters use any of them,
 * raising SCFBInputBufferTooSmall or SCFBOutputBufferTooSmall as EObnoRixError messages.
 */
package ObnoRix.Office;

/**
 * Contains only constants, so there is no state to set up and nothing to create.
 */
public final class SBCompoundFileResources
{
	
	/**
	 * If this text is filled in with String.format, the %d needs an integer-type argument. A
	 * String argument throws IllegalFormatConversionException, and a missing argument throws
	 * MissingFormatArgumentException.
	 */
	public static final String SFCFBFailedToReadDIFAT = "Failed to read DIFAT sector (%d)";
	
	public static final String SFCFBFailedToWriteDIFAT = "Failed to write DIFAT sector (%d)";
	
	/**
	 * The FAT texts are split between the whole table and a single sector, in both the read and
	 * the write direction.
	 */
	public static final String SFCFBFailedToReadFAT = "Failed to read FAT (%d)";
	
	public static final String SFCFBFailedToReadFATSector = "Failed to read FAT sector (%d)";
	
	public static final String SFCFBFailedToWriteFATSector = "Failed to write FAT sector (%d)";
	
	public static final String SFCFBFailedToWriteFAT = "Failed to write FAT (%d)";
	
	/**
	 * The Mini FAT texts follow the same read/write and table/sector pattern as the FAT ones.
	 */
	public static final String SFCFBFailedToReadMiniFAT = "Failed to read Mini FAT (%d)";
	
	public static final String SFCFBFailedToReadMiniFATSector = "Failed to read Mini FAT sector (%d)";
	
	public static final String SFCFBFailedToWriteMiniFATSector = "Failed to write Mini FAT sector (%d)";
	
	public static final String SFCFBFailedToWriteMiniFAT = "Failed to write Mini FAT (%d)";
	
	public static final String SFCFBFailedToWriteSector = "Failed to write sector (%d)";
	
	public static final String SFCFBFailedToReadDirEntry = "Failed to read directory entry (%d)";
	
	public static final String SFCFBFailedToWriteDirEntry = "Failed to write directory entry (%d)";
	
	public static final String SFCFBInvalidObjectTypeForDirEntry = "Invalid object type for the directory entry (%d)";
	
	/**
	 * These four texts each report one number through %d, and the text alone does not say which
	 * structure it came from.
	 */
	public static final String SFCFBSIDExceedsMax = "SID exceeds maximum limits (%d)";
	
	public static final String SFCFBSIDAlreadyInUse = "SID already in use (%d)";
	
	public static final String SFCFBSectorExceedsMax = "Sector exceeds maximum limits (%d)";
	
	public static final String SFCFBCyclicSector = "Cyclic sector (%d)";
	
	/**
	 * From here on no text has a placeholder, so extra String.format arguments are ignored and the
	 * text is unchanged.
	 */
	public static final String SCFBUnsupportedByteOrder = "Unsupported byte order";
	
	public static final String SCFBUnsupportedFileVersion = "Unsupported file version";
	
	public static final String SCFBInvalidDirEntryName = "Invalid directory entry name";
	
	public static final String SCFBDirEntryNameExists = "A directory entry with this name already exists";
	
	public static final String SCFBCannotResizeFATStream = "Cannot allocate sectors for the FAT stream";
	
	public static final String SCFBFailedToReadHeader = "Failed to read header";
	
	public static final String SCFBFailedToWriteHeader = "Failed to write header";
	
	public static final String SCFBNoStreamAvailable = "No Stream Available";
	
	public static final String SCFBFailedToWriteFirstSector = "Failed to write first sector";
	
	public static final String SCFBFailedToReadRootEntry = "Failed to read root entry";
	
	public static final String SCFBFailedToWriteRootEntry = "Failed to write root entry";
	
	public static final String SCFBInvalidObjectTypeForRootEntry = "Invalid object type for root entry";
	
	public static final String SCFBInvalidFileSignature = "Invalid file signature";
	
	public static final String SCFBInvalidSectorSize = "Invalid sector size";
	
	public static final String SCFBInvalidMiniSectorSize = "Invalid mini sector size";
	
	public static final String SCFBInvalidNumberOfDIFATSectors = "Invalid number of DIFAT sectors";
	
	public static final String SCFBInvalidNumberOfFATSectors = "Invalid number of FAT sectors";
	
	public static final String SCFBInvalidNumberOfMiniFATSectors = "Invalid number of Mini FAT sectors";
	
	public static final String SCFBInvalidNumberOfDirEntrySectors = "Invalid number of directory entry sectors";
	
	public static final String SCFBFileTooSmall = "File too small for compound file header";
	
	public static final String SCFBRootEntryHasSiblings = "Root entry has sibling entries";
	
	public static final String SCFBInvalidStreamSize = "Invalid stream size";
	
	public static final String SCFBStreamSizeMismatch = "Stream size mismatch";
	
	public static final String SCFBFailedToReadDataFromMiniStream = "Failed to read data from mini stream";
	
	public static final String SCFBFailedToWriteDataToMiniStream = "Failed to write data to mini stream";
	
	public static final String SCFBFailedToReadDataFromStream = "Failed to read data from standard stream";
	
	public static final String SCFBFailedToWriteDataToStream = "Failed to write data to standard stream";
	
	/**
	 * The root entry's name, creation time and modified time each have their own refusal text.
	 */
	public static final String SCFBCannotChangeNameForRootEntry = "Cannot change name for root entry";
	
	public static final String SCFBCannotChangeCreationTimeForRootEntry = "Cannot change creation time for root entry";
	
	public static final String SCFBCannotChangeModifiedTimeForRootEntry = "Cannot change modified time for root entry";
	
	/**
	 * The deletion texts tell a missing stream apart from a missing or non-empty sub-storage.
	 */
	public static final String SCFBCannotDeleteStreamNotFound = "Cannot delete stream, not found";
	
	public static final String SCFBCannotDeleteSubStorageNotFound = "Cannot delete sub-storage, not found";
	
	public static final String SCFBCannotDeleteSubStorageNonEmpty = "Cannot delete non-empty sub-storage";
	
	public static final String SCFBCannotWriteReadOnly = "Cannot write data (storage is read-only)";
	
	/**
	 * Raised by the header and directory-entry readers when fewer than 512 or 128 bytes remain
	 * from Position. For example, a 600-byte source at Position 100 has only 500 bytes left, which
	 * is too few for a header.
	 */
	public static final String SCFBInputBufferTooSmall = "Input buffer too small";
	
	/**
	 * Raised by the two writers when Position plus 512 (header) or 128 (directory entry) exceeds
	 * Dest[0]'s length. A null Dest[0] counts as length 0, so it always triggers this.
	 */
	public static final String SCFBOutputBufferTooSmall = "Output buffer too small";
}
