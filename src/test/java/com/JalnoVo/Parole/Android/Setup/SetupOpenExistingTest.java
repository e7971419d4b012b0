package com.JalnoVo.Parole.Android.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Video.R;

/** The setup's way to an existing file: 1 -> 2b -> the file picker's choice opened. */
@RunWith(RobolectricTestRunner.class)
public class SetupOpenExistingTest {

    @Test
    public void pickedFileIsRegisteredAndOpened() throws Exception {
        UnlockVault.newProcess();
        File existing = FileTestSupport.vault("Existing", "exist123");
        ActivitySetup1 first = Robolectric.buildActivity(ActivitySetup1.class).setup().get();
        first.findViewById(R.id.ksu_btnExisting).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ActivitySetup2b.class.getName(), next.getComponent().getClassName());

        ActivitySetup2b setup = Robolectric.buildActivity(ActivitySetup2b.class, next).setup().get();
        setup.findViewById(R.id.ksu_pick).performClick();
        Intent pick = shadowOf(setup).getNextStartedActivity();
        assertEquals(ActivityFileSelect.class.getName(), pick.getComponent().getClassName());
        ActivityFileSelect.SelectionResult chosen = new ActivityFileSelect.SelectionResult();
        chosen.selected.set(new String[] { existing.getPath() });
        Intent answer = new Intent();
        chosen.writeTo(answer);
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, answer);

        assertNotNull(FileRegistry.getInstance(setup).findByPath(existing.getPath()));
        next = shadowOf(setup).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertEquals(existing.getPath(), ParoleActivity.settings.currentPath);
        assertTrue(ParoleActivity.settings.isLocked());
        // the next start opens it again, the setup counts as done
        assertEquals(existing.getPath(), ParoleSettings.instance.file.getValue());
        assertEquals(0, ActivitySetup.nextSetupStep());
    }
}
