package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server: the file hub's recovery address (navigation
 * "File settings" -> Recovery email) is typed, kept when the screen is left and shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    /** The hub from the navigation, its recovery address button pressed. */
    private static ActivityController<ActivityChangeRecovery> open(Activity screen) {
        FromStart.navi(screen, R.id.an_btn_fileSettings);
        ActivityFileVerwaltung hub = FromStart.follow(screen, ActivityFileVerwaltung.class);
        hub.getFragmentManager().findFragmentById(R.id.fv_btn_recoveryEmail).getView().performClick();
        return Robolectric.buildActivity(ActivityChangeRecovery.class, StartVault.next(hub)).setup();
    }

    @Test
    public void addressIsKeptAndShownAgain() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            ActivityController<ActivityChangeRecovery> screen = open(list);
            EditText field = screen.get().findViewById(R.id.acr_eMail);
            assertEquals("", field.getText().toString());
            field.setText("mia@example.org");
            screen.get().onBackPressed();
            screen.pause().stop().destroy();

            screen = open(list);
            assertEquals("mia@example.org", ((EditText) screen.get().findViewById(R.id.acr_eMail)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
