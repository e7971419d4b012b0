/*
 * Holds one file entry of a list: absolute path, display name with a known extension stripped, the
 * parent Directory info, a cached existence status, transfer sizes and a set of UI flags. The
 * constructors and setFile derive the name, hasExtension and fileInfo from a File in the same way.
 * computeStatus checks the file system once and caches the result until refreshStatus or
 * clearStatus resets it, and canReadWrite builds on that status. finishTransfer and
 * setLabelAndResetSize fold lastSize into totalSize and clear the sync flag, toRecord copies path,
 * owner and availability into a FileListXml.Entry, and equality is by path alone.
 */
package com.JalnoVo.Parole.Android.File;

import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Parole.store.files.FileListXml;
import com.JalnoVo.Parole.Android.ParoleSettings;

import util.core.FileNames;
import util.core.StringOrderComparator;
import util.core.StringUtils;

import java.io.File;
import java.util.Comparator;

public class FileItem {
    public final boolean remote;
    /**
     * True only when a suffix was stripped from the name and Directory info was found.
     */
    private boolean hasExtension = false;

    private long totalSize;
    /**
     * Size of the running transfer; finishTransfer or setLabelAndResetSize fold it into totalSize
     * and then set it back to 0.
     */
    private long lastSize;
    private byte kind;
    private String name;
    private String path;
    private String label;
    private String extra;
    private String owner;
    /**
     * Cached result of computeStatus; 0 means not yet checked.
     */
    private byte status = 0;
    private boolean available = true;
    private boolean starred;
    private boolean locked;
    private boolean archived;
    private boolean needsSync;
    private boolean selected;
    private boolean pending;

    private int depth;
    /**
     * Null when Directory.forParentOf finds nothing; getInfoName and getInfoTitle need it to be
     * non-null.
     */
    private Directory fileInfo;

    private boolean marked;
    private int offset;
    private int sortKey;
    private int position;

    public boolean isExtensionStripped() {
        return hasExtension;
    }

    public boolean needsSyncFlag() {
        return needsSync;
    }

    /**
     * Re-reads the directory info for the current path; name and hasExtension are left as they
     * are.
     */
    void reloadInfo() {
        fileInfo = Directory.forParentOf(new File(path));
    }

    public FileItem(boolean remote, String path) {
        this(remote, new File(path));
    }

    /**
     * Only the first matching suffix in the order of AppConfig.fileExtensions is removed; if none
     * matches, the name keeps the full file name.
     */
    public FileItem(boolean remote, File file) {
        this.remote = remote;
        this.path   = file.getAbsolutePath();
        this.name   = file.getName();
        for (int z = 0; z < AppConfig.fileExtensions.length; ++z) {
            if (name.endsWith(AppConfig.fileExtensions[z])) {
                name = name.substring(0, name.length() - AppConfig.fileExtensions[z].length());
                hasExtension = true;
                break;
            }
        }
        fileInfo = Directory.forParentOf(file);

        // Without Directory info the name stays stripped, but hasExtension reports false.
        if (fileInfo==null) {
            hasExtension = false;
        }
    }

    /**
     * Clearing the cache first forces a new file system check.
     */
    public void refreshStatus() {
        status = 0;
        computeStatus();
    }

    public void clearStatus() {
        status = 0;
    }

    /**
     * Only path, owner and availability go into the record; sizes, status and the UI flags are not
     * carried.
     */
    public FileListXml.Entry toRecord() {
        final FileListXml.Entry item = new FileListXml.Entry();
        item.path.set(path);
        item.owner.set(owner);
        item.available.set(available);
        return item;
    }

    /**
     * Status: 0 = ungeprueft, 1 = Fehler, 2 = nicht vorhanden, 3 = vorhanden.
     */
    public byte computeStatus() {
        // Any non-zero status, including one set by setStatusFromFlag, is returned without
        // touching the file system.
        if (status != 0) return status;
        try {
            File file = new File(path);
            status = file.exists() ? (byte) 3 : (byte) 2;
        } catch (Exception e) {
            // An exception from File, such as a SecurityException from exists(), is recorded as
            // status 1.
            status = 1;
        }
        return status;
    }


