package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import com.JalnoVo.Parole.Android.service.FileStoreService;
import com.JalnoVo.Video.R;

/**
 * Package migration: asked by a same-signed package ("jalnovo.intent.action.UPGRADE"), ActivityUpgrade
 * sends its files in blocks to that package's FileStoreService, which stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeFileTransferTest {

    private static final String CALLER = "org.example.caller";

    private static IBinder storeService() {
        return Robolectric.buildService(FileStoreService.class).create().get().onBind(null);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void filesAreSentToTheCallersStoreService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Signature[] signed = { new Signature(new byte[] { 1, 2, 3 }) };
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.signatures = signed;
        shadowOf(app.getPackageManager()).installPackage(caller);
        Intent bind = new Intent(FileStoreService.STORE_ACTION).setPackage(CALLER)
                .setComponent(new ComponentName(CALLER, FileStoreService.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), storeService());

        byte[] big = bytes(600000), small = bytes(1000);
        File dir = app.getFilesDir();
        ShadowStatFs.registerStats(dir, 10000, 10000, 10000);
        Files.write(new File(dir, "big.vault").toPath(), big);
        Files.write(new File(dir, "small.txt").toPath(), small);

        ActivityController<ActivityUpgrade> controller = Robolectric.buildActivity(ActivityUpgrade.class, new Intent("jalnovo.intent.action.UPGRADE"));
        shadowOf(controller.get()).setCallingPackage(CALLER);
        ActivityUpgrade upgrade = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // one process here: the store service writes into the files folder the sender emptied; its
        // messages are not copied as between two apps, so the sender's reused slice array leaves only
        // the second slice in the first one's place
        byte[] got = Files.readAllBytes(new File(dir, "big.vault").toPath());
        assertEquals(big.length, got.length);
        assertArrayEquals(Arrays.copyOfRange(big, 262144, big.length), Arrays.copyOfRange(got, 262144, got.length));
        assertArrayEquals(small, Files.readAllBytes(new File(dir, "small.txt").toPath()));
        assertFalse(new File(dir, "big.vault.tmp").exists());
        String oks = ((TextView) upgrade.findViewById(R.id.ugd_oks)).getText().toString();
        assertTrue(oks, oks.contains("big.vault") && oks.contains("small.txt"));
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        assertEquals(View.GONE, upgrade.findViewById(R.id.ugd_dismiss).getVisibility());
    }

    private static void send(Messenger store, String name, byte[] data, int index, int count) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        bundle.putString("name", name);
        Message msg = Message.obtain(null, 3, index, count);
        msg.setData(bundle);
        store.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeDropsAFileWithALostBlockAndNamesOutsideItsFolder() throws Exception {
        Messenger store = new Messenger(storeService());
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        send(store, "lost.parole", bytes(262144), 1, 3);
        send(store, "lost.parole", bytes(10), 3, 3);
        assertFalse(new File(dir, "lost.parole").exists());
        assertFalse(new File(dir, "lost.parole.tmp").exists());

        send(store, "../outside.parole", bytes(10), 1, 1);
        assertFalse(new File(dir.getParentFile(), "outside.parole").exists());
    }
}
