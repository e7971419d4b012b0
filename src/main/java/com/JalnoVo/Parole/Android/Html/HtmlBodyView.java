/*
 * Shows a message's subject and HTML body, either read-only (text views or a WebView) or in
 * editable fields with bold, italic, underline, color and clear-format buttons. MessageParts scans
 * the message's tag list once and picks the subject entry plus the HTML body, signature and
 * inline-content entries by field kind. _refreshLayout fills the views from those parts, while
 * saveDraft, commitEdit, insertInline and writeMessage write text back into the same entries. A
 * WriteGuard holds the edit state and calls _updateLayout when writability changes, which swaps
 * the edit and read views. setMessage, setVisible and reload need the views bound by onCreateView
 * first.
 */
package com.JalnoVo.Parole.Android.Html;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import util.core.StringUtils;

import com.JalnoVo.Android.Widget.GridPanel;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Parole.TagList.TagEntry;
import com.JalnoVo.Parole.Android.Classic.KnotenAttachedList;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Fragment zum Anzeigen und Bearbeiten von Betreff und HTML-Text
 * einer Nachricht.
 */
public class HtmlBodyView extends Fragment {

   /**
    * The four entries picked from a message's tag list; any of them may be null.
    */
   public static class MessageParts {
      public final TagEntry primary;
      public final TagEntry htmlBody;
      public final TagEntry signature;
      public final TagEntry inlineImages;
      private MessageParts(TagEntry a_primary, TagEntry a_html,
            TagEntry a_signature, TagEntry a_images) {
         primary = a_primary;
         htmlBody = a_html;
         signature = a_signature;
         inlineImages = a_images;
         }
      private MessageParts() {
         this(null, null, null, null);
         }
      /**
       * Walks the tag list once, and the first entry of each kind wins: kind 4 is the HTML body,
       * kind 5 the signature, kind 6 the inline content, and any other kind becomes primary only
       * if it is selected. For example, kinds [1 unselected, 2 selected, 4, 4, 6] give primary =
       * the kind-2 entry, htmlBody = the first kind-4 entry, signature = null. A null message or
       * tag list yields an all-null result.
       */
      public static MessageParts fromMessage(Knoten a_message) {
         if (a_message == null) return new MessageParts();
         TagList tags = a_message.getTagList();
         if (tags == null) return new MessageParts();
         TagEntry e_primary = null;
         TagEntry e_html = null;
         TagEntry e_signature = null;
         TagEntry e_images = null;
         for (TagEntry entry : tags) {
            CardField cf = entry.getTagOrNull();
            // One entry without a field makes the whole scan return empty parts, dropping matches
            // already found.
            if (cf == null) return new MessageParts();
            switch (cf.getKind()) {
               case 4:
                  if (e_html == null) e_html = entry;
                  break;
               case 5:
                  if (e_signature == null) e_signature = entry;
                  break;
               case 6:
                  if (e_images == null) e_images = entry;
                  break;
               default:
                  if (e_primary == null && entry.isSelected()) {
                     e_primary = entry;
                  }
                  break;
            }
         }
         return new MessageParts(e_primary, e_html, e_signature, e_images);
      }
   }

   private View rootView;
   private EditText subjectEdit;
   private EditText bodyEdit;
   private TextView subjectRead;
   private TextView bodyRead;
   private WebView bodyWeb;
   private View editPanel;
   private View inlineButton;
   private ColorPalette colorPalette;
   private KnotenAttachedList attachments;
   /**
    * Set by the selection callback so that clearSelection can end the selection mode after a style
    * is applied.
    */
   private ActionMode actionMode;

   private Knoten message;
   /**
    * Cached parse of the message; rebuilt only when _refreshLayout is asked to reload or when
    * nothing is cached yet.
    */
   private MessageParts parts;
   private boolean visible;
   /**
    * True while the WebView shows content; _updateLayout reads it so that bodyRead stays hidden
    * behind the WebView.
    */
   private boolean htmlActive = false;
   /**
    * Forwards each writability change unchanged as the readMode argument of _updateLayout.
    */
   private WriteGuard editState = new WriteGuard(false) {
      @Override public void onWritableChanged(boolean writable) {
         _updateLayout(writable);
         }
      };

