package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import java.util.Date;
import java.util.UUID;

/**
 * <p>Type to represent a storage type compound file
 * entry.</p> <p>Use the <b>CreateSubStorage</b> method
 * to create sub-storage entries within the given storage.</p>
 */
public class TElCompoundFileStorageEntry extends TElCompoundFileCustomEntry {
    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * <p>Specifies the class identifier (CLSID) of the storage.</p>
     */
    public final UUID getCLSID() {
        UUID result = null;
        result = super.FDirEntry.CLSID;
        return result;
    }

    public final void setCLSID(UUID Value) {
        // CLSID may be set on the root entry, unlike the timestamps.
        if (!super.FStorage.getIsReadOnly()) {
            super.FDirEntry.CLSID = Value;
            super.FChanged = true;
        } else {
            throw new EElCompoundFileError("Cannot write data (storage is read-only)");
        }
    }

    /**
     * <p>Specifies the creation timestamp of the storage in Coordinated Universal Time (UTC) zone.</p>
     * <p>Raises a <b>EElCompoundFileError</b> exception in case of attempting to change the
     * creation time of a root entry.</p>
     */
    public final Date getCreationTime() {
        Object o = null;
        // The time is kept as a file-time number in the directory entry and converted on every
        // read.
        Date result = SBUtils.fileTimeToDateTime(super.FDirEntry.CreationTime);
        return result;
    }

    public final void setCreationTime(Date Value) {
        // SID 0 is the root entry, whose timestamps cannot be changed.
        if (super.FSID != 0) {
            if (!super.FStorage.getIsReadOnly()) {
                long fileTime = SBUtils.dateTimeToFileTime(Value);
                super.FDirEntry.CreationTime = fileTime;
                super.FChanged = true;
            } else {
                throw new EElCompoundFileError("Cannot write data (storage is read-only)");
            }
        } else {
            throw new EElCompoundFileError("Cannot change creation time for root entry");
        }
    }

    /**
     * <p>Specifies the last modification timestamp of the storage in Coordinated Universal Time (UTC) zone.</p>
     * <p>Raises a <b>EElCompoundFileError</b> exception in case of attempting to change the
     * modification time of a root entry.</p>
     */
    public final Date getModifiedTime() {
        Object o = null;
        Date result = SBUtils.fileTimeToDateTime(super.FDirEntry.ModifiedTime);
        return result;
    }

    public final void setModifiedTime(Date Value) {
        if (super.FSID != 0) {
            if (!super.FStorage.getIsReadOnly()) {
                long fileTime = SBUtils.dateTimeToFileTime(Value);
                super.FDirEntry.ModifiedTime = fileTime;
                super.FChanged = true;
            } else {
                throw new EElCompoundFileError("Cannot write data (storage is read-only)");
            }
        } else {
            throw new EElCompoundFileError("Cannot change modified time for root entry");
        }
    }

