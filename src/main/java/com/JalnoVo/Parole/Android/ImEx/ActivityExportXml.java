package com.JalnoVo.Parole.Android.ImEx;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.lib.core.XmlWriter;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;
import app.threads.TaskManager;

import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.AttributedItem;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Parole.Android.Attach.AttachmentFiles;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;

// Export aktueller Knoten als XML
public class ActivityExportXml extends ActivityTransfer {

  /**
   * Passes false to the transfer base; the import activity passes true, so the flag separates the
   * two directions.
   */
  public ActivityExportXml() {
    super(false);
  }

  /** Eingaben aus dem UI uebernehmen */
  @Override
  protected boolean canStart() {
    if (node == null)
      return false;

    // Copies the UI state back into the shared settings before the export runs, because
    // XmlExporter reads only exportSettings, never the widgets.
    exportSettings.xmlFlat.setValue(flatCheck.isChecked());
    exportSettings.xmlDetails.setValue(detailsCheck.isChecked());
    exportSettings.xmlRelated.setValue(relatedCheck.isChecked());
    exportSettings.encodingAscii.setValue(encodingGroup.isFirstChecked());
    // Index 0 ignores attachments, 1 embeds them in the XML and 2 writes them to separate files;
    // loadSettings relies on this order.
    exportSettings.xmlAttachments.setValue(attachmentGroup.getSelectedIndex());
    return true;  // Ok - kann starten
  }

  /** Starter Hook - Exception werden uebergeben */
  @Override
  protected void runTransfer() throws IOException {
    if (node == null)
      return;

    // Runs in the transfer thread; an IOException is passed on to the caller rather than caught
    // here.
    XmlExporter task = new XmlExporter(node);
    task.export();
  }

  /** Ansicht beim Erzeugen mit der XML aus dem Designer aufbauen
   * @param savedInstanceState Bundle */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without a node no layout is set, so the widget fields stay null; the other hooks also return
    // early on a null node.
    if (node == null)
      return;

    setContentView(R.layout.activity_export_xml);

    flatCheck = (CompoundButton)findViewById(R.id.aex_flat);
    detailsCheck = (CompoundButton)findViewById(R.id.aex_details);
    relatedCheck = (CompoundButton)findViewById(R.id.aex_related);

    attachmentGroup = new OptionGroup(R.id.aex_groupAttachments,
            R.id.aex_attachmentIgnore,
            R.id.aex_attachmentEmbed,
            R.id.aex_attachmentFile
    );

    encodingGroup = new OptionGroup(R.id.aie_groupEncoding,
            R.id.aie_encodingAscii,
            R.id.aie_encodingUtf16);

