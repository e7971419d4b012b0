package com.JalnoVo.Parole.Android.File;

import android.content.Context;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import app.hydrate.StoreBase;
import app.hydrate.Timestamp;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;
import util.core.StringUtils;

import com.JalnoVo.Parole.DocumentSync;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Android.Sync.SyncJob;
import com.JalnoVo.Parole.Android.Sync.TrafficView;
import com.JalnoVo.Parole.Android.Trust.TrustWakeLock;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Runs a background task that downloads a profile's data with a SyncJob into a new file next to
 * the profile's database. onSuccess or onFailure is reported when the task ends.
 */
public class FileImporter {
  private Context context;
  private VaultItem profile;
  private String username;
  private UUID profileId;
  private String folderName;
  private String filePath;
  protected Ledger settings;
  public FileImporter(Context context, VaultItem profile) {
    this.context = context;
    // Only untagged profiles are kept; for any other profile startImport returns false.
    if (profile != null && profile.isUntagged())
      this.profile = profile;
  }
  public void showDeleteError(String path) {
    if (StringUtils.isEmpty(path)) return;
    String msg = context.getResources().getString(R.string.msg_tempFileNotDeleted);
    try {
      msg = String.format(msg, path);
      Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    } catch (Exception ignore) {
    }
  }
  /**
   * Picks a random "<uuid>.tmp" name in the target's directory, trying up to three times. Returns
   * null if the path has no parent or all tries collide. The file itself is not created.
   */
  public File createTempFile(String targetPath) {
    if (targetPath == null) return null;
    File path = new File(targetPath);
    String walsROM = path.getParent();
    if (walsROM == null) return null;
    for (int i = 3; i > 0; i--) {
      try {
        UUID tweak = UUID.randomUUID();
        File file = new File(walsROM, tweak.toString() + ".tmp");
        if (!file.exists()) return file;
      } catch (Exception ignore) {
      }
    }
    return null;
  }
  public boolean startImport() {
    if (context == null || profile == null) return false;
    ReportTask task = new ReportTask(context, R.string.arr_taskName) {
      private String outputPath;
      private String parentDir;
      private boolean imported = false;
      private TrustWakeLock wakeLock = new TrustWakeLock(context);
      @Override
      protected void onDetailsToggled(boolean expanded) {
        wakeLock.release();
        if (outputPath != null) {
          if (imported && expanded) {
            onSuccess(filePath, outputPath);
            return;
          } else {
            new File(outputPath).delete();
          }
        }
        onFailure(filePath);
      }
      @Override
      protected void onAutoDismiss() {
        wakeLock.release();
        if (outputPath == null) {
          onFailure(filePath);
        } else {
          onSuccess(filePath, outputPath);
        }
      }
      @Override
      protected void doWork() throws Exception {
        username = profile.getTag();
        // An early return leaves outputPath null, which the dismiss handlers report as failure.
        if (username == null) return;
        profileId = profile.getUuid();
        folderName = profile.getName();
        settings = profile.getDatabase().getDevice();
        filePath = ObjectDomain.getPath(profile.getDatabase());
        TokenCreator crm = new TokenCreator(profile);
        progressInfo.setLabel(getContext().getString(R.string.arr_taskPartCreate));
        String token = crm.createRepl(Timestamp.now().plusMillis(60 * 60 * 1000), 1, (byte) 0);
        if (token == null) return;
        if (TaskManager.isThreadCanceled()) return;
        progressInfo.setLabel(getContext().getString(R.string.arr_taskPartDownload));
        ArrayList<String> recips = new ArrayList<String>();
        recips.add(username);
        wakeLock.acquire();
        File targetFile = new File(filePath);
        parentDir = targetFile.getParent();
        String attImport = AppConfig.getDisplayName(targetFile.getAbsolutePath());
        String tempWals = AppConfig.uniqueName(parentDir, attImport);
        // The local outputPath is assigned to the field only after the download, so a cancel
        // before that point never leads to deleting or reporting a partial file.
        String outputPath = new File(parentDir, tempWals + AppConfig.EXTENSION).getAbsolutePath();
        SyncJob job = new SyncJob(username, token, null, outputPath);
        if (TaskManager.isThreadCanceled()) return;
        job.execute();
        if (TaskManager.isThreadCanceled()) return;
        progressInfo.setLabel(getContext().getString(R.string.arr_taskPartActivate));
        this.outputPath = outputPath;
        SyncVault payload = null;
        StoreBase source = StoreBase.open(outputPath);
        ParoleMessage message = new ParoleMessage(source);
        try {
          payload = ParoleMessage.entityFromMessage(message);
          imported = DocumentSync.updateEntry(payload, profileId, username, folderName);
          if (imported && !TaskManager.isThreadCanceled()) {
            String waitLabel = context.getString(R.string.urt_later);
            setTitleOverride(waitLabel);
            payload.operations.storeNames(recips);
          }
        } finally {
          // Runs even when parsing or the update throws, so the message's loaded content is always
          // released.
          message.unloadAll();
        }
        if (!imported) {
          TaskManager.postError(R.string.arr_taskFehlerActivate, new Exception());
        }
      }
    };
    task.addView(new TrafficView(context));
    task.start();
    return true;
  }
  protected void onSuccess(String importedPath, String tempFilePath) {
    // The default implementation always throws, so callers of startImport must override this.
    throw new NullPointerException();
  }
  protected void onFailure(String path) {
  }
}
