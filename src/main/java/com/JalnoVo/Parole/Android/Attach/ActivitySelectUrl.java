/*
 * Lets the user pick one URL from a list passed in through Params and returns it as the data of
 * the result Intent, with a result code that says how to use it. In mode 1 (videos), each URL is
 * probed over HTTP on a background thread for its content type and length, and the list shows only
 * links that may be video. Probe results land in UrlInfo objects shared with a Selection map
 * supplied by the caller, so later calls skip URLs already probed. The loader thread works from a
 * queue that both onCreate and row binding fill, and it hands each finished result back to the UI
 * thread through urlList.post, which adds the item to visibleUrls, re-sorts and moves the progress
 * bar.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import lib.core.android.args.IntentArgs;
import app.data.ArrayShadowList;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import util.core.FileSizeFormatter;
import util.core.StringUtils;

/**
 * Picks URLs from a list handed in through Params; the chosen URI goes back in the result Intent.
 * Mode 1 shows only likely video links, which are probed one by one over HTTP.
 */
public class ActivitySelectUrl extends ParoleActivity {
   /**
    * True whenever mode is not 0; then only items that pass isShown are added to visibleUrls, and
    * unprobed items wait in the loader queue until their result decides.
    */
   private boolean filtering = false;
   private int mode = 0;
   /**
    * Number of items whose info is known, whether from the cache or from a finished probe;
    * compared with allUrls.size() to decide when probing is complete.
    */
   private int loadedCount = 0;
   /**
    * Row layout inflated by every UrlRow; onCreate switches it to the video layout in mode 1, so
    * it must be set before the adapter creates any row.
    */
   private int rowLayout = R.layout.activity_select_url_zeile;
   private DialogActivity.ProgressController progress =
      new DialogActivity.ProgressController();
   private LazyListView urlList;
   private String referer;
   private String userAgent;
   private LazyListView.ScalingUnitResizer unitResizer;
   //--------------------------------
   private static final Comparator<UrlItem> alternateInput =
      new Comparator<UrlItem>() {
         @Override
         public int compare(UrlItem i1, UrlItem i2) {
            // Loaded items sort before unloaded ones, and two unloaded items compare equal, so
            // items still being probed gather at the end.
            if (i1.loaded && !i2.loaded)
               return -1;
            if (i2.loaded && !i1.loaded)
               return 1;
            if (!i1.loaded)
               return 0;
            // both loaded now
            final boolean v1 = i1.isVideo();
            final boolean v2 = i2.isVideo();
            // Among loaded items, video or octet-stream types come first, then larger sizes; for
            // example, two loaded videos of 5000 and 200 bytes sort as 5000 first.
            if (v1 && !v2)
               return -1;
            if (v2 && !v1)
               return 1;
            // both video or both non-video
            if (i1.info.size > i2.info.size)
               return -1;
            if (i2.info.size > i1.info.size)
               return 1;
            return 0;
         }
      };
   //--------------------------------
   private ArrayShadowList<UrlItem> allUrls = new ArrayShadowList<>();
   /**
    * The items the adapter shows; only the UI thread changes it, because the loader thread posts
    * its additions and re-sorts.
    */
   private ArrayShadowList<UrlItem> visibleUrls = new ArrayShadowList<>();
   /**
    * Set only in mode 1; when null, visibleUrls keeps the input order.
    */
   private Comparator<UrlItem> sortOrder;
   /**
    * Map obtained from the caller's Selection argument; it may be null, in which case nothing is
    * reused or kept.
    */
   private HashMap<String, UrlInfo> infoCache;
   private UrlInfoLoader infoLoader;

   @Override
   protected void updateTitle() {
      // The title changes only in mode 1: "searching" while some probes are pending, then "found"
      // or "none" depending on whether any item is visible.
      if (mode != 1)
         return;
      if (loadedCount < allUrls.size())
         setTitle(R.string.asu_titleVideo);
      else if (visibleUrls.size() > 0)
         setTitle(R.string.asu_titleVideoFound);
      else
         setTitle(R.string.asu_titleVideoNone);
   }