    protected final void addChild(TElCompoundFileCustomEntry X) {
        TElCompoundFileCustomEntry y = null;
        int inter1 = 0;

        X.FParentStorageEntry = this;
        X.FLeftEntry = SBCompoundFile.SentinelNode;
        X.FRightEntry = SBCompoundFile.SentinelNode;

        // A null or sentinel child means an empty storage, and the entry becomes a black root.
        if ((super.FChildEntry == null) || (super.FChildEntry == SBCompoundFile.SentinelNode)) {
            X.FColor = 1;
            super.FChildEntry = X;
            return;
        }

        y = super.FChildEntry;

        while (SBCompoundFile.SentinelNode != y) {
            // The parent link is set on every step, so when the loop ends it holds the last real
            // node visited.
            X.FParentEntry = y;
            int comparison = SBCompoundFile.compareDirectoryEntryNames(y.getName(), X.getName());
            if (comparison == 0) {
                /* Attempted to insert a directory entry, that already exists
                               in the storage */

                throw new EElCompoundFileError("A directory entry with this name already exists");


            }

            if (comparison > 0) {
                y = y.FLeftEntry;
            } else {
                y = y.FRightEntry;
            }
        }

        /* Add the new entry to the last nil node */
        inter1 = SBCompoundFile.compareDirectoryEntryNames(X.FParentEntry.getName(), X.getName());
        // Equal names never reach here because the loop throws on them, so sending ties right only
        // mirrors the loop.
        if (inter1 <= 0) {
            X.FParentEntry.FRightEntry = X;
        } else {
            X.FParentEntry.FLeftEntry = X;
        }
        /* Red-black tree balancing */
        X.FColor = 0;

        // Colors are 0 for red and 1 for black. A red parent cannot be the root, which is kept
        // black, so the grandparent dereferenced below always exists.
        while (((X != super.FChildEntry) && (X.FParentEntry.FColor & 0xFF) == 0)) {
            if (X.FParentEntry == X.FParentEntry.FParentEntry.FLeftEntry) {
                y = X.FParentEntry.FParentEntry.FRightEntry;
                // With a red uncle, recolor and continue from the grandparent, two levels up.
                if ((y.FColor & 0xFF) == 0) {
                    X.FParentEntry.FColor = 1;
                    y.FColor = 1;
                    X.FParentEntry.FParentEntry.FColor = 0;
                    X = X.FParentEntry.FParentEntry;
                } else {
                    // With a black uncle and X as an inner child, rotate first so X becomes an
                    // outer child. The single rotation at the grandparent then finishes the
                    // repair.
                    if (X == X.FParentEntry.FRightEntry) {
                        X = X.FParentEntry;
                        rotateLeft(X);
                    }
                    X.FParentEntry.FColor = 1;
                    X.FParentEntry.FParentEntry.FColor = 0;
                    rotateRight(X.FParentEntry.FParentEntry);
                }
            } else {
                y = X.FParentEntry.FParentEntry.FLeftEntry;
                if ((y.FColor & 0xFF) == 0) {
                    X.FParentEntry.FColor = 1;
                    y.FColor = 1;
                    X.FParentEntry.FParentEntry.FColor = 0;
                    X = X.FParentEntry.FParentEntry;
                } else {
                    if (X == X.FParentEntry.FLeftEntry) {
                        X = X.FParentEntry;
                        rotateRight(X);
                    }
                    X.FParentEntry.FColor = 1;
                    X.FParentEntry.FParentEntry.FColor = 0;
                    rotateLeft(X.FParentEntry.FParentEntry);
                }
            }
        }

        // The root is always repainted black, since recoloring may have turned it red.
        super.FChildEntry.FColor = 1;
    }

    protected final void deleteChild(TElCompoundFileCustomEntry Z, boolean FreeEntry) {
        CompoundFileNestedVars171 parentFp = new CompoundFileNestedVars171();

        TElCompoundFileCustomEntry x, y;
        x = null;
        y = null;

        parentFp.self = this;

        // With fewer than two real children, Z itself is unlinked. Otherwise its in-order
        // successor, which never has a left child, is unlinked and later moved into Z's place.
        if ((SBCompoundFile.SentinelNode == Z.FLeftEntry) || (SBCompoundFile.SentinelNode == Z.FRightEntry)) {
            y = Z;
        } else {
            y = Z.FRightEntry;
            /* Find the in-order successor (leftmost node of the right subtree) to take its place */
            while (y.FLeftEntry != SBCompoundFile.SentinelNode) {
                y = y.FLeftEntry;
            }
        }

        if (y.FLeftEntry == SBCompoundFile.SentinelNode) {
            x = y.FRightEntry;
        } else {
            x = y.FLeftEntry;
        }

        // This is set even when x is the shared sentinel, because updateTreeAfterDeletion climbs
        // from x through FParentEntry. The sentinel's parent must point at the splice point for
        // the duration of the fixup.
        x.FParentEntry = y.FParentEntry;
        /* Fixup the tree */
        if (y.FParentEntry == null) {
            parentFp.self.FChildEntry = x;
        } else if (y == y.FParentEntry.FLeftEntry) {
            y.FParentEntry.FLeftEntry = x;
        } else {
            y.FParentEntry.FRightEntry = x;
        }

        // y is the node actually unlinked. Only removing a black node (color 1) can unbalance the
        // black counts, so a red y needs no rebalancing.
        if (Z == y) {
            if ((y.FColor & 0xFF) == 1) {
                updateTreeAfterDeletion(parentFp, x);
            }
        } else {
            // Rebalancing runs while Z is still in the tree, before y takes its place. The links
            // copied from Z below are read afterwards, so they reflect any rotation the fixup made
            // around Z.
            if ((y.FColor & 0xFF) == 1) {
                updateTreeAfterDeletion(parentFp, x);
            }
            /* Update entry positions */
            y.FLeftEntry = Z.FLeftEntry;
            y.FRightEntry = Z.FRightEntry;
            y.FParentEntry = Z.FParentEntry;
            y.FColor = (byte) (Z.FColor & 0xFF);

            // When y was Z's own right child, x now hangs under Z, so this also repoints x's
            // parent to y.
            if (Z.FLeftEntry != SBCompoundFile.SentinelNode) {
                Z.FLeftEntry.FParentEntry = y;
            }
            if (Z.FRightEntry != SBCompoundFile.SentinelNode) {
                Z.FRightEntry.FParentEntry = y;
            }
            if (Z.FParentEntry == null) {
                parentFp.self.FChildEntry = y;
            } else if (Z == Z.FParentEntry.FLeftEntry) {
                Z.FParentEntry.FLeftEntry = y;
            } else {
                Z.FParentEntry.FRightEntry = y;
            }
        }
        // Without freeing, the entry's tree links are cleared so it holds no references into this
        // tree.
        if (!FreeEntry) {
            Z.FLeftEntry = null;
            Z.FRightEntry = null;
            Z.FParentEntry = null;
        } else {
            Object[] os = new Object[1];
            os[0] = Z;
            SBUtils.freeAndNil(os);
            // Only this local reference is cleared, and callers still hold their own.
            Z = (TElCompoundFileCustomEntry) os[0];
        }
    }

