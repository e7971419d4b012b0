package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.hydrate.Timestamp;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/**
 * Share codes: the QR screen shows the share link of a token; an account token's link opened from
 * the browser reaches the account token screen.
 */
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

    @Test
    public void shownQrCodeReadsAsTheShareLink() throws Exception {
        SyncVault vault = FileTestSupport.open(FileTestSupport.vault("shown", null), null);
        FileTestSupport.publish(vault, "https://sync.example/");
        ActivityChangeFile any = FileTestSupport.start(ActivityChangeFile.class, new Intent());
        ActivityQR.UuidQrToken token = new ActivityQR.UuidQrToken(any, vault.getId(), (byte) 11);
        token.showTokenQr();
        ActivityShowTokenQR screen = FileTestSupport.start(ActivityShowTokenQR.class, FileTestSupport.next(any));
        View root = screen.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        FileTestSupport.idle();

        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.astq_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))));
        assertEquals(token.getShareUrl(), read.getText());
        assertTrue(read.getText().endsWith(token.encodeId()));
    }
}
