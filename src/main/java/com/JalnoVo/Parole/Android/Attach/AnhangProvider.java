/*
 * Serves attachment data to other apps through a content URI whose last path segment is a random
 * key, and builds Intents that point at an attachment. A static map shared by every Attachment and
 * the provider links each key to its Attachment from creation until dispose. Data comes from a
 * Source, either a file or an in-memory byte array streamed through a pipe, and an attachment can
 * also be reached as a file path or as an entry in a WebServer store. onCreate must have run
 * before buildIntent creates content URIs, because it sets the static prefix.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.WebServer;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import util.core.FileNames;
import util.core.StringUtils;

public class AnhangProvider extends ContentProvider {
   /**
    * Registry of live attachments by key; every access is synchronized on the map itself.
    */
   private static HashMap<String, Attachment> attachments =
      new HashMap<>();
   private static String authorityPrefix;

   public static Attachment create(Knoten.Attachment node) {
      return new Attachment(node);
   }

   @Override
   public int delete(Uri uri, String where, String[] whereArgs) {
      throw new UnsupportedOperationException("Not supported by this provider");
   }

   //--------------------------------
   @Override
   public String getType(Uri uri) {
      Attachment a = findAttachment(uri, false);
      // Unknown keys and attachments without a Source report no type.
      if (a == null || !a.hasSource())
         return null;
      return a.getMime();
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException("Not supported by this provider");
   }

   @Override
   public boolean onCreate() {
      authorityPrefix = getContext().getResources().getString(
         R.string.anhangProviderAuthority);
      authorityPrefix = ContentResolver.SCHEME_CONTENT + "://"
                        + authorityPrefix + "/";
      return true;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
      // The requested mode is not checked; any open failure, including an IOException, is turned
      // into FileNotFoundException.
      Attachment a = findAttachment(uri, false);
      if (a == null || !a.hasSource())
         throw new FileNotFoundException();
      try {
         ParcelFileDescriptor pfd = a.openDescriptor();
         if (pfd != null)
            return pfd;
      } catch (IOException x) {
         // dann eben nicht
      }
      throw new FileNotFoundException();
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection,
                       String[] selectionArgs, String sortOrder) {
      // Every query gets an empty cursor with only an "_id" column.
      return new MatrixCursor(new String[]{"_id"});
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection,
                     String[] selectionArgs) {
      throw new UnsupportedOperationException("Not supported by this provider");
   }

   private Attachment findAttachment(Uri uri, boolean cleanup) {
      if (uri == null)
         return null;
      synchronized (attachments) {
         // The key is the URI's last path segment; with cleanup set, the lookup also removes the
         // entry.
         String k = uri.getLastPathSegment();
         Attachment a = attachments.get(k);
         if (a != null && cleanup)
            attachments.remove(k);
         return a;
      }
   }

   //--------------------------------
   public static class Attachment {
      private Knoten.Attachment request;
      private String key;
      private File file;
      private WebServer store;
      private Source source;
      private String storeKey;

      private File cachePath(String mime) {
         // The path is the temp directory setting plus the key, with an extension only if the MIME
         // type maps to one; e.g. a type mapping to "mp4" gives tempPath + "/" + key + ".mp4".
         String ext = AttachmentFiles.getExtensionForMime(mime);
         String base = ParoleSettings.instance.tempPath.getValue() + '/' + key;
         if (ext != null)
            base = base + '.' + ext;
         return new File(base);
      }

      private boolean register() {
         // Returns false on a key collision so the constructor can draw another UUID.
         String k = FileNames.format(UUID.randomUUID(), true);
         synchronized (attachments) {
            if (attachments.containsKey(k))
               return false;
            key = k;
            attachments.put(key, this);
            return true;
         }
      }

      //--------------------------------
      public void setSource(Source src) {
         source = src;
      }

      public boolean hasSource() {
         return (source != null);
      }

      public ParcelFileDescriptor openDescriptor() throws IOException {
         if (source == null)
            return null;
         return source.open();
      }

      public boolean store() {
         if (store == null)
            return false;
         String mime = getMime();
         // The store entry is named after the key, so it stays unique, and the returned key is
         // kept so that dispose can remove it.
         storeKey = store.registerNamedAttachment(request, fileName(mime));
         return (storeKey != null);
      }

      /**
       * Ends the attachment's life: it leaves the registry, so its content URI stops resolving,
       * its Source is released (a FileSource deletes its file), and any store entry is removed.
       */
      public void dispose() {
         synchronized (attachments) {
            attachments.remove(key);
         }
         if (source != null)
            source.release();
         if (storeKey != null && store != null)
            store.removeEntry(storeKey);
      }

      //--------------------------------
      private Attachment(Knoten.Attachment request) {
         this.request = request;
         while (!register()) {
            // retry until the random key is unique
         }
      }

      private String fileName(String mime) {
         String ext = AttachmentFiles.getExtensionForMime(mime);
         // Falls back to "dat" when the MIME type has no known extension.
         if (StringUtils.isEmpty(ext))
            ext = "dat";
         return key + "." + ext;
      }

      private Uri cacheUri(String mime) {
         if (file != null)
            return Uri.fromFile(file);
         else
            return Uri.fromFile(cachePath(mime));
      }

      private Uri storedUri(String mime) {
         if (store == null)
            return null;
         // The store is started before its URI is built.
         store.ensureStarted();
         return store.getUri(fileName(mime));
      }

      //--------------------------------
      public File getFile() {
         // Derives the path from the key and the current MIME type, as cacheUri does when no file
         // was set.
         return cachePath(getMime());
      }

      public Intent buildIntent(int type, String action, boolean view) {
         Intent intent = new Intent();
         String mime = getMime();
         String typeName = AttachmentInfo.normalizeMimeType(mime);
         intent.setType(typeName);
         Uri uri;
         // Type 0 uses the WebServer store (null without one), 2 and 3 use this provider's content
         // URI, and any other value uses a file URI for the set file or the cache path.
         switch (type) {
            default:
               uri = cacheUri(mime);
               break;
            case 0:
               uri = storedUri(mime);
               break;
            case 2:
            case 3:
               uri = Uri.parse(authorityPrefix + key);
               break;
         }
         intent.setAction(action);
         // SEND puts the URI in EXTRA_STREAM even if it is null; other actions attach URI and type
         // only when view is requested and a URI exists.
         if (Intent.ACTION_SEND.equals(action)) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
         } else if (view && uri != null) {
            intent.setDataAndType(uri, typeName);
         }
         return intent;
      }

      public String getMime() {
         AttachmentInfo info = request.getInfo();
         return (info == null) ? null : AttachmentFiles.nameOf(info);
      }

      public void setFile(File file) {
         this.file = file;
      }

      public void setStorage(WebServer store) {
         this.store = store;
      }
   }

   //--------------------------------
   public static abstract class Source {
      /**
       * Opens a new read descriptor on each call; release frees what the Source owns and does
       * nothing by default.
       */
      protected abstract ParcelFileDescriptor open() throws IOException;

      public void release() {
      }
   }

   //--------------------------------
   public static class FileSource extends Source {
      public final File file;

      public FileSource(File file) {
         this.file = file;
      }

      @Override
      public void release() {
         // Releasing a file source deletes the file it wraps.
         if (file != null)
            file.delete();
      }

      @Override
      protected ParcelFileDescriptor open() throws FileNotFoundException {
         if (file == null)
            return null;
         return ParcelFileDescriptor.open(file,
                                          ParcelFileDescriptor.MODE_READ_ONLY);
      }
   }

   //--------------------------------
   public static class BytesSource extends Source {
      public final byte data[];

      public BytesSource(byte[] data) {
         this.data = data;
      }

      @Override
      protected ParcelFileDescriptor open() throws IOException {
         if (data == null)
            return null;
         // Each open builds its own pipe and writer, so every reader gets the whole array from the
         // start; the read end is returned.
         PipeWriter writer = new PipeWriter();
         return writer.pipe[0];
      }

      private class PipeWriter {
         private ParcelFileDescriptor pipe[];
         private FileOutputStream out;
         private int written = 0;
         /**
          * Writes the remaining chunks on its own thread, then closes the write end so the reader
          * sees end of stream.
          */
         private Runnable writer = new Runnable() {
            @Override
            public void run() {
               try {
                  while (writeChunk()) {
                  }
               } catch (IOException x) {
                  Log.e("transfer", "write", x);
               }
               try {
                  out.close();
               } catch (IOException x) {
                  // mehr kann man nun wirklich nicht machen
               }
            }
         };

         public PipeWriter() throws IOException {
            pipe = ParcelFileDescriptor.createPipe();
            out = new FileOutputStream(pipe[1].getFileDescriptor());
            // The first chunk is written on the calling thread. The thread starts only when more
            // than one chunk remains; otherwise out is closed here.
            if (writeChunk()) {
               new Thread(writer).start();
            } else {
               out.close();
            }
         }

         private boolean writeChunk() throws IOException {
            // Writes at most 64000 bytes and returns whether data remains. For 150000 bytes the
            // writes are 64000 (in the constructor), 64000 and 22000, and the last returns false;
            // an empty array writes nothing and returns false.
            if (data.length - written <= 0)
               return false;
            final int CHUNKSIZE = 64000;
            int chunkSize = Math.min(data.length - written, CHUNKSIZE);
            out.write(data, written, chunkSize);
            written += chunkSize;
            return (written < data.length);
         }
      }
   }
}