    /**
     * This method is static so it can act on any storage. parentFp.self supplies the root to stop
     * at and the rotations that update that storage's FChildEntry.
     */
    public static void updateTreeAfterDeletion(CompoundFileNestedVars171 parentFp, TElCompoundFileCustomEntry x) {
        TElCompoundFileCustomEntry w = null;
        // x carries an extra black. The loop ends when x is red or is the root, and the last line
        // then paints it black.
        while ((x != parentFp.self.FChildEntry) && ((x.FColor & 0xFF) == 1)) {
            if (x == x.FParentEntry.FLeftEntry) {
                w = x.FParentEntry.FRightEntry;

                // With a red sibling, rotate so the sibling becomes black, reducing to one of the
                // black-sibling cases.
                if ((w.FColor & 0xFF) == 0) {
                    w.FColor = 1;
                    x.FParentEntry.FColor = 0;
                    parentFp.self.rotateLeft(x.FParentEntry);
                    w = x.FParentEntry.FRightEntry;
                }
                // When both nephews are black, paint the sibling red and push the extra black up
                // to the parent.
                if (((w.FLeftEntry.FColor & 0xFF) == 1) && ((w.FRightEntry.FColor & 0xFF) == 1)) {
                    w.FColor = 0;
                    x = x.FParentEntry;
                } else {
                    // When the near nephew is red and the far one black, rotate at the sibling so
                    // the far nephew becomes red.
                    if ((w.FRightEntry.FColor & 0xFF) == 1) {
                        w.FLeftEntry.FColor = 1;
                        w.FColor = 0;
                        parentFp.self.rotateRight(w);
                        w = x.FParentEntry.FRightEntry;
                    }
                    w.FColor = (byte) (x.FParentEntry.FColor & 0xFF);
                    x.FParentEntry.FColor = 1;
                    w.FRightEntry.FColor = 1;
                    // The final rotation absorbs the extra black, and setting x to the root ends
                    // the loop.
                    parentFp.self.rotateLeft(x.FParentEntry);
                    x = parentFp.self.FChildEntry;
                }
            } else {
                w = x.FParentEntry.FLeftEntry;
                if ((w.FColor & 0xFF) == 0) {
                    w.FColor = 1;
                    x.FParentEntry.FColor = 0;
                    parentFp.self.rotateRight(x.FParentEntry);
                    w = x.FParentEntry.FLeftEntry;
                }
                if (((w.FLeftEntry.FColor & 0xFF) == 1) && ((w.FRightEntry.FColor & 0xFF) == 1)) {
                    w.FColor = 0;
                    x = x.FParentEntry;
                } else {
                    if ((w.FLeftEntry.FColor & 0xFF) == 1) {
                        w.FRightEntry.FColor = 1;
                        w.FColor = 0;
                        parentFp.self.rotateLeft(w);
                        w = x.FParentEntry.FLeftEntry;
                    }
                    w.FColor = (byte) (x.FParentEntry.FColor & 0xFF);
                    x.FParentEntry.FColor = 1;
                    w.FLeftEntry.FColor = 1;
                    parentFp.self.rotateRight(x.FParentEntry);
                    x = parentFp.self.FChildEntry;
                }
            }
        }
        x.FColor = 1;
    }

