/*
 * Fills an outgoing MailConversation as a reply to, or forward of, a source message, writing the
 * subject, quoted header lines, the body and the recipients. compose() takes the source from the
 * conversation's own getSource(), while forward() is handed the source conversation directly. Both
 * need tryAttachOwner() to succeed first. The quoted text is produced by inner writer classes. All
 * of them share the lazily built builder and the quoted flag from HtmlWriter, which picks HTML or
 * plain-text output. compose() tries an HTML body through composeHtmlBody() and only falls back to
 * the plain-text ReplyAllBuilder when that returns -1.
 */
package com.JalnoVo.Parole.Android.Html;

import android.content.Context;

import app.hydrate.Timestamp;
import app.threads.TaskManager;
import util.core.StringUtils;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Parole.Android.Attach.AttachmentFiles;
import com.JalnoVo.Parole.Android.Attach.AttachmentHolder;
import com.JalnoVo.Parole.Android.Mail.ActivityHtmlEMail;
import com.JalnoVo.Parole.AddressBook;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Collection;

public class HtmlMailComposer {
    /**
     * Page shell for wrapHtml; the single %s receives the converted body text, so the template
     * itself is never used as user input to String.format.
     */
    private static String HTML_TEMPLATE =
            "<html><header><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'>" +
                    "</header><body style='font-family: verdana,arial,sans-serif' >%s</body></html>";

    /**
     * None is rejected by compose() and gives a null subject in actionSubject(); the other three
     * choose the subject prefix and the header lines.
     */
    public enum ComposeAction {
        None, Forward, Reply, ReplyAll
    }

    private Context context;
    /**
     * Conversation being filled in; every compose path returns false while it is null.
     */
    private MailConversation message;
    /**
     * Created on first use by getBusyDialog() and then shared by every writer's formatTime().
     */
    private RelativeTimeFormatter busyDialog;

    public HtmlMailComposer(Context context, MailConversation msg) {
        this.context = context;
        this.message = msg;
    }

    private TagContainer getMailItem() {
        // Only a source that is a TagContainer can be quoted; any other source, or no message at
        // all, yields null, and compose() then returns false.
        Knoten item = message == null ? null : message.getSource();
        return item instanceof TagContainer ? (TagContainer) item : null;
    }

    public static String wrapHtml(String text) {
        text = StringUtils.toHtml(text);

        // The body is passed as an argument rather than as the format, so a '%' in the text is
        // copied through unchanged.
        return String.format(HTML_TEMPLATE, text);
    }