    // in die Ansicht uebernehmen
    flatCheck.setChecked(exportSettings.xmlFlat.getValue());
    detailsCheck.setChecked(exportSettings.xmlDetails.getValue());
    relatedCheck.setChecked(exportSettings.xmlRelated.getValue());
    encodingGroup.setSelected(exportSettings.encodingAscii.getValue());
    attachmentGroup.setSelectedIndex(exportSettings.xmlAttachments.getValue());
  }

  /** Titel des Dialogs
   * @return String-Id des Titels */
  @Override
  protected int getDialogTitle() {
    return R.string.aex_dialogTitle;
  }

  // Erfolgsmeldung nach Verarbeitung im Thread
  @Override
  protected void onTransferDone() {
    // Called after the threaded work finishes, and closes the activity once the short toast is
    // shown.
    Toast.makeText(this, R.string.aie_msg_export_completed, Toast.LENGTH_SHORT).show();
    this.finish(); // und beenden
  }

  // Export der internen Struktur im XML-Format
  private class XmlExporter {

    /**
     * Progress counter shared by collecting and writing, so both passes add steps to the same run.
     */
    private TaskManager.Span counter = new TaskManager.Span();
    private Knoten sourceItem; // Export-basis
    private WrappedList<Knoten> items; // exportierte Eintraege
    private Knoten rootItem; // oberster Eintrag
    private boolean anyFlagged; // irgendein Eintrag ist markiert?
    private boolean includeRefs;  // im Export auch Refs referenzieren?
    /**
     * The trailing comments on the next two fields do not match how loadSettings fills them:
     * withDetails holds xmlFlat and withRelated holds xmlDetails.
     */
    private boolean withEncoding; // Encoding ist ASCII statt utf16
    private boolean withDetails;  // flache Struktur
    private boolean withRelated;  // Details mit schreiben
    private boolean embedAttachments; // in Felder exportieren
    private boolean fileAttachments;  // in externe Datei exportieren

    private XmlWriter writer;
    private File outputFile;
    private String attrLabelTag, attrHintTag, attrPriorityTag;
    private String mailTag, identityTag, nodeTag, fieldTag,
            attachmentTag, shippingTag, fieldDefinitionTag, listTag;
    private String numberAttr, parentAttr, typeAttr, templateAttr, statusAttr, definitionAttr;

    public XmlExporter(Knoten source) {
      sourceItem = source;
      items = new WrappedList<>();
    }

    // Versandeintraege schreiben
    private void writeMessages(MailConversation msgs) throws IOException {
      ReportChannel[] arr = msgs.getMessageArray();
      for (ReportChannel msg : arr) {
        writeReport(msg);
      }
    }

    private void loadSettings() {
      // The xmlRelated setting is not copied into a field; collectRelated reads it directly from
      // exportSettings.
      withEncoding = exportSettings.encodingAscii.getValue(); // in welchem Encoding?
      withDetails = exportSettings.xmlFlat.getValue(); // flache Struktur
      withRelated = exportSettings.xmlDetails.getValue(); // zusaetzliche Infos mit schreiben
      // An index outside 1 and 2, such as 0, leaves both attachment modes off.
      embedAttachments = exportSettings.xmlAttachments.getValue() == 1; // in Felder exportieren
      fileAttachments = (exportSettings.xmlAttachments.getValue() == 2); // in externe Dateien exportieren

      Resources r = getResources();
      mailTag = r.getString(R.string.aex_tagMail);
      identityTag = r.getString(R.string.aex_tagIdentity);
      fieldDefinitionTag = r.getString(R.string.aex_tagFeldDefinition);
      nodeTag = r.getString(R.string.aex_tagKnoten);
      fieldTag = r.getString(R.string.aex_tagFeld);
      attachmentTag = r.getString(R.string.aex_tagAnhang);
      shippingTag = r.getString(R.string.aex_tagVersand);
      listTag = r.getString(R.string.aex_tagListe);

      // These attribute names are fixed strings, while the element names come from string
      // resources.
      numberAttr = "nr";
      parentAttr = "parent";
      typeAttr = "type";
      templateAttr = "template";
      statusAttr = "status";
      definitionAttr = "definition";

      attrHintTag = r.getString(R.string.aex_attrHint);
      attrLabelTag = r.getString(R.string.aex_attrLabel);
      attrPriorityTag = r.getString(R.string.aex_attrPriority);
    }

    // Datei zum schreiben oeffnen
    private void openOutput() throws IOException {
      String baseName = sourceItem.getName();

      // The base name is set before the XML file is created, so attachment files written later
      // share the same stem.
      if (fileAttachments)
        // Startname fuer Anhaenge
        exportJob.setBaseName(baseName);
      
      outputFile = exportJob.createFile(baseName, ".xml"); // Zieldatei erzeugen
      XmlWriter.Encoding enc = withEncoding ? XmlWriter.Encoding.ASCII :
              XmlWriter.Encoding.UTF16;
      writer = new XmlWriter(outputFile.getAbsolutePath(), enc); // Schreiber oeffnen
    }
    
    // Knoten-und-Unterbaeume schreiben
    private void writeItems() throws IOException {
      // Nothing is collected, so no output file is created at all.
      if (items.size() < 1)
        return; // keine Zeilen mehr
      try {
        openOutput(); // Schreiber anlegen
        // A wrapping list element is only opened when more than one item is exported. It is not
        // explicitly ended here, so close is expected to handle it.
        if (withDetails && items.size() > 1) // liste
          writer.startElement(listTag); // Element oeffnen

        // Restarts the counter at the item count, so the progress counted while collecting is
        // replaced by the write pass.
        counter.startRun(items.size(), (byte) 1); // setzen
        writeNode(rootItem);    // Top-Knoten im Export-Bereich schreiben
      }
      finally {
        if (writer != null)
          writer.close();    // Datei schliessen
      }
      // A cancelled run deletes the partial file so that no truncated XML is left behind.
      if (TaskManager.isThreadCanceled()) {
        if (outputFile != null)
          outputFile.delete();  // uebriggebliebene Datei loeschen
      }
    }

    // Direktattribute schreiben
    private void writeNode(Knoten item) throws IOException {
      
      if (item == null)
        return; // nix mehr
      
      if (TaskManager.isThreadCanceled())
        return; // Abbruch eingetroffen

      // The list position is the exported number; for example, index 0 is written as nr="1". Items
      // outside the collected set are skipped together with their subtrees.
      int nr = items.indexOf(item); // ID dieses Eintrags
      if (nr < 0)
        return;  // nur die Auswahl schreiben

      counter.addProgress(1); // Fortschritt zaehlen

      String tag = tagFor(item);
      writer.startElement(tag);  // <branch...

      if (includeRefs) {  // Hinweise verlangt?
      
        writeIndexAttr(numberAttr, nr);

        if (withDetails)
          writeNodeAttr(parentAttr, item.getParent());

        if (withRelated) {  // zusaetzliche Information?
          writer.writeAttribute(typeAttr, Integer.toString(item.getType()));
          writeNodeAttr(templateAttr, item.getSource());
          writer.writeAttribute(statusAttr, String.valueOf(item.getStatus()));
        }
      }
      
      if ((Object) item instanceof AttributedItem)
        writeAttributes((AttributedItem) (Object) item);
      
      // Opt-felder und Anhaenge schreiben
      for (TagList.TagEntry tag2 : item.getTagList())
        writeTag(tag2);

      if (embedAttachments || fileAttachments) {
        for (Knoten.Attachment a : item.getAttachments())
          writeAttachment(a);
      }

      // Konversation?
      if (item instanceof MailConversation)
        writeMessages((MailConversation) item); // Versand schreiben
      
      // In flat mode the element is closed before the children, so they become siblings; otherwise
      // it stays open and the children nest inside it.
      if (withDetails)
        writer.endElement(); // Knoten/liste schliessen

      // Unterknoten suchen und ausgeben
      for (Knoten child : item.getChildren()) {
        writeNode(child);  // erst den ganzen Ast ...
      }
      if (!withDetails)
        writer.endElement(); // Knoten schliessen
    }

    // Export starten und machen
    public void export() throws IOException {
      
      if (sourceItem == null)
        return; // nix zu tun
      
      loadSettings(); // von aussen holen
      
      collectItems(sourceItem); // Arbeitsbereich sammeln
      
      if (TaskManager.isThreadCanceled())
        return;
      
      // rootItem has to be set before collectRelated, because visitNode compares against it and
      // may raise it.
      rootItem = sourceItem; // uebernehmen
      collectRelated(); // zusaetzliche Elemente erfassen
      // Numbers are only needed when several items might refer to each other. visitNode may
      // already have set this flag to true.
      includeRefs |= (withDetails || withRelated) && items.size() > 1;
      // Attachments are written only if at least one collected item is flagged.
      fileAttachments &= anyFlagged; // Anhaenge mit ausschreiben
      embedAttachments &= anyFlagged; // Anhaenge mit ausschreiben

      writeItems(); // alle Items mit einem Aufwasch schreiben
    }

    // Zusaetzliche Referenzen herausfinden
    private void collectRelated() {
      if (!exportSettings.xmlRelated.getValue())
        return; // nix zu tun

      // This uses size() on every pass because addRelated can append items, and those new items
      // get scanned as well.
      for (int ix = 0; ix < items.size(); ++ix) {
        Knoten item = items.get(ix);
        addRelated(item);
      }
    }

    // Knoten und untergeordnete adden
    private void addRelated(Knoten item) {
      if (item == null)
        return;

      for (Knoten related : item.getLinks()) {
        visitNode(related);
      }
      visitNode(item.getSource());

      if (item instanceof MailConversation) {
        // Versandhistorie einbauen
        writeMessageRefs((MailConversation) item); // Versand-Referenzen erfassen
      }
    }

    // Alle darunterhaengenden Zeilen sammeln
    private void collectItems(Knoten start) {
      if (start == null)
        return;
      
      if (TaskManager.isThreadCanceled())
        return; // Abbruch eingetroffen
      
      // Adds the item without a duplicate check; this relies on the children forming a tree.
      items.add(start);
      
      counter.addProgress(1); // Fortschritt zaehlen

      anyFlagged |= start.getFlags() != 0; // irgendein Eintrag ist markiert?

      for (Knoten child : start.getChildren()) {
        collectItems(child); // Unterknoten sammeln
      }
    }

    // Index-Attribut schreiben
    private void writeIndexAttr(String tag, int val) throws IOException {
      // Numbers are written 1-based; an indexOf result of -1 writes nothing.
      if (val >= 0 && includeRefs)
        writer.writeAttribute(tag, Integer.toString(val+1));
    }
    
    // Knoten-Index-Attribut schreiben
    private void writeNodeAttr(String tag, Knoten ref) throws IOException {
      if (ref == null || !includeRefs)
        return;  // nicht als Index
      
      writeIndexAttr(tag, items.indexOf(ref)); // Index bestimmen
    }

    // Name des Objekte als XML-Tag erzeugen
    private String tagFor(Knoten value) {
      if (value instanceof MailConversation)
        return mailTag;

      if (value instanceof Credential)
        return identityTag;

      if ((Object) value instanceof AttributedItem)
        return fieldDefinitionTag;

      return nodeTag;
    }

    // null sicheren Ref-Index ausgeben
    private void writeRefAttr(String tag, ObjectDomain.Ref<Knoten> value)
            throws IOException {
      // Passes the Ref itself to indexOf, not the resolved node.
      if (!ObjectDomain.isEmptyRef(value) && includeRefs)
        writeIndexAttr(tag, items.indexOf(value));
    }

    // Attribute fuer Knoten schreiben
    private void writeAttributes(AttributedItem attr)
            throws IOException {
      writer.writeAttribute(attrLabelTag, attr.getLabel()); // Bezeichnung
      writer.writeAttribute(attrHintTag, attr.getHint()); // Hinweis
      writer.writeAttribute(attrPriorityTag, Integer.toString(attr.getPriority()));
    }

    // Anhaenge als Element-Knoten erzeugen
    private void writeAttachment(Knoten.Attachment attach)
            throws IOException {
      if (attach == null)
        return; // weg
      
      if (TaskManager.isThreadCanceled())
        return; // Abbruch eingetroffen
      
      writer.startElement(attachmentTag); // <attachment...

      AttachmentInfo info = attach.getInfo();
      String name = null, title;
      if (info != null) {
        String tp = info.getMimeType(); // MimeType angeben
        writer.writeAttribute("contentType", tp);
        long len = info.getSize();
        // The length is written only when positive; zero or an unknown length is left out.
        if (len > 0)
          writer.writeAttribute("contentLen", String.valueOf(len));
        
        title = info.getTitle(); // angeblicher Titel
        writer.writeAttribute("title", title);

        name = info.getFileName();
        writer.writeAttribute("name", name);
      }
      
      LazyStream stream = attach.getStream();
      if (stream != null) {
        if (fileAttachments) {
          AttachmentFiles files = new AttachmentFiles(ActivityExportXml.this, attach);
          String end = files.getSuggestedSuffix();
          // name stays null if the attachment has no info.
          File extFile = exportJob.createFile(name, end);
          if (files.saveToFile(extFile, true))
            writer.writeAttribute("file", extFile.getName());
        }
        if (embedAttachments) {
          // A failure while reading or writing the embedded bytes is passed on to the caller.
          try {
            byte[] data = stream.getBytes();
            writer.writeBytes(data);
          }
          catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
          }
        }
      }
      writer.endElement(); // </attachment>
    }

    /** allen verlinktem aufsteigend in den Arbeitsbereich mit aufnehmen
     * @param a Startknoten */
    private void addAncestors(Knoten a) {
      // Stops at rootItem, so the root is never added twice by this walk.
      if (a == null || a == rootItem)
        return;
      if (!items.contains(a))
        items.add(a);  // hinzunehmen, vor Rekursion!
      addAncestors(a.getParent());
    }

    // Feld schreiben
    private void writeTag(TagList.TagEntry tag) throws IOException {
      if (tag == null)
        return; // NeinDanke
      if (!tag.hasValue())
        return; // ohne Inhalt

      writer.startElement(fieldTag);  // <feld...
      writer.writeAttribute(attrLabelTag, tag.getKey());  // bezeichnung
      AttributedItem definition = tag.getFilter();
      if (definition != null && includeRefs)
        writeIndexAttr(definitionAttr, items.indexOf(definition)); // Feld-Definition
      String val = tag.getName();
      writer.writeText(val);
      writer.endElement(); // </feld>
    }

    // Einzelnen Versandnachweis schreiben
    private void writeReport(ReportChannel msg) throws IOException {
      if (msg == null)
        return;
      
      writer.startElement(shippingTag);
      writer.endElement();
    }

    // Referenzen der Versandeintraege erfassen
    private void writeMessageRefs(MailConversation mails) {
      if (mails == null)
        return;
      ReportChannel[] arr = mails.getMessageArray();
      for (ReportChannel entry : arr) {
        visitNode(entry.getMainEntry());
        visitNode(entry.getAltEntry());
      }
    }

    // zusaetzlichen Knoten erfassen
    private void writeRefNode(ObjectDomain.Ref<Knoten> arg) {
      if (ObjectDomain.isEmptyRef(arg))
        return;
      visitNode((Knoten) ObjectDomain.resolve(arg));
    }

    // Knoten kann als Assoziation angegeben werden
    private void visitNode(Knoten start) {
      if (start == null)
        return;
      
      if (!start.isAlive())
        return;

      // Any included association turns numbering on, even if it was already collected.
      includeRefs = true;

      if (items.contains(start))
        return;

      // The node is added before recursing so that a cycle stops at the contains check.
      items.add(start);  // vor Rekursion eintragen
      counter.addProgress(1L); // Fortschritt zaehlen
      
      if (start.isUnder(rootItem)) {
        addAncestors(start.getParent()); // bis zu diesem Knoten
        return;
      }
      
      Knoten oldRoot = rootItem;
      // If the new node is outside the current root, a common higher root is looked up. When none
      // is found the node stays in items but the root is unchanged.
      Knoten anchor = start.findAnchor(oldRoot); // hoeherer Knoten?
      if (anchor == null)
        return;
      rootItem = anchor;
      // The new root is added without a contains check.
      items.add(rootItem);

      // Vorfahren aufnehmen
      addAncestors(oldRoot.getParent()); // bisher
      addAncestors(start.getParent()); // bis zu diesem Knoten
    }

  }
  
  //--------------------------------------------------------------------

  // Steuer-GUI
  private CompoundButton flatCheck, detailsCheck, relatedCheck;
  private OptionGroup attachmentGroup;
  private OptionGroup encodingGroup;
}
