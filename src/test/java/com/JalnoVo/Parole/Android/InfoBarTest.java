package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.JalnoVo.Android.Widget.InfoBar;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

/**
 * The info bar of a screen (an InfoBar in its layout): hidden while the trial that the first open
 * file starts runs; once it has run out without a licence, the bar shows and its slot holds the
 * block of the app's ad manager (PremiumAdManager: AdBannerController, in-house image).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoBarTest {

    @After
    public void close() {
        StartVault.reset();
    }

    private static InfoBar find(View view) {
        if (view instanceof InfoBar)
            return (InfoBar) view;
        for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup) view).getChildCount(); i++) {
            InfoBar bar = find(((ViewGroup) view).getChildAt(i));
            if (bar != null)
                return bar;
        }
        return null;
    }

    @Test
    public void barShowsItsBlockOnceTheTrialHasRunOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartVault.setUp(app, "bar.vault", null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get();
        StartVault.draw(main);
        ActivityController<ActivityVideoList> screen = Robolectric.buildActivity(ActivityVideoList.class, StartVault.next(main)).setup();
        StartVault.draw(screen.get());
        InfoBar bar = find(screen.get().getWindow().getDecorView());
        assertNotNull(bar);
        assertTrue(ParoleSettings.instance.trialEnd.getValue() > System.currentTimeMillis());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(0, bar.getHeight());

        ParoleSettings.instance.trialEnd.setValue(System.currentTimeMillis() - 1000L);
        screen.pause().stop().restart().start().resume();
        StartVault.draw(screen.get());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getHeight() > 0);
        assertEquals(1, bar.getSlots().size());
        View block = bar.getSlots().get(0).getFrontBlock().view;
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals(View.VISIBLE, block.findViewById(R.id.adInhouse).getVisibility());
    }
}