    /**
     * Uses the same codes as computeStatus (3 or 2), so a later computeStatus returns this value
     * unchanged.
     */
    public void setStatusFromFlag(boolean changed) {
        status = changed ? (byte) 3 : (byte) 2;
    }

    public Directory getInfo() {
        return fileInfo;
    }

    public String getInfoName() {
        return fileInfo.label;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        // Items with equal paths are equal whatever their remote flag or other state.
        if (o instanceof FileItem) {
            String otherPath = ((FileItem) o).path;
            return otherPath != null && otherPath.equals(path);
        }
        return false;
    }

    public String getInfoTitle() {
        return fileInfo.path;
    }

    public String getOwner() {
        return owner;
    }

    public byte getStatus() {
        return status;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void finishTransfer(boolean success) {
        if (success) {
            // Example: totalSize 500 and lastSize 800 give 800, so the total never shrinks here;
            // lastSize is cleared even after a failed transfer.
            totalSize = Math.max(totalSize, lastSize);
            needsSync = false;
            label = null;
        }
        lastSize = 0;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getDepth() {
        return depth;
    }

    public byte getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * True when the path equals the masterFile setting exactly.
     */
    public boolean isInSpecialFolder() {
        return StringUtils.equal(this.path, ParoleSettings.instance.masterFile.getValue());
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isDefaultFolder() {
        return hasPath(ParoleSettings.instance.quickAttachFile.getValue());
    }

    /**
     * Vergleichen, ob diese Datei dem uebergebenen Pfad entspricht.
     */
    public boolean hasPath(String otherPath) {
        // Plain string equality on the absolute path; a null argument gives false.
        return path.equals(otherPath);
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean canReadWrite() {
        // Needs the cached status 3 (file exists) before the read and write permissions are
        // checked.
        if (computeStatus() != 3) return false;
        File file = new File(path);
        return file.canRead() && file.canWrite();
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLabelAndResetSize(String label) {
        // A non-null label leaves totalSize alone, while null folds lastSize in like a successful
        // finishTransfer; both cases reset lastSize and needsSync.
        if (label != null) {
            this.label = label;
        } else {
            this.totalSize = Math.max(totalSize, lastSize);
            this.label = null;
        }
        this.lastSize = 0;
        this.needsSync = false;
    }

    public String getExtra() {
        return extra;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setLastSize(long lastSize) {
        this.lastSize = lastSize;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public static String toAccountKey(SyncVault vault) {
        // Formats the vault id the same way buildKontoToken formats ids; a null vault gives null.
        return vault == null ? null : FileNames.format(vault.getId(), false);
    }

    public void setSortKey(int i) {
        this.sortKey = i;
    }

    private static final Comparator<String> nameComparator = new StringOrderComparator();

    /**
     * Einen Comparator auf den Namen von zwei Files bereitstellen
     */
    static {
        // die Instanz wird nicht gespeichert
        new Comparator<FileItem>() {
            @Override
            public int compare(FileItem l, FileItem r) {
                final String left = l == null ? null : l.name;
                final String right = r == null ? null : r.name;
                // Null names sort after non-null ones, and two null names compare as 0.
                if (left == null) return right == null ? 0 : 1;
                if (right == null) return -1;
                return nameComparator.compare(left, right);
            }
        };
    }


    public void loadExtra(SyncVault dom) {
        // extra only changes when the vault has a valid endpoint; otherwise the previous value
        // remains.
        if (dom != null && dom.hasValidEndpoint()) {
            this.extra = toAccountKey(dom);
        }
    }



    /**
     * Same derivation as the constructor, with hasExtension reset first. remote and status are not
     * touched, so a cached status still refers to the old path until refreshStatus runs.
     */
    public void setFile(File f) {
        path = f.getAbsolutePath();
        name = f.getName();
        this.hasExtension = false;
        for (int z = 0; z < AppConfig.fileExtensions.length; ++z) {
            if (name.endsWith(AppConfig.fileExtensions[z])) {
                this.name = this.name.substring(0, this.name.length() - AppConfig.fileExtensions[z].length());
                this.hasExtension = true;
                break;
            }
        }
        fileInfo = Directory.forParentOf(f);

        if (fileInfo==null) {
            hasExtension = false;
        }
    }
}
