/*
 * Keeps a short list of file selections. Each entry holds a file key, an optional version key and
 * a NameEntry for the file's path. Entries are added only through addItem, which rejects nulls and
 * any entry that sameAs reports as already present. NameEntry objects are shared per path through
 * nameEntries, and each records whether its path matches the current vault. refresh recomputes
 * that flag inside a callback queued on items, and items map back to nodes and version refs
 * against a given ObjectDomain.
 */
package com.JalnoVo.Parole.Android.Tools;

import app.data.ArrayShadowList;
import app.data.OperationList;
import util.func.AttachCallback;
import util.func.Computation;
import app.hydrate.BaseStream;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import util.core.StringUtils;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.File.FileItem;

import java.util.ArrayList;

/**
 * Kurze Auswahlliste.
 */
public class SelectionList {
  
  /**
   * Only addItem appends here, and only after its contains check has passed.
   */
  private final ArrayShadowList<SelectionItem> items;
  /**
   * Holds one entry per distinct path and is emptied only by clear. Items keep references to these
   * entries, so items for the same path share one entry.
   */
  private final ArrayList<NameEntry> nameEntries;

  public SelectionList() {
    items = new ArrayShadowList<SelectionItem>();
    nameEntries = new ArrayList<NameEntry>();
  }

  /**
   * Searches linearly for an entry whose key equals path, and creates and appends a new one if
   * none matches. A null path returns null and creates nothing.
   */
  private NameEntry findOrCreateName(String path) {
    if (path == null)
      return null;
    for (NameEntry entry : nameEntries) {
      if (entry.matches(path))
        return entry;
    }
    NameEntry entry = new NameEntry(path);
    nameEntries.add(entry);
    return entry;
  } // findOrCreateName

  private String currentPath() {
    return ObjectDomain.getPath(BaumHandler.instance.vault);
  }

  private NameEntry findOrCreateNameFor(BaseStream stream) {
    String path = ObjectDomain.getPath(stream);
    return findOrCreateName(path);
  }

  /**
   * Returns null when no vault is set.
   */
  private ObjectDomain currentRoot() {
    BaseStream b = BaumHandler.instance.vault;
    return b == null ? null : b.getDomain();
  }

  /**
   * The contains check and the append run inside the Computation given to items.evaluate. For
   * example, adding the same file twice without a version gives the same key, 0 copies and the
   * same path, so the second call returns false.
   */
  private boolean addItem(final SelectionItem item) {
    if (item == null)
      return false;
    return items.evaluate(new Computation<Boolean>() {
      @Override
      public Boolean compute() {
        if (contains(item))
          return false;
        items.add(item);
        return true;
      }
    });
  }

