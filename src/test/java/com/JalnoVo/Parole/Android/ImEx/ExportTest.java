package com.JalnoVo.Parole.Android.ImEx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.hydrate.StoreBase;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, the file hub's export (navigation "File settings" -> Export -> ActivityImEx) into
 * the app's folder on the external storage: the top folder as XML, the whole file as an archive.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void reset() {
        StartVault.reset();
        ExportSettings.instance.path.resetToDefault();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    /** From the screen, the file hub's export button, then the export button of the screen that follows; started. */
    static <T extends ActivityTransfer> T export(Activity screen, int button, Class<T> type) throws Exception {
        return start(FromStart.hub(screen, R.id.fv_btn_export, ActivityImEx.class), button, type);
    }

    /** The export screen's button; the screen that follows, started and ended. */
    private static <T extends ActivityTransfer> T start(ActivityImEx imEx, int button, Class<T> type) throws Exception {
        imEx.findViewById(button).performClick();
        T transfer = FromStart.follow(imEx, type);
        transfer.findViewById(R.id.aie_btnStart).performClick();
        FromStart.waitFor("export", transfer::isFinishing);
        return transfer;
    }

    private static File folder(ActivityTransfer transfer) {
        return new File(ExportSettings.instance.path.getValue());
    }

    /** The export screen, laid out on a 480x800 screen, shows its CSV button with its word; the top folder is written as XML. */
    @Test
    public void topFolderIsWrittenAsXml() throws Exception {
        Activity list = FromStart.setUp();
        ActivityImEx imEx = FromStart.hub(list, R.id.fv_btn_export, ActivityImEx.class);
        View root = imEx.getWindow().getDecorView(), csv = imEx.findViewById(R.id.aei_btnExportCsv);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        int[] at = new int[2];
        csv.getLocationInWindow(at);
        assertTrue("the CSV button inside the screen, with its word", (csv.getHeight() > 0) && (at[1] + csv.getHeight() <= 800)
                && (csv instanceof TextView) && imEx.getString(R.string.aei_btnExportCsv).equals(((TextView) csv).getText().toString()));
        ActivityExportXml xml = start(imEx, R.id.aei_btnExportXml, ActivityExportXml.class);
        assertEquals(xml.getString(R.string.aie_msg_export_completed), ShadowToast.getTextOfLatestToast());
        File file = new File(folder(xml), "Export.xml");
        assertEquals("node", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getTagName());
    }

    /** The file put on the server is copied as an archive that opens with its password, unpublished. */
    @Test
    public void publishedFileIsArchived() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            UUID id = ParoleActivity.currentMaster.getOrCreateUuid();
            ActivityExportArchive archive = export(list, R.id.aei_btnExportArchive, ActivityExportArchive.class);
            String path = ShadowToast.getTextOfLatestToast();
            assertEquals(folder(archive), new File(path).getParentFile());
            assertNotNull(FileRegistry.getInstance(archive).findByPath(path));
            ParoleMessage copy = new ParoleMessage(StoreBase.open(path));
            try {
                SyncVault vault = ParoleMessage.entityFromMessage(copy);
                assertEquals(id, vault.getOrCreateUuid());
                assertNotNull(vault.unlockWithPassword(FromStart.PASSWORD, 0));
                assertFalse(vault.operations.isPublished());
            } finally {
                copy.unloadAll();
            }
        } finally {
            server.stop();
        }
    }
}