   @Override
   protected void onCreate(Bundle saved) {
      super.onCreate(saved);
      setContentView(R.layout.activity_select_url);
      Params args = new Params();
      args.readFrom(getIntent());
      String urls[] = args.urls.get();
      // With no URLs there is nothing to pick, so the activity closes without setting a result.
      if (urls == null || urls.length < 1) {
         finish();
         return;
      }
      infoLoader = new UrlInfoLoader();
      referer = args.pageUrl.get();
      userAgent = ParoleSettings.instance.userAgent.getValue();
      // An empty configured user agent becomes null, so probes send none.
      if (StringUtils.isEmpty(userAgent))
         userAgent = null;
      mode = args.mode.get();
      filtering = (mode != 0);
      // Must be read before the UrlItems are built, because each UrlItem looks up and stores its
      // info in this map.
      infoCache = getCallArgument(Selection.class);
      ArrayShadowList<UrlItem> needInfo = new ArrayShadowList<>();
      if (mode == 1) {
         rowLayout = R.layout.activity_select_url_video;
         sortOrder = alternateInput;
         setTitle(R.string.asu_titleVideo);
      }
      loadedCount = 0;
      // Cached items with a known type count as loaded at once. For example, 5 URLs with 2 already
      // cached start the progress bar at 2 of 5, and only the other 3 are queued.
      for (int i = 0; i < urls.length; i++) {
         Uri u = Uri.parse(urls[i]);
         if (u == null)
            continue;
         UrlItem item = new UrlItem(u);
         allUrls.add(item);
         if (!filtering)
            visibleUrls.add(item);
         else if (!item.loaded)
            needInfo.add(item);
         else if (item.isShown())
            visibleUrls.add(item);
         if (item.loaded)
            loadedCount++;
      }
      // Every string may have been skipped, so the emptiness check is repeated here.
      if (allUrls.size() < 1) {
         finish();
         return;
      }
      progress.setMax(allUrls.size());
      progress.setProgress(loadedCount);
      progress.setProgressVisible(true);
      urlList = (LazyListView) findViewById(R.id.asu_urls);
      // The row size the user picks by scaling is saved to the settings and restored from them on
      // the next start.
      unitResizer = Objects.requireNonNull(urlList).new ScalingUnitResizer(
         10.0F, 90.0F, true) {
         @Override
         public void onItemSizeChanged(int newSize) {
            ParoleSettings.instance.zeileSizeUrl.setValue(newSize);
         }
      };
      unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeUrl.getValue());
      urlList.setUnitResizer(unitResizer);
      UrlAdapter adapter = new UrlAdapter();
      urlList.setItems(adapter);
      if (sortOrder != null)
         visibleUrls.sort(sortOrder);
      adapter.setSource(visibleUrls);
      // Only queues the items; the thread starts here if the queue was empty, otherwise in
      // onResume.
      infoLoader.enqueueAll(needInfo);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Restarts probing if the thread stopped; startThread does nothing while a thread is
      // running.
      infoLoader.startThread();
   }

   /**
    * One URL with its probe state. loaded becomes true after a probe even if it failed, and error
    * then holds the exception; row is the view currently showing it, read and written under the
    * loader queue lock.
    */
   private class UrlItem {
      public final Uri uri;
      public final UrlInfo info;
      boolean loaded;
      Exception error;
      public UrlRow row;

      public UrlItem(Uri uri) {
         this.uri = uri;
         String key = uri.toString();
         UrlInfo tmp = null;
         if (infoCache != null)
            tmp = infoCache.get(key);
         // New info objects go into the shared map right away, so the probe fills the caller's
         // cache entry directly.
         if (tmp == null) {
            tmp = new UrlInfo();
            if (infoCache != null)
               infoCache.put(key, tmp);
         }
         info = tmp;
         // An item counts as known only if its content type is set; a cached entry whose probe
         // returned no content type is therefore probed again.
         loaded = (info.mime != null);
      }

      public boolean isVideo() {
         if (info.mime == null)
            return false;
         if (info.mime.startsWith("video/"))
            return true;
         // Generic binary data is treated as possible video too.
         if (info.mime.startsWith("application/octet-stream"))
            return true;
         return false;
      }

      public boolean isShown() {
         switch (mode) {
            case 1:
               // Mode 1 keeps unknown types, video, HTML pages and octet-stream, and hides
               // everything else, such as images; in every other mode each item is shown.
               if (info.mime == null)
                  return true;
               if (info.mime.startsWith("video/"))
                  return true;
               if (info.mime.startsWith("text/html"))
                  return true;
               if (info.mime.startsWith("application/octet-stream"))
                  return true;
               return false;
            case 0:
               return true;
         }
         return true;
      }

      public String getDescription() {
         if (!loaded)
            return "";
         // A failed probe shows "!" followed by the exception message instead of type and size.
         if (error != null)
            return ('!' + error.getLocalizedMessage());
         StringBuilder desc = new StringBuilder();
         if (info.mime != null) {
            desc.append(info.mime);
            // The separator is added only when a size follows, e.g. "video/mp4 : " plus the
            // formatted size; with neither type nor size known, "?" is returned.
            if (info.size > 0)
               desc.append(" : ");
         }
         if (info.size > 0)
            desc.append(FileSizeFormatter.format((long) info.size));
         return (desc.length() > 0) ? desc.toString() : "?";
      }

      @Override
      public String toString() {
         if (!loaded)
            return uri.toString();
         return '(' + getDescription() + ") " + uri.toString();
      }
   }

   //--------------------------------
   public static class UrlInfo {
      public String mime;
      public int size;
   }

   /** What the probes found, by URL; the caller keeps it across selections of one page. */
   public static class Selection extends HashMap<String, UrlInfo> {
   }

   //--------------------------------
   private class UrlRow extends SelfScrollableContainer
      implements LazySelectable {
      private UrlItem item;
      private AutoSizeText nameView;
      private AutoSizeText infoView;
      private ImageFitView getButton;
      private ImageFitView naviButton;

      public UrlRow() {
         super(ActivitySelectUrl.this);
         getLayoutInflater().inflate(rowLayout, this);
         nameView = findViewById(R.id.asuz_name);
         infoView = findViewById(R.id.asuz_info);
         getButton = findViewById(R.id.asuz_get);
         if (getButton != null) {
            getButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  openUrl(true);
               }
            });
         }
         naviButton = findViewById(R.id.asuz_navi);
         if (naviButton != null) {
            naviButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  openUrl(false);
               }
            });
         }
      }

      private void openUrl(boolean get) {
         // Result 1 asks the caller to fetch the link and 2 to navigate to it. In mode 1 both
         // buttons give 3 for video types and 2 otherwise, and an unprobed row ignores the click.
         int result = get ? 1 : 2;
         if (mode == 1) {
            if (!item.loaded)
               return;
            result = item.isVideo() ? 3 : 2;
         }
         Intent i = new Intent();
         i.setData(item.uri);
         setResult(result, i);
         ActivitySelectUrl.this.finish();
      }

      private void updateIcon() {
         if (getButton == null)
            return;
         // Unprobed rows show a refresh icon, video rows an attach icon and other rows a browse
         // icon.
         if (!item.loaded)
            getButton.setImageResource(R.drawable.img_btn_refresh);
         else
            if (item.isVideo())
               getButton.setImageResource(R.drawable.img_btn_attach);
            else
               getButton.setImageResource(R.drawable.img_btn_browse);
      }

      /**
       * Returns the item currently bound to the row; the adapter uses it to map a row back to its
       * item.
       */
      UrlItem registerWithParents() {
         return item;
      }

      /**
       * Called from the loader thread, so showInfo is posted to the view's UI thread.
       */
      public void refresh() {
         try {
            nameView.post(new Runnable() {
               @Override
               public void run() {
                  showInfo();
               }
            });
         } catch (Exception x) {
         }
      }

      @Override
      protected void onMeasure(int wSpec, int hSpec) {
         super.onMeasure(wSpec, hSpec);
      }

      void bind(UrlItem newItem) {
         UrlItem oldItem = item;
         item = newItem;
         // Must run before showInfo so the loader drops the previous item from the queue and
         // probes the new one for this row.
         infoLoader.updateRow(this, item, oldItem);
         showInfo();
      }

      @Override
      public void refresh(boolean force) {
         showInfo();
      }

      public void showInfo() {
         if (item == null)
            return;
         nameView.setText(item.uri.toString());
         infoView.setText(item.getDescription());
         if (mode == 1)
            updateIcon();
      }
   }

   //--------------------------------
   private class UrlAdapter extends LazyListAdapter<UrlItem, UrlRow> {
      /**
       * The adapter's hooks: it creates rows, binds items to them and maps rows back to items
       * through these overrides.
       */
      @Override
      protected UrlItem getItem(UrlRow row) {
         return row.registerWithParents();
      }

      @Override
      protected void bind(UrlRow view, UrlItem item) {
         view.bind(item);
      }

      @Override
      protected UrlRow createView(UrlItem item) {
         return new UrlRow();
      }

      @Override
      protected int getLayoutId(UrlItem item) {
         return rowLayout;
      }
   }

   //--------------------------------
   private class UrlInfoLoader {
      private ArrayList<UrlItem> queue = new ArrayList<>();
      private Thread thread;

      private void startThread() {
         // thread is cleared by runLoop under the queue lock when the queue runs empty, so a later
         // enqueue starts a fresh thread.
         if (thread != null) {
            return;
         } else {
            thread = new Thread(new Runnable() {
                                   @Override
                                   public void run() {
                                      runLoop();
                                   }
                                }
            );
            thread.start();
         }
      }

      public void updateRow(UrlRow row, UrlItem newItem, UrlItem oldItem) {
         // Rebinding a row to the same item changes nothing. Otherwise the old item leaves the
         // queue and will not be probed unless bound again, and the new item, if unprobed and not
         // already queued, is appended with its row.
         if (newItem == oldItem)
            return;
         synchronized (queue) {
            if (oldItem != null) {
               queue.remove(oldItem);
               oldItem.row = null;
            }
            if (newItem != null && !newItem.loaded
                && !queue.contains(newItem)) {
               queue.add(newItem);
               newItem.row = row;
               startThread();
            }
         }
      }

      public void enqueueAll(ArrayShadowList<UrlItem> newItems) {
         // nur einreihen
         if (newItems == null)
            return;
         for (UrlItem item : newItems) {
            // A null row means the item is not on screen; when its probe finishes, loadInfo adds
            // it to visibleUrls if it passes isShown.
            updateRow(null, item, null);
         }
      }

      private void runLoop() {
         for (;;) {
            UrlItem url;
            synchronized (queue) {
               if (queue.size() < 1) {
                  thread = null;
                  return;
               }
               // Items are taken from the front, so probes run in the order they were queued.
               url = queue.remove(0);
            }
            if (url == null)
               continue;
            try {
               loadInfo(url);
            } catch (Throwable x) {
               Log.e("selectUrl", "loadInfo", x);
            }
         }
      }

      //--------------------------------
      private void loadInfo(UrlItem url) {
         if (url == null || url.loaded)
            return;
         final UrlItem probed = url;
         try {
            // The probe sends the configured user agent, the page URL as referer and cookies, and
            // records the response's content type and length.
            HttpDownloader getter = new HttpDownloader(url.uri) {
               {
                  this.userAgent = ActivitySelectUrl.this.userAgent;
                  this.referer = ActivitySelectUrl.this.referer;
               }

               @Override
               protected void process(HttpURLConnection c, InputStream in) {
                  probed.info.mime = c.getContentType();
                  probed.info.size = super.getContentLength(c);
               }
            };
            getter.withCookies();
            getter.download();
         } catch (Exception x) {
            url.error = x;
            Log.e("selectUrl", "getInfo", x);
         }
         // Set even after a failure, so the item is never probed again in this activity and the
         // progress count can reach the total.
         url.loaded = true;
         final UrlRow row;
         synchronized (queue) {
            // Read under the lock because bind on the UI thread may change or clear the row at the
            // same time.
            row = url.row;
         }
         if (row != null)
            row.refresh();
         urlList.post(new Runnable() {
            @Override
            public void run() {
               // Only rowless items, which filtering kept out of the list, are added here; items
               // that have a row are already in visibleUrls.
               if (row == null && filtering && probed.isShown()) {
                  visibleUrls.add(probed);
               }
               if (sortOrder != null)
                  visibleUrls.sort(sortOrder);
               loadedCount++;
               progress.setProgress(loadedCount);
               // When the last probe finishes, the title shows the final outcome and the progress
               // bar is hidden.
               if (loadedCount >= allUrls.size()) {
                  updateTitle();
                  progress.setProgressVisible(false);
               }
            }
         });
      }
   }

   /** The URLs to pick from, the page they were found on (sent as referer), mode 1: videos. */
   public static class Params extends IntentArgs {
      public final StringArrayField urls =
         new StringArrayField("urls", null);
      public final StringField pageUrl =
         new StringField("pageUrl", null);
      /**
       * The default of 0 shows every URL unprobed and unfiltered.
       */
      public final IntField mode =
         new IntField("mode", 0);
   }
}
