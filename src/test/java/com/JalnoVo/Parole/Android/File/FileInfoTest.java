package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

/** The file's info screen: its path, the bin emptied, the saved password dropped, the file renamed. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void binIsEmptiedAndSavedPasswordDropped() throws Exception {
        File file = FileTestSupport.vault("info", "info pass");
        SyncVault vault = FileTestSupport.open(file, "info pass");
        Knoten node = new Knoten(vault.getRoot(), Placement.Hinten);
        node.setTitle("old");
        node.delete();
        assertTrue(node.isTrashed());
        PasswordStore.storePassword(vault, "info pass");

        ActivityFileInfo screen = FileTestSupport.start(ActivityFileInfo.class, new Intent());
        assertEquals(file.getPath(), ((TextView) screen.findViewById(R.id.afi_filePath)).getText().toString());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_emptyBin));
        assertFalse(node.isTrashed());
        assertFalse(node.isLive());

        View drop = screen.findViewById(R.id.afi_savedParoleRemove);
        assertEquals(View.VISIBLE, drop.getVisibility());
        drop.performClick();
        assertFalse(PasswordStore.hasPassword(vault));
        assertEquals(View.GONE, drop.getVisibility());
    }

    @Test
    public void openFileIsRenamedAndOpenedAgain() throws Exception {
        File file = FileTestSupport.vault("before", null);
        ActivityFileInfo screen = rename(file);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.drf_name)).setText("after");
        rename.findViewById(R.id.drf_btn_ok).performClick();

        File moved = new File(file.getParentFile(), "after.vault");
        assertTrue(moved.exists());
        assertFalse(file.exists());
        assertEquals(moved.getPath(), BaumHandler.instance.currentPath);
        assertEquals(moved.getPath(), FileRegistry.getInstance(screen).getCurrentItem().getPath());
    }

    /** Moved to the phone's storage, where a file of that name lies, the open file leaves that one as it was. */
    @Test
    public void moveOntoAFileOfTheSameNameIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File other = new File(AppConfig.getExternalDir(), "before.vault");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        File file = FileTestSupport.vault("before", null);
        ActivityFileInfo screen = rename(file);
        Dialog rename = ShadowDialog.getLatestDialog();
        Spinner dirs = rename.findViewById(R.id.drf_dir);
        int external = Directory.indexOf(Directory.getExternal());
        dirs.setSelection(external);
        dirs.getOnItemSelectedListener().onItemSelected(dirs, null, external, external);
        View ok = rename.findViewById(R.id.drf_btn_ok);
        assertFalse(ok.isEnabled());
        ok.performClick();

        assertTrue(file.exists());
        assertEquals("kept", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
    }

    /** The file opened, File info started and its file box tapped, which opens the rename dialog. */
    private static ActivityFileInfo rename(File file) throws Exception {
        FileTestSupport.open(file, null);
        ActivityFileInfo screen = FileTestSupport.start(ActivityFileInfo.class, new Intent());
        screen.findViewById(R.id.afi_boxEdit).performClick();
        FileTestSupport.idle();
        return screen;
    }
}
