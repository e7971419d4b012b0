package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.widgets.LockWidgetProvider;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server: a replica token made in the file hub (Token ->
 * replica -> Create) is shown as QR code and scanned from "Change file" (as another device does); the
 * server's licence check (its stand-in always refuses) decides on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicaTokenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
        // the unlock screen told the lock widget of the copy's unlock
        LockWidgetProvider.refresh(RuntimeEnvironment.getApplication());
    }

    /** The file hub's token screen, its replica item, Create; the screen with the new token. */
    static ActivityCreateToken createReplicaToken(Activity screen) throws Exception {
        ActivityManageToken tokens = FromStart.hub(screen, R.id.fv_btn_token, ActivityManageToken.class);
        assertTrue(shadowOf(tokens).clickMenuItem(R.id.menuItem_token_repl));
        ActivityCreateToken create = FromStart.follow(tokens, ActivityCreateToken.class);
        create.findViewById(R.id.act_create).performClick();
        TextView token = create.findViewById(R.id.act_token);
        FromStart.waitFor("token", () -> create.findViewById(R.id.act_buttons).getVisibility() == View.VISIBLE);
        assertEquals(16, token.getText().length());
        return create;
    }

    /** From the screen, the hub's token screen; the first row that which takes, tapped: its details, showing its token. */
    private static ActivityTokenDetails details(Activity screen, java.util.function.Predicate<RecordStore.StoredRecord> which) {
        ActivityManageToken tokens = FromStart.hub(screen, R.id.fv_btn_token, ActivityManageToken.class);
        android.widget.ListView rows = tokens.findViewById(R.id.amt_tokenList);
        int row = 0;
        while (!which.test((RecordStore.StoredRecord) rows.getAdapter().getItem(row)))
            row++;
        String name = ((RecordStore.StoredRecord) rows.getAdapter().getItem(row)).getName();
        rows.getAdapter().getView(row, null, rows).performClick();
        ActivityTokenDetails details = FromStart.follow(tokens, ActivityTokenDetails.class);
        assertEquals(name, ((TextView) details.findViewById(R.id.tdd_token)).getText().toString());
        return details;
    }

    /** The text of the QR code that the screen shows. */
    /** Navigation, Change file, menu "Use QR code": the scanner's result (code) comes back to the scan screen. */
    static ActivityController<ActivityScanQR> scan(Activity screen, String code) {
        FromStart.navi(screen, R.id.an_btn_changeFile);
        ActivityChangeFile change = FromStart.follow(screen, ActivityChangeFile.class);
        assertTrue(shadowOf(change).clickMenuItem(R.id.menuItem_useQR));
        ActivityController<ActivityScanQR> scan = Robolectric.buildActivity(ActivityScanQR.class, StartVault.next(change)).setup();
        Intent scanner = shadowOf(scan.get()).getNextStartedActivityForResult().intent;
        scan.pause().stop();
        shadowOf(scan.get()).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        scan.restart().start().resume();
        return scan;
    }

    private static String read(ActivityShowTokenQR screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        FromStart.idle();
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.astq_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** Whether a progress dialog shown so far tells of the error. */
    private static boolean shows(String error) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.wbd_err);
            if (text != null && error.equals(text.getText().toString()))
                return true;
        }
        return false;
    }

    /**
     * The scanned code goes to the server's licence check, which refuses it: the screen tells so
     * and the open file stays.
     */
    @Test
    public void scannedTokenIsCheckedByTheServer() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            String master = BaumHandler.instance.currentPath;
            ActivityCreateToken create = createReplicaToken(list);
            create.findViewById(R.id.act_QRKey).performClick();
            String code = read(FromStart.follow(create, ActivityShowTokenQR.class));

            ActivityController<ActivityScanQR> scan = scan(create, code);
            String refused = scan.get().getString(R.string.err_token);
            FromStart.waitFor("refused", () -> shows(refused));
            assertEquals(master, BaumHandler.instance.currentPath);
        } finally {
            server.stop();
        }
    }

    /** The mail token that the put made opens its details before the file has a mail identity. */
    @Test
    public void mailTokenOpensWithoutMailIdentity() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            details(list, token -> token.getType() == 2);
        } finally {
            server.stop();
        }
    }

    /**
     * The token's details (a row of the token screen) end it with the server; typed into "Use
     * token" (Change file) it is refused then, and so is it as an account token.
     */
    @Test
    public void endedTokenIsRefused() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            ActivityCreateToken create = createReplicaToken(list);
            String name = ((TextView) create.findViewById(R.id.act_token)).getText().toString();

            ActivityTokenDetails details = details(create, token -> name.equals(token.getName()));
            details.findViewById(R.id.tdd_invalidate).performClick();
            FromStart.waitFor("ended", details::isFinishing);

            FromStart.navi(details, R.id.an_btn_changeFile);
            ActivityChangeFile change = FromStart.follow(details, ActivityChangeFile.class);
            assertTrue(shadowOf(change).clickMenuItem(R.id.menuItem_useToken));
            ActivityUseReplToken use = FromStart.follow(change, ActivityUseReplToken.class);
            ((TextView) use.findViewById(R.id.aurt_token)).setText(name);
            use.findViewById(R.id.aurt_btnUse).performClick();
            String refused = use.getString(R.string.err_token);
            FromStart.waitFor("refused", () -> shows(refused));

            ActivityKontoInfo account = FromStart.hub(use, R.id.fv_btn_kontoInfo, ActivityKontoInfo.class);
            assertTrue(shadowOf(account).clickMenuItem(R.id.menuItem_useKontoToken));
            ActivityUseKontoToken konto = FromStart.follow(account, ActivityUseKontoToken.class);
            ((TextView) konto.findViewById(R.id.aukt_token)).setText(name);
            konto.findViewById(R.id.aukt_btnUse).performClick();
            FromStart.waitFor("not found", () -> konto.findViewById(R.id.aukt_notFound).getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
    }
}
