package com.JalnoVo.Parole.Android.ImEx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Video.R;

/**
 * The import/export screen on the file's top folder: exported as text (one line per record) and
 * as a vault file, which another file then imports.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExTransferTest {

    private final File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out");

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    private static void record(Knoten folder, String title, String user, String password) {
        Knoten card = new FieldListNode(folder);
        card.setTitle(title);
        card.getTagList().addNamed("user", user);
        card.getTagList().addNamed("password", password);
    }

    /** A file whose top folder "Logins" holds two records. */
    private static void openWithLogins() throws Exception {
        SyncVault vault = FileTestSupport.open(FileTestSupport.vault("export", null), null);
        Knoten top = new CardFactory(vault).getFolder(1);
        top.setTitle("Logins");
        record(top, "Mail", "alice", "one");
        record(top, "Bank", "bob", "two");
    }

    /** Starts the export that the button of the import/export screen calls, into the folder out. */
    private <T extends ActivityTransfer> T export(int button, Class<T> type) throws Exception {
        ActivityImEx imEx = FileTestSupport.start(ActivityImEx.class, new Intent());
        imEx.findViewById(button).performClick();
        Intent call = FileTestSupport.next(imEx);
        assertNotNull(call);
        T screen = FileTestSupport.start(type, call);
        ((TextView) screen.findViewById(R.id.aie_file)).setText(out.getPath());
        run(screen);
        return screen;
    }

    /** Starts the transfer and waits for its task to finish the screen. */
    private static void run(ActivityTransfer screen) throws Exception {
        screen.findViewById(R.id.aie_btnStart).performClick();
        for (int i = 0; (i < 250) && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            FileTestSupport.idle();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void topFolderIsWrittenAsText() throws Exception {
        openWithLogins();
        export(R.id.aei_btnExportCsv, ActivityExportCSV.class);
        File text = new File(out, "Logins.txt");
        List<String> lines = Files.readAllLines(text.toPath(),
                ExportSettings.instance.encodingAscii.getValue() ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16);
        assertEquals(Arrays.asList("user\tpassword", "alice\tone", "bob\ttwo"), lines);
    }

    @Test
    public void exportedVaultIsImportedIntoAnotherFile() throws Exception {
        openWithLogins();
        ActivityExportBinary exported = export(R.id.aei_btnExportBinary, ActivityExportBinary.class);
        File copy = new File(out, "Logins.vault");
        assertNotNull(FileRegistry.getInstance(exported).findByPath(copy.getAbsolutePath()));

        SyncVault target = FileTestSupport.open(FileTestSupport.vault("target", null), null);
        ActivityImEx imEx = FileTestSupport.start(ActivityImEx.class, new Intent());
        imEx.findViewById(R.id.aei_btnImport).performClick();
        Intent select = FileTestSupport.next(imEx);
        assertEquals(ActivityFileSelect.class.getName(), select.getComponent().getClassName());
        ActivityFileSelect.SelectionResult picked = new ActivityFileSelect.SelectionResult();
        picked.selected.set(new String[] { copy.getAbsolutePath() });
        Intent data = new Intent();
        picked.writeTo(data);
        shadowOf(imEx).receiveResult(select, Activity.RESULT_OK, data);
        ActivityImportBinary screen = FileTestSupport.start(ActivityImportBinary.class, FileTestSupport.next(imEx));
        run(screen);

        List<String> titles = new ArrayList<>();
        collect(target.getRoot(), titles);
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Mail", "Bank")));
    }

    private static void collect(Knoten node, List<String> titles) {
        for (Knoten child : node.getChildren()) {
            titles.add(child.getTitle());
            collect(child, titles);
        }
    }
}