  /**
   * An empty list returns false without calling evaluate. Otherwise the method returns true at the
   * first item with a positive version key.
   */
  public boolean hasAnyCopies() {
    if (isEmpty())
      return false;
    return items.evaluate(new Computation<Boolean>() {
      @Override
      public Boolean compute() {
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i).hasCopies())
          return true;
      }
      return false;
    }});
  } // hasAnyCopies

  public boolean isEmpty() {
    return items.size() < 1;
  } // isEmpty

  /**
   * The root and its path are read before queueing, so the callback uses the domain as it was when
   * refresh was called. Each NameEntry becomes visible only if its key equals that path.
   */
  public void refresh() {
    final ObjectDomain root = currentRoot();
    final String path = ObjectDomain.getPath(root);
    items.enqueue(new AttachCallback() {
      @Override
      public void run() {
        for (SelectionItem item : items) {
          item.bind(root);
        }
        for (NameEntry name : nameEntries) {
          name.updateVisible(path);
        }
      }
    });
  } // refresh

  /**
   * SelectionItems still held elsewhere keep their NameEntry references after both lists are
   * emptied.
   */
  public void clear() {
    nameEntries.clear();
    items.clear();
  }

  public boolean addFile(Knoten file) {
    if (file == null)
      return false;
    return addItem(new SelectionItem(file));
  } // addFile

  public boolean addFileWithVersion(Knoten file,
            ObjectDomain.Ref<LazyStream> ref) {
    if (file == null || ref == null)
      return false;
    // Die Version muss zur Datei gehören
    if (!file.containsStream(ref))
      return false;
    // The version is kept only as ref.getKey() in the item's copies field.
    return addItem(new SelectionItem(file, ref));
  } // addFileWithVersion

  /**
   * Returns the position of the first item that sameAs reports equal to the given one. Returns -1
   * for null or when nothing matches.
   */
  public int indexOf(final SelectionItem item) {
    if (item == null)
      return -1;
    return items.evaluate(new Computation<Integer>() {
      @Override
      public Integer compute() {
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i).sameAs(item))
          return i;
      }
      return -1;
    }}).intValue();
  } // indexOf

  public boolean contains(SelectionItem item) {
    return indexOf(item) >= 0;
  } // contains

  public class SelectionItem {
    private int fileId;
    /**
     * Stays 0 for items made without a version. hasCopies, noCopies and getVersion treat any value
     * of 0 or less as no version.
     */
    private int copies; // maybe 0
    private boolean selected;
    private NameEntry name;

    SelectionItem(Knoten file) {
      this.fileId = file.getKey();
      // Items whose files have the same path get the same NameEntry.
      this.name = findOrCreateNameFor(file);
    }

    SelectionItem(Knoten file, ObjectDomain.Ref<LazyStream> version) {
      this(file);
      this.copies = version.getKey();
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    void updateId(Knoten file) {
      this.fileId = file.getKey();
    }

    /**
     * Returns null if root is null or if the stream loaded for fileId is not a Knoten.
     */
    public Knoten resolve(ObjectDomain root) {
      if (root == null)
        return null;
      BaseStream resolved = root.loadAs(fileId);
      return resolved instanceof Knoten ? (Knoten) resolved : null;
    }

    void update(Knoten file, LazyStream version) {
      this.fileId = file.getKey();
      this.copies = version.getKey();
      this.name = findOrCreateNameFor(file);
    }

    void updateFrom(Knoten file) {
      this.fileId = file.getKey();
      this.name = findOrCreateNameFor(file);
    }

    boolean matchesName(String s) {
      return StringUtils.equal(s, name.key);
    }

    public String getName() {
      return name.key;
    }

    public String getNameString() {
      return name.getPath();
    }

    /**
     * For example, with copies 0 the result is null, and with copies 7 it is root.refTo(7).
     */
    public ObjectDomain.Ref<LazyStream> getVersion(ObjectDomain root) {
      if (root == null || copies <= 0)
        return null;
      return root.refTo(copies);
    }

    public boolean hasCopies() {
      return copies > 0;
    } // hasCopies

    public boolean noCopies() {
      return copies <= 0;
    } // noCopies

    /**
     * Reflects the NameEntry flag, which is set only when the entry is built and in refresh.
     */
    public boolean isCached() {
      return name.isVisible();
    }

    public boolean isSelected() {
      return selected;
    }

    /**
     * Has an empty body, but refresh still calls it for each item.
     */
    void bind(ObjectDomain root) {
    }

    public boolean sameAs(SelectionItem item) {
      if (item == null)
        return false;
      // Two items are equal when their file keys, version keys and name paths match. A missing
      // name is compared as null.
      return item.fileId == fileId
          && item.copies == copies
          && StringUtils.equal(item.name == null ? null : item.name.key,
              name == null ? null : name.key);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof SelectionItem && sameAs((SelectionItem) o);
    }

    public void removeFromList() {
      items.remove(this);
    }
  } // class SelectionItem

  public OperationList<SelectionItem> getItems() {
    return items;
  } // getItems

  private class NameEntry {
    private String key;
    private String cachedPath;
    private boolean visible;

    public NameEntry(String key) {
      this.key = key;
      updateVisible(currentPath());
    }

    /**
     * A null path never matches, even though key itself may be null.
     */
    public boolean matches(String path) {
      return path != null && StringUtils.equal(key, path);
    }

    public void updateVisible(String cursorPath) {
      visible = StringUtils.equal(cursorPath, key);
    }

    public boolean isVisible() {
      return visible;
    }

    public String getPath() {
      // The display name is worked out from FileItem once and then reused. A null result is not
      // stored, so it is worked out again on the next call.
      if (cachedPath != null)
        return cachedPath;
      FileItem path = new FileItem(false, key);
      cachedPath = path.getName();
      return cachedPath;
    }
  } // NameEntry;
}
