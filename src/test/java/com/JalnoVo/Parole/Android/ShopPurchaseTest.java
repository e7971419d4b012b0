package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

import billing.vending.api.aidl.InAppBillingService;
import syncserver.SyncServer;

/**
 * The shop lists the sync server's products with the store's details; buying in a store where
 * nothing was paid ends unpaid, and nothing is booked.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopPurchaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;

    @Before
    public void products() throws Exception {
        folder = tmp.newFolder("server");
        File products = new File(folder, "products");
        products.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(products, "gold.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    @After
    public void stop() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    /**
     * From the start, the setup's file put on server (the free offer taken), a second file made in
     * the file hub (both boxes unticked), its Put on server: the token dialog. Returns the video list.
     */
    private static ActivityVideoList tokenAsked() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        FromStart.publish(list);
        list = FromStart.secondFile(list, -1, "ShopSecond", "Shop-2026", false);
        FromStart.navi(list, R.id.an_btn_putToServer);
        return list;
    }

    /**
     * The second file's Put on server: OK waits for a token; a made-up one is refused by the server,
     * the file stays unpublished, and the token is asked again.
     */
    @Test
    public void madeUpTokenIsRefusedAndAskedAgain() throws Exception {
        SyncServer server = FromStart.server(folder);
        try {
            tokenAsked();
            for (String madeUp : new String[] { "QX7-LANTERN-2291", "#32769" }) {
                Dialog asked = ShadowDialog.getLatestDialog();
                assertFalse("no token, no OK", asked.findViewById(R.id.dfp_ok).isEnabled());
                ((EditText) asked.findViewById(R.id.dfp_token)).setText(madeUp);
                asked.findViewById(R.id.dfp_ok).performClick();
                FromStart.waitFor("token asked again", () -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());
                assertFalse("made-up token refused", ParoleActivity.currentMaster.operations.isPublished());
                assertEquals("only the setup's file on the server", 1, new File(folder, "vaults").list().length);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The token dialog opens the shop, which lists the server's products; buying in a store where
     * nothing was paid ends unpaid. The new file's unlock has no time limit; its lock check still
     * leaves the frames idle.
     */
    @Test
    public void shopOverANewFileListsProductsAndBuyingEndsUnpaid() throws Exception {
        SyncServer server = FromStart.server(folder);
        try {
            ActivityVideoList list = tokenAsked();
            ShadowDialog.getLatestDialog().findViewById(R.id.dfp_shop).performClick();
            FromStart.leave(list);
            ActivityShop shop = FromStart.follow(list, ActivityShop.class);
            ViewGroup panel = shop.findViewById(R.id.as_produktePanel);
            FromStart.waitFor("product rows", () -> panel.getChildCount() > 0);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            int busy = 0;
            for (int task = 0; task < 40; task++) {
                looper.runOneTask();
                if (!looper.isIdle())
                    busy++;
            }
            assertTrue("tasks that left work due at once: " + busy, busy < 5);
            assertEquals(1, panel.getChildCount());
            assertEquals("no developer panel outside a dev build", View.GONE, shop.findViewById(R.id.as_devPanel).getVisibility());
            assertEquals("gold", ((TextView) panel.getChildAt(0).findViewById(R.id.pv_title)).getText().toString());

            panel.getChildAt(0).performClick();
            FromStart.waitFor("list again", () -> panel.getChildCount() > 0);
            assertFalse(shop.isFinishing());
            assertEquals(0, InAppBillingService.Store.INSTANCE.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        } finally {
            server.stop();
        }
    }

    /** A purchase the store holds is booked with the server at once; the server's stand-in books none, so it stays owned. */
    @Test
    public void ownedPurchaseThatTheServerDoesNotBookStaysOwned() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String token = new JSONObject(InAppBillingService.Store.recordPurchase(pkg, "gold", "payload")).getString("purchaseToken");
        SyncServer server = SyncServer.start(folder);
        String serverSetting = ParoleSettings.instance.syncServer.getValue();
        ParoleSettings.instance.syncServer.setValue(server.getAddress());
        ShellVault.open(tmp.getRoot(), "shop");
        try {
            ActivityShop shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
            ShellVault.waitFor("booking answered", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(shop.getString(R.string.as_msgNoBook), ShadowToast.getTextOfLatestToast());
            assertFalse(shop.isFinishing());
            assertTrue(shop.findViewById(R.id.as_alreadyPurchased).getVisibility() == View.VISIBLE);
        } finally {
            ParoleSettings.instance.syncServer.setValue(serverSetting);
            ShellVault.close();
            server.stop();
            assertEquals("still owned", 0, InAppBillingService.Store.INSTANCE.consumePurchase(3, pkg, token));
        }
    }
}
