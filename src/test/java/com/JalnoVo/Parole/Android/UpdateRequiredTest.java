package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Video.R;

/** The update prompt opens the store at this app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRequiredTest {

    @Test
    public void updateOpensTheStoreAtThisApp() {
        ActivityUpdateRequired screen = Robolectric.buildActivity(ActivityUpdateRequired.class).setup().get();
        screen.findViewById(R.id.ur_btn_update).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=" + screen.getPackageName(), store.getDataString());
        assertEquals(View.GONE, screen.findViewById(R.id.ur_no_market).getVisibility());
    }
}
