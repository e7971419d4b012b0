/*
 * Keeps a persisted note that holds a parent reference, tag items, attachments, links, pinned and
 * flagged state, and an optional Reminder schedule. setUuid and setDueDate call markModified only
 * when the value really changes, but getItems, addItem and setLinks mark the note modified
 * whenever they create or store something. The pinned and schedule state feeds the ordering and
 * reminder queries. NoteOrdering runs over a list of notes that a subclass supplies. It adds
 * notes, moves a note to the top, finds the first pinned note under a parent, and rewrites one
 * parent's notes in a given order, calling onChanged after a change.
 */
package com.JalnoVo.Parole;

import java.util.ArrayList;
import java.util.UUID;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.ObjectDomain.Ref;
import app.hydrate.Persist;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;
import app.hydrate.WrappedList;
import util.core.FileNames;

@Persist.SubClasses({Note.Attachment.class, Note.Reminder.class, Note.Link.class})
public class Note extends BaseStream {

    // The schedule data: interval is what getReminderTime returns and what hasOverdueReminder
    // needs to be positive, flags is the bit set that hasFlag and getFlags read, and baseDate
    // drives getElapsedDays.
    public static class Reminder {
        @Persist.Field(2) public Timestamp startDate;
        @Persist.Field(2) public Timestamp baseDate;
        @Persist.Field(2) public long lastTime;
        @Persist.Field(2) public long interval;
        @Persist.Field(2) public int count;
        @Persist.Field(2) public boolean enabled;
        @Persist.Field(2) public int flags;

        public Reminder() { }

        protected Reminder(Context3 ctx3) {
        }

        /**
         * Returns whole days counted from baseDate, or 0 when baseDate is null or zero.
         */
        public int getElapsedDays() {
            if (Timestamp.isNullOrZero(baseDate)) return 0;
            // Integer division truncates toward zero, so 129600000 ms (one and a half days) gives 1.
            long elapsedMillis = baseDate.elapsedMillis() / 86400000L;
            // A day count of zero or less is reported as 0, so a note cannot show negative elapsed
            // days.
            return (elapsedMillis <= 0) ? 0 : (int) elapsedMillis;
        }
    }

    public static class Attachment {
        public String title;
        public UUID targetId;
        public Timestamp addedAt;
        public long[] offsets;
        public long size;

        public Attachment() { }

        protected Attachment(Context3 ctx3) {
        }
    }

    public static class Link {
        public Timestamp timestamp;
        public UUID sourceId;
        public UUID destId;
        public boolean active;

        public Link() { }

        protected Link(Context3 ctx3) {
        }
    }

    // A subclass supplies the backing list, a readiness test, a change hook and an acceptance
    // filter. While isReady is false, add appends without checks, findFirstIn finds nothing, and
    // an empty reorder does nothing.
    static abstract class NoteOrdering {
        abstract WrappedList<Note> getList();
        abstract boolean isReady();
        abstract void onChanged();
        abstract boolean accepts(Note note);

        /**
         * The index moves forward only when a note is kept, because a removal shifts the next note
         * into ix. For example, with [A(p), B(p), C] and parent p, A and then B are both removed
         * at index 0, and C stays. onChanged fires once at the end, and only if something was
         * removed.
         */
        private boolean removeAllIn(VaultItem parent) {
            boolean changed = false;
            WrappedList<Note> list = getList();
            for (int ix = 0; ix < list.size(); ) {
                if (!list.get(ix).belongsTo(parent)) {
                    ix++;
                    continue;
                }
                list.remove(ix);
                changed = true;
            }
            if (changed) onChanged();
            return changed;
        }

        /**
         * Returns false for null or rejected notes.
         */
        public boolean add(Note note, boolean moveToTop) {
            if (note == null) return false;
            if (!accepts(note)) return false;
            // Before the list is ready the note is appended at the end whatever moveToTop says,
            // even if it is already present.
            if (!isReady()) {
                getList().add(note);
                onChanged();
                return true;
            }
            WrappedList<Note> list = getList();
            int tgtIndex = list.indexOf(note);
            // A new note goes to the front or the end. A note that is already present moves to
            // index 0 only when moveToTop is set and it is not already first; otherwise nothing
            // changes and false is returned.
            if (tgtIndex < 0) {
                if (moveToTop) list.add(0, note);
                else list.add(note);
            } else {
                if (!moveToTop) return false;
                if (tgtIndex < 1) return false;
                list.moveRaw(tgtIndex, 0);
            }
            onChanged();
            return true;
        }

        /**
         * Only pinned notes count, and the first match in list order wins.
         */
        public Note findFirstIn(VaultItem parent) {
            if (!isReady()) return null;
            WrappedList<Note> list = getList();
            for (Note note : list) {
                if (!note.isPinned()) continue;
                if (note.belongsTo(parent)) return note;
            }
            return null;
        }

        /**
         * Only accepted notes take part. If none are accepted, all of the parent's notes are
         * removed, once the list is ready.
         */
        public void reorder(VaultItem parent, Iterable<Note> reorderedNotes) {
            if (parent == null) return;
            if (reorderedNotes == null) return;
            ArrayList<Note> filtered = new ArrayList<>();
            for (Note note : reorderedNotes) {
                if (!accepts(note)) continue;
                filtered.add(note);
            }
            if (filtered.size() < 1) {
                if (!isReady()) return;
                removeAllIn(parent);
                return;
            }
            // The list is left alone when the accepted notes already appear in rising list
            // positions. For example, in [X, A, B] the order A, B gives 1 then 2, so nothing
            // changes. A note missing from the list has index -1, which is never above prevIndex,
            // so it forces a rewrite.
            boolean done = true;
            int prevIndex = -1;
            WrappedList<Note> list = getList();
            for (Note note : filtered) {
                int index = list.indexOf(note);
                if (index > prevIndex) { // ensure proper order (within the filtered set)
                    prevIndex = index;
                    continue;
                }
                done = false;
                break;
            }
            if (done) return;
            // Removing first and then appending puts the parent's notes at the end of the list in
            // the given order.
            removeAllIn(parent);
            list.addAll(filtered);
            onChanged();
        }
    }