    /**
     * X's right child must be a real entry. The root is recognised by a null FParentEntry, and the
     * sentinel checks leave the shared sentinel's parent link untouched.
     */
    protected final void rotateLeft(TElCompoundFileCustomEntry X) {
        TElCompoundFileCustomEntry y = null;
        y = X.FRightEntry;
        X.FRightEntry = y.FLeftEntry;
        if (y.FLeftEntry != SBCompoundFile.SentinelNode) {
            y.FLeftEntry.FParentEntry = X;
        }
        if (SBCompoundFile.SentinelNode != y) {
            y.FParentEntry = X.FParentEntry;
        }
        if (X.FParentEntry == null) {
            super.FChildEntry = y;
        } else if (X == X.FParentEntry.FLeftEntry) {
            X.FParentEntry.FLeftEntry = y;
        } else {
            X.FParentEntry.FRightEntry = y;
        }
        y.FLeftEntry = X;
        if (SBCompoundFile.SentinelNode != X) {
            X.FParentEntry = y;
        }
    }

    /**
     * This mirrors rotateLeft, so X's left child must be a real entry.
     */
    protected final void rotateRight(TElCompoundFileCustomEntry X) {
        TElCompoundFileCustomEntry y = null;
        y = X.FLeftEntry;
        X.FLeftEntry = y.FRightEntry;
        if (y.FRightEntry != SBCompoundFile.SentinelNode) {
            y.FRightEntry.FParentEntry = X;
        }
        if (SBCompoundFile.SentinelNode != y) {
            y.FParentEntry = X.FParentEntry;
        }
        if (X.FParentEntry == null) {
            super.FChildEntry = y;
        } else if (X == X.FParentEntry.FRightEntry) {
            X.FParentEntry.FRightEntry = y;
        } else {
            X.FParentEntry.FLeftEntry = y;
        }
        y.FRightEntry = X;
        if (SBCompoundFile.SentinelNode != X) {
            X.FParentEntry = y;
        }
    }

    /**
     * aClass is not used. The sentinel is black so every leaf test in the balancing code sees a
     * black node, and SID -1 marks it as no real entry.
     */
    protected static TElCompoundFileStorageEntry createSentinel(Class<? extends TElCompoundFileStorageEntry> aClass) {
        Object o = null;
        TElCompoundFileStorageEntry result = new TElCompoundFileStorageEntry(null);

        result.FParentEntry = null;
        result.FLeftEntry = SBCompoundFile.SentinelNode;
        result.FRightEntry = SBCompoundFile.SentinelNode;
        result.FColor = 1;
        result.FSID = -1;
        return result;
    }

    /**
     * <p>Creates a stream with the given name in the given storage entry.</p>
     *
     * @param StreamName The name of the new stream.
     * @return The newly created stream.
     */
    public final TElCompoundFileStreamEntry createStream(String StreamName) {
        TElCompoundFileStreamEntry result = null;
        Object o = null;
        if (!SBCompoundFile.isValidDirectoryEntryName(StreamName)) {
            throw new EElCompoundFileError("Invalid directory entry name");
        } else if (findEntryByName(StreamName) == null) {
            if (!super.FStorage.getIsReadOnly()) {
                result = new TElCompoundFileStreamEntry(super.FStorage);
                result.FSID = super.FStorage.getNewSID();
                result.setName(StreamName);
                result.FDirEntry.ObjectType = 2; // stgStream
                // A new stream owns no sectors yet, so its chain starts at end-of-chain.
                result.FDirEntry.StartingSector = -2; // EndOfChain
                // Only FChildEntry is set here, because addChild sets the entry's sibling and
                // parent links.
                result.FChildEntry = SBCompoundFile.SentinelNode;
                super.FStorage.setEntry(result.FSID, result);
                addChild(result);
            } else {
                throw new EElCompoundFileError("Cannot write data (storage is read-only)");
            }
        } else {
            throw new EElCompoundFileError("A directory entry with this name already exists");
        }

        return result;
    }

