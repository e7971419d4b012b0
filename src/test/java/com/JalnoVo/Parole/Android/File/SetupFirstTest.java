package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Video.R;

/**
 * The first run: the new-file button leads to the file creation; once a file is open, the
 * checklist shows it created and still to be synced.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFirstTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    private static int color(Activity screen, int text) {
        return ((TextView) screen.findViewById(text)).getCurrentTextColor();
    }

    @Test
    public void newFileLeadsToTheChecklist() throws Exception {
        ActivitySetupFirst first = FileTestSupport.start(ActivitySetupFirst.class, new Intent());
        first.findViewById(R.id.asf_btnStart).performClick();
        Intent create = FileTestSupport.next(first);
        assertEquals(ActivityCreateFile.class.getName(), create.getComponent().getClassName());

        // what the file creation leaves behind: its new file open
        FileTestSupport.open(FileTestSupport.vault("first", null), null);
        shadowOf(first).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());
        Intent checklist = FileTestSupport.next(first);
        assertEquals(ActivitySetupCompleted.class.getName(), checklist.getComponent().getClassName());

        ActivitySetupCompleted done = FileTestSupport.start(ActivitySetupCompleted.class, checklist);
        int doneColor = done.getResources().getColor(R.color.asc_done, null);
        int openColor = done.getResources().getColor(R.color.asc_open, null);
        assertEquals(doneColor, color(done, R.id.asc_txtCreated));
        assertEquals(openColor, color(done, R.id.asc_txtSynced));
    }
}
