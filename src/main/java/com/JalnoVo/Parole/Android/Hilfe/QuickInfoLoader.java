/*
 * Parses QuickInfo XML documents into shared tables of text blocks, activities and their statuses,
 * which later load calls extend until clear is called. Top-level Block elements are stored by
 * their nr attribute after directive and layout handling, while Activity elements collect Status
 * elements whose Block children hold either inline text or references to stored blocks. Include
 * elements only queue URLs: the caller fetches them through nextUrl and feeds their content back
 * through parse or load. At the end of each load, every status tries again to resolve its pending
 * references, so a block may be defined in a document read after the one that refers to it.
 */
package com.JalnoVo.Parole.Android.Hilfe;

import android.util.Log;

import util.core.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static util.core.StringUtils.isEmpty;

public class QuickInfoLoader {
   /**
    * Queued include URLs; nextUrl moves each one to loadedUrls, after which addUrl never queues it
    * again.
    */
   public ArrayList<String> pendingUrls;
   public ArrayList<String> loadedUrls;
   private HashMap<String, Block> blocks;
   private HashMap<String, ActivityStatuses> activities;
   private ArrayList<ActivityStatuses> activityList;
   /**
    * Ids of top-level blocks that appeared again; only the first definition is kept.
    */
   private ArrayList<String> missingBlocks;

   public class Block
   {
      public final String blockId;
      public final String text;
      public final String body;

      /**
       * Statuses holding this block; mergeFrom keeps the list in step when a status is replaced.
       */
      private ArrayList<Status> owners = new ArrayList<>();

      Block(String blockId, String text, String body)
      {
         this.blockId = blockId;
         this.text = text;
         this.body = body;
      }
   }
   public class Status
   {
      public final String name;
      public final String help;
      /**
       * Holds inline blocks under their generated ids and resolved references under the referenced
       * ids.
       */
      private HashMap<String,Block> blocksById = new HashMap<>();
      /**
       * Referenced block ids not yet found in the loader's shared blocks table.
       */
      private ArrayList<String> pendingRefs = new ArrayList<>();

      Status(ActivityStatuses parent, String name, String help)
      {
         this.name = name;
         this.help = help;
      }

      /**
       * A ref attribute makes this element a reference and its content is ignored. Otherwise the
       * inner XML is only trimmed, without the directive and layout handling top-level blocks get,
       * and stored under a fresh id: with 3 blocks already known the id is "inline3". The block
       * goes into this status and into the shared table.
       */
      void readBlockElement(Element parent)
      {
         String refId = parent.getAttribute("ref");
         if (!isEmpty(refId))
         {
            addRef(refId);
            return;
         }
         String text = getInnerXml(parent);
         if (isEmpty(text)) return;
         text = text.trim();
         if (isEmpty(text)) return;
         String blockId = "inline" + blocks.size();
         Block block = new Block(blockId, text, parent.getAttribute("body"));
         blocksById.put(blockId, block);
         blocks.put(blockId, block);
         block.owners.add(this);
      }

      public Set<String> getBlockIds() {
         return blocksById.keySet();
      }

      public Collection<Block> getBlocks() {
         return blocksById.values();
      }

      /**
       * Blocks are moved, not copied: each block's owners list swaps the old status for this one.
       * The other status's own pendingRefs are carried over as well.
       */
      void mergeFrom(Status other)
      {
         if (other == null) return;
         for (Block block : other.blocksById.values())
         {
            blocksById.put(block.blockId, block);
            block.owners.remove(other);
            block.owners.add(this);
         }
         for (String refId : other.pendingRefs) addRef(refId);
      }

      /**
       * Skips empty ids, ids already pending and ids this status already holds.
       */
      private void addRef(String refId)
      {
         if (isEmpty(refId)) return;
         if (pendingRefs.contains(refId)) return;
         if (blocksById.containsKey(refId)) return;
         pendingRefs.add(refId);
      }