    /**
     * <p>Creates a sub-storage with the given name in the given storage entry.</p>
     *
     * @param StorageName The name of the new sub-storage.
     * @return The newly created sub-storage.
     */
    public final TElCompoundFileStorageEntry createSubStorage(String StorageName) {
        TElCompoundFileStorageEntry result = null;
        Object o = null;

        if (!SBCompoundFile.isValidDirectoryEntryName(StorageName)) {
            throw new EElCompoundFileError("Invalid directory entry name");
        } else if (findEntryByName(StorageName) == null) {
            if (!super.FStorage.getIsReadOnly()) {
                result = new TElCompoundFileStorageEntry(super.FStorage);
                // The SID must be set before the time setters, which throw for SID 0.
                result.FSID = super.FStorage.getNewSID();
                result.setCreationTime(SBUtils.utcNow());
                // Both timestamps get the same value, read back through its stored form.
                result.setModifiedTime(result.getCreationTime());

                // The name must be set before addChild, which places the entry by comparing names.
                result.setName(StorageName);
                result.FDirEntry.ObjectType = 1; // stgStorage
                result.FChildEntry = SBCompoundFile.SentinelNode;
                super.FStorage.setEntry(result.FSID, result);
                addChild(result);
            } else {
                throw new EElCompoundFileError("Cannot write data (storage is read-only)");
            }
        } else {
            throw new EElCompoundFileError("A directory entry with this name already exists");
        }

        return result;
    }

    /**
     * <p>Removes a stream from a compound file.</p>
     *
     * @param StreamName The name of the stream to be deleted.
     */
    public final void deleteStream(String StreamName) {
        TElCompoundFileStreamEntry Stream = null;
        TElCompoundFileVirtualStream VS = null;
        Object o = null;

        if (!SBCompoundFile.isValidDirectoryEntryName(StreamName)) {
            throw new EElCompoundFileError("Invalid directory entry name");
        }

        Stream = getStream(StreamName);

        if (Stream != null) {

            if (!super.FStorage.getIsReadOnly()) {
                VS = Stream.getVirtualStream();
                try {
                    // The stream is truncated to zero and flushed before its entry is dropped.
                    // close runs even if either call fails.
                    VS.setSize(0L);
                    VS.flush();
                } finally {
                    VS.close();
                }

                // The link is broken both ways so the open stream object no longer refers to the
                // deleted entry.
                if (Stream.FStream != null) {
                    Stream.FStream.FStreamEntry = null;
                    Stream.FStream = null;
                }
                // Only modify the directory stream if we have to
                if ((((long) (Stream.FSID + 1) << 7) & 0xffffffffL) <= ((TElStream) super.FStorage.FDirectoryStream).getSize()) {
                    Stream.FDirEntry.initialize();
                    Stream.FDirEntry.LeftSiblingID = -1; // NoStream;
                    Stream.FDirEntry.RightSiblingID = -1; // NoStream;
                    Stream.FDirEntry.ChildID = -1; // NoStream;
                    ((TElStream) super.FStorage.FDirectoryStream).setPosition((((long) Stream.FSID) << 7) & 0xffffffffL);
                    // A short write is an error, and the entry's tree links are still intact at
                    // this point.
                    if (super.FStorage.FDirectoryStream.write(Stream.FDirEntry) != 128) {
                        throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write directory entry (%d)", new Object[]{Stream.FSID}));
                    }
                }
                // The slot is cleared only when the SID lies inside the entries array.
                if ((((long) Stream.FSID) & 0xffffffffL) < (super.FStorage.FEntries != null ? super.FStorage.FEntries.length : 0)) {
                    super.FStorage.FEntries[Stream.FSID] = null;
                }
                // The directory slot is rewritten first, and the tree node is removed and freed
                // last.
                deleteChild(Stream, true);
            } else {
                throw new EElCompoundFileError("Cannot write data (storage is read-only)");
            }
        } else {
            throw new EElCompoundFileError("Cannot delete stream, not found");
        }
    }

