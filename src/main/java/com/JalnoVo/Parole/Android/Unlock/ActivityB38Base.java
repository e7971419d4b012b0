/*
 * Base activity that lets subclasses offer a crypter choice, unlock with an enrolled fingerprint,
 * and save the current master key to an NFC tag, a connected watch or a fingerprint-guarded store.
 * onCreate builds the dialog indicator, the NFC dispatcher and the fingerprint manager.
 * onPostCreate hides the NFC and watch switches when NFC permission or watch nodes are missing,
 * and onPause turns off NFC dispatch and fingerprint listening. The inner helpers share the outer
 * activity's currentMaster, menuHelper and fingerprintManager, and report completion through
 * overridable hooks. Opening NFC settings uses request code 13110, and onActivityResult then
 * resumes or dismisses the pending NFC save.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import app.nfc.NfcForegroundDispatcher;
import app.nfc.NfcTag;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Widget.CheckButton;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Video.R;

import util.core.AppLog;
import util.core.StringUtils;

///////////////////////////////////////////////////////////////////////////////
//
// ActivityB38Base: crypter choice, fingerprint, NFC and watch storage
//
///////////////////////////////////////////////////////////////////////////////

public class ActivityB38Base extends ParoleActivity {
    /**
     * Icon controller created in onCreate; updateConfirmState switches it between the tick
     * drawable and no icon, so it must exist before that method runs.
     */
    protected DialogActivity.IconController dialogIndicator;
    protected CheckButton aesCheckButton;
    protected CheckButton keypaCheckButton;
    /**
     * Set by selectCrypter so that only its first call picks a button; later calls leave the
     * user's choice alone.
     */
    protected boolean crypterChosen;
    protected Button confirmButton;
    /**
     * Created in onCreate and disabled in onPause; onActivityResult checks its enabled state after
     * the NFC settings screen returns.
     */
    protected NfcForegroundDispatcher nfcAdapterHelper;
    protected CompoundButton saveNfcSwitch;
    protected CompoundButton saveWatchSwitch;
    /**
     * When set, onActivityResult uses it to retry or abandon the save; the save dialog's finish
     * handler sets it back to null.
     */
    protected SaveToNfcHelper nfcSaver;
    /**
     * Set in onActivityResult when the NFC settings screen returns while an NFC save is pending.
     */
    protected boolean returnedFromNfcSettings;

    protected boolean fingerprintFlag;
    protected FingerprintManagerCompat fingerprintManager;
    /**
     * True only when fingerprint permission is granted, a manager was obtained and at least one
     * fingerprint is enrolled; it stays false if that check throws.
     */
    protected boolean fingerprintAvailable;
    /**
     * Assigned by the FingerprintHelper constructor, so onPause stops the most recently created
     * helper.
     */
    protected FingerprintHelper fingerprintHelper;

    //
    //-------------------------------
    //

    private void hideView(int resID) {
        // Views missing from the current layout are skipped, so subclasses may use layouts without
        // these ids.
        View v = findViewById(resID);

        if (v != null)
            v.setVisibility(View.GONE);
    }

    /**
     * Binds both crypter buttons first, then hides the label and group unless privacy is shown;
     * the buttons stay bound while hidden, so getChosenCrypter and selectCrypter still work on
     * them.
     */
    protected void setupCrypterChoice()
    {
        aesCheckButton = findViewById(R.id.b38d_crypterAES);
        keypaCheckButton = findViewById(R.id.b38d_crypterKeypa);

        // Keep the crypter choice visible if privacy is shown
        if (SetupConfig.instance.showPrivacy)
            return;

        // Hide
        hideView(R.id.b38d_textCrypter);
        hideView(R.id.b38d_crypterGroup);
    }

    // Returns the chosen crypter
    protected int getChosenCrypter() {
        // Null check
        if (aesCheckButton == null)
            return 0;

        // Check
        if (aesCheckButton.isChecked())
            return 21;
        else
            return 15;
    }

    //
    //--------------------------------
    //
    // Package interface

    protected FileRegistry getFileRegistry() {
        // Get the file registry
        return FileRegistry.getInstance(this);
    }

    /**
     * An empty master file setting counts as having no default master.
     */
    @SuppressWarnings("RedundantIfStatement")
    protected boolean hasDefaultMaster() {
        // Check if a default master exists
        if (StringUtils.isEmpty(ParoleSettings.instance.masterFile.getValue()))
            return false;
        else
            return true;
    }

    @Override
    protected boolean needsCompleteSync() {
        // Overrides the parent hook so this activity does not ask for a complete sync.
        return false;
    }

    @Override
    protected boolean isDialogAllowed() {
        return false;
    }

    /**
     * Derives the indicator icon, the confirm button and the icon menu from isPasswordAcceptable;
     * with the base implementation all three end up off until a subclass overrides it.
     */
    protected void updateConfirmState() {
        boolean hasPrivacy = isPasswordAcceptable();;

        // Indicate the secured state
        if (hasPrivacy) {
            dialogIndicator.setIconDrawable(R.drawable.img_btn_tick);
        }
        else {
            dialogIndicator.setIconBitmap(null);
        }

        // Enable the confirm button according to secure state
        if (confirmButton != null)
            confirmButton.setEnabled(hasPrivacy);

        dialogIndicator.setIconOpensMenu(hasPrivacy);
    }

    /**
     * Subclasses override this to report whether the entered password is good enough; the base
     * refuses every password.
     */
    protected boolean isPasswordAcceptable() {
        return false;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the NFC settings round trip is handled here; other request codes are left to the
        // parent call above.
        switch (requestCode) {
            // Request code passed when the NFC save dialog opens the system NFC settings; the
            // result code is ignored and only the adapter's enabled state decides whether to retry
            // the save or close the dialog.
            case 13110:
                if (nfcSaver != null) {
                    returnedFromNfcSettings = true;

                    if (nfcAdapterHelper.isEnabled())
                        nfcSaver.saveToNfc();
                    else
                        nfcSaver.dismissDialog();
                }
                break;
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The parent onCreate runs first, before the NFC and fingerprint helpers are created.
        super.onCreate(savedInstanceState);

        // Create the dialog helper
        dialogIndicator = new DialogActivity.IconController();

        // Do not show for the moment
        getNavi().setEnabled(false);

        // Create the NFC adapter helper
        nfcAdapterHelper = new NfcForegroundDispatcher(this);

        // Create the fingerprint handler
        try {
            // Fingerprint setup only runs with permission; otherwise fingerprintManager stays null
            // and any code that authenticates needs that permission granted first.
            if (AppPermissions.hasFingerprintPermission()) {
                fingerprintManager = FingerprintManagerCompat.from(this);
                fingerprintAvailable = (fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints());
            }
        }
        catch (Exception ex) {
            // An exception is logged rather than thrown, so activity creation continues with
            // fingerprintAvailable left false.
            AppLog.warnWithListener("parole", "Fingerprint", ex);
        }
    }

    @Override
    protected void onPause() {
        // Stopping NFC dispatch and fingerprint listening here keeps neither running while the
        // activity is in the background; stopListening marks the cancel as user-made so no error
        // toast appears.
        super.onPause();

        // Disable the adapter
        nfcAdapterHelper.disable();

        // Disable the fingerprint listener
        if (fingerprintHelper != null)
            fingerprintHelper.stopListening();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has finished, so the switches from the subclass layout can be looked
        // up.
        super.onPostCreate(savedInstanceState);

        // Try to get the NFC switch. If it's present, then hide it if NFC is not supported
        saveNfcSwitch = findViewById(R.id.b38_saveNfc);

        // Check permission to use NFC
        if (!nfcAdapterHelper.hasPermission()) {
            // Hide the save switch if there is no permission for NFC
            if (saveNfcSwitch != null)
                saveNfcSwitch.setVisibility(View.GONE);
        }

        // Try to get the watch switch
        saveWatchSwitch = findViewById(R.id.b38_saveWatch);

        // Remove it if there is no watch
        if (!WatchConnectedService.hasNodes())
            saveWatchSwitch.setVisibility(View.GONE);
    }

    //
    //--------------------------
    //

    protected void raiseFileVersion(byte version) {
        // Assure that the file is added
        FileRegistry reg = getFileRegistry();
        // Makes sure the master path is registered, then raises its stored kind to version only
        // when it is lower, never lowering it; for example kind 2 with version 3 becomes 3, while
        // kind 3 with version 2 stays 3.
        FileItem item = reg.findByPath(settings.masterPath);

        // Add if not there
        if (item == null) {
            reg.addPath(true, settings.masterPath);
            // Looked up again after adding so the item refers to the entry the registry now holds.
            item = getFileRegistry().findByPath(settings.masterPath);
        }

        // Should never null
        if (item == null)
            return;

        // Increase version
        if (item.getKind() < version)
            item.setKind(version);

        // The registry is saved even when the kind did not change.
        reg.saveToPrefsNow();
    }

    /**
     * Does nothing until setupCrypterChoice has bound the buttons, and nothing after the first
     * successful call.
     */
    protected void selectCrypter(int crypter) {
        // Null check
        if (aesCheckButton == null)
            return;

        // Check what we need
        if (crypterChosen)
            return;

        // Select
        crypterChosen = true;

        // Uses the same value 15 that getChosenCrypter returns for the keypa button; every other
        // value selects AES.
        if (crypter == 15)
            keypaCheckButton.setChecked(true);
        else
            aesCheckButton.setChecked(true);
    }

    //
    // InnerClass: SaveToNfcHelper
    //
    protected class SaveToNfcHelper {
        /**
         * Name stored with the encrypted master in the tag record; an empty name makes saveToNfc
         * refuse to start.
         */
        private String fileName;
        /**
         * Separate dispatcher from the outer nfcAdapterHelper, used here to test NFC support and
         * whether it is switched on.
         */
        private NfcForegroundDispatcher nfcHelper;
        /**
         * The dialog currently shown; saveToNfc replaces it, and the finish handler clears state
         * only while the finished dialog is still this one.
         */
        private NfcSaveDialog nfcDialog;

        /**
         * Gives the anonymous DialogTask in saveToNfc access to the outer activity's fields.
         */
        final ActivityB38Base getOuter() {
            return ActivityB38Base.this;
        }

        protected void clearDialogRef() {
            nfcDialog = null;
        }

        private class NfcSaveDialog extends Dialog {

            /**
             * Set only by the overwrite button; lets writeToTag drop the tag's other records when
             * the full list does not fit.
             */
            private boolean overwriteConfirmed;
            private View overwriteView;
            private View enableView;
            private TextView infoText;
            private TextView errorText;
            /**
             * Tag remembered after a full-tag error so the overwrite button can retry the same
             * tag.
             */
            private NfcTag pendingTag;

            /**
             * Uses the menu helper's themed context; when NFC is on the enable link is hidden,
             * otherwise the info text says NFC is off and the link stays for opening settings.
             */
            public NfcSaveDialog() {
                super(menuHelper.getThemedContext());

                setContentView(R.layout.dialog_save_to_nfc);
                setTitle(R.string.dstn_title);

                // Get the controls
                enableView = findViewById(R.id.dstn_enable);
                overwriteView = findViewById(R.id.dstn_overwrite);
                infoText = findViewById(R.id.dstn_info);
                errorText = findViewById(R.id.dstn_error);

                // Hide controls
                errorText.setVisibility(View.GONE);
                overwriteView.setVisibility(View.GONE);

                // Add click handlers
                enableView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open the NFC settings
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        // The result arrives in the outer onActivityResult under the same request
                        // code.
                        startActivityForResult(intent, 13110);

                    }
                });

                // Retrying with the remembered tag after setting overwriteConfirmed makes
                // writeToTag take the overwrite path.
                overwriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set overwrite
                        overwriteConfirmed = true;

                        // Try again
                        writeToTag(pendingTag);
                    }
                });

                // Show/hide Enable button
                if (nfcHelper.isEnabled()) {
                    enableView.setVisibility(View.GONE);
                }
                else {
                    infoText.setText(R.string.dstn_disabled);
                }
            }

            /**
             * Always returns false so callers can return its result directly as a failed write.
             */
            private boolean showError(int resErr) {
                errorText.setText(resErr);
                errorText.setVisibility(View.VISIBLE);
                return false;
            }

            /**
             * Merges the new encrypted record into the records already cached on the tag and
             * writes the biggest message that fits. For example, with capacity 144, a full list of
             * 200 bytes and a single record of 90: the first attempt shows the full error and
             * offers overwrite; after confirming, the list without other records is written, or
             * the lone 90-byte record if that list is still over 144.
             */
            public boolean writeToTag(NfcTag nfcTag) {
                // Check
                if (nfcTag == null)
                    return false;
                else if (!nfcTag.hasTag())
                    return showError(R.string.dstn_error_incompatible);
                else if (!nfcTag.isWritable())
                    return showError(R.string.dstn_error_readonly);

                // Encrypt for the TAG
                EncryptedPasswordRecord ePwdRec = EncryptedPasswordRecord.create(currentMaster, fileName);

                // An encryption failure returns false without showing an error text.
                if (ePwdRec == null)
                    return false;

                // Get the records
                PasswordRecordList list = new PasswordRecordList();

                // Load from the tag if possible
                list.fromMessage(nfcTag.getCachedMessage());

                list.take(currentMaster);

                // Add the records
                list.records.add(ePwdRec);

                // Create the message
                NdefMessage message = list.toMessage();

                // Check capacity
                int maxSize = nfcTag.getCapacity();

                // Sizes are compared as serialized NDEF bytes against the tag's capacity.
                if (message.toByteArray().length > maxSize) {
                    // Try smaller message
                    message = new NdefMessage(new NdefRecord[]{ePwdRec.toRecord()});

                    // A message holding only the new record is the smallest possible, so if even
                    // that is too big the tag can never hold it.
                    if (message.toByteArray().length > maxSize) {
                        return showError(R.string.dstn_error_tooSmall);
                    } else if (overwriteConfirmed) {
                        // Create a new list with only this entry
                        list.removeOthers();
                        // Rebuilt from the list so anything take added for the current master
                        // remains, if it still fits.
                        message = list.toMessage();

                        // Last final check
                        if (message.toByteArray().length > maxSize)
                            message = new NdefMessage(new NdefRecord[]{ePwdRec.toRecord()});
                    } else {
                        // No write happens here; the user must confirm overwriting first.
                        showError(R.string.dstn_error_full);

                        // Remember the tag
                        pendingTag = nfcTag;

                        // Allow overwrite
                        overwriteView.setVisibility(View.VISIBLE);
                        // False means nothing was written yet, not that the tag was rejected for
                        // good.
                        return false;
                    }
                }

                // We are good. Write it directly
                nfcTag.new PostingTagAccess(this.infoText) {
                    @Override
                    protected void onError(Exception ex) {
                        super.onError(ex);
                        // On failure the error is shown and the dialog stays open so another tag
                        // can be tried.
                        showError(R.string.dstn_error_write);
                    }

                    @Override
                    protected void onWritten(NdefMessage msg) {
                        super.onWritten(msg);

                        // Done
                        Toast.makeText(getContext(), R.string.dstn_written, Toast.LENGTH_SHORT)
                                .show();
                        // Closing the dialog only after the toast ties success to the dialog going
                        // away.
                        dismiss();
                    }
                }.writeAsync(message);

                // The write is in progress
                return true;
            }
        }

        /**
         * Only stores the name; no dialog appears until saveToNfc is called.
         */
        public SaveToNfcHelper(String fileName) {
            // Save object reference
            this.fileName = fileName;

            // Create the NFC helper
            nfcHelper = new NfcForegroundDispatcher(ActivityB38Base.this);
        }

        /**
         * Safe to call when no dialog is open; it simply returns.
         */
        public void dismissDialog() {
            if (nfcDialog == null)
                return;

            // Dismiss
            nfcDialog.dismiss();
        }

        /**
         * Forwards a discovered tag to the open dialog; returns false when no dialog is open,
         * otherwise the result of writeToTag.
         */
        public boolean showNfcDialog(NfcTag nfcTag) {
            // Null check
            if (nfcDialog == null)
                return false;

            // Write to tag
            return nfcDialog.writeToTag(nfcTag);
        }

        /**
         * Returns false without showing anything when the file name is empty or the device has no
         * NFC support.
         */
        public boolean saveToNfc() {
            // Check if we have a file name and NFC is supported
            if (StringUtils.isEmpty(fileName) || !nfcHelper.isSupported())
                return false;

            // Replace a dialog that is already shown
            NfcSaveDialog previous = nfcDialog;
            // Cleared before dismissing so the previous dialog's onFinished sees a different
            // dialog and leaves the outer nfcSaver in place.
            nfcDialog = null;
            if (previous != null)
                previous.dismiss();

            // Create the dialog
            new DialogTask<NfcSaveDialog>(menuHelper) {
                // Only the dialog that is still current may reset the outer nfcSaver and this
                // helper's dialog reference.
                @Override
                public void onFinished(ActivityB38Base.SaveToNfcHelper.NfcSaveDialog dlg) {
                    // Ignore a dialog that was replaced
                    if (dlg != nfcDialog)
                        return;

                    // Remove registrations
                    getOuter().nfcSaver = null;
                    clearDialogRef();
                }

                @Override
                public NfcSaveDialog createDialog() {
                    // Stored before returning so onFinished can compare against it.
                    nfcDialog = new NfcSaveDialog();
                    return nfcDialog;
                }
            }.show();

            // True means the dialog was requested, not that anything was written.
            return true;
        }
    }

    //
    // InnerClass: SaveToWatchDialog
    //

    protected class SaveToWatchDialog  {
        /**
         * Guarded by dialogLock because the watch result callback and the dialog task both touch
         * it.
         */
        private Dialog progressDialog;
        private boolean cancelled = false;
        /**
         * Serialises dialog creation, dismissal and the watch result, whichever order they arrive
         * in.
         */
        private Object dialogLock = new Object();
        /**
         * When the result arrives before the dialog is created, createDialog returns null and no
         * progress dialog is shown.
         */
        private boolean resultReceived = false;
        private final String fileName;

        public SaveToWatchDialog(String fileName) {
            // Init
            this.fileName = fileName;
        }

        /**
         * The key push starts before task.show(), so the result may arrive before or after the
         * dialog exists; the lock and resultReceived cover both orders.
         */
        public void showSaveToWatchDialog() {
            // Start the dialog
            DialogTask<Dialog> task
                    = new DialogTask<Dialog>(menuHelper) {
                @Override
                public Dialog createDialog() {
                    // Checking resultReceived under the same lock that onResult takes means the
                    // dialog is either never created or is created and then dismissed by onResult.
                    synchronized (dialogLock) {
                        // Finished?
                        if (resultReceived)
                            return null;

                        AlertDialog.Builder bldr = createBuilder();

                        // Set buttons
                        bldr.setMessage(R.string.b38_savingToWatch)
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel
                                        dialog.dismiss();
                                    }
                                });

                        // Create the dialog
                        progressDialog = bldr.create();
                        return progressDialog;
                    }
                }

                @Override
                public void onFinished(Dialog dlg) {
                    synchronized (dialogLock) {
                        // Cleared so a late result does not try to dismiss a dialog that is
                        // already gone.
                        progressDialog = null;
                    }

                    // Notify base
                    onDialogDismissed(cancelled);
                }
            };

            // Push the key to the watch
            new WatchConnectedService.KeyPusher(getActivityContext(), currentMaster, fileName) {

                @Override
                protected void onResult(boolean result) {

                    // Taking dialogLock makes the flag update and the dismiss atomic with respect
                    // to createDialog.
                    synchronized (dialogLock) {
                        resultReceived = true;
                        cancelled = result;

                        // Dismiss the progress dialog
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }
            };

            //Popup the dialog
            task.show();
        }

        /**
         * Hook for subclasses, called once the progress dialog has finished; the base does
         * nothing.
         */
        protected void onDialogDismissed(boolean cancelled) {

        }
    }

    //
    // InnerClass: SaveFingerprintDialog
    //

    protected class SaveFingerprintDialog  {
        private Dialog progressDialog;
        private boolean cancelled = false;
        private Object dialogLock = new Object();
        private final String fileName;

        public SaveFingerprintDialog(String fileName) {
            // Init
            this.fileName = fileName;
        }

        public void showSaveFingerprintDialog() {

            // One signal is shared by the No button and the authenticate call, so pressing No also
            // stops the fingerprint scan.
            final CancellationSignal cancelationSignal = new CancellationSignal();

            // Start the dialog
            DialogTask<Dialog> task
                    = new DialogTask<Dialog>(menuHelper) {
                @Override
                public Dialog createDialog() {
                    // Cancelled?
                    if (cancelled)
                        return null;

                    synchronized (this) {
                        AlertDialog.Builder bldr = createBuilder();

                        // Set buttons
                        bldr.setMessage(R.string.b38_savingFingerprint)
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel
                                        cancelationSignal.cancel();
                                        dialog.dismiss();
                                    }
                                });

                        // Show
                        progressDialog = bldr.create();
                        return progressDialog;
                    }
                }

                @Override
                public void onFinished(Dialog dlg) {
                    // Cleared so the success callback does not dismiss a dialog that is already
                    // closed.
                    synchronized (dialogLock) {
                        progressDialog = null;
                    }

                    // Notify base
                    onDialogDismissed(cancelled);
                }
            };

            // Create the auth callback
            FingerprintManagerCompat.AuthenticationCallback callback
                    = new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    super.onAuthenticationError(errMsgId, errString);
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    super.onAuthenticationHelp(helpMsgId, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    cancelled = PasswordStore.storePassword(currentMaster, fileName, (byte) 1);

                    // Dismiss the dialog
                    synchronized (dialogLock) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }
            };

            // No crypto object is passed
            fingerprintManager.authenticate(null, 0, cancelationSignal, callback, null);

            //Popup the dialog
            task.show();

        }

        /**
         * Hook for subclasses, called after the fingerprint progress dialog has finished; the base
         * does nothing.
         */
        protected void onDialogDismissed(boolean cancelled) {

        }
    }

    //
    // InnerClass: FingerprintHelper
    //

    protected class FingerprintHelper {
        private boolean listening;
        private boolean cancelledByUser;
        CancellationSignal cancellationSignal;

        /**
         * Registers itself in the outer fingerprintHelper field so onPause can stop it; creating
         * another helper replaces that reference.
         */
        public FingerprintHelper() {
            fingerprintHelper = this;
        }

        final FingerprintManagerCompat.AuthenticationCallback authCallback
                = new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);

                // Do not display if the user cancelled
                if (!cancelledByUser)
                    Toast.makeText(getActivityContext(), errString, Toast.LENGTH_LONG).show();

                // Cleared so a later startListening begins a new authentication.
                listening = false;
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
                // Help hints from the sensor are always shown, whether or not the user cancelled
                // earlier.
                Toast.makeText(getActivityContext(),  helpString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // Reads the password with the same byte tag 1 that SaveFingerprintDialog uses when
                // storing it, for the current master.
                String password = PasswordStore.getPassword(currentMaster, (byte) 1);

                // Disable the listening flag
                listening = false;

                // We are done. Notify the parent
                onFingerprintSaved(password);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };

        /**
         * A fresh CancellationSignal is made for each start because a cancelled signal stays
         * cancelled and cannot be reused; clearing cancelledByUser lets errors from the new
         * session show toasts again.
         */
        public void startListening() {
            // Already listening
            if (listening && !cancelledByUser)
                return;

            cancellationSignal = new CancellationSignal();
            cancelledByUser = false;

            // Requires fingerprintManager, which onCreate sets only when fingerprint permission is
            // granted.
            fingerprintManager.authenticate(null, 0, cancellationSignal, authCallback, null);
        }

        public void stopListening() {
            // Set before cancelling so the error callback that follows the cancel shows no toast.
            cancelledByUser = true;

            // Stop the cancellation signal
            if (cancellationSignal != null)
                cancellationSignal.cancel();
        }

        /**
         * Hook for subclasses, given the password read back after a successful fingerprint match.
         */
        protected void onFingerprintSaved(String password) {

        }
    }
}