    private static String escapeHtml(String text) {
        // Null passes through as null so callers can escape optional values; for example "a<b &
        // 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds an HTML body quoting the given item.
     *
     * @return  -1 if nothing was added, 1 if the text was read from the attachment, else 0
     */
    private int composeHtmlBody(TagContainer item, ComposeAction action) {
        if (item == null) {
            // Each early exit returns -1, which makes compose() write the plain-text body instead.
            return -1;
        }

        AttachmentHolder part = ActivityHtmlEMail.createAttachment(item);
        if (part == null) {
            return -1;
        }

        // HTML held by the part is used first; an attached file is read only when this is null.
        String html = part.html;
        int state = 0;

        if (html == null) {
            AttachmentFiles attachment = part.attached == null ? null : new AttachmentFiles(context, part.attached.anhang);
            if (attachment != null) {
                try {
                    // Any failure while reading the attached file gives up on the HTML path,
                    // rather than continuing with partial text.
                    html = attachment.readAsText((TaskManager.Span) null);
                    // State 1 travels back through compose() to addAttachments() for a Forward.
                    state = 1;
                } catch (Exception e) {
                    return -1;
                }
            }
        }

        if (html == null) {
            return -1;
        }

        // The subject is set only after the HTML is known to exist, so a -1 result leaves the
        // message text for compose() to write.
        message.setText(actionSubject(item.getTitle(), action));

        // prep the html
        CardField field = new CardField();
        // The three entries are added in this order, types 4, 6 and 5, with only the type-6 entry
        // holding the quoted body. forward() adds the same sequence when its source has an HTML
        // part.
        field.setType((byte) 4);
        message.getTagList().addEntry(field, "");

        field = new CardField();
        field.setType((byte) 6);
        // The source HTML is converted by HtmlText.bodyAs with "div" and then handed to
        // ReplyBuilder as its subject, which it places inside the blockquote.
        String html2 = HtmlText.bodyAs(html, "div");
        String body = new ReplyBuilder(item, action, html2).toHtml();
        message.getTagList().addEntry(field, body);

        field = new CardField();
        field.setType((byte) 5);
        field.setFlags((short) 36);
        message.getTagList().addEntry(field, "");

        return state;
    }

    /**
     * Prepares the message as a reply to or forward of the current item.
     *
     * @param action    the action from which the message derives
     * @return          true if the message was prepared
     */
    public boolean compose(ComposeAction action) {
        if (action == ComposeAction.None) {
            // None exits before any state is touched, so the message is left unchanged.
            return false;
        }

        if (message == null) {
            return false;
        }

        if (!message.tryAttachOwner()) {
            return false;
        }

        TagContainer item = getMailItem();
        if (item == null) {
            return false;
        }

        int textState = 0;
        // Built before the HTML attempt because its getRecipients() is needed on both paths below.
        ReplyAllBuilder rr = new ReplyAllBuilder(item, action);
        // A result of 1 means the HTML part was read from an attachment file and 0 that it came
        // from the part itself; -1 leaves the plain-text body below to be written.
        int htmlState = composeHtmlBody(item, action);
        // Below 0 covers only "no HTML body" (-1), so the plain-text quote is built only then.
        if (htmlState < 0) {
            String subject = actionSubject(item.getTitle(), action);
            String body;
            // Here the builder's subject is the artist text of the item, and it is appended after
            // the quoted header rather than used as a subject line.
            rr.setSubject(item.getArtist());
            body = rr.toHtml();

            TagList tags = message.getTagList();
            // With at least two tag entries the subject goes into the message text and the quoted
            // body into entry 1; otherwise both share the text, split by a newline.
            if (tags.size() > 1) {
                message.setText(subject); // this is the subject
                tags.get(1).setName(body);
            } else {
                message.setText(subject + "\n" + body);
            }
        } else {
            textState = htmlState;
        }

        // Only a forward copies the source attachments; textState is 0 on the plain path and the
        // composeHtmlBody() result otherwise.
        if (action == ComposeAction.Forward) {
            message.addAttachments(item.getAttachments(), textState);
        }

        // recipients
        for (Address addr : rr.getRecipients()) {
            message.addText(addr);
        }

        if (action == ComposeAction.Reply || action == ComposeAction.ReplyAll) {
            // For replies, the sender becomes whichever of the owner's cards matches the source's
            // primary frame, if any.
            selectSender(item.tagFieldView().getPrimaryFrame());
        }

        return true;
    }

    /**
     * Forwards a whole conversation rather than the source item, so no recipients are added and no
     * sender is selected.
     */
    public boolean forward(MailConversation item) {
        if (message == null) {
            return false;
        }

        if (!message.tryAttachOwner()) {
            return false;
        }

        if (item == null) {
            return false;
        }

        ForwardBuilder rr = new ForwardBuilder(item);
        // Built before any entry is added here; ForwardBuilder reads the tag list of the source
        // conversation, not this message.
        String html = rr.toHtml();

        // tag the subject line
        CardField field = new CardField(context.getResources().getString(R.string.email_label_subject), "", (short) 256);
        // The labelled subject entry always comes first, ahead of the body entries.
        message.getTagList().addEntry(field,
                actionSubject(item.getTitle(), ComposeAction.Forward));

        // When the source has an HTML part, the forwarded text sits in a type-6 entry framed by
        // the type-4 and type-5 entries. Without one, the plain text goes straight into the type-5
        // entry.
        if (rr.quoted) {
            field = new CardField();
            field.setType((byte) 4);
            message.getTagList().addEntry(field, "");

            field = new CardField();
            field.setType((byte) 6);
            message.getTagList().addEntry(field, html);

            field = new CardField();
            field.setType((byte) 5);
            field.setFlags((short) 36);
            message.getTagList().addEntry(field, "");
        } else {
            field = new CardField();
            field.setType((byte) 5);
            field.setFlags((short) 36);
            message.getTagList().addEntry(field, html);
        }

        // attachments
        message.addAttachments(item.getAttachments(), 0);

        return true;
    }

    /**
     * Attempts to find a card that matches the given address.
     * If one is found, that becomes the sender.
     *
     * @param addr  the address
     * @return      true if the sender was changed
     */
    private boolean selectSender(Address addr) {
        // Invalid or missing addresses never change the sender.
        if (addr == null || !addr.isValid()) {
            return false;
        }

        if (message == null) {
            return false;
        }

        if (!message.tryAttachOwner()) {
            return false;
        }

        // check if this matches any of the owner's cards
        AddressBook.AddressLookup lookup = new AddressBook.AddressLookup(message.getOwner());
        // Searches the owner's cards for the address; a negative index means no card matches.
        int index = lookup.indexOf(addr);

        // Matching the default card counts as no change, so the lead entry is left alone and false
        // is returned.
        if (index < 0 || index == lookup.getDefaultIndex()) {
            return false;
        }

        message.setLeadEntry(lookup.entries[index].getAddress());
        return true;
    }

    /**
     * Reformats a subject line to include an action.
     *
     * @param subject   the subject
     * @param prefix    e.g. to indicate "reply"
     * @return          the new subject line
     */
    private String prefixSubject(String subject, String prefix) {
        if (subject == null) {
            // A null subject becomes empty, so a reply to an untitled item gets just the prefix.
            subject = "";
        }

        if (StringUtils.isEmpty(prefix)) {
            // An empty prefix, including the null from resource 0, returns the subject unchanged.
            return subject;
        }

        // The case-insensitive check stops prefixes from piling up. With a prefix of "Re: ", "re:
        // Lunch" stays as it is while "Lunch" becomes "Re: Lunch".
        if (subject.toLowerCase().startsWith(prefix.toLowerCase())) {
            return subject;
        }

        return prefix + subject;
    }

    private String prefixSubjectResource(String subject, int resource) {
        // Resource id 0 stands for no prefix, so no resource lookup is made for it.
        return prefixSubject(subject,
                resource == 0 ? null : context.getResources().getString(resource));
    }

    /**
     * Prepends an action to a subject line.
     *
     * @param subject       the subject
     * @param action        the action from which the message derives
     * @return              the new subject line
     */
    private String actionSubject(String subject, ComposeAction action) {
        // Reply and ReplyAll share one prefix; Forward uses its own, and None gives null.
        switch (action) {
            case None:
                return null;
            case Forward:
                return prefixSubjectResource(subject, R.string.email_subject_forward);
            case Reply:
            case ReplyAll:
                return prefixSubjectResource(subject, R.string.email_subject_reply);
        }

        return null;
    }

    protected RelativeTimeFormatter getBusyDialog() {
        if (busyDialog == null) {
            // The onUpdate override is empty; only format() is used, through formatTime().
            busyDialog = new RelativeTimeFormatter(context, 9) {
                @Override
                protected void onUpdate() { }
            };
        }

        return busyDialog;
    }

    /**
     * Text composer, writing HTML when quoted is set.
     */
    private abstract class HtmlWriter {
        /**
         * Left null until the first toHtml() call. The append helpers dereference it, so they work
         * only while writeBody() runs.
         */
        protected StringBuilder builder;
        /**
         * When set, labels are bolded, lines end with <br />, addresses become mailto links and
         * field text is escaped; when clear, plain text is written.
         */
        protected boolean quoted;
        /**
         * Subclasses use this as body text to append or quote, not only as a subject line.
         */
        protected String subject;

        protected HtmlWriter(String subject) {
            this.subject = subject;
        }

        /**
         * Formats a timestamp
         *
         * @param ts    the value to format
         * @return      a human-readable relative timestamp
         */
        protected String formatTime(Timestamp ts) {
            // A null timestamp gives null, which writeReceived() treats as "omit the line".
            if (ts == null) {
                return null;
            }

            return HtmlMailComposer.this.getBusyDialog().format(ts.getMillis());
        }

        protected abstract void writeBody();

        /**
         * Gets a string resource.
         *
         * @param id    the resource ID
         * @return      the resource string
         */
        protected String getText(int id) {
            return HtmlMailComposer.this.context.getResources().getString(id);
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String toHtml() {
            // writeBody() runs once; later calls return the cached text, so setSubject() after the
            // first toHtml() no longer changes the output.
            if (builder == null) {
                builder = new StringBuilder();
                writeBody();
            }
            return builder.toString();
        }

        protected void appendResource(int id) {
            append(getText(id));
        }

        protected void appendLabel(String text) {
            // Quoted output writes "<b>Label: </b> " and plain output writes "Label: ".
            if (quoted) {
                append("<b>");
                append(text);
                append(":");
                append(" </b> ");
            } else {
                append(text);
                append(": ");
            }
        }

        protected void append(String text) {
            builder.append(text);
        }

        protected void newLine() {
            builder.append('\n');
        }

        protected void appendAddress(Address addr) {
            // An invalid or null address writes nothing; in HTML, both the address and the display
            // name are escaped into the link.
            if (addr != null && addr.isValid()) {
                if (quoted) {
                    builder.append("<a href=\"mailto:");
                    builder.append(escapeHtml(addr.getAddress()));
                    builder.append("\">");
                    builder.append(escapeHtml(addr.getDisplayName()));
                    builder.append("</a>");
                } else {
                    append(addr.toString());
                }
            }
        }

        protected void endLine() {
            // The trailing '\n' is written in both modes, so the HTML source also keeps one header
            // per line.
            if (quoted) {
                append("<br />");
            }
            newLine();
        }

        protected void appendField(String label, String text) {
            // Empty text drops the whole line, label included, so absent fields leave no "Label:"
            // behind.
            if (StringUtils.isEmpty(text)) {
                return;
            }

            appendLabel(label);
            // Only quoted output is escaped; plain text is copied as is.
            append(quoted ? escapeHtml(text) : text);
            endLine();
        }

        protected void appendField(int id, String text) {
            appendField(getText(id), text);
        }

        protected void appendField(String label, Address addr) {
            if (addr != null && addr.isValid()) {
                appendLabel(label);
                appendAddress(addr);
                endLine();
            }
        }

        protected void appendField(int id, Address addr) {
            appendField(getText(id), addr);
        }
    }

    /**
     * Adds the source item, the action and the recipient logic to HtmlWriter, plus the header
     * lines shared by both reply builders.
     */
    private abstract class MailBuilder extends HtmlWriter {
        protected Collection<Address> recipients;
        protected TagContainer item;
        protected ComposeAction action;

        protected MailBuilder(TagContainer item, ComposeAction action, String subject) {
            super(subject);
            this.item = item;
            this.action = action;
        }

        protected void writeReceived() {
            String text = formatTime(item.getCreated());
            // No Received line is written when the item has no creation time.
            if (text == null) {
                return;
            }
            appendField(R.string.email_label_received, text);
        }

        protected void writeFrom() {
            appendField(R.string.email_label_from, item.tagFieldView().getPreferredFrame());
        }

        protected void writeSubject() {
            appendField(R.string.email_label_subject, item.getTitle());
        }

        /**
         * Computes the destination addresses for a reply.
         *
         * @return  the number of addresses
         */
        protected int countRecipients() {
            // Computed once and cached; later calls only report the size.
            if (recipients == null &&
                    item != null) {
                switch (action) {
                    // A forward gets no recipients, leaving the list null until the empty list is
                    // made below.
                    case Forward:
                        break;
                    case Reply:
                        // A plain reply addresses only the preferred frame, and nothing when that
                        // is null.
                        recipients = new ArrayList<>();
                        Address addr = item.tagFieldView().getPreferredFrame();
                        if (addr != null) {
                            recipients.add(addr);
                        }
                        break;
                    case ReplyAll:
                        // ReplyAll takes the whole list returned by listAll() as it stands.
                        recipients = item.tagFieldView().listAll();
                        break;
                }
            }

            // A null item, a forward or a null listAll() all end up with an empty list, so callers
            // never see null.
            if (recipients == null) {
                recipients = new ArrayList<>();
            }

            return recipients.size();
        }

        /**
         * Fills the recipient list before returning it.
         */
        public Collection<Address> getRecipients() {
            countRecipients();
            return recipients;
        }
    }

    /**
     * Plain-text reply and forward builder.
     */
    private class ReplyAllBuilder extends MailBuilder {
        /**
         * Plain-text writer: quoted stays false, and the subject starts null until compose() calls
         * setSubject().
         */
        public ReplyAllBuilder(TagContainer item, ComposeAction action) {
            super(item, action, null);
        }

        @Override
        protected void writeBody() {
            if (item == null ||
                    action == ComposeAction.None) {
                if (subject != null) {
                    builder.append(subject);
                }
                return;
            }

            // Two blank lines leave room above the quoted header for the user's own text.
            newLine();
            newLine();

            if (action == ComposeAction.Forward) {
                appendResource(R.string.email_text_forward);
                endLine();
                writeFrom();
                writeSubject();
            } else {
                // A ReplyAll with fewer than two recipients is treated as a Reply, so the From
                // line is left out. With two or more, From is written between Received and
                // Subject.
                boolean reply = action == ComposeAction.Reply;
                if (!reply) {
                    reply = countRecipients() < 2;
                }

                writeReceived();
                if (!reply) {
                    writeFrom();
                }
                writeSubject();
            }
            newLine();

            // The subject text follows after one more blank line, below the header block.
            if (subject != null) {
                newLine();

                builder.append(subject);
            }
        }
    }

    /**
     * HTML reply and forward builder.
     */
    private class ReplyBuilder extends MailBuilder {
        /**
         * HTML writer: quoted is forced on, and the subject carries the converted source HTML.
         */
        public ReplyBuilder(TagContainer item, ComposeAction action, String subject) {
            super(item, action, subject);
            quoted = true;
        }

        private void writeSeparator() {
            builder.append("<p><br /></p>");
            builder.append("<hr />");
        }

        private void writeQuote() {
            // With no body to quote, the blockquote is left out entirely.
            if (subject == null) {
                return;
            }
            builder.append("<blockquote class=\"quote\" style=\"");
            builder.append("margin: 0px 0px 0px 0.8ex; padding-left: 1ex; border-left-color: rgb(204, 204, 204); border-left-width: 1px; border-left-style: solid;");
            builder.append("\">");
            // The HTML is inserted without escaping, so its markup is rendered inside the quote.
            builder.append(subject);
            builder.append("</blockquote>");
        }

        @Override
        protected void writeBody() {
            if (item == null ||
                    action == ComposeAction.None) {
                if (subject != null) {
                    builder.append(subject);
                }
                return;
            }

            // Order of output: separator, the styled header div, then the blockquote holding the
            // source HTML.
            writeSeparator();

            // style the details of the original message
            builder.append("<div style='font-size: 10pt; font-family: calibri, sans-serif' >");

            // write the details
            if (action == ComposeAction.Forward) {
                append("<p>");
                appendResource(R.string.email_text_forward);
                append("</p>");
                writeFrom();
                writeSubject();
                newLine();
            } else {
                boolean reply = action == ComposeAction.Reply;
                if (!reply) {
                    reply = countRecipients() < 2;
                }

                writeReceived();
                if (!reply) {
                    writeFrom();
                }
                writeSubject();
                newLine();
            }
            append("</div>");

            // quote the original message
            writeQuote();
        }
    }

    /**
     * Forward builder.
     */
    private class ForwardBuilder extends HtmlWriter {
        /**
         * Parts of the forwarded conversation as returned by
         * HtmlBodyView.MessageParts.fromMessage(); a null value leads to the plain path.
         */
        private HtmlBodyView.MessageParts bodyState;
        /**
         * The conversation being forwarded; it shadows the composer's own message field inside
         * this class.
         */
        private MailConversation message;

        protected ForwardBuilder(MailConversation message) {
            super(null);
            this.message = message;
            bodyState = HtmlBodyView.MessageParts.fromMessage(message);
            // HTML output is chosen only when the source has an HTML body part, which also decides
            // the entry layout in forward().
            quoted = bodyState != null && bodyState.htmlBody != null;
        }

        @Override
        protected void writeBody() {
            if (quoted) {
                writeQuotedBody();
            } else {
                writeMessageParts();
            }
        }

        /**
         * Writes a header holding only the forward notice and the subject, then quotes the source
         * HTML body unescaped.
         */
        private void writeQuotedBody() {
            builder.append("<div style='font-size: 10pt; font-family: calibri, sans-serif' >");

            append("<p>");
            appendResource(R.string.email_text_forward);
            append("</p>");
            appendField(R.string.email_label_subject, getSubjectLine());
            newLine();

            builder.append("</div>");

            // Reads the same HTML body text that is quoted just below.
            subject = getFirstPartText();

            builder.append("<blockquote class=\"quote\" style=\"");
            builder.append("margin: 0px 0px 0px 0.8ex; padding-left: 1ex; border-left-color: rgb(204, 204, 204); border-left-width: 1px; border-left-style: solid;");
            builder.append("\">");
            // Safe from null here because quoted, which was set in the constructor, required a
            // non-null htmlBody.
            builder.append(bodyState.htmlBody.getName());
            builder.append("</blockquote>");
        }

        /**
         * Plain-text fallback that copies each usable tag entry of the source, one per line, below
         * a forward header.
         */
        private void writeMessageParts() {
            if (message == null) {
                return;
            }

            TagList tags = message.getTagList();
            if (tags == null) {
                return;
            }

            // skip the selected entry
            TagList.TagEntry exclude = tags.getSelected();

            // Two blank lines leave room for the user's text above the forward header.
            newLine();
            newLine();
            appendResource(R.string.email_text_forward);
            endLine();
            appendField(R.string.email_label_subject, getSubjectLine());
            endLine();

            // An entry is skipped when it is the selected one, has empty text or has no tag.
            // Entries whose tag type is 1024 or 128 are also left out.
            for (TagList.TagEntry entry : tags) {
                if (entry == exclude) {
                    continue;
                }

                String text = entry.getName();
                if (StringUtils.isEmpty(text) || entry.getTag() == null) {
                    continue;
                }

                short format = entry.getTag().getType();
                if (format != 1024 && format != 128) {
                    append(text);
                    newLine();
                }
            }
        }

        /**
         * Returns null when there are no parts or no HTML body.
         */
        private String getFirstPartText() {
            if (bodyState != null &&
                    bodyState.htmlBody != null) {
                return bodyState.htmlBody.getName();
            }
            return null;
        }

        /**
         * Falls back from the name of the primary part to the conversation title; a null result
         * makes appendField() drop the Subject line.
         */
        private String getSubjectLine() {
            if (bodyState != null &&
                    bodyState.primary != null) {
                return bodyState.primary.getName();
            }
            if (message != null) {
                return message.getTitle();
            }
            return null;
        }
    }
}
