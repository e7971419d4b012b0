package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.widgets.BoxWidgetProvider;
import com.JalnoVo.Parole.Android.widgets.BoxWidgetStore;
import com.JalnoVo.Parole.Android.widgets.SyncWidgetProvider;
import com.JalnoVo.Video.R;
import syncserver.SyncServer;

/**
 * Home screen widgets, clicked as the launcher does: the box widget opens its bound file through
 * ActivityChangeFile; the sync widget starts the sync of the last file and stops it again.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetClickTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        ShellVault.close();
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private void click(int widgetId, int viewId) {
        widgets().getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boxWidgetOpensItsFile() {
        String path = new File(tmp.getRoot(), "box.vault").getPath();
        int id = widgets().createWidget(BoxWidgetProvider.class, R.layout.widget_box);
        BoxWidgetStore.getInstance(app).setWidget(id, new FileItem(false, path));
        BoxWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), id);
        assertEquals("box", ((TextView) widgets().getViewFor(id).findViewById(R.id.bw_text)).getText().toString());

        click(id, R.id.bw_icon);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityChangeFile.class.getName(), open.getComponent().getClassName());
        assertEquals("com.JalnoVo.Parole.Action.SelectFile", open.getAction());
        assertEquals(path, open.getStringExtra("ExtraFilePath"));
    }

    @Test
    public void syncWidgetStartsAndStopsTheSync() throws Exception {
        SyncServer server = SyncServer.start(tmp.newFolder("server"));
        try {
            ShellVault.publishedLastFile(tmp.getRoot(), "synced", server.getAddress());
            int id = widgets().createWidget(SyncWidgetProvider.class, R.layout.widget_sync);
            click(id, R.id.sw_icon);
            assertTrue(BaumHandler.instance.isSyncing());
            click(id, R.id.sw_icon);
            assertFalse(BaumHandler.instance.isSyncing());
        } finally {
            server.stop();
        }
    }
}
