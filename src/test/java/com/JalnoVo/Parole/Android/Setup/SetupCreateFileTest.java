package com.JalnoVo.Parole.Android.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.hydrate.BlockFileStore;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/**
 * The setup's first screen of the video safe (2a): a new file with a password, opened, and the app
 * going on from there to its start screen; the rules that hold the create button.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupCreateFileTest {

    private static void type(ActivitySetup2a setup, String password, String confirm) {
        GeheimEingabe pw = (GeheimEingabe) setup.getFragmentManager().findFragmentById(R.id.nf_parole);
        pw.getPasswordField().setText(password);
        ((EditText) pw.getView().findViewById(IdRes.pe_paroleConfirm)).setText(confirm);
    }

    private static List<String> started(android.app.Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null)
                names.add(i.getComponent().getClassName());
        return names;
    }

    @Before
    public void newInstall() throws Exception {
        UnlockVault.newProcess();
        // the launcher's main screen has set up the file handler before the setup starts
        BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fileIsCreatedOpenedAndTheStartScreenFollows() throws Exception {
        ActivitySetup2a setup = Robolectric.buildActivity(ActivitySetup2a.class).setup().get();
        type(setup, "secret1", "secret1");
        setup.findViewById(R.id.asf_btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String path = ParoleSettings.instance.file.getValue();
        assertEquals(path, ParoleSettings.instance.masterFile.getValue());
        assertTrue(ParoleActivity.currentMaster.isUnlocked());

        // the setup hands on to the main screen, which opens the file and shows the video list
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        StartVault.draw(main);
        assertTrue(started(main).contains(ActivityVideoList.class.getName()));
        assertEquals(0, ActivitySetup.nextSetupStep());    // the setup counts as done
        // and keeps no plain copy of the password in the settings (which each screen writes into its saved state)
        assertNull(ParoleSettings.instance.paroleSetup.getValue());

        // saved as the app saves it: the file opens with its password only
        ParoleActivity.settings.commit();
        ParoleMessage file = new ParoleMessage(BlockFileStore.openFile(path));
        SyncVault reopened = ParoleMessage.entityFromMessage(file);
        assertNull(reopened.unlockWithPassword("secret2", 0));
        assertNotNull(reopened.unlockWithPassword("secret1", 0));
        file.unloadAll();
    }

    @Test
    public void nameAndPasswordRulesHoldTheCreateButton() {
        SetupConfig.instance.showTips = true;    // the file name is asked for
        ActivitySetup2a setup = Robolectric.buildActivity(ActivitySetup2a.class).setup().get();
        View create = setup.findViewById(R.id.asf_btnStart);
        TextView warning = setup.findViewById(R.id.nf_warning);
        EditText name = setup.findViewById(R.id.nf_name);

        type(setup, "abc", "abc");
        name.setText("Vault");
        assertFalse(create.isEnabled());
        assertEquals(setup.getString(R.string.acf_warn_key_too_short), warning.getText().toString());

        type(setup, "secret1", "secret2");
        assertFalse(create.isEnabled());
        assertEquals(setup.getString(R.string.acf_warn_key_not_matching), warning.getText().toString());

        type(setup, "secret1", "secret1");
        name.setText("Vlt");
        assertFalse(create.isEnabled());
        assertEquals(setup.getString(R.string.acf_warn_filename_too_short), warning.getText().toString());

        name.setText("Vault");
        assertTrue(create.isEnabled());
        create.performClick();
        assertTrue(ParoleSettings.instance.file.getValue().endsWith("/Vault.vault"));
        assertTrue(new File(ParoleSettings.instance.file.getValue()).exists());
    }
}
