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
import com.JalnoVo.Parole.Android.B38.ActivityB38Create;
import com.JalnoVo.Parole.Android.B38.ActivityB38Master;
import com.JalnoVo.Parole.Android.Mail.IdentityImporter;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Sync.SyncRequest;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

public final class ActivityScanQR extends ActivityQR {
    /**
     * Version byte that marks a sync QR code.
     */
    private final byte syncQrType = (byte) 11;

    private String pendingToken;
    private ActivityQR.QrContent pendingQr;
    private boolean validQr;

    private boolean started;
    private boolean masterRequested;

    private final void releaseSyncOnFinish() {
        new ParoleActivity.DeferredAction() {
            @Override
            protected void run(ParoleActivity.Navigator starter) {
                starter.startDefault();
            }
        };
    }

    /**
     * Sends the code on by version: 1 file import, 2 mail identity, 3 account token, 11 sync;
     * other versions return false.
     */
    private final boolean dispatchQr(ActivityQR.QrContent content) {
        if (!content.isValid())
            return false;
        byte version = content.getVersion();
        if (version == 1)
            return importFromFile(content);
        else if (version == 3) {
            ActivityUseKontoToken.TokenIntent intent = new ActivityUseKontoToken.TokenIntent();
            Dto.Field2 field = intent.tokenExtra;
            field.set(content.getToken());
            // The token is handed to the token activity and this activity closes.
            startActivityForDto(1220, intent);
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
        ActivityQR.QrContent content = new ActivityQR.QrContent((intent != null) ? intent.getData() : null);
        if (content.isValid()) {
            started = true;
            pendingQr = content;
            validQr = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A code given in the intent is handled on resume; without one, the first resume starts a
        // scan.
        if (started) {
            ActivityQR.QrContent content = pendingQr;
            if (content == null) {
                finish();
                return;
            }
            if (!content.isValid()) {
                Toast.makeText(this, R.string.asq_invalid, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The master is requested only once; on the following resume the code is dispatched
            // even if the master is still not ready.
            if (content.needsMaster()) {
                ParoleActivity.MasterSync sync = new ParoleActivity.MasterSync();
                if (!sync.isReady() && !masterRequested) {
                    masterRequested = true;
                    startActivityForCall(ActivityB38Master.class, null);
                    return;
                }
            }
            // Cleared before dispatching so a later resume does not handle the same code again.
            pendingQr = null;
            if (!dispatchQr(content)) {
                Toast.makeText(this, R.string.asq_invalid, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            started = true;
            new ScanStarter(this);
        }
    }

    private final void sendCredentials(String token, String ersatz) {
        PreferenceStore.PreferenceEntry preferenceEntry = ParoleSettings.Default.paroleTime;
        Number paroleTimeSec = (Number) preferenceEntry.getValue();
        // The setting is in seconds, e.g. 1.5 s gives 1500 ms.
        int paroleTimeMs = (int) (paroleTimeSec.floatValue() * 1000);
        ParoleActivity.sessionManager.openSession(token, ersatz, paroleTimeMs, false, true);
        new ParoleActivity.DeferredAction() {
            @Override
            protected void run(ParoleActivity.Navigator starter) {
                starter.startAfterLogin();
            }
        };
    }

    private final boolean importFromFile(final ActivityQR.QrContent qr) {
        if (qr.getVersion() != 1)
            return false;
        if (!qr.isValid())
            return false;
        UseReplToken useReplToken = new UseReplToken(getContext(), getContext().getFilesDir().getAbsolutePath()) {
            @Override
            protected void onSessionsOpened(SyncVault sess, SyncVault tokenSess) {
                // The alias from the code is set only when both sessions opened.
                if (!((sess == null) || (tokenSess == null))) {
                    sess.findReplik(tokenSess.getUid()).setAlias(qr.getExtra());
                }
            }

            @Override
            protected boolean hasExtra() {
                return qr.getExtra() != null;
            }

            @Override
            protected void onTokenReplaced(String token, String ersatz) {
                // A replacement is kept only when both token and ersatz are non-empty.
                if (StringUtils.isEmpty(token) || StringUtils.isEmpty(ersatz))
                    return;
                pendingToken = ersatz;
            }

            @Override
            protected void onFinished(boolean successful) {
                ActivityScanQR.this.finish();
            }

            @Override
            protected void onReady() {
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

            @Override
            protected void onCancelled() {
                ActivityScanQR.this.finish();
            }
        };
        useReplToken.start(qr.getToken(), null);
        return true;
    }

    private final boolean handleSyncQr(ActivityQR.QrContent qr) {
        if (qr.getVersion() != syncQrType)
            return false;
        // Needs an open vault with an owner.
        if ((getBaum() == null) || !getBaum().isOpen())
            return false;
        SyncVault baum = getBaum();
        if (baum.getOwner() == null)
            return false;
        // With no B38 after a reload, the code is kept and B38 creation starts; dispatching must
        // happen again after that.
        if (!getBaum().hasB38()) {
            reloadB38();
            SyncVault baum2 = getBaum();
            if (!baum2.hasB38()) {
                pendingQr = qr;
                startActivityForCall(ActivityB38Create.class, null);
                return true;
            }
        }
        SyncRequest req = new SyncRequest(qr.getToken());
        // Only sync requests of type 1 are answered.
        if (req.type != 1)
            return false;
        byte[] payload = req.decryptPayload(getBaum());
        BaseStream baum3 = getBaum();
        byte[] masterArr = Primitives.toBytes(baum3.getUid());
        SyncVault baum4 = getBaum();
        BaseStream base2 = baum4.getCurrentList();
        byte[] localArr = Primitives.toBytes(base2.getUid());
        // answer: scanned payload, then the ids of the vault and of its local replik
        byte[] content = ArrayUtil.concat(new byte[][]{payload, masterArr, localArr});
        req.sendPayload(getBaum(), content);
        finish();
        return true;
    }

    private final boolean handleMailQr(final ActivityQR.QrContent qr) {
        if (qr.getVersion() != 2)
            return false;
        if (!qr.isValid())
            return false;
        if (getBaum() == null)
            return false;
        if (!getBaum().isOpen())
            return false;

        IdentityImporter importer = new IdentityImporter(menuHelper, qr.getToken(), currentMaster,
                new ArrayList<>()) {
            @Override
            protected void onFinished() {
                if (!isStarted())
                    return;
                if (hasFailures())
                    Toast.makeText(ActivityScanQR.this.getContext(), R.string.aumt_notFound, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ActivityScanQR.this.getContext(), R.string.asq_identAdded, Toast.LENGTH_LONG).show();
                // Without a code from the intent the activity closes; otherwise a deferred action
                // starts the default screen.
                if (!validQr)
                    ActivityScanQR.this.finish();
                else
                    releaseSyncOnFinish();
            }
        };
        return importer.start();
    }

    @Override
    protected boolean isDialogAllowed() {
        return false;
    }
}
