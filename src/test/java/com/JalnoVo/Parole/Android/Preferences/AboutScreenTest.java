package com.JalnoVo.Parole.Android.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Android.Unlock.ActivityCrypterDemo;
import com.JalnoVo.Video.R;

/** The about screen (from the start screen's about button and the settings' about entry). */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void showsTheVersionAndOpensTheCrypterDemo() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.pa_version)).getText().toString());
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.pa_head)).getText().toString());

        about.findViewById(R.id.pa_encryption).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(ActivityCrypterDemo.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(ActivityCrypterDemo.class, next).setup().get().findViewById(R.id.acd_key));
    }
}