      /**
       * The index advances only past unresolved ids, because removing one shifts the next into
       * place: pending [a, b] with only b known ends as [a], with b moved into blocksById.
       * Unresolved ids stay pending for the next load.
       */
      void resolveRefs() {
         for (int i = 0; i < pendingRefs.size();) {
            Block myBlock = blocks.get(pendingRefs.get(i));
            if (myBlock == null) {
               i++;
               continue;
            }
            blocksById.put(pendingRefs.get(i), myBlock);
            pendingRefs.remove(i);
         }
      }
   }
   public class ActivityStatuses
   {
      public final String name;

      /**
       * Both collections hold the same Status objects; the list gives the display order used by
       * position lookups.
       */
      private HashMap<String,Status> statusByName = new HashMap<>();
      private ArrayList<Status> statuses = new ArrayList<>();

      ActivityStatuses(String name)
      {
         this.name = name;
      }

      /**
       * Out-of-range indexes, including negative ones, give null instead of throwing.
       */
      public Status getStatus(int index) {
         if ((index < 0) || (index >= statuses.size())) return null;
         return statuses.get(index);
      }

      /**
       * Counts inline blocks and resolved references only; pending references are not included.
       */
      public int countBlocks() {
         int count = 0;
         for (Status status : statuses) count += status.getBlockIds().size();
         return count;
      }

      public List<Status> getStatuses() {
         return statuses;
      }

      /**
       * Null is looked up as the empty name, which is the unnamed status kept at the front of the
       * list.
       */
      public Status findStatus(String name) {
         if (name == null) name = "";
         return statusByName.get(name);
      }

      void resolveAll() {
         for (Status status : statusByName.values()) status.resolveRefs();
      }

      /**
       * A new unnamed status goes to the front of the list and others go to the end. When a name
       * comes back with a different help, a new Status takes the old one's place in the list and
       * takes over its blocks and pending refs. With the same help, the existing status just gains
       * more blocks.
       */
      void readStatus(Element parent)
      {
         String name = parent.getAttribute("name");
         String help = parent.getAttribute("help");
         Status status = statusByName.get(name);
         if (status == null) {
            status = new Status(this, name, help);
            statusByName.put(name, status);
            if (name.length() < 1)
               statuses.add(0, status);
            else statuses.add(status);
         }
         else if (!StringUtils.equal(help, status.help))
         {
            int oldIndex = statuses.indexOf(status);
            Status newStatus = new Status(this, name, help);
            newStatus.mergeFrom(status);
            statusByName.put(name, newStatus);
            statuses.set(oldIndex, newStatus);
            status = newStatus;
         }

         // Hier darf es mehrere Alternativlösungen für den einen Status geben.
         NodeList nodes = parent.getElementsByTagName("Block");
         // getElementsByTagName returns Block elements at any depth below this status, matched by
         // exact case.
         for (int i = 0; i < nodes.getLength(); ++i)
         {
            status.readBlockElement((Element)nodes.item(i));
         }
      }

   }

   public QuickInfoLoader()
   {
      blocks = new HashMap<>();
      activities = new HashMap<>();
      activityList = new ArrayList<>();
      pendingUrls = new ArrayList<String>();
      loadedUrls = new ArrayList<>();
      missingBlocks = new ArrayList<>();
   }

   /**
    * Both patterns catch a directive with an optional name of letters, digits, slash or underscore
    * and trailing spaces; the first matches the escaped form that serialized XML text yields.
    */
   private static final Pattern jspDirectivePattern = Pattern.compile("&lt;%@([\\p{L}\\p{N}/_]+)? *%&gt;");
   private static final Pattern bracketDirectivePattern = Pattern.compile("\\[@([\\p{L}\\p{N}/_]+)? *\\]");
   private static final Pattern newlinePattern = Pattern.compile("[\r\n\t]");
   private static final Pattern leadingSpacesPattern = Pattern.compile("^ +");

   private String normalizeDirectives(String text) {
      text = replaceDirectives(text, jspDirectivePattern);
      text = replaceDirectives(text, bracketDirectivePattern);

      return text;
   }

