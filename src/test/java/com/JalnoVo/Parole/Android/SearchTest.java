package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Video.R;

/**
 * Search from the start: a node titled in the tree (drawer "admin") is suggested to the system's
 * search box of ActivityMain (nothing typed: none), and the settings offer "Change password"
 * while the file is open, not once "Lock and exit" locked it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        StartVault.reset();
    }

    /** What the system's search box of ActivityMain gets for the typed text. */
    private int suggestions(String typed) throws Exception {
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(app,
                app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityMain.class), PackageManager.GET_META_DATA), 0);
        try (Cursor rows = app.getSystemService(SearchManager.class).getSuggestions(searchable, typed)) {
            if (rows.getCount() == 1) {
                rows.moveToFirst();
                assertEquals("Holiday films", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
            return rows.getCount();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean changePasswordOffered() {
        ActivityPreferencesParole settings = FromStart.follow(FromStart.drawer(R.id.an_btn_preferences), ActivityPreferencesParole.class);
        return settings.findPreference("changeParole").isEnabled();
    }

    @Test
    public void openFileIsSearchedAndItsPasswordOffered() throws Exception {
        Robolectric.setupContentProvider(SuggestionProvider.class, "com.JalnoVo.Video.SuggestionProvider");
        FromStart.setUp();
        ActivityClassic tree = FromStart.follow(FromStart.drawer(R.id.an_btn_admin), ActivityClassic.class);
        assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_add));
        FromStart.idle();
        ((EditText) tree.findViewById(R.id.kpc_kopf)).setText("Holiday films");

        assertEquals(1, suggestions("holi"));
        assertEquals("nothing typed", 0, suggestions(""));
        assertTrue(changePasswordOffered());

        FromStart.drawer(R.id.an_btn_lockAndExit);
        assertTrue(BaumHandler.instance.isLocked());
        assertFalse(changePasswordOffered());
    }
}
