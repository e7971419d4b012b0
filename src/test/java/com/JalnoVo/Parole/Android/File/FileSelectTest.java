package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Video.R;

/** The file chooser in save mode: a new folder is made and entered, the name in it is returned. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void newFolderIsEnteredAndTheNameInItReturned() {
        File start = RuntimeEnvironment.getApplication().getFilesDir();
        ActivityFileSelect.FileSelectArgs args = new ActivityFileSelect.FileSelectArgs();
        args.startPath.set(start.getAbsolutePath());
        args.saveName.set("backup.vault");
        Intent intent = new Intent();
        args.writeTo(intent);
        ActivityFileSelect screen = FileTestSupport.start(ActivityFileSelect.class, intent);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_createFolder));
        FileTestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dcf_name)).setText("saved");
        dialog.findViewById(R.id.dcf_btnOk).performClick();
        File folder = new File(start, "saved");
        assertTrue(folder.isDirectory());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_save));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ActivityFileSelect.SelectionResult result = new ActivityFileSelect.SelectionResult();
        result.readFrom(shadowOf(screen).getResultIntent());
        assertTrue(result.valid);
        assertArrayEquals(new String[] { new File(folder, "backup.vault").getAbsolutePath() }, result.selected.get());
    }
}
