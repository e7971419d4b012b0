package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import app.hydrate.TypedList;

import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Attach.AttachmentHolder;
import com.JalnoVo.Video.R;

import util.core.StringUtils;

import java.util.ArrayList;

/**
 * row item for a mail thread
 */

public class ThreadRowItem extends MailLineBase {
    public final TagContainer thread;

    public ThreadRowItem(Context context, TagContainer thread) {
        super(context, thread);
        this.thread = thread;
    }

    /**
     * collapses whitespace and processes \n and other control characters as spaces.<br>
     * the result is a String that could not break a line more than enforced.
     */
    private static String collapseWhitespace(String text) {
        // Null or empty text is returned unchanged.
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        boolean space = false;
        // Each run of whitespace becomes one space, so "a\n\t b" gives "a b". Leading and trailing
        // runs stay as a single space.
        for (char ch: text.toCharArray()) {
            if (Character.isWhitespace(ch)) {
                if (!space) {
                    sb.append(' ');
                    space = true;
                }
            } else {
                sb.append(ch);
                space = false;
            }
        }
        return sb.toString();
    }

    /**
     * styled summary of the addresses of this thread
     */
    public CharSequence getRecipientSummary() {
        return new RecipientSummary(thread).summary;
    }

    public int getBackgroundColor() {
        if (context != null && thread != null && thread.isUnread()) {
            return context.getResources().getColor(R.color.mailBackgroundUnread);
        }
        return 0;
    }

    /**
     * the address of type 1, else of type 9, else an empty address
     */
    public Address getSender() {
        // Type 1 is preferred over type 9. The result is never null, so callers get an empty
        // Address instead.
        Address sender = findAddress((byte) 1);
        if (sender == null) {
            sender = findAddress((byte) 9);
        }
        return sender == null ? new Address(null) : sender;
    }

    /**
     * true if there are attachments besides the html attachment without file
     */
    public boolean hasAttachments() {
        Knoten node = item;
        if (node == null) {
            return false;
        }
        int size = node.getAttachments().size();
        if (size < 1) {
            return false;
        }
        AttachmentHolder html = ActivityHtmlEMail.createAttachment(item);
        // An html attachment without a file is not counted. A single such attachment gives false;
        // two attachments give true.
        return size > (html != null && html.attached == null ? 1 : 0);
    }

    public boolean hasContent() {
        Knoten node = item;
        return node != null && node.getTagList().hasCurrent(false);
    }