    @Persist.Field(3)
    @Persist.Skip
    StringCodecs<String> tags;
    StringCodecs<Attachment> attachments;
    @Persist.Skip
    WrappedList<Tag2> items;
    @Persist.Field
    Ref<VaultItem> parent;
    boolean flagged;
    boolean pinned;
    @Persist.Fields({@Persist.Field, @Persist.Field(2)})
    Reminder schedule;
    @Persist.Field
    StringCodecs<Link> links;

    @Persist.Skip
    UUID uuid;
    @Persist.Skip
    long reminderTime;
    @Persist.Skip
    boolean notified;
    @Persist.Skip
    Timestamp createdDate;
    @Persist.Skip
    Timestamp dueDate;

    // Only this constructor starts createdDate and dueDate at Timestamp.ZERO; the Context3
    // constructor does not set them here.
    public Note(ObjectDomain domain) {
        super(domain, true);
        dueDate = createdDate = Timestamp.ZERO;
    }

    protected Note(Context3 ctx3) {
        super(ctx3, true);
    }

    // Creates the list lazily and marks the note modified on first access.
    public WrappedList<Tag2> getItems() {
        if (items != null) return items;
        items = new WrappedList<>();
        markModified();
        return items;
    }

    // Returns null when StringCodecs.isEmpty reports no attachments.
    public Attachment getFirstAttachment() {
        if (StringCodecs.isEmpty(attachments)) return null;
        return attachments.get();
    }

    // getItems makes sure the list exists, which marks the note modified when it has to create it.
    // An item already in the list is ignored, so duplicates never get in.
    void addItem(Tag2 item) {
        if (item == null) return;
        getItems();
        if (items.contains(item)) return;
        items.add(item);
        markModified();
    }

    public UUID getUuid() {
        return uuid;
    }

    void setUuid(UUID uuid) {
        // Skips markModified when the value is unchanged, including null replacing null.
        if (FileNames.sameUuid(uuid, this.uuid)) return;
        this.uuid = uuid;
        markModified();
    }

    public Timestamp getDueDate() {
        return dueDate;
    }

    public void setDueDate(Timestamp dueDate) {
        // An equal time leaves the note unmodified.
        if (Timestamp.sameTime(dueDate, this.dueDate)) return;
        this.dueDate = dueDate;
        markModified();
    }

    // Both folder checks build a TokenCreator around the resolved parent and pass this note to it.
    public boolean isInCurrentFolder() {
        TokenCreator tokenCreator = new TokenCreator(getParent());
        return tokenCreator.checkFolder(this);
    }

    public boolean isInParent() {
        TokenCreator tokenCreator = new TokenCreator(getParent());
        return tokenCreator.checkParent(this);
    }

    public boolean isFlagged() {
        return flagged;
    }

    // True only when every bit in required is set. For example, with flags 0b0110, required 0b0100
    // is true and 0b1100 is false. Without a schedule flags counts as 0, so only required 0
    // passes.
    public boolean hasFlag(int required) {
        int flags = (schedule == null) ? 0 : schedule.flags;
        return (flags & required) == required;
    }

    public int getFlags() {
        return (schedule == null) ? 0 : schedule.flags;
    }

    public boolean isPinned() {
        return pinned;
    }

    // Needs an enabled schedule, a positive interval and at least one whole day since baseDate.
    public boolean hasOverdueReminder() {
        Reminder reminder = schedule;
        if ((reminder == null) || !reminder.enabled) return false;
        if (reminder.interval <= 0) return false;
        return (reminder.getElapsedDays() > 0);
    }

    // Reads the schedule's interval, not the reminderTime field, which markNotified uses.
    public long getReminderTime() {
        Reminder reminder = schedule;
        return (reminder == null) ? 0 : reminder.interval;
    }

    // Does nothing unless reminderTime is positive, and marks the note modified only the first
    // time.
    public void markNotified() {
        if (reminderTime <= 0) return;
        if (notified) return;
        notified = true;
        markModified();
    }

    public VaultItem getParent() {
        return ObjectDomain.resolve(parent);
    }

    public boolean belongsTo(VaultItem item) {
        return ObjectDomain.refersTo(item, parent);
    }

    public Reminder getSchedule() {
        return schedule;
    }

    // Marks the note modified even when the same links object is stored again.
    void setLinks(StringCodecs<Link> links) {
        this.links = links;
        markModified();
    }

    /** A record type of the vault format that ParoleMessage registers under number 158. */
    public static class Record158 extends BaseStream {
        protected Record158(Context3 context) {
            super(context, true);
        }
    }

    /** A record type of the vault format that ParoleMessage registers under number 159. */
    public static class Record159 extends BaseStream {
        protected Record159(Context3 context) {
            super(context, true);
        }
    }

    /** A record type of the vault format that ParoleMessage registers under number 170. */
    public static class Record170 extends BaseStream {
        protected Record170(Context3 context) {
            super(context, true);
        }
    }
}
