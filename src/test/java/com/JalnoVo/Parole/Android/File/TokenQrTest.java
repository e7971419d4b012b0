package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.hydrate.Timestamp;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * Share codes: an account token's link opened from the browser reaches the account token screen,
 * whose "Put on server" with a token that the server never booked ends in "not found", the file
 * not published.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenQrTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    @Test
    public void accountTokenThatTheServerDidNotBookIsNotFound() throws Exception {
        File folder = tmp.newFolder("server");
        SyncServer server = FromStart.server(folder);
        try {
            ActivityVideoList list = FromStart.setUp();
            RecordStore.StoredRecord record = new RecordStore.StoredRecord((byte) 3, "MADE-UP-7781-TOKEN", Timestamp.MAX, 1);
            String code = new ActivityQR.InfoQrToken(list, record).markLoaded().encodeId();
            Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sync.example/en/Share?id=" + code));
            ActivityScanQR scan = Robolectric.buildActivity(ActivityScanQR.class, share).setup().get();
            FromStart.idle();
            assertTrue(scan.isFinishing());
            ActivityUseKontoToken use = FromStart.follow(scan, ActivityUseKontoToken.class);
            View put = use.findViewById(R.id.aukt_btnUse);
            assertEquals(use.getString(R.string.fv_btn_putToServer), ((android.widget.Button) put).getText().toString());
            assertEquals("MADE-UP-7781-TOKEN", ((EditText) use.findViewById(R.id.aukt_token)).getText().toString());
            assertTrue(put.isEnabled());

            int lists = ParoleActivity.currentMaster.getLists().size();
            put.performClick();
            View notFound = use.findViewById(R.id.aukt_notFound);
            FromStart.waitFor("not found", () -> notFound.getVisibility() == View.VISIBLE);
            assertFalse(use.isFinishing());
            assertFalse(ParoleActivity.currentMaster.operations.isPublished());
            assertEquals(null, ParoleActivity.currentMaster.getActiveList());
            assertEquals("the file's lists unchanged", lists, ParoleActivity.currentMaster.getLists().size());
            String[] kept = new File(folder, "vaults").list();
            assertEquals("no copy on the server", 0, kept == null ? 0 : kept.length);

            ((EditText) use.findViewById(R.id.aukt_token)).setText("");
            assertFalse("an empty token keeps the button disabled", put.isEnabled());
        } finally {
            server.stop();
        }
    }

    /**
     * An account token's code shown without a link (as for a file on no server), scanned from
     * "Change file", reaches the account token screen with its token.
     */
    @Test
    public void accountTokenScannedAsPlainCodeReachesItsScreen() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        RecordStore.StoredRecord record = new RecordStore.StoredRecord((byte) 3, "PLAIN-CODE-5512-TOKEN", Timestamp.MAX, 1);
        String code = new ActivityQR.InfoQrToken(list, record).markLoaded().encodeId();
        ActivityController<ActivityScanQR> scan = ReplicaTokenTest.scan(list, code);
        FromStart.idle();
        ActivityUseKontoToken use = FromStart.follow(scan.get(), ActivityUseKontoToken.class);
        assertEquals("PLAIN-CODE-5512-TOKEN", ((EditText) use.findViewById(R.id.aukt_token)).getText().toString());
    }
}
