/*
 * Foreground service that keeps a notification up while attachment downloads run in the
 * background. The static helpers count live AttachmentLoader jobs in TaskManager, and start or
 * idle checks send START or END action intents depending on that count. onStartCommand then either
 * promotes the service to foreground with a notification showing the count, or removes the
 * notification and saves the video list. Each count also finishes completed loader jobs that had
 * no failures.
 */
package com.JalnoVo.Parole.Android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.threads.TaskManager;

import com.JalnoVo.Parole.Android.Attach.AttachmentLoader;
import com.JalnoVo.Parole.Android.Safe.VideoList;
import com.JalnoVo.Video.R;

/** Erzeugt einen Dienst, der Anzeigt, daß im Hintergund Dateien
 *  heruntergeladen werden.
 *  Die Start- und Stop-Anforderungen erhält er als Intents.
 */
public class ParoleHintergrundService extends Service {

    /** Kanal der Download-Benachrichtigung (ab Android 8 nötig) */
    private static final String DOWNLOAD_CHANNEL = "downloads";

    /** Benachrichtigung zusammensetzen */
    public static Notification buildNotification(
                  Context context, int nDownloads
    ) {
        Resources res = context.getResources();

        Drawable drawDownload =
            res.getDrawable(R.drawable.img_btn_download_normal);
        Bitmap btnDownload = null;
        // The large icon is taken only from a BitmapDrawable; any other drawable type leaves it
        // null.
        if (drawDownload instanceof BitmapDrawable)
           { btnDownload = ((BitmapDrawable) drawDownload).getBitmap(); }

        final String id_text =
                 context.getResources()
                        .getString(R.string.hd_notificationText);

        final String title =
                 context.getResources()
                        .getString(R.string.hd_notificationTitle);

        // The low-importance channel is registered on every build; registering an existing id
        // again does not add a second channel.
        NotificationManagerCompat.from(context).createNotificationChannel(
                 new NotificationChannelCompat.Builder(DOWNLOAD_CHANNEL,
                         NotificationManagerCompat.IMPORTANCE_LOW).setName(title).build());
        final NotificationCompat.Builder  builder =
                 new NotificationCompat.Builder(context, DOWNLOAD_CHANNEL);
        builder.setLargeIcon(btnDownload);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentTitle(title);
        builder.setContentInfo((CharSequence) ("" + nDownloads));
        builder.setContentText(id_text);

        Intent intent = new Intent(
                context, ActivityNotificationTarget.class
        );
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing instance of the target
        // activity forward instead of stacking a new one.
        intent.addFlags(
         Intent.FLAG_ACTIVITY_SINGLE_TOP |
         Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
        intent.setAction(
                  "com.JalnoVo.Parole.action.SHOW_DOWNLOAD"
        );

        // The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
        // refreshes its content on each build; FLAG_IMMUTABLE is required when targeting Android
        // 12 or later.
        PendingIntent pendingIntent =
              PendingIntent.getActivity(
                 context,
                 0, // request code
                 intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
              );
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /** Dieser Dienst soll im Vordergrund laufen. */
    private void promoteToForeground() {
        int nDownloads = countActiveDownloads();
        Notification notification = buildNotification(
               this, nDownloads
        );
        // Notification id 2 identifies this foreground notification; the count shown is taken once
        // here and is not refreshed by this class.
        this.startForeground(2, notification);
    }

    /** Erfragt Anzahl noch aktiver Hintergrund-Downloads;
     *  beendete Downloads ohne Fehler werden abgeschlossen. */
    private static int countActiveDownloads() {
        TaskManager.Job[] jobs = TaskManager.getActiveJobs();
        if (jobs == null)
            { return 0; }

        int nDownloads = 0;
        for (int i = 0; i < jobs.length; i++)
        {
           TaskManager.Job nextJob = jobs[i];
           if (nextJob != null)
               {
               final Object obj = nextJob.getData();
               // Only jobs whose data is an AttachmentLoader count; all other jobs are ignored.
               if (obj instanceof AttachmentLoader)
                  {
                  // A loader with no live workers is not counted. It is finished if it had no
                  // failures and kept otherwise. For example, loaders with 2, 0 and 0 live
                  // workers, where the last one has failures, yield 1, finish the second and keep
                  // the third.
                  if (nextJob.countAlive() < 1)
                      { if (!nextJob.hasFailures()) // bei Fehler bleiben
                          { nextJob.finish(); }
                      }
                   else
                      { ++nDownloads; }
                  }
               }
        } // für alle Jobs

        return nDownloads;
    }

    /// Wird bei jedem Intent am Dienst aufgerufen.
    @Override public int onStartCommand(
                      Intent intent, int flags, int startId
    ) {
        // A null intent, as delivered on a sticky restart, matches neither action, since equals()
        // on a literal returns false for null.
        String action = (intent == null)  ? "" : intent.getAction();
        if ("com.JalnoVo.Parole.action.DOWNLOAD_BACKGROUND_START".equals(action)
              )
           { promoteToForeground();
           // START_STICKY asks the system to recreate the service if it is killed while downloads
           // run.
           return START_STICKY;
        } else
        if ("com.JalnoVo.Parole.action.DOWNLOAD_BACKGROUND_END".equals(action)
              )
           { demoteFromForeground();
        }
        return START_STICKY_COMPATIBILITY;
    } // onStartCommand

    @Override public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    } // onBind

    /// Startet den Hintergrunddienst bedingt.
    /// Der Dienst wird nur gestartet, wenn auch ein Download
    /// stattfindet.
    public static void startBackgroundService(Context context) {
        int count = ParoleHintergrundService.countActiveDownloads();
        // Counting also finishes completed loader jobs, so this call has side effects even when
        // nothing is started.
        if (count < 1)
            { return; }  // wir scheinen nicht zu laden

        Intent intent = new Intent(context, ParoleHintergrundService.class);
        intent.setAction(
           "com.JalnoVo.Parole.action.DOWNLOAD_BACKGROUND_START");
        context.startService(intent);
    }

    /// Fordert das Ende des Vordergrundbetriebs des Dienstes an.
    public static void stopBackgroundService(Context context) {
        if (context == null)  // Kontext war nicht bekannt
            { return; }

        Intent intent = new Intent(context, ParoleHintergrundService.class);
        intent.setAction(
           "com.JalnoVo.Parole.action.DOWNLOAD_BACKGROUND_END");
        context.startService(intent);
    }

    /// Stoppt Hintergrunddienst, sofern keine Daten heruntergeladen werden.
    public static void stopBackgroundIfIdle(Context context) {
        int count = ParoleHintergrundService.countActiveDownloads();
        if (count >= 1)
            { return; }  // wir laden noch
        stopBackgroundService(context);
    }

    /** Dieser Dienst soll im Hintergrund laufen. */
    private void demoteFromForeground() {
        // Passing true removes the notification; the service itself keeps running after this call.
        this.stopForeground(true);
        VideoList.saveIfLoaded();
    }

} // ParoleHintergrundService