   @Override public View onCreateView(LayoutInflater inflater,
         ViewGroup container, Bundle savedState) {
      rootView = inflater.inflate(R.layout.htmlbodyview, container, false);
      subjectEdit = (EditText)rootView.findViewById(R.id.hbv_subjectEdit);
      bodyEdit = (EditText)rootView.findViewById(R.id.hbv_bodyEdit);
      subjectRead = (TextView)rootView.findViewById(R.id.hbv_subjectRead);
      bodyRead = (TextView)rootView.findViewById(R.id.hbv_bodyRead);
      bodyWeb = (WebView)rootView.findViewById(R.id.hbv_bodyAdd);
      editPanel = rootView.findViewById(R.id.hbv_editPanel);

      // These constructors look up their buttons through rootView, so rootView must be inflated
      // before this point.
      new StyleButton(R.id.hbv_btnBold, new StyleSpan(Typeface.BOLD));
      new StyleButton(R.id.hbv_btnItalic, new StyleSpan(Typeface.ITALIC));
      new StyleButton(R.id.hbv_btnUnderline, new UnderlineSpan());
      new ColorButton(R.id.hbv_btnColorText, ColorMode.Vordergrund);
      new ColorButton(R.id.hbv_btnColorFill, ColorMode.Hintergrund);
      // onCreateActionMode returns true so the selection mode starts, and onPrepareActionMode
      // stores the mode each time it is prepared.
      bodyEdit.setCustomSelectionActionModeCallback(
            new android.view.ActionMode.Callback() {
               @Override public boolean onCreateActionMode(
                     android.view.ActionMode mode,
                     android.view.Menu menu) {
                  return true;
                  }
               @Override public boolean onPrepareActionMode(
                     android.view.ActionMode mode,
                     android.view.Menu menu) {
                  // Mode merken, damit clearSelection ihn beenden kann
                  actionMode = mode;
                  return false;
                  }
               @Override public boolean onActionItemClicked(
                     android.view.ActionMode mode,
                     android.view.MenuItem item) {
                  return false;
                  }
               @Override public void onDestroyActionMode(
                     android.view.ActionMode mode) {
                  actionMode = null;
                  }
               });
      rootView.findViewById(R.id.hbv_btnClear).setOnClickListener(
            new View.OnClickListener() {
               @Override public void onClick(View v) {
                  // getSpans returns every style that overlaps the selection, so a span reaching
                  // past either end is removed whole, not trimmed.
                  SpannableStringBuilder ssb =
                        (SpannableStringBuilder)bodyEdit.getText();
                  CharacterStyle[] applied = ssb.getSpans(
                        bodyEdit.getSelectionStart(),
                        bodyEdit.getSelectionEnd(),
                        CharacterStyle.class);
                  if (applied == null) return;
                  for (CharacterStyle style : applied) {
                     ssb.removeSpan(style);
                     }
                  clearSelection();
                  }
               });

      // Übernimmt den zusätzlichen HTML-Inhalt in den bearbeitbaren Text
      inlineButton = rootView.findViewById(R.id.hbv_btnInline);
      inlineButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            insertInline();
            }
         });

      // ColorPalette's field initialisers create the swatches from rootView, so it must be built
      // after the inflate.
      colorPalette = new ColorPalette();
      GridPanel list = (GridPanel)rootView.findViewById(R.id.hbv_attachList);
      attachments = new KnotenAttachedList(list, inflater);
      applyVisibility();
      // Sets the initial edit or read visibilities, because the guard's callback only fires on
      // later changes.
      _updateLayout(!isEditing());
      return rootView;
      }

   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // A draft is written only while the fragment is shown and editable.
      if (editState.isReadOnly() || !visible) return;
      saveDraft();
      }

   private void _refreshLayout(boolean reload) {
      // Reset first so that an earlier WebView state cannot leak into this pass.
      htmlActive = false;
      if (!visible) {
         subjectEdit.setText(null);
         bodyEdit.setText(null);
         subjectRead.setText(null);
         bodyRead.setText(null);
         return;
         }
      // Passing reload=false keeps the cached parts, so unsaved changes made through the entries
      // stay in place.
      if (reload || parts == null)
         parts = MessageParts.fromMessage(message);
      if (parts == null) return;

      String subject = StringUtils.nullToEmpty(
            parts.primary == null ? null : parts.primary.getName());
      boolean edit = isEditing();
      // The text goes into either the edit pair or the read pair, never both; the other pair keeps
      // its old text.
      TextView subjectTarget = edit ? subjectEdit : subjectRead;
      TextView bodyTarget = edit ? bodyEdit : bodyRead;

      subjectTarget.setText(subject);

      String html = StringUtils.nullToEmpty(
            parts.htmlBody == null ? null : parts.htmlBody.getName());
      String inline = parts.inlineImages == null
            ? null
            : parts.inlineImages.getName();
      // Non-empty inline content always goes to the WebView. Otherwise, in read mode only, a
      // non-empty HTML body goes to the WebView, and html is emptied so bodyRead receives "". For
      // example, htmlBody "<b>x</b>" with no inline content in read mode gives WebView "<b>x</b>"
      // and an empty bodyRead.
      htmlActive = !StringUtils.isEmpty(inline);
      if (htmlActive) {
         String wrapped = HtmlMailComposer.wrapHtml(inline);
         bodyWeb.loadData(wrapped, "text/html", "utf-8");
         }
      else if (!StringUtils.isEmpty(html) && !edit) {
         // Im Lesemodus wird der HTML-Text im WebView angezeigt
         bodyWeb.loadData(html, "text/html", "utf-8");
         htmlActive = true;
         bodyRead.setVisibility(View.GONE);
         html = "";
         }

      // Tags the framework does not know are passed to FontTagHandler during parsing.
      bodyTarget.setText(Html.fromHtml(
            html, null, new FontTagHandler()),
            TextView.BufferType.SPANNABLE);

      // Final visibility: the WebView follows htmlActive, bodyRead shows only in read mode without
      // the WebView, and the inline button shows only while editing with inline content pending.
      bodyWeb.setVisibility(htmlActive ? View.VISIBLE : View.GONE);
      bodyRead.setVisibility(!edit && !htmlActive ? View.VISIBLE : View.GONE);
      inlineButton.setVisibility(htmlActive && edit ? View.VISIBLE
            : View.GONE);
      }

   public void setVisible(boolean value) {
      // Repeated calls with the same value do nothing, so attachments are reloaded only on a real
      // change to visible.
      if (visible == value) return;
      visible = value;
      applyVisibility();
      _refreshLayout(false);
      if (visible) attachments.setKnoten(message);
      }

   private void applyVisibility() {
      // Safe to call before onCreateView; the view state is then applied by onCreateView.
      if (rootView != null)
         rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
      }

   /**
    * Converts the pending inline HTML to spans and appends it at the end of the editable body. It
    * then hides the WebView and the button, and clears the inline entry. After that, commitEdit
    * finds a null inline name and returns false without writing.
    */
   private boolean insertInline() {
      if (message == null) return false;
      if (parts == null || parts.htmlBody == null) return false;
      if (parts.inlineImages == null) return false;
      if (editState.isReadOnly()) return false;
      String inline = parts.inlineImages.getName();
      if (StringUtils.isEmpty(inline)) return false;
      // No image getter is given, so only the text and styles of the inline HTML are converted.
      Spanned spanned = Html.fromHtml(inline, null, null);
      bodyEdit.getText().append(spanned);
      bodyWeb.setVisibility(View.GONE);
      inlineButton.setVisibility(View.GONE);
      parts.inlineImages.setName(null);
      return true;
      }

   /**
    * Merges the editable body with the pending inline HTML into the body entry. Unlike saveDraft,
    * it does not store the subject, and it sets the same override that setLocked(true) sets, which
    * ends editing.
    */
   public boolean commitEdit() {
      if (message == null) return false;
      if (parts == null || parts.htmlBody == null) return false;
      if (!editState.isWritable()) return false;
      if (parts.inlineImages == null) return false;
      String inline = parts.inlineImages.getName();
      // Any non-null name counts as pending, an empty string included; a null name means nothing
      // is written.
      boolean modified = inline != null;
      if (modified) {
         // Drops any composing text so that the HTML conversion sees only committed spans.
         bodyEdit.clearComposingText();
         String html = Html.toHtml(bodyEdit.getText());
         // The inline HTML is appended raw after the converted body. For example, body "hi" and
         // inline "<img …>" give wrapHtml(toHtml("hi") + "<img …>").
         String wrapped = HtmlMailComposer.wrapHtml(html + inline);
         parts.htmlBody.setName(wrapped);
         if (parts.signature != null) {
            // The signature entry receives the body's plain text, without markup.
            String sigHtml = bodyEdit.getText().toString();
            parts.signature.setName(sigHtml);
            }
         parts.inlineImages.setName(null);
         editState.setOverride(true);
         }
      return modified;
      }

   /**
    * Persistiert die laufenden Eingaben in die Message-Felder, ohne
    * die inline-Insert-Strategie zu aktivieren (kein
    * `setName(null)` auf inline, kein Modus-Wechsel).
    */
   public boolean saveDraft() {
      if (message == null) return false;
      if (parts == null || parts.htmlBody == null) return false;
      if (editState.isReadOnly()) return false;
      // The subject is stored only when a primary entry was found, while the body is always
      // rewritten through toHtml and wrapHtml.
      if (parts.primary != null)
         parts.primary.setName(subjectEdit.getText().toString());
      String html = Html.toHtml(bodyEdit.getText());
      String wrapped = HtmlMailComposer.wrapHtml(html);
      parts.htmlBody.setName(wrapped);
      if (parts.signature != null) {
         String sigHtml = bodyEdit.getText().toString();
         parts.signature.setName(sigHtml);
         }
      return true;
      }

   public void setMessage(Knoten a_message) {
      // Checks object identity, so passing the same message again reuses the cached parts instead
      // of re-scanning its tags.
      boolean fresh = (message != a_message);
      message = a_message;
      // The guard is updated before the refresh so that isEditing already reflects the new
      // message.
      editState.updateFromItem(message);
      _refreshLayout(fresh);
      if (visible) attachments.setKnoten(message);
      }

   /**
    * Checks whichever view pair matches the mode. In read mode with the body in the WebView,
    * bodyRead is empty, so only the subject decides.
    */
   public boolean isEmpty() {
      if (parts == null) return true;
      if (!visible) return true;
      if (isEditing()) {
         return StringUtils.isEmpty(subjectEdit.getText().toString())
               && StringUtils.isEmpty(bodyEdit.getText().toString());
         }
      return StringUtils.isEmpty(subjectRead.getText().toString())
            && StringUtils.isEmpty(bodyRead.getText().toString());
      }

   /**
    * Schaltet zwischen Bearbeiten und Nur-Lesen um.
    */
   public void setLocked(boolean locked) {
      // Locked sets the override to TRUE. Unlocked removes the override (null) instead of
      // forcing false, so a read-only item stays read-only.
      editState.setOverride(locked ? Boolean.TRUE : null);
      }

   /**
    * Editing means the guard's override is not the TRUE value that setLocked(true) and commitEdit
    * set.
    */
   private boolean isEditing() {
      return !editState.matchesOverride(true);
      }

   /**
    * Escapes HTML special characters, then turns line breaks into <br />; for example "a<b\nc"
    * becomes "a&lt;b<br />c". Null or empty input is returned as is.
    */
   private String encodeText(String text) {
      if (StringUtils.isEmpty(text)) return text;
      return TextUtils.htmlEncode(text).replaceAll("\n", "<br />");
      }

   /**
    * Fasst Hauptfeld und die übrigen nicht leeren Einträge zu einem
    * HTML-Body zusammen, hängt ihn zusammen mit einem leeren
    * Begleitfeld an die Tag-Liste an und leert die übernommenen
    * Einträge.
    */
   public boolean writeMessage() {
      if (editState.isReadOnly()) return false;
      if (message == null) return false;
      TagList tags = message.getTagList();
      int index = tags.indexOfRecord();
      // Proceeds only when indexOfRecord returns -1 or 0.
      if (index < -1 || index > 0) return false;

      StringBuilder htmlBuf = new StringBuilder();
      TagEntry mainEntry = null;
      java.util.List<TagEntry> namedEntries
            = new java.util.ArrayList<TagEntry>();
      java.util.List<TagEntry> otherEntries
            = new java.util.ArrayList<TagEntry>();
      int idx = 0;
      // The first entry is the main entry; of the others, only those with a non-empty name are
      // merged.
      for (TagEntry entry : tags) {
         idx++;
         if (idx == 1) mainEntry = entry;
         else {
            otherEntries.add(entry);
            if (!StringUtils.isEmpty(entry.getName())) {
               namedEntries.add(entry);
               }
            }
         }

      String mainContent = mainEntry == null ? null : mainEntry.getName();
      // An empty main entry falls back to the signature text of the cached parts.
      if (StringUtils.isEmpty(mainContent))
         mainContent = parts == null || parts.signature == null ? null : parts.signature.getName();
      // The main entry keeps only the plain part, while the HTML part, if any, starts the buffer.
      String body = StringUtils.plainPart(mainContent);
      String html = StringUtils.htmlPart(mainContent);
      boolean insertMainBody = true;
      // After any content is in the buffer, each further entry gets a heading of its field label,
      // or <br /> when the label is empty. For example, html "x" plus entry "y" labelled "Note"
      // gives "x<p><strong>Note</strong><p>y", while with no html part the first entry "y" is
      // added with no heading.
      if (!StringUtils.isEmpty(html)) {
         htmlBuf.append(encodeText(html));
         insertMainBody = false;
         }
      if (mainEntry != null) mainEntry.setName(body);
      for (TagEntry entry : namedEntries) {
         if (!insertMainBody) {
            String name = entry.getTagOrNull() == null ? null : entry.getTagOrNull().getLabel();
            if (StringUtils.isEmpty(name)) {
               htmlBuf.append("<br />");
               }
            else {
               htmlBuf.append("<p><strong>");
               htmlBuf.append(encodeText(name));
               htmlBuf.append("</strong><p>");
               }
            insertMainBody = false;
            }
         htmlBuf.append(encodeText(entry.getName()));
         insertMainBody = false;
         }

      // Kind 4 is the kind that fromMessage takes as the HTML body; the field built from it with
      // kind 5 is taken as the signature and starts empty.
      CardField html_t = new CardField();
      html_t.setTag((short) 288);
      html_t.setKind((byte) 4);
      String wrapped = HtmlMailComposer.wrapHtml(htmlBuf.toString());
      tags.addEntry(html_t, wrapped);
      CardField edit_t = new CardField(html_t);
      edit_t.setKind((byte) 5);
      tags.addEntry(edit_t, "");

      // The merged entries are emptied only after their text is in the new body entry.
      for (TagEntry entry : namedEntries) entry.setName(null);

      // Neue Struktur frisch lesen, damit die Felder auf die neuen
      // Einträge zeigen.
      _refreshLayout(true);
      return true;
      }

   /**
    * readMode true shows the read views and hides the edit views and the format panel; bodyRead
    * additionally stays hidden while htmlActive.
    */
   private void _updateLayout(boolean readMode) {
      int editVisible = readMode ? View.GONE : View.VISIBLE;
      int readVisible = readMode ? View.VISIBLE : View.GONE;
      subjectEdit.setVisibility(editVisible);
      bodyEdit.setVisibility(editVisible);
      subjectRead.setVisibility(readVisible);
      bodyRead.setVisibility(readMode && !htmlActive ? View.VISIBLE
            : View.GONE);
      editPanel.setVisibility(editVisible);
      if (readMode) {
         // Entering read mode closes the color panel; a failure there is logged and does not stop
         // the layout switch.
         try {
            colorPalette.setMode(ColorMode.Off);
            }
         catch (Exception x) {
            Log.e("htmlBody", "ro", x);
            }
         }
      }

   /**
    * Re-renders from the cached parts without re-scanning the tag list.
    */
   public void reload() {
      _refreshLayout(false);
      }

   private void applySpan(CharacterStyle span) {
      SpannableStringBuilder ssb = (SpannableStringBuilder)bodyEdit.getText();
      int from = bodyEdit.getSelectionStart();
      int to = bodyEdit.getSelectionEnd();
      // Selection start can exceed end when the selection was dragged backwards, so the range is
      // put in order; for example 5..2 becomes 2..5.
      int min = Math.min(from, to);
      int max = Math.max(from, to);
      // A non-empty range widens as text is typed at its end but not at its start. An empty range,
      // a bare cursor, is inclusive on both sides, so text typed at the cursor takes the style.
      ssb.setSpan(span, min,
            max, max > min
            ? Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            : Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      clearSelection();
      colorPalette.setMode(ColorMode.Off);
      }

   private void clearSelection() {
      // Nothing to finish unless the text-selection mode is active.
      if (actionMode == null) return;
      // Selektion über das Beenden des ActionMode hinweg erhalten
      int start = bodyEdit.getSelectionStart();
      int end = bodyEdit.getSelectionEnd();
      // Finishing the mode can collapse the selection, so a non-empty range is set back
      // afterwards.
      actionMode.finish();
      if (end > start)
         bodyEdit.setSelection(start, end);
      }

   /**
    * Toggles the palette for its color mode; a missing view leaves the button without a listener.
    */
   private class ColorButton {
      private View view;
      private ColorMode mode;
      public ColorButton(int id, ColorMode mode) {
         view = rootView.findViewById(id);
         this.mode = mode;
         if (view == null) return;
         view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               colorPalette.toggleMode(ColorButton.this.mode);
               }
            });
         }
      }

   /**
    * Binds one fixed span object to a button and applies it to the current selection on click.
    */
   private class StyleButton {
      private View view;
      private CharacterStyle style;
      public StyleButton(int id, CharacterStyle style) {
         view = rootView.findViewById(id);
         this.style = style;
         if (view == null || style == null) return;
         view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               StyleButton.this.owner().applySpan(StyleButton.this.style);
               }
            });
         }
      final HtmlBodyView owner() {
         return HtmlBodyView.this;
         }
      }

   /**
    * One palette cell; a click applies the palette color at this index in the current mode, and
    * its picture is changed only when the view is an ImageView.
    */
   private class ColorSwatch {
      private View view;
      private int index;
      private ImageView image;

      public ColorSwatch(int id, int index) {
         view = rootView.findViewById(id);
         this.index = index;
         if (view == null) return;
         view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               colorPalette.applyColor(ColorSwatch.this.index);
               }
            });
         if (view instanceof ImageView) {
            image = (ImageView)view;
            }
         }

      public void setImage(int drawableId) {
         if (image != null) {
            image.setImageResource(drawableId);
            }
         }
      }

   /**
    * Html.fromHtml calls this for each tag it does not handle itself, at both the opening and the
    * closing tag; each call is passed to StringUtils.ensureTag with "font".
    */
   private class FontTagHandler implements Html.TagHandler {
      @Override public void handleTag(boolean opening, String tag,
            Editable output, XMLReader xmlReader) {
         StringUtils.ensureTag(tag, "font");
         }
      }

   /**
    * Off hides the palette, Vordergrund applies text colors and Hintergrund applies fill colors.
    */
   private enum ColorMode { Off, Vordergrund, Hintergrund }

   /**
    * Farbpalette für Vorder- und Hintergrundfarbe.
    */
   private class ColorPalette {
      /**
       * Parallel tables: index i selects the same color in the resource and picture tables and
       * matches swatch i, so all of them must keep the same length and order.
       */
      private int fgColors[] = new int[] {
         R.color.htmlColorFg0,
         R.color.htmlColorFg1,
         R.color.htmlColorFg2,
         R.color.htmlColorFg3,
         R.color.htmlColorFg4,
         R.color.htmlColorFg5,
         };
      private int bgColors[] = new int[] {
         R.color.htmlColorBg0,
         R.color.htmlColorBg1,
         R.color.htmlColorBg2,
         R.color.htmlColorBg3,
         R.color.htmlColorBg4,
         R.color.htmlColorBg5,
         };
      private int fgDrawables[] = new int[] {
         R.drawable.html_color_fg_0,
         R.drawable.html_color_fg_1,
         R.drawable.html_color_fg_2,
         R.drawable.html_color_fg_3,
         R.drawable.html_color_fg_4,
         R.drawable.html_color_fg_5,
         };
      private int bgDrawables[] = new int[] {
         R.drawable.html_color_bg_0,
         R.drawable.html_color_bg_1,
         R.drawable.html_color_bg_2,
         R.drawable.html_color_bg_3,
         R.drawable.html_color_bg_4,
         R.drawable.html_color_bg_5,
         };

      /**
       * Starts at Vordergrund so that the constructor's setMode(Off) differs from the current mode
       * and really hides the panel.
       */
      private ColorMode mode = ColorMode.Vordergrund;
      /**
       * Field initialisers run before the constructor body, so rootView must already hold the
       * inflated layout.
       */
      private ColorSwatch swatches[] = new ColorSwatch[] {
         new ColorSwatch(R.id.hbv_btnColor0, 0),
         new ColorSwatch(R.id.hbv_btnColor1, 1),
         new ColorSwatch(R.id.hbv_btnColor2, 2),
         new ColorSwatch(R.id.hbv_btnColor3, 3),
         new ColorSwatch(R.id.hbv_btnColor4, 4),
         new ColorSwatch(R.id.hbv_btnColor5, 5),
         };

      private final View panel;

      public ColorPalette() {
         panel = rootView.findViewById(R.id.hbv_colorPanel);
         setMode(ColorMode.Off);
         }

      public void setMode(ColorMode mode) {
         // Unchanged modes return early, so the pictures are reloaded only on a real switch.
         if (mode == this.mode) return;
         this.mode = mode;
         if (this.mode == ColorMode.Off) {
            panel.setVisibility(View.GONE);
            return;
            }
         panel.setVisibility(View.VISIBLE);
         // Swaps every swatch picture to the table of the new mode.
         int set[] = this.mode == ColorMode.Hintergrund ? bgDrawables
               : fgDrawables;
         for (int i = 0; i < set.length; i++) {
            swatches[i].setImage(set[i]);
            }
         }

      /**
       * Pressing the active button again closes the palette, and pressing the other one switches
       * to it. For example, Vordergrund plus fill gives Hintergrund, and fill again gives Off.
       */
      public void toggleMode(ColorMode triggering) {
         if (triggering != ColorMode.Off && triggering != mode)
            setMode(triggering);
         else setMode(ColorMode.Off);
         }

      /**
       * Resolves the color resource for the current mode and applies it as a span to the
       * selection, which also closes the palette. In Off mode a click does nothing, and
       * getResources needs the fragment to be attached.
       */
      public void applyColor(int index) {
         CharacterStyle span;
         switch (mode) {
            case Vordergrund:
               span = new ForegroundColorSpan(getResources().getColor(
                  fgColors[index]));
               applySpan(span);
               break;
            case Hintergrund:
               span = new BackgroundColorSpan(getResources().getColor(
                  bgColors[index]));
               applySpan(span);
               break;
            default:
               break;
            }
         }
      }
}