    /**
     * <p>Removes a sub-storage from a compound file.</p> <p>Only empty sub-storages can be deleted.</p>
     *
     * @param StorageName The name of the sub-storage to be deleted.
     */
    public final void deleteSubStorage(String StorageName) {
        TElCompoundFileStorageEntry Storage = null;

        if (!SBCompoundFile.isValidDirectoryEntryName(StorageName)) {
            throw new EElCompoundFileError("Invalid directory entry name");
        }

        Storage = getSubStorage(StorageName);

        if (Storage != null) {
            // Emptiness is checked before the read-only state, so a non-empty storage reports that
            // error even in a read-only file.
            if ((Storage.FChildEntry != null) && (Storage.FChildEntry != SBCompoundFile.SentinelNode)) {
                throw new EElCompoundFileError("Cannot delete non-empty sub-storage");
            }
            if (!super.FStorage.getIsReadOnly()) {
                // Only modify the directory stream if we have to
                if ((((long) (Storage.FSID + 1) << 7) & 0xffffffffL) <= ((TElStream) super.FStorage.FDirectoryStream).getSize()) {
                    Storage.FDirEntry.initialize();
                    Storage.FDirEntry.LeftSiblingID = -1; // NoStream;
                    Storage.FDirEntry.RightSiblingID = -1; // NoStream;
                    Storage.FDirEntry.ChildID = -1; // NoStream;
                    ((TElStream) super.FStorage.FDirectoryStream).setPosition((((long) Storage.FSID) << 7) & 0xffffffffL);
                    if (super.FStorage.FDirectoryStream.write(Storage.FDirEntry) != 128) {
                        throw new EElCompoundFileWriteError(SBStrUtils.format("Failed to write directory entry (%d)", new Object[]{Storage.FSID}));
                    }
                }
                if ((((long) Storage.FSID) & 0xffffffffL) < (super.FStorage.FEntries != null ? super.FStorage.FEntries.length : 0)) {
                    super.FStorage.FEntries[Storage.FSID] = null;
                }
                deleteChild(Storage, true);
            } else {
                throw new EElCompoundFileError("Cannot write data (storage is read-only)");
            }
        } else {
            throw new EElCompoundFileError("Cannot delete sub-storage, not found");
        }
    }

    /**
     * <p>Returns a stream entry in the given storage entry with the given
     * name.</p>
     *
     * @param StreamName The name of the stream entry to be returned.
     * @return The stream entry with the given name.
     */
    public final TElCompoundFileStreamEntry getStream(String StreamName) {
        TElCompoundFileStreamEntry result = null;
        Object o = null;

        result = null;
        if (!SBCompoundFile.isValidDirectoryEntryName(StreamName)) {
            throw new EElCompoundFileError("Invalid directory entry name");
        }

        TElCompoundFileCustomEntry Entry = findEntryByName(StreamName);
        // A storage with that name yields null, so streamExists returns false for it while
        // createStream still refuses the name.
        if (Entry instanceof TElCompoundFileStreamEntry) {
            result = (TElCompoundFileStreamEntry) Entry;
        }
        return result;
    }

    /**
     * <p>Returns a sub-storage entry in the given storage entry with the given
     * name.</p>
     *
     * @param StorageName The name of the sub-storage entry to be returned.
     * @return The sub-storage entry with the given name.
     */
    public final TElCompoundFileStorageEntry getSubStorage(String StorageName) {
        TElCompoundFileStorageEntry result = null;
        Object o = null;
        result = null;
        if (!SBCompoundFile.isValidDirectoryEntryName(StorageName)) {
            throw new EElCompoundFileError("Invalid directory entry name");
        }

        TElCompoundFileCustomEntry Entry = findEntryByName(StorageName);
        // Likewise, a stream with that name yields null here.
        if (Entry instanceof TElCompoundFileStorageEntry) {
            result = (TElCompoundFileStorageEntry) Entry;
        }
        return result;
    }

