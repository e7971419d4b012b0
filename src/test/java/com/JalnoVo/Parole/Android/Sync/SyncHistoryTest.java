package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server: after "Sync now" the navigation's "Sync
 * history" (ActivitySyncProtokoll) lists the file's sync; "Clear log" empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncHistoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new install has no history (the process-wide one keeps earlier tests' syncs). */
    @Before
    @After
    public void clear() {
        SyncHistory history = SyncHistory.getInstance(null);
        history.clear();
        history.persist();
        StartVault.reset();
        SyncFixture.close();
    }

    @Test
    public void syncIsListedAndCleared() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            FromStart.navi(list, R.id.an_btn_admin);
            list = FromStart.follow(list, ActivityClassic.class);
            assertTrue(shadowOf(list).clickMenuItem(R.id.menuItem_instantSync));
            String synced = list.getString(R.string.repl_msg_synced);
            FromStart.waitFor("synced", () -> ShadowToast.showedToast(synced));
            Activity tree = list;

            // the navigation's action runs on the main screen
            FromStart.navi(tree, R.id.an_btn_syncLog);
            ActivityMain main = FromStart.follow(tree, ActivityMain.class);
            ActivitySyncProtokoll screen = FromStart.follow(main, ActivitySyncProtokoll.class);
            LazyListView rows = screen.findViewById(R.id.asp_list);
            FromStart.waitFor("row", () -> rows.getItems().getCount() == 1 && rows.getItems().getViewAt(0) != null);
            View row = (View) rows.getItems().getViewAt(0);
            assertEquals("Master", ((AutoSizeText) row.findViewById(R.id.sel_name)).getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.sel_error).getVisibility());
            assertTrue("the sync's time line has a height", row.findViewById(R.id.sel_zeit).getHeight() > 0);

            assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_protokollClear));
            FromStart.waitFor("no rows", () -> rows.getItems().getCount() == 0);
        } finally {
            server.stop();
        }
    }
}