   /**
    * Deletes CR, LF and tab outright without putting a space in their place, then removes spaces
    * at the very start of the whole string only: "\n  Hallo\n Welt" becomes "Hallo Welt".
    */
   private String stripLayout(String value) {

      Matcher matcher = newlinePattern.matcher(value);
      value = matcher.replaceAll("");

      matcher = leadingSpacesPattern.matcher(value);
      value = matcher.replaceAll("");

      return value;
   }

   public List<ActivityStatuses> getActivities() { return activityList; }

   public ActivityStatuses getActivity(String name) {
      if (name == null) return null;
      return activities.get(name);
   }

   /**
    * The string is turned into bytes with the platform default charset before parsing, and the
    * result is added to the existing tables.
    */
   public void parse(String xml) throws IOException, ParserConfigurationException, SAXException
   {
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
      load(doc);
   }

   public Block getBlock(String blockId) {
      if (blockId == null) return null;
      return blocks.get(blockId);
   }

   /**
    * Hands out queued URLs first in, first out, and returns null when none is queued.
    */
   public String nextUrl()
   {
      if (pendingUrls.size() < 1) return null;
      String result = pendingUrls.remove(0);
      loadedUrls.add(result);
      return result;
   }

   /**
    * Skips blocks without nr or with empty inner XML; a repeated nr is recorded in missingBlocks
    * and the first text is kept.
    */
   private void readBlock(Element parent) {
      String id = parent.getAttribute("nr");
      if (isEmpty(id)) return;
      if (blocks.containsKey(id)) {
         missingBlocks.add(id);
         return;
      }
      String text = getInnerXml(parent);
      if (isEmpty(text)) return;
      text = normalizeDirectives(text);
      text = stripLayout(text);
      Block block = new Block(id, text, parent.getAttribute("body"));
      blocks.put(id, block);
   }

   /**
    * pendingUrls is not emptied here, so URLs still queued remain after this call.
    */
   public void clear()
   {
      activities.clear();
      activityList.clear();
      blocks.clear();
      missingBlocks.clear();
      loadedUrls.clear();
   }

   private void readInclude(Element eInclude)
   {
      String url = eInclude.getAttribute("url");
      addUrl(url);
   }

   public void addUrl(String url) {
      if (isEmpty(url)) return;
      if (pendingUrls.contains(url)) return;
      if (loadedUrls.contains(url)) return;
      pendingUrls.add(url);
   }

   /**
    * The root must be named exactly QuickInfo, while child element names are compared in lower
    * case, so Block and BLOCK both count; text nodes and unknown elements are skipped.
    */
   public void load(Document doc)
   {
      if (doc == null) return;
      Element root = doc.getDocumentElement();
      if (root == null) return;
      if (!"QuickInfo".equals(root.getNodeName())) return;
      if (!root.hasChildNodes()) return;

      NodeList blockNodes = root.getChildNodes();
      for (int i = 0; i < blockNodes.getLength(); i++)
      {
         Node node = blockNodes.item(i);
         if (!(node instanceof Element)) continue;
         String name = node.getLocalName();
         if (name == null) name = node.getNodeName();
         if (name == null) continue;
         name = name.toLowerCase(Locale.US);

         if (name.equals("block")) readBlock((Element)node);
         else if (name.equals("activity")) readActivity((Element)node);
         else if (name.equals("include")) readInclude((Element)node);
      }

      // Resolution runs over every activity, including those from earlier loads, so their refs can
      // now reach blocks from this document.
      for (ActivityStatuses activity : activities.values())
         activity.resolveAll();
   }


