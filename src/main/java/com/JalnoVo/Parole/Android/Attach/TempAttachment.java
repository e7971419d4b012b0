package com.JalnoVo.Parole.Android.Attach;

import app.hydrate.BlockFileStore;
import app.hydrate.StoreBase;
import app.hydrate.ObjectDomain;
import app.hydrate.Token;
import util.core.FileNames;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Safe.VideoList;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.DeviceToken;
import com.JalnoVo.Parole.EncryptedPayload;
import com.JalnoVo.Parole.files.share.AppConfig;

import java.io.File;
import java.io.IOException;

/** Creates and manages an attachment held in a temporary message file.
  */
public class TempAttachment {
    private Knoten attachment = null;
    private volatile boolean initialized = false;
    private boolean storeClosed = false;

    private String tempPath;
    private SyncVault source;
    /**
     * When set, initSource runs under this monitor so parallel getAttachment calls share one
     * setup.
     */
    private Object lock; // optional lock for initialization

    public TempAttachment() {
        this(null);
    }

    public TempAttachment(Object lock) {
        this.lock = lock;
    }

    /** Clean up the temp file. */
    public void deleteTemp() {
        // The path is saved first because cleanup clears tempPath.
        String tPath= tempPath;
        cleanup();
        if (tPath != null) {
            (new File(tPath)).delete();
        }
    }

    /** Applies the display name of {@code current} to the attachment, ends the
      * session and hands the temp file path to {@code current}.
      * Does nothing if there is no attachment.
      */
    public void commit(VideoList.VideoItem current) {
        // source is non-null whenever attachment is, because both are set together and cleared
        // together by cleanup.
        if (attachment == null) return;
        // Copied before cleanup clears tempPath; ownership of the file moves to current.
        String newPath= tempPath;
        if (current != null) {
            attachment.setName(current.getDisplayName());
            VaultItem list = source.getCurrentList();
            if (list != null) list.setName(current.getDisplayName());
        }
        // The store is closed before the path is handed over, so the file is complete when current
        // gets it.
        cleanup();
        if (!storeClosed) {
            if (newPath != null) (new File(newPath)).delete();
            return;
        }
        if (current != null) current.setPath(newPath);
    }

    /** Wraps an existing attachment. */
    public TempAttachment(Knoten attachment) {
        this.attachment= attachment;
        if (this.attachment != null) {
            // Wrapping sets the source but not initialized, so the first getAttachment rebuilds
            // both via initSource.
            this.source= this.attachment.getVault();
        }
        if (source != null) {
            tempPath= ObjectDomain.getPath(source);
        }
    }

    public Knoten getAttachment() {
        // After success, later calls return the cached value until cleanup resets the flag.
        if (initialized) return attachment;
        if (lock == null) {
            initSource();
        } else {
            synchronized (lock) {
                if (initialized) return attachment;
                initSource();
                attachment= resolveAttachment();
                initialized= true;
                return attachment;
            }
        }
        // Resolved outside the lock; a null result is cached as well, since initialized is set
        // regardless.
        attachment= resolveAttachment();
        initialized= true;
        return attachment;
    }

    /** Clean up an in-progress session. */
    private void cleanup() {
        if (source == null) return;
        try {
            // What was written is flushed and the file closed; if that fails the file is left as
            // it is. The fields are reset in either case.
            storeClosed= false;
            ObjectDomain domain = source.getDomain();
            domain.flush();
            domain.getStore().close(true);
            storeClosed= true;
        } catch (IOException ex) {
        } finally {
            source = null;
            attachment= null;
            initialized= false;
            tempPath= null;
        }
    }

    /** Create a temporary message file. */
    private ParoleMessage createTempSource() {
        File tempDir= getTempDir();
        if (tempDir == null) return null;
        try {
            // A generated unique name with the app's message suffix avoids clashing with existing
            // temp files.
            String tempName= FileNames.format(FileNames.generateName(), false) + AppConfig.EXTENSION;
            tempPath= (new File(tempDir, tempName)).getAbsolutePath();
            StoreBase tempData= BlockFileStore.openFile(tempPath);
            ParoleMessage msg= new ParoleMessage(tempData);
            return msg;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Get the node that takes the attachment: the session's first card, made when missing (the
     * video list looks for the video there).
     */
    private Knoten resolveAttachment() {
        Knoten session= findSession();
        if (session == null) return null;
        if (!session.getChildren().isEmpty()) return session.getChildren().get(0);
        return new CardFactory(source).create(1);
    }

    /** Get the session Knoten (the folder of slot 1, made when missing), if any. */
    private Knoten findSession() {
        if (source == null) return null;
        CardFactory cf= new CardFactory(source);
        cf.prepare();
        Knoten folder= cf.getFolder(1);
        if (folder == null) return null;
        // Marks the found node with type 14 before its content is handed out.
        folder.setType(14);
        return folder;
    }

    /** Initialize the temporary source. */
    private void initSource() {
      // The master file vouches for the new source: its keys are shared with it.
      String masterPath= ParoleSettings.instance.masterFile.getValue();
      if (StringUtils.isEmpty(masterPath)) return;
      ParoleActivity.MasterOpener initTask= new ParoleActivity.MasterOpener(masterPath, true) {
        @Override
        protected boolean onOpened(SyncVault voucher) {
            if (voucher == null) return false;
            Token dev= voucher.getDevice0();
            // Setup needs both the device token and the RSA key pair; without either, no temp file
            // is created.
            if (!(dev instanceof DeviceToken)) return false;
            DeviceToken devToken= (DeviceToken) dev;
            // The key pair is made on first use (getKeys) for a master that has none yet.
            voucher.getKeys();
            EncryptedPayload rsa= voucher.getRsaKeyPair();
            if (rsa == null) return false;
            ParoleMessage tempMsg= createTempSource();
            if (tempMsg == null) return false;
            // The entity is built before the keys are attached, so source is already set if
            // attaching throws.
            source= ParoleMessage.entityFromMessage(tempMsg);
            devToken.attachTo(tempMsg);
            rsa.attachTo(tempMsg);

            Ledger pubPrefs= voucher.getDevice();
            if (pubPrefs != null) {
                // Applies the device ledger to the new source when one exists.
                source.getResult(pubPrefs);
            }
            return true;
        }
      };
      initTask.run();
    }

    /** @return the default dir to put temp files in
      * or null if there is none.
      */
    private File getTempDir() {
        // A configured storage dir wins; if it is missing, the master file's folder is used.
        boolean useSafeSD= ParoleSettings.instance.safeUseSD.getValue();
        if (useSafeSD) {
            File safeDir= AppConfig.getSdCardDir();
            if (safeDir != null) return safeDir;
        }

        // --- fall back to the directory of the master file ---
        String tryPath= ParoleSettings.instance.masterFile.getValue();
        if (StringUtils.isEmpty(tryPath)) return null;
        try {
            File masterFile= new File(tryPath);
            // A bare file name has no parent, which gives null here.
            return masterFile.getParentFile();
        } catch (Exception ex) {
        }
        return null;
    }
}
