package com.JalnoVo.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsPreferenceStoreTest {
    static class Store extends PreferenceStore {
        final IntEntry count = new IntEntry("count", true, 3);
        final StringEntry name = new StringEntry("name", true, "none");
        final BooleanEntry shown = new BooleanEntry("shown", false, false);
    }

    @Test
    public void entriesLoadWithDefaultsSaveAndRoundTripThroughBundles() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("name", "Ada").commit();

        Store store = new Store();
        store.attach(app);
        store.load();
        assertEquals("Ada", store.name.getValue());
        assertEquals(3, store.count.getValue().intValue());
        // a persistent entry missing from the file gets its default written back; others do not
        assertEquals(3, prefs.getInt("count", -1));
        assertFalse(prefs.contains("shown"));

        store.count.setValue(8);
        store.shown.setValue(true);
        store.save();
        assertEquals(8, prefs.getInt("count", -1));
        assertFalse(prefs.contains("shown"));

        Bundle state = new Bundle();
        store.saveState(state);
        assertTrue(state.getBoolean("shown"));
        Store restored = new Store();
        restored.attach(app);
        Bundle partial = new Bundle();
        partial.putInt("count", 11);
        restored.restoreState(partial);
        assertEquals(11, restored.count.getValue().intValue());
        // keys the bundle lacks fall back to the default, not to the stored value
        assertEquals("none", restored.name.getValue());
        restored.restoreState(state);
        assertEquals(8, restored.count.getValue().intValue());
        assertTrue(restored.shown.getValue());
    }
}