   /**
    * Übersetzt &lt;%@x %&gt; / [@x] in &lt;%@x%&gt;
    */
   private String replaceDirectives(String text, Pattern pattern)
   {
      // Copies the text between matches and writes each directive as <%@name%> with the spaces
      // dropped: "a [@x ] b" becomes "a <%@x%> b".
      if (isEmpty(text)) return text;
      Matcher matcher = pattern.matcher(text);

      int pos = 0;
      StringBuilder result = new StringBuilder();
      while (matcher.find())
      {
         int posMatch = matcher.start();
         if (posMatch > pos) result.append(text.substring(pos, posMatch));
         String txtDirective = matcher.group(1);
         result.append("<%@");
         result.append(txtDirective);
         result.append("%>");
         pos = matcher.end();
      }

      // pos stays 0 only when nothing matched, and then the original string is returned unchanged.
      if (pos < 1) return text;
      if (pos < text.length()) result.append(text.substring(pos));
      return result.toString();
   }
   /**
    * Returns null for a null node or after a logged transform error, and "" for a node without
    * children; otherwise each non-comment child is serialized on its own and the parts are joined.
    */
   private String getInnerXml(Node parent) {
      if (parent == null) return null;
      if (!parent.hasChildNodes()) return "";
      String result = null;
      try
      {
         // Output is set to unindented XML without a declaration, so only the markup of the child
         // itself is produced.
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         Properties outputProp = new Properties();
         outputProp.setProperty(OutputKeys.INDENT, "no");
         outputProp.setProperty(OutputKeys.METHOD, "xml");
         outputProp.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         outputProp.setProperty(OutputKeys.STANDALONE, "yes");
         // The output is UTF-16, so Utf16StringStream can rebuild chars from byte pairs. It puts
         // the first byte in the high half, so it assumes big-endian byte order.
         outputProp.setProperty(OutputKeys.ENCODING, "UTF-16");
         transformer.setOutputProperties(outputProp);
         StringBuilder text = new StringBuilder();
         NodeList nodes = parent.getChildNodes();
         for (int i = 0; i < nodes.getLength(); i++)
         {
            Node node = nodes.item(i);
            if (node instanceof Comment) continue;
            // A fresh stream for each child starts the byte pairing anew for that transform's
            // output.
            Utf16StringStream out = new Utf16StringStream();
            StreamResult streamResult = new StreamResult(out);
            transformer.transform(new DOMSource(node), streamResult);
            String part = out.toString();
            // A leading byte-order mark of each transform, if any, is removed.
            if (part.startsWith("\uFEFF")) part = part.substring(1);
            text.append(part);
         }
         result = text.toString();
      }
      catch (TransformerConfigurationException e)
      {
         Log.e("QuickInfos", "innerXml", e);
      }
      catch (TransformerException e)
      {
         Log.e("QuickInfos", "innerXml", e);
      }
      return result;
   }

   // Collects big-endian UTF-16 bytes into a string
   private class Utf16StringStream extends OutputStream
   {
      private StringBuilder sb;
      private int pending = 0;
      private boolean second = false;

      Utf16StringStream()
      {
         sb = new StringBuilder();
      }

      @Override
      public String toString() {
         return sb.toString();
      }

      @Override
      public void write(int oneByte)
      {
         // Masking keeps only the low byte of the int that OutputStream passes. Bytes pair up with
         // the first as the high half: 0x00 then 0x41 appends 'A'. An odd final byte is held and
         // never appended.
         oneByte = (oneByte & 0xFF);
         if (second)
         {
            pending = ((pending << 8) | oneByte);
            sb.append((char)pending);
         }
         else pending = oneByte;

         second = !second;
      }
   }

   /**
    * Activity elements with the same name, in one document or across documents, share one entry
    * listed in order of first appearance; Status elements are taken from any depth below the
    * activity.
    */
   private void readActivity(Element parent)
   {
      String name = parent.getAttribute("name");
      ActivityStatuses activity = activities.get(name);
      if (activity == null) {
         activity = new ActivityStatuses(name);
         activities.put(name, activity);
         activityList.add(activity);
      }

      NodeList nodes = parent.getElementsByTagName("Status");
      for (int i = 0; i < nodes.getLength(); i++)
         activity.readStatus((Element)nodes.item(i));
   }
}
