package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Parole.ShellVault;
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

    private SyncServer server;
    private String serverSetting;

    @Before
    public void start() throws Exception {
        File folder = tmp.newFolder("server");
        File products = new File(folder, "products");
        products.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(products, "gold.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        server = SyncServer.start(folder);
        ShellVault.open(tmp.getRoot(), "shop");
        serverSetting = ParoleSettings.instance.syncServer.getValue();
        ParoleSettings.instance.syncServer.setValue(server.getAddress());
    }

    @After
    public void stop() {
        ParoleSettings.instance.syncServer.setValue(serverSetting);
        ShellVault.close();
        server.stop();
    }

    @Test
    public void serverProductsAreListedAndBuyingEndsUnpaid() throws Exception {
        ActivityShop shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
        ViewGroup panel = shop.findViewById(R.id.as_produktePanel);
        ShellVault.waitFor("product rows", () -> panel.getChildCount() > 0);
        assertEquals(1, panel.getChildCount());
        assertEquals("no developer panel outside a dev build", View.GONE, shop.findViewById(R.id.as_devPanel).getVisibility());
        assertEquals("gold", ((TextView) panel.getChildAt(0).findViewById(R.id.pv_title)).getText().toString());

        panel.getChildAt(0).performClick();
        ShellVault.waitFor("list again", () -> panel.getChildCount() > 0);
        assertFalse(shop.isFinishing());
        assertEquals(0, InAppBillingService.Store.INSTANCE.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }

    /** A purchase the store holds is booked with the server at once; the server's stand-in books none, so it stays owned. */
    @Test
    public void ownedPurchaseThatTheServerDoesNotBookStaysOwned() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String token = new JSONObject(InAppBillingService.Store.recordPurchase(pkg, "gold", "payload")).getString("purchaseToken");
        try {
            ActivityShop shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
            ShellVault.waitFor("booking answered", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(shop.getString(R.string.as_msgNoBook), ShadowToast.getTextOfLatestToast());
            assertFalse(shop.isFinishing());
            assertTrue(shop.findViewById(R.id.as_alreadyPurchased).getVisibility() == View.VISIBLE);
        } finally {
            assertEquals("still owned", 0, InAppBillingService.Store.INSTANCE.consumePurchase(3, pkg, token));
        }
    }
}