    @Override
    public CharSequence getSubject() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!hasContent()) {
            return sb;
        }
        // Exceptions are swallowed so that whatever was already appended is still shown.
        try {
            sb.append(collapseWhitespace(thread.getTitle()));
            // The bold span is set before the preview is appended, so only the subject is bold.
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(" "); // some space after the subject
            sb.append(collapseWhitespace(thread.getSecondaryText()));
        } catch (Exception e) {
            // ignore
        }
        // Caps the output at 256 characters; for example, 300 becomes 256.
        if (sb.length() > 256) {
            sb.delete(256, sb.length()); // reduce output to the max size
        }
        return sb;
    }

    /**
     * find the first address of the given type
     */
    public Address findAddress(byte type) {
        if (!hasContent()) {
            return null;
        }
        TypedList<TagContainer.TagEntry> entries = thread.getFrameEntries();
        if (entries == null) {
            return null;
        }
        for (TagContainer.TagEntry te: entries) {
            // Only the first entry of the given type is returned.
            if (te.getId() == type) {
                return new Address(te.getValue());
            }
        }
        return null;
    }

    public boolean applyBackground(View backgroundView, boolean isParoleView) {
        if (backgroundView == null || thread == null) {
            return false;
        }
        backgroundView.setBackgroundResource(backgroundResource(isParoleView));
        return true;
    }

    /**
     * determine background by the unread state
     */
    private int backgroundResource(boolean isParoleView) {
        if (item == null) {
            return 0;
        }
        boolean unread = thread.isUnread();
        if (isParoleView) {
            return unread ? R.drawable.easy_thread_zeile_background_unread : R.drawable.easy_thread_zeile_background;
        }
        if (unread) {
            return R.drawable.easy_mail_zeile_background_unread;
        }
        return R.drawable.easy_mail_zeile_background_incoming;
    }

    public boolean applyImage(ImageFitView imageView, boolean isParoleView) {
        if (imageView == null || thread == null) {
            return false;
        }
        // Threads never show an indicator image, so any recycled image is always cleared.
        imageView.setImageDrawable(null); // remove always
        return true;
    }

    /**
     * summary of identities by type.
     * It filters out duplicates.
     */
    private class RecipientSummary {
        private ArrayList<String> addedKeys = new ArrayList<String>();
        public final SpannableStringBuilder summary = new SpannableStringBuilder();
        private TypedList<TagContainer.TagEntry> contacts;

        /**
         * create from thread
         */
        public RecipientSummary(TagContainer source) {
            // Without available tags, the summary stays empty.
            if (source == null || !source.getTagList().hasCurrent(false)) {
                return; // nothing without content
            }
            // assign locally
            contacts = source.getFrameEntries();
            if (contacts == null) {
                return;
            }
            // add global address lines
            appendType((byte) 1, (byte) 1);
            appendType((byte) 9, (byte) 1);
            // add the value of type 6 in italic, with a picked name
            appendName(findValue((byte) 6), (byte) 2, pickName());
            // output all other addresses without style
            for (TagContainer.TagEntry te: contacts) {
                // Ids up to 4 are output again here. Entries already shown are skipped by the
                // addedKeys check.
                if (te.getId() <= 4) {
                    // direct output of other remaining addresses
                    appendName(te.getValue(), (byte) 0, null);
                }
            }
        }

        /**
         * picks a proper name and applies the name-me style if this identity
         * is to be shown as "me"
         */
        private String pickName() {
            // check search sender field
            String first = findValue((byte) 6);
            if (first == null) {
                return null;
            }
            // With the setting on, any type 6 value is shown as the localized "me".
            if (ParoleSettings.instance.mailNameMe.getValue()) {
                return MailIdentity.getMyName();
            }
            final Address a = new Address(first);
            if (!a.isValid()) {
                return first;
            } else {
                // A non-empty name part of the parsed address is used as is.
                if (!StringUtils.isEmpty(a.address)) {
                    // person found
                    return a.address;
                } else {
                    // search any other address for a person (maybe on of the recipients?)
                    final String base = a.getEmail();
                    // Otherwise the first other entry with the same email and a name part lends
                    // its name.
                    for (TagContainer.TagEntry te: contacts) {
                        Address ta = new Address(te.getValue());
                        if (StringUtils.isEmpty(ta.address)) {
                            continue;
                        }
                        if (StringUtils.equal(ta.getEmail(), base)) {
                            return ta.address;
                        }
                    }
                    // default last resort, process
                    return a.getShortName();
                }
            }
        }

        /**
         * text style types
         *
         * 1 - bold
         * 2 - italic
         */
        private Object styleFor(byte type) {
            switch (type) {
                case 0: return null; // default output, don't add special style
                case 1: return new StyleSpan(Typeface.BOLD);
                case 2: return new StyleSpan(Typeface.ITALIC);
                default: return null;
            }
        }

        /**
         * find a value in a single type
         */
        private String findValue(byte typeId) {
            if (contacts == null) {
                return null;
            }
            for (TagContainer.TagEntry te: contacts) {
                if (te.getId() == typeId) {
                    return te.getValue();
                }
            }
            return null;
        }

        /**
         * append a found value by type into a friendly summary for the given type
         */
        private void appendType(byte tagId, byte style) {
            appendName(findValue(tagId), style, null);
        }

        /**
         * adds a value to the summary with all tests and tweaks.
         * @param address the address to be shown
         * @param style the matching style, 0 is default
         * @param alt null or a alternative
         */
        private void appendName(String address, byte style, String alt) {
            if (StringUtils.isEmpty(address)) {
                return; // nothing
            }
            // check by address
            final Address a = new Address(address);
            String test = a.isValid() ? a.getEmail() : address;
            // Dedup is by normalized email when the address parses, so the same address with a
            // different name shows once.
            if (addedKeys.contains(test)) {
                return; // already included
            }
            addedKeys.add(test);
            // now we can add the address
            if (summary.length() > 0) {
                // this was only skipped the first time
                summary.append(", ");
            }
            // process address
            Object userStyle = styleFor(style);
            if (alt == null) {
                // display a contact alias
                alt = a.isValid() ? a.getShortName() : address;
            }
            if (userStyle == null) {
                summary.append(alt);
            } else {
                // must paint it
                int start = summary.length();
                summary.append(alt);
                summary.setSpan(userStyle, start, summary.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
