package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Video.R;

/** Switching the open file: named by the home widget's action, or searched; the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChangeFileTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void selectFileActionOpensTheNamedFile() throws Exception {
        File first = FileTestSupport.vault("first", null);
        File second = FileTestSupport.vault("second", null);
        FileTestSupport.open(first, null);

        Intent select = new Intent("com.JalnoVo.Parole.Action.SelectFile");
        select.putExtra("ExtraFilePath", second.getAbsolutePath());
        ActivityChangeFile screen = FileTestSupport.start(ActivityChangeFile.class, select);
        assertTrue(screen.isFinishing());
        Intent main = FileTestSupport.next(screen);
        assertNotNull(main);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        FileTestSupport.start(ActivityMain.class, main);
        assertEquals(second.getAbsolutePath(), BaumHandler.instance.currentPath);
    }

    @Test
    public void searchedFileIsRegisteredAndOpened() throws Exception {
        File found = FileTestSupport.vault("found", null);
        ActivityChangeFile screen = FileTestSupport.start(ActivityChangeFile.class, new Intent());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_search));
        Intent search = FileTestSupport.next(screen);
        assertEquals(ActivityFileSelect.class.getName(), search.getComponent().getClassName());

        ActivityFileSelect.SelectionResult picked = new ActivityFileSelect.SelectionResult();
        picked.selected.set(new String[] { found.getAbsolutePath() });
        Intent data = new Intent();
        picked.writeTo(data);
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, data);
        assertNotNull(FileRegistry.getInstance(screen).findByPath(found.getAbsolutePath()));
        assertTrue(screen.isFinishing());
        FileTestSupport.start(ActivityMain.class, FileTestSupport.next(screen));
        assertEquals(found.getAbsolutePath(), BaumHandler.instance.currentPath);
    }

    /**
     * In a new process whose first ask for the file list has no context yet, the saved list is read
     * once a context comes, and saving then keeps its files.
     */
    @Test
    public void savedListIsReadAfterAFirstAskWithoutContext() throws Exception {
        File kept = FileTestSupport.vault("kept", null);
        Context app = RuntimeEnvironment.getApplication();
        FileRegistry.getInstance(app).addPath(true, kept.getAbsolutePath());
        FileRegistry.saveNow();

        // a new process: no list and no context yet
        for (String name : new String[] { "instance", "appContext" }) {
            java.lang.reflect.Field field = FileRegistry.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        FileRegistry.getInstance(null);
        FileRegistry.getInstance(app);
        FileRegistry.saveNow();
        assertNotNull(FileRegistry.getInstance(app).findByPath(kept.getAbsolutePath()));
        assertEquals(1, app.getSharedPreferences("Files", Context.MODE_PRIVATE).getInt("count", 0));
    }
}
