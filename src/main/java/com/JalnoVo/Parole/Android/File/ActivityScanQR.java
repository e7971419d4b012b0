/*
 * Handles one QR token, taken from the starting intent's data or from a scan started on the first
 * resume, and acts on it by its version. The token waits in pendingQr until the next onResume,
 * which rejects invalid tokens, asks once for the master unlock screen if the token needs it,
 * clears pendingQr and passes it to dispatchQr. dispatchQr picks a handler by version: 1 imports
 * from file, 2 imports a mail identity, 3 goes to ActivityUseKontoToken and syncQrType answers a
 * sync request. A false dispatch result shows the invalid-code toast and closes the screen.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.dto.Dto;
import app.hydrate.BaseStream;
import app.hydrate.Primitives;
import util.core.ArrayUtil;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.PreferenceStore;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Master;
import com.JalnoVo.Parole.Android.Mail.IdentityImporter;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Sync.SyncRequest;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

public final class ActivityScanQR extends ActivityQR {
    /**
     * Version value that marks sync request tokens in dispatchQr and handleSyncQr.
     */
    private final byte syncQrType = (byte) 11;

    private String pendingToken;
    private ActivityQR.ParsedToken pendingQr;
    /**
     * True only when the token came with the intent; handleMailQr then defers to the start screen
     * instead of finishing.
     */
    private boolean validQr;

    private boolean started;
    /**
     * Lets the unlock screen open at most once, so the resume after returning from it dispatches
     * even if the master is still locked.
     */
    private boolean masterRequested;

    /**
     * Builds a deferred action whose execute step shows the start screen on the navigator it is
     * given.
     */
    private final void deferShowStart() {
        new ParoleActivity.DeferredAction() {
            @Override
            protected void execute(ParoleActivity.Navigator starter) {
                starter.showStart();
            }
        };
    }

    private final boolean dispatchQr(ActivityQR.ParsedToken content) {
        if (!content.isValid())
            return false;
        byte version = content.getVersion();
        if (version == 1)
            return importFromFile(content);
        else if (version == 3) {
            // Version 3 carries the token in a TokenIntent extra to the registered call and closes
            // this screen at once.
            ActivityUseKontoToken.TokenIntent intent = new ActivityUseKontoToken.TokenIntent();
            Dto.Field field = intent.tokenExtra;
            field.set(content.getToken());
            startRegistered(1220, intent);
            finish();
            return true;
        }
        else if (version == 2)
            return handleMailQr(content);
        else if (version == syncQrType)
            return handleSyncQr(content);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        Intent intent = getIntent();
        ActivityQR.ParsedToken content = new ActivityQR.ParsedToken((intent != null) ? intent.getData() : null);
        // A missing or invalid intent token leaves started false, so the first onResume opens the
        // scanner instead.
        if (content.isValid()) {
            started = true;
            pendingQr = content;
            validQr = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (started) {
            // A null token here means no scan result arrived before this resume, so the screen
            // closes.
            ActivityQR.ParsedToken content = pendingQr;
            if (content == null) {
                finish();
                return;
            }
            if (!content.isValid()) {
                Toast.makeText(this, R.string.asq_invalid, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Only the first locked resume opens ActivityB38Master and returns; the token stays
            // pending for the resume after it.
            if (content.needsMaster()) {
                ParoleActivity.MasterSync sync = new ParoleActivity.MasterSync();
                if (!sync.isMasterUnlocked() && !masterRequested) {
                    masterRequested = true;
                    startCall(ActivityB38Master.class, null);
                    return;
                }
            }
            // Cleared before dispatch so a later resume does not run the same token twice;
            // handleSyncQr puts it back when it needs another try.
            pendingQr = null;
            if (!dispatchQr(content)) {
                Toast.makeText(this, R.string.asq_invalid, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Marked started before scanning so the resume after the scanner takes the dispatch
            // branch.
            started = true;
            new ScanHandler() {
                @Override
                protected void onScanned(ActivityQR.ParsedToken content) {
                    // handled by the next onResume, like a code given in the intent
                    pendingQr = content;
                }

                @Override
                protected void onCancelled() {
                    finish();
                }
            };
        }
    }

    /**
     * The parole time setting is in seconds and becomes milliseconds cut to an int, so 2.5 becomes
     * 2500. The open call gets the token and ersatz, and then a deferred action to show the start
     * screen is built.
     */
    private final void sendCredentials(String token, String ersatz) {
        PreferenceStore.PreferenceEntry preferenceEntry = ParoleSettings.instance.paroleTime;
        Number paroleTimeSec = (Number) preferenceEntry.getValue();
        int paroleTimeMs = (int) (paroleTimeSec.floatValue() * 1000);
        ParoleActivity.settings.open(token, ersatz, paroleTimeMs, false, true);
        new ParoleActivity.DeferredAction() {
            @Override
            protected void execute(ParoleActivity.Navigator starter) {
                starter.showStart();
            }
        };
    }

    /**
     * Returns true once parsing has begun; the outcome arrives through callbacks. onVaultChanged
     * sets the alias of the list matching the token vault's id to the token's extra,
     * onTokenReplaced keeps a non-empty replacement in pendingToken, onResult and onCancelled
     * close the screen, and onFinished sends the first token with the extra through
     * sendCredentials.
     */
    private final boolean importFromFile(final ActivityQR.ParsedToken qr) {
        if (qr.getVersion() != 1)
            return false;
        if (!qr.isValid())
            return false;
        UseReplToken useReplToken = new UseReplToken(this, getFilesDir().getAbsolutePath()) {
            @Override
            protected void onVaultChanged(SyncVault sess, SyncVault tokenSess) {
                if (!((sess == null) || (tokenSess == null))) {
                    sess.findListById(tokenSess.getId()).setAlias(qr.getExtra());
                }
            }

            protected boolean hasExtra() {
                return qr.getExtra() != null;
            }

            protected void onTokenReplaced(String token, String ersatz) {
                if (StringUtils.isEmpty(token) || StringUtils.isEmpty(ersatz))
                    return;
                pendingToken = ersatz;
            }

            @Override
            protected void onResult(boolean failed) {
                ActivityScanQR.this.finish();
            }

            @Override
            protected void onFinished() {
                relayFirstToken();
            }

            private final boolean relayFirstToken() {
                String token = firstToken();
                if (token != null) {
                    sendCredentials(token, qr.getExtra());
                    return true;
                }
                return false;
            }

            protected void onCancelled() {
                ActivityScanQR.this.finish();
            }
        };
        useReplToken.parseTokens(qr.getToken(), null);
        return true;
    }

    /**
     * Needs an unlocked master with an active list and a request of type 1. Without a password,
     * checkAutoUnlock runs first; if there is still none, the token goes back into pendingQr and
     * ActivityB38Create starts, returning true so no invalid toast shows and the next resume
     * retries.
     */
    private final boolean handleSyncQr(ActivityQR.ParsedToken qr) {
        if (qr.getVersion() != syncQrType)
            return false;
        if ((currentMaster == null) || !currentMaster.isUnlocked())
            return false;
        SyncVault baum = currentMaster;
        if (baum.getActiveList() == null)
            return false;
        if (!currentMaster.hasPassword()) {
            checkAutoUnlock();
            SyncVault baum2 = currentMaster;
            if (!baum2.hasPassword()) {
                pendingQr = qr;
                startCall(ActivityB38Create.class, null);
                return true;
            }
        }
        SyncRequest req = new SyncRequest(qr.getToken());
        if (req.type != 1)
            return false;
        // The payload is decrypted and the reply is sent with the same master, after which the
        // screen closes.
        byte[] payload = req.decryptPayload(currentMaster);
        BaseStream baum3 = currentMaster;
        byte[] masterArr = Primitives.toBytes(baum3.getUuid());
        SyncVault baum4 = currentMaster;
        BaseStream base2 = baum4.getCurrentList();
        byte[] localArr = Primitives.toBytes(base2.getUuid());
        // answer: scanned payload, then the ids of the vault and of its local replik
        byte[] content = ArrayUtil.concat(new byte[][]{payload, masterArr, localArr});
        req.sendPayload(currentMaster, content);
        finish();
        return true;
    }

    /**
     * Needs an unlocked master. The importer's onFailed returns early when isStarted() is false;
     * otherwise it shows the not-found toast when there were failures and the identity-added toast
     * when not, then closes the screen for a scanned token or defers to the start screen for an
     * intent token.
     */
    private final boolean handleMailQr(final ActivityQR.ParsedToken qr) {
        if (qr.getVersion() != 2)
            return false;
        if (!qr.isValid())
            return false;
        if (currentMaster == null)
            return false;
        if (!currentMaster.isUnlocked())
            return false;

        IdentityImporter importer = new IdentityImporter(menuHelper, qr.getToken(), currentMaster,
                new ArrayList<>()) {
            @Override
            protected void onFailed() {
                if (!isStarted())
                    return;
                if (hasFailures())
                    Toast.makeText(ActivityScanQR.this, R.string.aumt_notFound, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ActivityScanQR.this, R.string.asq_identAdded, Toast.LENGTH_LONG).show();
                if (!validQr)
                    ActivityScanQR.this.finish();
                else
                    deferShowStart();
            }
        };
        return importer.start();
    }

    @Override
    protected boolean isDialogAllowed() {
        // No dialog may open over this screen.
        return false;
    }
}
