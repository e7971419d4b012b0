package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.Timestamp;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.RecordStore;

/** Share codes: an account token's link opened from the browser reaches the account token screen. */
@RunWith(RobolectricTestRunner.class)
public class TokenQrTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void accountTokenCodeReachesTheAccountTokenScreen() throws Exception {
        FileTestSupport.open(FileTestSupport.vault("qr", null), null);
        ActivityChangeFile any = FileTestSupport.start(ActivityChangeFile.class, new Intent());
        RecordStore.StoredRecord record = new RecordStore.StoredRecord((byte) 3, "acct-token", Timestamp.MAX, 1);
        String code = new ActivityQR.InfoQrToken(any, record).markLoaded().encodeId();

        Uri share = Uri.parse("https://sync.example/en/Share?id=" + code);
        ActivityScanQR scan = FileTestSupport.start(ActivityScanQR.class, new Intent(Intent.ACTION_VIEW, share));
        assertTrue(scan.isFinishing());
        Intent next = FileTestSupport.next(scan);
        assertEquals(ActivityUseKontoToken.class.getName(), next.getComponent().getClassName());
        ActivityUseKontoToken.TokenIntent args = new ActivityUseKontoToken.TokenIntent();
        args.readFrom(next);
        assertEquals("acct-token", args.tokenExtra.get());
    }
}
