package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server and its mail identity made in the file hub: a
 * mail account of the identity opened in its screen (as the identity view opens it), its password
 * changed and back pressed: the screen asks whether to change the account.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    @Test
    public void changedPasswordAsksToChange() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            ActivityCreateMailIdentity identity = FromStart.hub(list, R.id.fv_btn_createMailIdentity, ActivityCreateMailIdentity.class);
            ((EditText) identity.findViewById(R.id.acmi_name)).setText("Mia");
            identity.findViewById(R.id.acmi_btnCreate).performClick();
            FromStart.waitFor("identity", () -> ParoleActivity.currentMaster.operations.hasCredential());
            // the server stand-in checks no mail accounts, so the account is stored as its check would
            Address address = new Address("mia@example.org");
            ParoleActivity.currentMaster.operations.store(address, "first");

            ParoleActivity.startCall(list, ActivityEmailAccount.class, address);
            ActivityEmailAccount screen = FromStart.follow(list, ActivityEmailAccount.class);
            EditText password = screen.findViewById(R.id.aea_password);
            assertEquals("first", password.getText().toString());
            password.setText("second");
            screen.onBackPressed();
            FromStart.idle();
            assertEquals(screen.getString(R.string.aea_askChange),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            server.stop();
        }
    }
}
