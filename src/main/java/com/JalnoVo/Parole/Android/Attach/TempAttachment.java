package com.JalnoVo.Parole.Android.Attach;

import app.hydrate.BlockFileStore;
import app.lib.hydrate.DataStream;
import app.hydrate.ObjectDomain;
import app.hydrate.Token;
import util.core.FileNames;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Safe.VideoList;
import com.JalnoVo.Parole.Cipher;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.DeviceToken;
import com.JalnoVo.Parole.EncryptedPayload;
import com.JalnoVo.Parole.files.share.AppConfig;

import java.io.File;
import java.io.IOException;

/** Creates and manages an attachment held in a temporary message file.
  */
public class TempAttachment {
    private Knoten attachment = null;
    private boolean initialized = false;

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
            source.getInfo().setName(current.getDisplayName());
        }
        // The store is closed before the path is handed over, so the file is complete when current
        // gets it.
        cleanup();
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
            tempPath= ObjectDomain.getPath(source.getStore());
        }
    }

    public Knoten getAttachment() {
        // After success, later calls return the cached value until cleanup resets the flag.
        if (initialized) return attachment;
        if (lock == null) {
            initSource();
        } else {
            synchronized (lock) {
                initSource();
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
            // If closing fails, the handle is discarded instead; the fields are reset in either
            // case.
            source.getStore().close();
        } catch (IOException ex) {
            try {
                source.getStore().getHandle().discard();
            } catch (Exception ignored) { }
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
            String tempName= FileNames.format(FileNames.generateName(), false) + AppConfig.SUFFIX;
            tempPath= (new File(tempDir, tempName)).getAbsolutePath();
            DataStream tempData= BlockFileStore.openFile(tempPath);
            ParoleMessage msg= new ParoleMessage(tempData);
            return msg;
        } catch (Exception ex) {
        }
        return null;
    }

    /** Get the loaded Attachment, if any. */
    private Knoten resolveAttachment() {
        Knoten session= findSession();
        return (session == null)? null : session.getContent();
    }

    /** Get the loaded session Knoten, if any. */
    private Knoten findSession() {
        if (source == null) return null;
        CardFactory cf= new CardFactory(source);
        cf.prepare();
        // With no cipher option, the first matching session result is taken.
        CardFactory.FactoryResult fResult= cf.findResult((Cipher.CipherOption) null);
        if (fResult == null) return null;
        if (fResult.node == null) return null;
        // Marks the found node with type 14 before its content is handed out.
        fResult.node.setType(14);
        return fResult.node;
    }

    /** Initialize the temporary source. */
    private void initSource() {
      ParoleActivity.MasterSync initTask= new ParoleActivity.MasterSync() {
        @Override
        protected boolean perform(SyncVault voucher) {
            if (voucher == null) return false;
            Token dev= voucher.getDevice0();
            // Setup needs both the device token and the RSA key pair; without either, no temp file
            // is created.
            if (!(dev instanceof DeviceToken)) return false;
            DeviceToken devToken= (DeviceToken) dev;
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
      initTask.execute();
    }

    /** @return the default dir to put temp files in
      * or null if there is none.
      */
    private File getTempDir() {
        // A configured storage dir wins; if it is missing, the master file's folder is used.
        boolean useSafeSD= ParoleSettings.instance.safeUseSD.get();
        if (useSafeSD) {
            File safeDir= AppConfig.storageDir();
            if (safeDir != null) return safeDir;
        }

        // --- fall back to the directory of the master file ---
        String tryPath= ParoleSettings.instance.masterFile.get();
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
