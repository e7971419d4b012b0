package com.JalnoVo.Parole.Android.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Preferences.AboutActivity;
import com.JalnoVo.Video.R;

/** The tour (SetupConfig.tourActivity, from the tour menu item): its help pages, step by step. */
@RunWith(RobolectricTestRunner.class)
public class TourStepsTest {

    @Test
    public void eachStepShowsItsHelpPageAndTheNaviCompletesTheFirst() {
        // started from a screen of the app, which holds the app's local web server
        Robolectric.buildActivity(AboutActivity.class).setup().get().getNotifier();
        ActivityTourKeypa tour = Robolectric.buildActivity(ActivityTourKeypa.class).setup().get();
        for (int page = 1; page <= 6; page++)
            assertTrue("page " + page, ParoleActivity.getSyncRunner().hasRawResource("help_take_a_tour_" + page + ".asp"));
        WebView help = tour.findViewById(R.id.html);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertTrue(shadowOf(help).getLastLoadedUrl(), shadowOf(help).getLastLoadedUrl().endsWith("res/raw/help_take_a_tour_1.asp"));

        tour.onNavMenuOpening();    // step 1: the navigation was opened
        assertTrue(shadowOf(help).getLastLoadedUrl(), shadowOf(help).getLastLoadedUrl().endsWith("res/raw/help_take_a_tour_2.asp"));
    }
}
