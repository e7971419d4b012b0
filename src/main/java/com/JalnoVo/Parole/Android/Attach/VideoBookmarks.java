/*
 * Keeps up to 20 video playback positions in two parallel settings arrays, one of formatted UUID
 * strings and one of int positions, with the most recently set first. Each static call builds a
 * fresh BookmarkStore, which parses both arrays from settings. Reading only searches that list.
 * Setting a bookmark edits the list and then rewrites both arrays whole through save. Attachments
 * are matched by the UUID of their key stream reference.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.util.Log;

import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import util.core.FileNames;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Knoten;

import java.util.ArrayList;
import java.util.UUID;

/** Store video stream UUIDs and their playback positions.
  * Let them play back from approximately the same place.
  */
public class VideoBookmarks {
    /** Set a playback position bookmark for a stream.
      * Do nothing, if {@code att == null}.
      */
    public static void setBookmark(Knoten.Attachment att, int position) {
        if (att != null) {
            new BookmarkStore().setBookmark(att, position);
        }
    }

    /** Get a playback position bookmark for a stream.
      * Return zero, if {@code att == null} or if there is no bookmark.
      */
    public static int getBookmark(Knoten.Attachment att) {
        if (att != null) {
            return new BookmarkStore().getBookmark(att);
        }
        return 0;
    }

    // ---------------------------------------------------------------------

    private static class BookmarkStore {
        /** Bookmarks, most recently set first. */
        private ArrayList<BookmarkEntry> bookmarks= new ArrayList<BookmarkEntry>();

        public BookmarkStore() {
            String[] ids= ParoleSettings.instance.videoBookmarkID.getValue();
            // If either array is missing or empty, the store starts empty, and a later save writes
            // back only the entries added afterwards.
            if ((ids == null) || (ids.length < 1)) return;
            int positions[]= ParoleSettings.instance.videoBookmarkPosition.getValue();
            if ((positions == null) || (positions.length < 1)) return;
            // Entries are paired by index up to the shorter array, so 3 ids and 2 positions give 2
            // bookmarks. Unparsable or nil UUIDs are skipped one by one.
            for (int i= 0; i < Math.min(ids.length, positions.length); ++i) {
                try {
                    UUID uuid= FileNames.parse(ids[i]);
                    if (!FileNames.isNil(uuid)) {
                        bookmarks.add(new BookmarkEntry(uuid, positions[i]));
                    }
                } catch (Exception ignore) { }
            }
        }

        /** Get the UUID of an attachment file, or null. */
        private UUID getUuidOf(Knoten.Attachment ref) {
            // Returns null when the attachment has no key reference or reading its UUID throws.
            if (ref == null) return null;
            ObjectDomain.Ref<LazyStream> fileStream= ref.getKeys();
            if (fileStream == null) return null;
            try {
                return fileStream.getUuid();
            } catch (Exception ignore) { }
            return null;
        }

        public void setBookmark(Knoten.Attachment ref, int position) {
            UUID uuid= getUuidOf(ref);
            if (FileNames.isNil(uuid)) return;
            Log.i("VideoBookmark", "set " + uuid + " = " + position);
            // The entry is removed while iterating, which is only workable because the method
            // returns right after, before the loop advances.
            for (BookmarkEntry be: bookmarks) {
                if (FileNames.sameUuid(uuid, be.uuid)) {
                    bookmarks.remove(be);
                    // A position of zero or less deletes the bookmark. A positive one moves it to
                    // the front with the new value.
                    if (position > 0) {
                        be.position= position;
                        bookmarks.add(0, be);
                    }
                    save();
                    return;
                }
            }
            // With no existing entry, a non-positive position stores nothing and skips the save.
            if (position <= 0) return;

            // --- wholly new entry ------
            bookmarks.add(0, new BookmarkEntry(uuid, position));
            // Caps the list at 20 by dropping the oldest: after inserting a 21st entry, index 20
            // is removed.
            while (bookmarks.size() > 20) {
                bookmarks.remove(20);
            }
            save();
        }

        public int getBookmark(Knoten.Attachment ref) {
            return getBookmarkByUuid(getUuidOf(ref));
        }

        /** Get a bookmark by its known uuid. */
        public int getBookmarkByUuid(UUID uuid) {
            // A nil UUID reads as 0, the same result as having no bookmark.
            if (FileNames.isNil(uuid)) return 0;
            for (BookmarkEntry be: bookmarks) {
                if (FileNames.sameUuid(uuid, be.uuid)) {
                    return be.position;
                }
            }
            return 0;
        }

        private void save() {
            // Both arrays are filled in list order, so index i in each refers to the same entry,
            // the pairing the constructor relies on.
            int[] saveBookmarks= new int[bookmarks.size()];
            String[] saveIDs= new String[saveBookmarks.length];
            int i= 0;
            for (BookmarkEntry be: bookmarks) {
                saveIDs[i]= FileNames.format(be.uuid, true);
                saveBookmarks[i]= be.position;
                ++i;
            }
            ParoleSettings.instance.videoBookmarkID.setValue(saveIDs);
            ParoleSettings.instance.videoBookmarkPosition.setValue(saveBookmarks);
        }

    private class BookmarkEntry {
        public UUID uuid;
        public int position;
        public BookmarkEntry(UUID uuid, int position) {
            this.uuid= uuid;
            this.position= position;
        }
    }

    } //BookmarkStore
}
