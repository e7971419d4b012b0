package com.JalnoVo.Parole.Android.ImEx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.hydrate.StoreBase;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Classic.KnotenView;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.ActivityCreateFile;
import com.JalnoVo.Video.R;

/**
 * From the start, the tree's top folder made "Logins" with two nodes that have fields, then the
 * file hub's export (Export -> ActivityImEx): as text (a line per node), and as a vault file, which
 * another file made in the app would import.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExTransferTest {

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void reset() {
        StartVault.reset();
        ExportSettings.instance.path.resetToDefault();
    }

    /** The header of the node's row in the tree. */
    private static View row(ActivityClassic tree, Knoten node) {
        ViewGroup rows = tree.findViewById(R.id.main_knotenList);
        for (int i = 0; i < rows.getChildCount(); i++)
            if ((rows.getChildAt(i) instanceof KnotenView) && (((KnotenView) rows.getChildAt(i)).getKnoten() == node))
                return rows.getChildAt(i).findViewById(R.id.trl_header);
        throw new AssertionError("no row");
    }

    /** The row tapped (it selects the node), then "add" and the node's title, its fields by the page's add-field dialog. */
    private static void add(ActivityClassic tree, Knoten folder, String title, String... fields) {
        row(tree, folder).performClick();
        FromStart.idle();
        assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_add));
        FromStart.idle();
        ((EditText) tree.findViewById(R.id.kpc_kopf)).setText(title);
        for (int i = 0; i < fields.length; i += 2) {
            tree.findViewById(R.id.kfv_btnAddField).performClick();
            FromStart.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.afd_label)).setText(fields[i]);
            ((EditText) dialog.findViewById(R.id.afd_content)).setText(fields[i + 1]);
            dialog.findViewById(R.id.afd_ok).performClick();
            FromStart.idle();
        }
    }

    /** In the tree: the root opened, its first folder (the file's top folder) named "Logins", two nodes with fields added there. */
    private static ActivityClassic logins() throws Exception {
        ActivityClassic tree = FromStart.tree();
        ((View) row(tree, ParoleActivity.currentMaster.getRoot()).getParent()).findViewById(R.id.trl_expander).performClick();
        FromStart.idle();
        Knoten top = ParoleActivity.currentMaster.getSlot(1);
        row(tree, top).performClick();
        FromStart.idle();
        ((EditText) tree.findViewById(R.id.kpc_kopf)).setText("Logins");
        add(tree, top, "Mail", "user", "alice", "password", "one");
        add(tree, top, "Bank", "user", "bob", "password", "two");
        return tree;
    }

    private static String titles(Knoten node) {
        StringBuilder out = new StringBuilder(String.valueOf(node.getTitle())).append('[');
        for (Knoten child : node.getChildren())
            out.append(titles(child)).append(' ');
        return out.append(']').toString();
    }

    @Test
    public void topFolderIsWrittenAsText() throws Exception {
        ActivityClassic tree = logins();
        ExportTest.export(tree, R.id.aei_btnExportCsv, ActivityExportCSV.class);
        File text = new File(ExportSettings.instance.path.getValue(), "Logins.txt");
        List<String> lines = Files.readAllLines(text.toPath(),
                ExportSettings.instance.encodingAscii.getValue() ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16);
        assertEquals(Arrays.asList("user\tpassword", "alice\tone", "bob\ttwo"), lines);
    }

    /**
     * The top folder is written as a vault file holding its nodes. A new file (Change file -> add)
     * offers no import: ActivityImEx shows its import button only for an account whose term runs
     * (a note from the server's account check), which a new install has not.
     */
    @Test
    public void exportedVaultWaitsForTheAccountToBeImported() throws Exception {
        ActivityClassic tree = logins();
        String exported = titles(ParoleActivity.currentMaster.getSlot(1));
        ExportTest.export(tree, R.id.aei_btnExportBinary, ActivityExportBinary.class);
        ParoleMessage copy = new ParoleMessage(StoreBase.open(ShadowToast.getTextOfLatestToast()));
        try {
            assertEquals("null[" + exported + " ]", titles(ParoleMessage.entityFromMessage(copy).getRoot()));
        } finally {
            copy.unloadAll();
        }

        FromStart.navi(tree, R.id.an_btn_changeFile);
        ActivityChangeFile change = FromStart.follow(tree, ActivityChangeFile.class);
        assertTrue(shadowOf(change).clickMenuItem(R.id.menuItem_add));
        ActivityCreateFile create = FromStart.follow(change, ActivityCreateFile.class);
        shadowOf(create).receiveResult(StartVault.next(create), Activity.RESULT_CANCELED, null);   // the key generator left
        ((GeheimEingabe) create.getFragmentManager().findFragmentById(R.id.nf_parole)).setText("Second-2026");
        ((EditText) create.findViewById(R.id.nf_name)).setText("Second");
        create.findViewById(R.id.nf_btn_nok).performClick();
        FromStart.idle();
        assertTrue(BaumHandler.instance.currentPath.endsWith("Second.vault"));

        ActivityImEx imEx = FromStart.hub(tree, R.id.fv_btn_export, ActivityImEx.class);
        assertEquals(View.GONE, imEx.findViewById(R.id.aei_btnImport).getVisibility());
    }
}
