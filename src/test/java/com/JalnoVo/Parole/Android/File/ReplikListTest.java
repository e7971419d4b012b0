package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server: the file hub's "Replicas" (ActivityReplikList)
 * lists the file's replicas, here the server's list, the one the put leaves; its local name and
 * nick name are kept, and the server's list is not locked from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplikListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    private static String rows(ActivityReplikList screen) {
        ViewGroup rows = screen.findViewById(R.id.sd_replikList);
        String shown = "";
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.sd_replik_name) != null)
                shown += ((AutoSizeText) rows.getChildAt(i).findViewById(R.id.sd_replik_name)).getText() + ";";
        return shown;
    }

    @Test
    public void replicasAreListedNamedAndOffered() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            ActivityReplikList screen = FromStart.hub(list, R.id.fv_btn_replicas, ActivityReplikList.class);
            String device = ((TextView) screen.findViewById(R.id.sd_localName)).getText().toString();
            assertEquals("one list, the server's, the file's own", device + ";", rows(screen));
            ((TextView) screen.findViewById(R.id.sd_localName)).setText("Tablet");
            View row = ((ViewGroup) screen.findViewById(R.id.sd_replikList)).getChildAt(0).findViewById(R.id.sd_replik_name);
            row.performClick();
            ((TextView) screen.findViewById(R.id.sd_nickName)).setText("Phone");

            list = FromStart.restart(screen, list);
            screen = FromStart.hub(list, R.id.fv_btn_replicas, ActivityReplikList.class);
            assertEquals("Phone (Tablet);", rows(screen));
            assertEquals("Tablet", ((TextView) screen.findViewById(R.id.sd_localName)).getText().toString());
            // the server's list (sealed) is not locked from its row's menu
            assertTrue(((ViewGroup) screen.findViewById(R.id.sd_replikList)).getChildAt(0).findViewById(R.id.sd_replik_name).showContextMenu());
            assertFalse(screen.onContextItemSelected(new RoboMenuItem(R.id.menuItemReplik_sperren)));
            assertEquals(0, ParoleActivity.currentMaster.getVaultItem().getState());
        } finally {
            server.stop();
        }
    }
}