    public final TElCompoundFileCustomEntry findEntryByName(String EntryName) {
        TElCompoundFileCustomEntry result = null;
        int i = 0;
        result = super.FChildEntry;
        // null means the entry has no child tree, and the sentinel means an empty one. Both give
        // null.
        if (result == null) {
            return result;
        }
        while (SBCompoundFile.SentinelNode != result) {
            // The compare direction matches addChild: a node that compares greater sends the
            // search left.
            i = SBCompoundFile.compareDirectoryEntryNames(result.getName(), EntryName);
            if (i == 0) {
                break;
            }

            if (i > 0) {
                result = result.FLeftEntry;
            } else {
                result = result.FRightEntry;
            }
        }

        if (SBCompoundFile.SentinelNode == result) {
            result = null;
            return result;
        }
        return result;
    }

    /**
     * <p>Verifies if the given stream exists in the storage.</p>
     *
     * @param StreamName Name of the stream which is being checked.
     * @return Returns <b>True</b> if the required stream already exists in the storage. Returns <b>False</b> otherwise.
     */
    public final boolean streamExists(String StreamName) {
        boolean result = false;
        if (getStream(StreamName) == null) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * <p>Verifies if the given sub-storage exists in the storage.</p>
     *
     * @param StorageName Name of the sub-storage which is being checked.
     * @return Returns <b>True</b> if the required sub-storage already exists in the storage. Returns <b>False</b> otherwise.
     */
    public final boolean subStorageExists(String StorageName) {
        boolean result = false;
        if (getSubStorage(StorageName) == null) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * <p>Returns the first child entry of the given storage entry.</p>
     * <p>If the storage is empty, the function will return <b>null</b>.</p>
     *
     * @return The first child entry of the given storage entry.
     */
    public final TElCompoundFileCustomEntry getFirstChild() {
        TElCompoundFileCustomEntry result = null;
        result = super.FChildEntry;
        if ((result == null) || (result == SBCompoundFile.SentinelNode)) {
            result = null;
            return result;
        }
        // The leftmost node is the first name in compareDirectoryEntryNames order.
        while (result.FLeftEntry != SBCompoundFile.SentinelNode) {
            result = result.FLeftEntry;
        }

        return result;
    }

    /**
     * <p>Returns subsequent child entry of the given storage entry.</p> <p>Passing in an entry object located in the middle of the
     * storage entries binary tree will return the corresponding next entry.
     * Calling the function with the return value of
     * the previous function will yield
     * further
     * results. <b>null</b> will be returned if there are no more results.
     * </p>
     *
     * @param Last Pointer to the entry after which the next entry is to be returned.
     * @return The subsequent child entry of the given storage entry or <b>null</b>.
     */
    public final TElCompoundFileCustomEntry getNextEntry(TElCompoundFileCustomEntry Last) {
        TElCompoundFileCustomEntry result = null;
        TElCompoundFileCustomEntry Prev = null;
        result = null;
        Prev = null;

        // This finds the in-order successor without recursion or a stack. It relies on the root's
        // FParentEntry being null.
        if ((Last == null) || (Last == SBCompoundFile.SentinelNode)) {
            return result;
        }
        while (result == null) {
            // Prev is the right child just climbed out of. Meeting it again means that right
            // subtree is done and the climb continues.
            if ((Last.FRightEntry == SBCompoundFile.SentinelNode) || (Last.FRightEntry == Prev)) {
                // Traverse the tree up
                if (Last.FParentEntry == null) {
                    // Climbing out of the root from its right side means Last was the final entry.
                    return result;
                } else if (Last == Last.FParentEntry.FRightEntry) {
                    Prev = Last;
                    Last = Last.FParentEntry;
                } else {
                    // Coming up from a left child makes the parent the next entry.
                    result = Last.FParentEntry;
                }
            } else {
                // Traverse the right subtree down to its leftmost entry
                result = Last.FRightEntry;
                while (result.FLeftEntry != SBCompoundFile.SentinelNode) {
                    result = result.FLeftEntry;
                }
            }
        }

        return result;
    }

    protected TElCompoundFileStorageEntry(TElCompoundFileStorage Storage) {
        super(Storage);
    }

    public TElCompoundFileStorageEntry() {
        super();
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
