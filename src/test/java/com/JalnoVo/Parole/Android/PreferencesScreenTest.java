package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen edits the app's settings: a value set there is in ParoleSettings once the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    @Test
    @SuppressWarnings("deprecation")
    public void editedSettingIsTakenOverWhenTheScreenCloses() {
        // the settings keep the first application they met; each test has its own
        ParoleSettings.instance.application = RuntimeEnvironment.getApplication();
        ActivityController<ActivityPreferencesParole> controller = Robolectric.buildActivity(ActivityPreferencesParole.class).setup();
        ActivityPreferencesParole screen = controller.get();
        EditTextPreference name = (EditTextPreference) screen.findPreference("localName");
        assertNotNull(name);
        assertFalse("no open file to change the password of", screen.findPreference("changeParole").isEnabled());
        name.setText("Kitchen tablet");

        screen.finish();
        controller.pause();
        assertEquals("Kitchen tablet", ParoleSettings.instance.localName.getValue());
        ParoleSettings.instance.localName.setValue(null);
        ParoleSettings.instance.save();
    }
}
