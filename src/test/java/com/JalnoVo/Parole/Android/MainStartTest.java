package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup2a;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Video.R;

/**
 * The launcher ActivityMain: on a new install it starts the setup's first screen; with a vault of
 * an earlier run it opens the vault and then the start screen of the app's setup
 * (ActivityVideoList); a locked vault leads from there to the unlock screen; a VIEW intent opens
 * the file it names; the drawer (menu "navigate") opens a recent file, and the start goes on with
 * it; back leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Before
    @After
    public void close() {
        StartVault.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityMain start(Intent intent) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        StartVault.draw(main);
        return main;
    }

    @Test
    public void newInstallLeadsToTheSetupsFirstScreen() {
        Intent next = StartVault.next(start(StartVault.launcher(app)));
        assertNotNull(next);
        // the video safe's setup (PremiumAdManager) names its first screen
        assertEquals(ActivitySetup2a.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void vaultIsOpenedAndStartScreenFollows() throws Exception {
        String path = StartVault.setUp(app, "start.vault", null);
        ActivityMain main = start(StartVault.launcher(app));
        assertEquals(path, BaumHandler.instance.currentPath);
        assertTrue(BaumHandler.instance.isUnlocked());
        Intent next = StartVault.next(main);
        assertNotNull(next);
        assertEquals(ActivityVideoList.class.getName(), next.getComponent().getClassName());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockedVaultLeadsToTheUnlockScreen() throws Exception {
        StartVault.setUp(app, "locked.vault", "secret pass");
        Intent next = StartVault.next(start(StartVault.launcher(app)));
        assertTrue(BaumHandler.instance.isLocked());
        ActivityVideoList list = Robolectric.buildActivity(ActivityVideoList.class, next).setup().get();
        Intent unlock = StartVault.next(list);
        assertNotNull(unlock);
        assertEquals(ActivityB38Create.class.getName(), unlock.getComponent().getClassName());
    }

    @Test
    public void viewIntentOpensTheFileItNames() throws Exception {
        StartVault.setUp(app, "first.vault", null);
        String other = StartVault.setUp(app, "other.vault", null);
        StartVault.setUp(app, "first.vault", null);
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(other))).setClass(app, ActivityMain.class));
        assertEquals(other, BaumHandler.instance.currentPath);
    }

    @Test
    public void drawerOpensARecentFile() throws Exception {
        StartVault.setUp(app, "first.vault", null);
        String other = StartVault.setUp(app, "other.vault", null);
        StartVault.setUp(app, "first.vault", null);
        ActivityMain main = start(StartVault.launcher(app));
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuItem_navigate));
        shadowOf(Looper.getMainLooper()).idle();
        LineButton recent = (LineButton) main.getFragmentManager().findFragmentById(R.id.an_btn_filePrev1);
        recent.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, BaumHandler.instance.currentPath);
    }

    /**
     * From the start, a second file not kept in the master; a new process, the launcher's start
     * screen, its navigation, the second file: the start screen starts again and goes on with it
     * as when the file hub's navigation opens it, to the video list, whose unlock screen asks for
     * the file's password: a wrong one is refused, its own opens it.
     */
    @Test
    public void fileChosenInTheMainScreensNavigationOpens() throws Exception {
        ActivityMain main = FromStart.launch(FromStart.secondFile(FromStart.setUp(), -1, "Harbor Clips", "Harbor-2026", false));
        StartVault.next(main);    // the start screen it goes on to for the master, left behind
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuItem_navigate));
        FromStart.idle();
        ((LineButton) main.getFragmentManager().findFragmentById(R.id.an_btn_filePrev1)).getView().performClick();
        FromStart.idle();
        assertTrue(BaumHandler.instance.currentPath.endsWith("Harbor Clips.vault"));
        main = FromStart.follow(main, ActivityMain.class);
        StartVault.draw(main);
        ActivityVideoList list = FromStart.follow(main, ActivityVideoList.class);
        ActivityB38Create unlock = FromStart.follow(list, ActivityB38Create.class);
        GeheimEingabe input = (GeheimEingabe) unlock.getFragmentManager().findFragmentById(R.id.b38d_parole);
        input.getPasswordField().setText("Wrong-2026");
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue("wrong password refused", BaumHandler.instance.isLocked());
        input.getPasswordField().setText("Harbor-2026");
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        assertTrue(unlock.isFinishing());
        assertTrue(BaumHandler.instance.currentPath.endsWith("Harbor Clips.vault"));
        assertTrue(ParoleActivity.currentMaster.isUnlocked());
    }
}
