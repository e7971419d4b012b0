package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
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

    /** The caller package, signed as this app, with its store service. */
    private static void caller(Application app) {
        Signature[] signed = { new Signature(new byte[] { 1, 2, 3 }) };
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.signatures = signed;
        shadowOf(app.getPackageManager()).installPackage(caller);
        Intent bind = new Intent(FileStoreService.STORE_ACTION).setPackage(CALLER)
                .setComponent(new ComponentName(CALLER, FileStoreService.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), storeService());
    }

    /** The caller asks for the files ("jalnovo.intent.action.UPGRADE"). */
    private static ActivityUpgrade upgrade() {
        ActivityController<ActivityUpgrade> controller = Robolectric.buildActivity(ActivityUpgrade.class, new Intent("jalnovo.intent.action.UPGRADE"));
        shadowOf(controller.get()).setCallingPackage(CALLER);
        ActivityUpgrade upgrade = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return upgrade;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * From the start: the setup's file and the log folder of an earlier crash (the error page the
     * crash handler schedules); the caller gets the file, the folder is passed over. With too
     * little free space the file is refused and the caller gets no OK.
     */
    @Test
    public void filesOfTheSetupAreSentToTheCallersStoreService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getFilesDir();
        FromStart.setUp();
        Robolectric.buildActivity(ActivityErrorRecovery.class, new Intent(app, ActivityErrorRecovery.class)
                .putExtra("recover", new IllegalStateException("crashed"))).setup();
        assertTrue(new File(dir, "logs").isDirectory());
        byte[] master = Files.readAllBytes(new File(dir, "Master.vault").toPath());
        caller(app);

        ShadowStatFs.registerStats(dir, 10000, 10000, 10000);
        ActivityUpgrade upgrade = upgrade();
        assertEquals("", text(upgrade, R.id.ugd_errors));
        assertTrue(text(upgrade, R.id.ugd_oks).contains("Master.vault"));
        assertArrayEquals(master, Files.readAllBytes(new File(dir, "Master.vault").toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());

        ShadowStatFs.registerStats(dir, 0, 0, 0);
        upgrade = upgrade();
        assertEquals("Not enough space for: Master.vault", text(upgrade, R.id.ugd_errors));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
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
